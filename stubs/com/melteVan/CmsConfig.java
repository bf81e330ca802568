// Stand-in for com.melteVan.CmsConfig of the app maker's ad and cross-promotion client (no public
// artifact). Ads are not rebuilt: no ad is loaded, so every call that would show one answers that
// none was shown (false, no view, no items) and the caller goes on as it does without an ad.
package com.melteVan;

import android.app.Activity;
import android.view.ViewGroup;

import com.melteVan.models.CmsItem;

import java.util.ArrayList;

public class CmsConfig {
    /** Whether the client fetches its data from the ad servers: it stays offline. */
    public static boolean online = false;

    public static ViewGroup getBanner(Activity activity, String zone) {
        return null;
    }

    public static boolean shouldShowAd(Activity activity, String zone) {
        return false;
    }

    public static boolean showAd(Activity activity, String zone) {
        return false;
    }

    public static boolean showInterstitial(Activity activity, String zone) {
        return false;
    }

    public static boolean isInterstitialShowing() {
        return false;
    }

    public static void loadSticky(Activity activity, String zone) {
    }

    public static void showSticky(Activity activity, String zone) {
    }

    public static ViewGroup getStickyView(Activity activity, String zone) {
        return null;
    }

    public static ArrayList<CmsItem> getNativeAds(Activity activity, String zone) {
        return new ArrayList<CmsItem>();
    }
}
