// Stand-in for com.melteVan.CmsManager of the app maker's ad and cross-promotion client (no public
// artifact): the same client as CmsConfig under the names the galleries use, plus the listener
// they implement. No ad is loaded, so no callback comes and each call answers as CmsConfig does.
package com.melteVan;

import android.app.Activity;
import android.view.ViewGroup;

import com.melteVan.models.CmsItem;

import java.util.ArrayList;

public class CmsManager {

    public interface CmsListener {
        void setAdLoaded(boolean loaded);

        void showBanner(String zone);

        void hideBanner(String zone);

        void onExitSignal(String zone);

        void loadStickeez(String zone);

        void showStickeez(String zone);

        void onNativeLoaded(String zone);
    }

    /** The listener would get the ad callbacks; without ads there are none to send. */
    public static void registerListener(Activity activity, CmsListener listener) {
    }

    public static void pauseAds(Activity activity) {
    }

    public static ViewGroup createBannerView(Activity activity, String zone) {
        return CmsConfig.getBanner(activity, zone);
    }

    public static boolean isAdReady(Activity activity, String zone) {
        return CmsConfig.shouldShowAd(activity, zone);
    }

    public static boolean showExitAd(Activity activity, String zone) {
        return CmsConfig.showInterstitial(activity, zone);
    }

    public static boolean isExitShowing() {
        return CmsConfig.isInterstitialShowing();
    }

    public static ViewGroup createStickeezView(Activity activity, String zone) {
        return CmsConfig.getStickyView(activity, zone);
    }

    public static void showStickeezAd(Activity activity, String zone) {
        CmsConfig.showSticky(activity, zone);
    }

    public static ArrayList<CmsItem> loadNativeAds(Activity activity, String zone) {
        return CmsConfig.getNativeAds(activity, zone);
    }
}
