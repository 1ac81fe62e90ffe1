/*
 * Holds process-wide plugin state for the Unity side. This covers the test and debug flags, extra
 * string parameters grouped into Bundles, a registry of one provider object per class key, and the
 * message bridge to Unity over JNI. initialize stores the flags, runs the one-time data setup,
 * then sets up the mediation debugger with the current activity before reporting through the
 * callback. setExtraParameter and getExtraParameter also run that one-time setup first, so device
 * information is updated before the first parameter access even if initialize has not run. The
 * banner helpers read the adaptive-banner flag from the configuration group and convert an ad size
 * height to pixels.
 */
package com.unity3d.ads.plugins;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.ads.plugins.banner.AdSize;
import com.unity3d.ads.plugins.bridge.DebuggerMessageProtocolImpl;
import com.unity3d.ads.plugins.bridge.IMessageBridge;
import com.unity3d.ads.plugins.core.AutoInitializer;
import com.unity3d.ads.plugins.debugger.MediationDebugger;
import com.unity3d.ads.plugins.jni.MediationJni;
import com.unity3d.ads.plugins.utils.L;
import com.unity3d.ads.plugins.utils.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 插件管理类（负责Unity交互）
 */
public final class PluginManager {

    public static final String TAG = "MPlugins:";

    /**
     * 额外参数，扩展用
     */
    public final static String EXTRA_PARAMETER_GROUP_ID_CONFIGURATION   = "configuration";
    /**
     * 额外参数，设备信息组，扩展用
     */
    public final static String EXTRA_PARAMETER_GROUP_ID_DEVICE_INFO     = "group_id_device_info";
    /**
     * 额外参数，设备信息组内的记录设备信息字段
     */
    public final static String EXTRA_PARAMETER_KEY_DEVICE_INFO          = "key_device_info";
    /**
     * 额外参数，applovin广告位id
     */
    public final static String EXTRA_PARAMETER_KEY_APPLOVIN_PLACEMENT_IDS = "key_applovin_placement_ids";
    /**
     * 额外参数，应用恢复运行时长
     */
    public final static String EXTRA_PARAMETER_KEY_APP_RESUMED_TIME = "app_resumed_time";

    /**
     * 横幅边距组名
     */
    public final static String EXTRA_PARAMETER_GROUP_ID_BANNER_MARGINS  = "banner_margins";

    /**
     * 启用预设的自适应横幅
     * @See {@link Utils#getAdaptiveAdSize(Context)}
     */
    public final static String EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER      = "adaptive_banner";

    /**
     * 预设自适应横幅映射的高度，单位：像素
     */
    public final static String EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER_HEIGHT_IN_PX = "adaptive_banner_height_in_px";

    /**
     * 测试模式开关
     */
    public static volatile boolean _testMode;

    /**
     * 调试模式开关
     */
    public static volatile boolean _debugMode;

    // 服务提供者，每个类标识同时只能有一个实例
    private final static Map<Class, Object> _providers = new ConcurrentHashMap<>();

    // SDK存储的额外参数
    protected final static Map<String, Bundle> mExtraParameters = new ConcurrentHashMap<>();

    // 初始化状态标识
    public static volatile boolean isDataInitialized;


    /**
     * Forwards directly to UnityPlayer, naming a game object, a command and a string payload.
     */
    public static void UnitySendMessage(String goName, String command, String data) {
        UnityPlayer.UnitySendMessage(goName, command, data);
    }

    /**
     * 插件初始化
     * @param testMode 是否开启测试模式
     * @param debugMode 是否开启调试模式
     * @param callback 初始化回调
     */
    public static void initialize(boolean testMode, boolean debugMode, InitializedCallback callback) {
        _testMode = testMode;
        _debugMode = debugMode;
        initData();

        // android 特有的初始化操作
        Activity activity = AutoInitializer.getActivity();
        if (activity == null) {
            // callback is called without a null check, so it must not be null. Without an
            // activity, the debugger is not set up, but the flags and data setup above still take
            // effect.
            callback.OnInitialized(false);
            return;
        }
        // The debugger reaches Unity through the shared _messageBridge, wrapped in a
        // DebuggerMessageProtocolImpl.
        MediationDebugger.getInstance().init(activity, testMode, new DebuggerMessageProtocolImpl(_messageBridge));

        callback.OnInitialized(true);
    }

