// Stand-in for com.melteVan.util.DeviceUtils of the app maker's ad and cross-promotion client (no
// public artifact). Answers from the device: android.os.Build and the package manager.
package com.melteVan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public class DeviceUtils {
    private static String deviceName;

    public static void init(Context context) {
        deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    /** Installed by the Play Store. */
    public static boolean isFromStore(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /** The app is enabled in the package manager. */
    public static boolean isEnabled(Context context) {
        return context.getApplicationInfo().enabled;
    }

    /** A release build: not debuggable. */
    public static boolean isReleaseMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /** An emulator or test build rather than a user's phone. */
    public static boolean isTestDevice(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("test-keys")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK");
    }
}
