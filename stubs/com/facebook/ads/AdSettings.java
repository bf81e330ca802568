// Stand-in for com.facebook.ads.AdSettings of Facebook's Audience Network SDK (not on Maven Central).
// No ad network is used here, so registering a test device does nothing.
package com.facebook.ads;

public class AdSettings {

    public static void addTestDevice(String deviceIdHash) {
    }
}
