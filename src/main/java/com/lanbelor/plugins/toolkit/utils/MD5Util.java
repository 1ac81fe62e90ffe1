/*
 * Computes MD5 digests and renders them as uppercase hexadecimal text, two characters per digest
 * byte, so a successful result is 32 characters long. Input can be a string, a byte array or a
 * file read in 1024-byte chunks. The two array-based methods carry their own hex loop, while the
 * file method goes through toHexString.
 */
package com.lanbelor.plugins.toolkit.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    private MD5Util() {

    }

    public final static String MD5(String s) {
        if (TextUtils.isEmpty(s)) {
            // Null or empty input returns an empty string instead of the digest of zero bytes.
            return "";
        }

        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        try {
            // getBytes() uses the platform default charset, so for non-ASCII text the digest
            // depends on that encoding.
            byte[] btInput = s.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int before >>>, but & 0xf keeps only the high
                // nibble; e.g. byte 0xA7 (-89) gives index 10 here and 7 below, producing "A7".
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
            // A digest failure prints the stack trace and returns null, which differs from the
            // empty string returned for empty input.
            return null;
        }
    }


    public static final String getMessageDigest(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return "";
        }

        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(buffer);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
        }
        return null;
    }


    public static String MD5File(File file) {
        byte[] sBuffer = new byte[1024];
        MessageDigest mDigest;

        try (InputStream is = new FileInputStream(file)) {
            mDigest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 at end of stream, which ends the loop, and only the bytes actually
            // read are fed to the digest.
            while ((numRead = is.read(sBuffer)) > 0) {
                mDigest.update(sBuffer, 0, numRead);
            }

            byte[] b = mDigest.digest();
            return toHexString(b);
        } catch (Exception e) {
        }
        // Any exception, such as a missing file, ends here with null.
        return null;
    }

    private static String toHexString(byte[] keyData)
    {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        StringBuilder sb = new StringBuilder(keyData.length * 2);
        for (int i = 0; i < keyData.length; i++) {
            // Masking with 0xf0 before the shift gives the same high-nibble index as the other two
            // methods.
            sb.append(hexDigits[(keyData[i] & 0xf0) >>> 4]);
            sb.append(hexDigits[keyData[i] & 0xf]);
        }
        return sb.toString();
    }
}
