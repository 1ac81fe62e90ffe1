/*
 * Contract for reading locale, device identifiers and OS build details; AndroidDeviceMirror fills
 * it from the platform.
 */
package com.lanbelor.plugins.toolkit.device;

public interface IDeviceMirror {
    String GetLocaleCounty();

    String GetLocaleDisplayCounty();

    String GetLocaleLanguage();

    String GetDeviceId();

    String GetAdID();

    String GetDeviceBrand();

    String GetDeviceModel();

    String GetDeviceVersionName();

    int GetDeviceVersionCode();
}
