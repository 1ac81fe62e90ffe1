/*
 * Builds one persistent device identifier from up to six sources: advertising id, ANDROID_ID,
 * telephony device id, a string of build properties, the network interface MAC and a
 * self-generated value. Each source is cached in a volatile static and most are also saved to a
 * private preferences file. The first non-empty source in that order is hashed into DEVICE_ID.
 * Once DEVICE_ID is saved, later runs load it back and keep it, so it stays the same across
 * launches even if the sources change. init runs initDevice only while DEVICE_ID is empty, under
 * double-checked locking, and each getter calls init when its own value is empty.
 */
package com.lanbelor.plugins.toolkit.device.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanbelor.plugins.toolkit.utils.MD5Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class DeviceId {
    private static final String TAG = "DeviceIdLog";

    /**
     * These are volatile so the unlocked read in init sees a value published by another thread,
     * which the double-checked locking depends on.
     */
    private static volatile String DEVICE_ID;
    private static volatile String DEVICE_ADID;
    private static volatile String DEVICE_ANDROIDID;
    private static volatile String DEVICE_TELEPHONYID;
    private static volatile String DEVICE_COMPOUNDID;
    private static volatile String DEVICE_MACID;
    private static volatile String DEVICE_SELFID;

    /**
     * One preference key per cached value; the presence of KEY_DEVICE_ID is what makes initDevice
     * load all the stored values.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_ADID = "device_id_adId";
    private static final String KEY_DEVICE_ANDROIDID = "device_id_androidId";
    private static final String KEY_DEVICE_TELEPHONYID = "device_id_telephonyId";
    private static final String KEY_DEVICE_COMPOUNDID = "device_id_compoundId";
    private static final String KEY_DEVICE_MACID = "device_id_macId";
    private static final String KEY_DEVICE_SELFID = "device_id_selfId";

    private static final String TAB_NAME = "_lib_tools_devices";
    /**
     * Prefix of every built device id.
     */
    private static final String DEVICE_START = "Z";

    /**
     * Source codes appended by buildDeviceID; setDeviceId tries the sources in this numeric order.
     */
    private static final String DEVICE_WAY_ADVERTISINGID = "0";
    private static final String DEVICE_WAY_ANDROID = "1";
    private static final String DEVICE_WAY_TELEPHONY = "2";
    private static final String DEVICE_WAY_COMPOUND = "3";
    private static final String DEVICE_WAY_MAC = "4";
    private static final String DEVICE_WAY_SELF = "5";

    public static String init(final Context context) {
        // Fast path without the lock; the second check inside it stops two threads from both
        // running initDevice.
        if (TextUtils.isEmpty(DEVICE_ID)) {
            synchronized (DeviceId.class) {
                if (TextUtils.isEmpty(DEVICE_ID)) {
                    // 先判断本地是否存储, 防止异步方式拿不到Deviceid
                    initDevice(context);
                }
            }
        }
        // Non-empty after a completed initDevice, since the self-generated source always produces
        // a value.
        return DEVICE_ID;
    }

    public static String getDeviceId(Context context) {
        if (!TextUtils.isEmpty(DEVICE_ID)) {
            return DEVICE_ID;
        }
        //初始化
        return init(context);
    }

    /**
     * init does nothing once DEVICE_ID is set, so this returns DEVICE_ADID as it stands: null
     * while the background lookup is pending, if it failed, or if the value was never stored.
     */
    public static String getDeviceAdID(Context context) {
        if (!TextUtils.isEmpty(DEVICE_ADID)) {
            return DEVICE_ADID;
        }
        //初始化
        init(context);
        return DEVICE_ADID;
    }

    public static String getDeviceAndroidID(Context context) {
        if (!TextUtils.isEmpty(DEVICE_ANDROIDID)) {
            return DEVICE_ANDROIDID;
        }
        //初始化
        init(context);
        return DEVICE_ANDROIDID;
    }

    public static String getDeviceTelephonyID(Context context) {
        if (!TextUtils.isEmpty(DEVICE_TELEPHONYID)) {
            return DEVICE_TELEPHONYID;
        }
        //初始化
        init(context);
        return DEVICE_TELEPHONYID;
    }


    public static String getDeviceCompoundID(Context context) {
        if (!TextUtils.isEmpty(DEVICE_COMPOUNDID)) {
            return DEVICE_COMPOUNDID;
        }
        //初始化
        init(context);
        return DEVICE_COMPOUNDID;
    }

    public static String getDeviceMacID(Context context) {
        if (!TextUtils.isEmpty(DEVICE_MACID)) {
            return DEVICE_MACID;
        }
        //初始化
        init(context);
        return DEVICE_MACID;
    }

    public static String getDeviceSelfID(Context context) {
        if (!TextUtils.isEmpty(DEVICE_SELFID)) {
            return DEVICE_SELFID;
        }
        //初始化
        init(context);
        return DEVICE_SELFID;
    }

    /**
     * Fire OS keeps the advertising ID in Settings.Secure; null when there is none.
     */
    public static String getAmazonAdId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    private static void initDevice(Context context) {

        // The same instance is handed to every setter, and each writes back with apply(), so disk
        // writes happen asynchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAB_NAME, Context.MODE_PRIVATE);
        // Stored values are loaded only when the device id itself was saved; missing keys come
        // back null and are refilled below.
        if (sharedPreferences.contains(KEY_DEVICE_ID)) {
            DEVICE_ID = sharedPreferences.getString(KEY_DEVICE_ID, null);
            Log.d(TAG, "SAVE DEVICE_ID:" + DEVICE_ID);

            DEVICE_ANDROIDID = sharedPreferences.getString(KEY_DEVICE_ANDROIDID, null);
            Log.d(TAG, "SAVE DEVICE_ANDROIDID:" + DEVICE_ANDROIDID);

            DEVICE_ADID = sharedPreferences.getString(KEY_DEVICE_ADID, null);
            DEVICE_TELEPHONYID = sharedPreferences.getString(KEY_DEVICE_TELEPHONYID, null);
            Log.d(TAG, "SAVE DEVICE_ADID:" + DEVICE_ADID);

            DEVICE_COMPOUNDID = sharedPreferences.getString(KEY_DEVICE_COMPOUNDID, null);
            Log.d(TAG, "SAVE DEVICE_COMPOUNDID:" + DEVICE_COMPOUNDID);

            DEVICE_MACID = sharedPreferences.getString(KEY_DEVICE_MACID, null);
            Log.d(TAG, "SAVE DEVICE_MACID:" + DEVICE_MACID);

            DEVICE_SELFID = sharedPreferences.getString(KEY_DEVICE_SELFID, null);
            Log.d(TAG, "SAVE DEVICE_SELFID:" + DEVICE_SELFID);
        }
        // Each source is looked up only if it is still empty, so stored values are reused rather
        // than read again.
        if (TextUtils.isEmpty(DEVICE_ADID)) {
            // Starts a thread and returns at once, so on a first run setDeviceId below may still
            // see DEVICE_ADID empty and use a later source.
            setDeviceInfoAdvertisingId(context, sharedPreferences);
        }

        if (TextUtils.isEmpty(DEVICE_ANDROIDID)) {
            setDeviceInfoAndroid(context, sharedPreferences);
        }
        if (TextUtils.isEmpty(DEVICE_TELEPHONYID)) {
            setDeviceInfoTelephony(context, sharedPreferences);
        }

        if (TextUtils.isEmpty(DEVICE_COMPOUNDID)) {
            setDeviceInfoCompoundId(context, sharedPreferences);
        }
        if (TextUtils.isEmpty(DEVICE_MACID)) {
            setDeviceInfoMAC(context, sharedPreferences);
        }
        if (TextUtils.isEmpty(DEVICE_SELFID)) {
            setDeviceInfoSelf(context, sharedPreferences);
        }
        // Skipped when the id was loaded, so a refreshed source never changes an id that is
        // already saved.
        if (TextUtils.isEmpty(DEVICE_ID)) {
            setDeviceId(context, sharedPreferences);
        }
    }

    private static void setDeviceInfoAdvertisingId(final Context context, final SharedPreferences sharedPreferences) {
        //在子线程中获取
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on
                    // the main thread, hence the new thread; any failure is printed and leaves
                    // DEVICE_ADID unset.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    if (info != null && !TextUtils.isEmpty(info.getId())) {
                        DEVICE_ADID = info.getId();
                        sharedPreferences.edit().putString(KEY_DEVICE_ADID, DEVICE_ADID).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void setDeviceInfoAndroid(Context context, SharedPreferences sharedPreferences) {
        try {
            // Reads ANDROID_ID from Settings.Secure; it is saved only when non-empty, so an empty
            // value is retried on the next start.
            String android_id = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(android_id)) {
                DEVICE_ANDROIDID = android_id;
                sharedPreferences.edit().putString(KEY_DEVICE_ANDROIDID, DEVICE_ANDROIDID).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setDeviceInfoTelephony(Context context, SharedPreferences sharedPreferences) {
        try {
            // Without READ_PHONE_STATE the lookup is skipped and the value stays empty.
            if (checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Where the platform refuses this call, the thrown exception, such as a
                // SecurityException, is caught below and leaves the value empty.
                String deviceId = tm.getDeviceId();
                if (!TextUtils.isEmpty(deviceId)) {
                    DEVICE_TELEPHONYID = deviceId;
                    sharedPreferences.edit().putString(KEY_DEVICE_TELEPHONYID, DEVICE_TELEPHONYID).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        // From API 23 (M) the check calls Context.checkSelfPermission through reflection; any
        // reflection failure counts as not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> clazz = Class.forName("android.content.Context");
                Method method = clazz.getMethod("checkSelfPermission", String.class);
                int rest = (Integer) method.invoke(context, permission);
                if (rest
                        == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }
        } else {
            // Before API 23 the package manager reports the install-time grant for this package.
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
        return result;
    }

    private static void setDeviceInfoCompoundId(Context context, SharedPreferences sharedPreferences) {
        try {
            // Concatenates the build properties with no separator into one long raw string, which
            // buildDeviceID later hashes.
            StringBuilder sb = new StringBuilder();
            sb.append(android.os.Build.BRAND);
            sb.append(android.os.Build.BOARD);
            sb.append(android.os.Build.DEVICE);
            sb.append(android.os.Build.DISPLAY);
            sb.append(android.os.Build.MANUFACTURER);
            sb.append(android.os.Build.HARDWARE);
            sb.append(android.os.Build.MODEL);
            sb.append(android.os.Build.ID);
            sb.append(android.os.Build.PRODUCT);
            sb.append(android.os.Build.ID);
            sb.append(android.os.Build.VERSION.INCREMENTAL);
            sb.append(android.os.Build.VERSION.RELEASE);
            // SDK_INT is always appended as its decimal digits, so the string is never empty and
            // this source is set unless an exception is thrown.
            sb.append(android.os.Build.VERSION.SDK_INT);
            sb.append(android.os.Build.SERIAL);
            sb.append(Build.FINGERPRINT);
            String compound_id = sb.toString();
            if (!TextUtils.isEmpty(compound_id)) {
                DEVICE_COMPOUNDID = compound_id;
                sharedPreferences.edit().putString(KEY_DEVICE_COMPOUNDID, DEVICE_COMPOUNDID).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first line of the wlan0 address file, or of eth0 when wlan0 is missing; if neither
     * exists, mac stays null and DEVICE_MACID is left empty.
     */
    private static void setDeviceInfoMAC(Context context, SharedPreferences sharedPreferences) {
        String mac = null;
        FileReader fstream = null;
        try {
            try {
                fstream = new FileReader("/sys/class/net/wlan0/address");
            } catch (FileNotFoundException e) {
                fstream = new FileReader("/sys/class/net/eth0/address");
            }
        } catch (FileNotFoundException e) {
            fstream = null;
        }

        if (fstream != null) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(fstream, 1024);
                mac = in.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each close is attempted on its own, so a failure closing one reader does not
                // skip the other.
                try {
                    fstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(mac)) {
            DEVICE_MACID = mac;
        }
    }

    private static void setDeviceInfoSelf(Context context, SharedPreferences sharedPreferences) {
        String pkgName = "";
        if (context != null) {
            pkgName = context.getPackageName();
        }
        // Joins the package name, wall-clock millis and nanoTime; for example, "pkg" + 1000 + 42
        // gives "pkg100042". It is never empty, so it is the last resort in setDeviceId, and it is
        // saved so later starts reuse it.
        DEVICE_SELFID = pkgName + System.currentTimeMillis() + System.nanoTime();
        sharedPreferences.edit().putString(KEY_DEVICE_SELFID, DEVICE_SELFID).apply();
    }

    /**
     * Takes the first non-empty source in way order 0 to 5 and builds the id from it. The compound
     * string is always present unless its step threw, so the MAC and self ids decide DEVICE_ID
     * only in that case.
     */
    private static void setDeviceId(Context context, SharedPreferences sharedPreferences) {
        if (TextUtils.isEmpty(DEVICE_ID)) {
            if (!TextUtils.isEmpty(DEVICE_ADID)) {
                DEVICE_ID = buildDeviceID(DEVICE_ADID, DEVICE_WAY_ADVERTISINGID);
            }
        }
        if (TextUtils.isEmpty(DEVICE_ID)) {
            if (!TextUtils.isEmpty(DEVICE_ANDROIDID)) {
                DEVICE_ID = buildDeviceID(DEVICE_ANDROIDID, DEVICE_WAY_ANDROID);
            }
        }
        if (TextUtils.isEmpty(DEVICE_ID)) {
            if (!TextUtils.isEmpty(DEVICE_TELEPHONYID)) {
                DEVICE_ID = buildDeviceID(DEVICE_TELEPHONYID, DEVICE_WAY_TELEPHONY);
            }
        }
        if (TextUtils.isEmpty(DEVICE_ID)) {
            if (!TextUtils.isEmpty(DEVICE_COMPOUNDID)) {
                DEVICE_ID = buildDeviceID(DEVICE_COMPOUNDID, DEVICE_WAY_COMPOUND);
            }
        }
        if (TextUtils.isEmpty(DEVICE_ID)) {
            if (!TextUtils.isEmpty(DEVICE_MACID)) {
                DEVICE_ID = buildDeviceID(DEVICE_MACID, DEVICE_WAY_MAC);
            }
        }
        if (TextUtils.isEmpty(DEVICE_ID)) {
            if (!TextUtils.isEmpty(DEVICE_SELFID)) {
                DEVICE_ID = buildDeviceID(DEVICE_SELFID, DEVICE_WAY_SELF);
            }
        }
        // Saves the id so that initDevice loads it, with all the other stored values, on the next
        // start.
        sharedPreferences.edit().putString(KEY_DEVICE_ID, DEVICE_ID).apply();
    }

    private static String buildDeviceID(String src, String way) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        String wayDone = "0";
        if (!TextUtils.isEmpty(way)) {
            // The way is prefixed with its own length, so "1" becomes "11" and the result is "Z" +
            // MD5Util.MD5(src) + "11"; an empty way gives the suffix "0".
            wayDone = String.valueOf(way.length()) + way;
        }
        return DEVICE_START + MD5Util.MD5(src) + wayDone;
    }
}