    /**
     * 设置额外参数
     * 例如： setExtraParameter(EXTRA_PARAMETER_GROUP_ID_CONFIGURATION, EXTRA_PARAMETER_KEY_APPLOVIN_PLACEMENT_IDS, "['xxxx']");
     * @param group 分组标识（用于定义参数来源或类别，统称为分组）
     * @param key 参数名
     * @param value 参数值
     */
    public synchronized static void setExtraParameter(final String group, final String key, final String value) {
        // Because this method is synchronized, creating a missing group Bundle happens atomically.
        // Two first writes to the same group therefore cannot create separate Bundles and lose a
        // value.
        initData();

        Bundle bundle = mExtraParameters.get(group);
        if (bundle == null) {
            bundle = new Bundle();
            mExtraParameters.put(group, bundle);
        }

        // Writing the same group and key again overwrites the earlier value.
        bundle.putString(key, value);
    }


    public static String getExtraParameter(final String group, final String key) {
        initData();

        String value;

        Bundle bundle = mExtraParameters.get(group);
        if (bundle == null) {
            // An unknown group and an unknown key both yield null.
            value = null;
        }else {
            value = bundle.getString(key);
        }

        return value;
    }

    /**
     * These flags are set by initialize and are false before it runs.
     */
    public static boolean isTestMode() {
        return _testMode;
    }

    public static boolean isDebugMode() {
        return _debugMode;
    }

    /**
     * 调试相关
     */
    public static volatile IMessageBridge _messageBridge = new IMessageBridge() {
        @Override
        public String SendMessage2Unity(String message) {
            L.d(String.format("CommandBridge -> Android send message to Unity, command = [%s]", message));
            // Returns whatever reply the JNI side gives for the sent command.
            return MediationJni.sendCmd2Unity(message);
        }
    };

    static {
        // This runs once when the class is loaded, so the handler for commands from Unity is in
        // place before any method of this class runs.
        MediationJni.setCommandHandler(command -> {
            L.d(String.format("CommandBridge -> Android receive message from Unity, command = [%s]", command));
            // A null command is logged and answered with null.
            if (command == null) return null;

            try {
                Uri.parse(command);
            } catch (Exception e) {
            }
            return null;
        });
    }

    public static IMessageBridge getSendMessageBridge() {
        return _messageBridge;
    }

    public static Context getAppContext() {
        return AutoInitializer.getAppContext();
    }

    /**
     * Both come from AutoInitializer. The activity may be null, which initialize and Initializer
     * both treat as an initialization failure.
     */
    public static Activity getCurrentActivity() {
        return AutoInitializer.getActivity();
    }

    /**
     * 注册服务
     * @param clazz 服务类标识
     * @param provider 服务实体
     * @param <T> 服务类型
     */
    public static <T> void registerProvider(Class<T> clazz, T provider) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz can not be null.");
        }

        if (provider == null) {
            throw new IllegalArgumentException("provider can not be null.");
        }

        // Registering under the same class again replaces the earlier provider.
        _providers.put(clazz, provider);
    }

    /**
     * 获取指定类标识的服务
     * @param clazz 服务类标识
     * @param <T> 服务类型
     * @return 服务实体
     */
    public static <T> T retrieveProvider(Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz can not be null.");
        }

        // The private map is filled only by registerProvider, which ties each value's type to its
        // key class. A class that was never registered yields null.
        return (T) _providers.get(clazz);
    }

    public static boolean adaptiveBanner() {
        Bundle bundle = mExtraParameters.get(EXTRA_PARAMETER_GROUP_ID_CONFIGURATION);
        if (bundle == null) return false;

        // A missing key defaults to "false", and any value other than a case-insensitive "true",
        // such as "yes", also gives false.
        String value = bundle.getString(EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER, String.valueOf(false));
        return Boolean.parseBoolean(value);
    }

    public static int GetAdaptiveBannerHeightInPx() {
        AdSize adaptiveAdSize = Utils.getAdaptiveAdSize(getAppContext());
        if (adaptiveAdSize == null) {
            // Falls back to the standard banner size when no adaptive size is available.
            adaptiveAdSize = AdSize.BANNER;
        }

        // Adding 0.5 before the int cast rounds a positive value to the nearest pixel; e.g. a
        // converted height of 131.6 becomes 132.1, which truncates to 132.
        return (int) (Utils.convertDpToPixel(adaptiveAdSize.getHeight()) + 0.5f);
    }

    /**
     * 初始化数据
     */
    private synchronized static void initData() {
        if (isDataInitialized) return;

        // The flag is set before the device update, so a re-entrant call during the update returns
        // at once and the update runs at most once per process.
        isDataInitialized = true;

        /*
         * 初始化设备信息
         */
        AndroidDeviceMirror.update();
    }
}
