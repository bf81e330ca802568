// Stand-in for com.melteVan.CmsActivity of the app maker's ad and cross-promotion client (no public
// artifact). The activity base that receives the CMS callbacks. Nothing is loaded from a server,
// so loading finishes at once after onCreate (onLoadingFinished); no ad is ever loaded or shown,
// so the other callbacks are never called by the CMS and do nothing unless a screen overrides them.
package com.melteVan;

import android.os.Bundle;

public class CmsActivity extends CmsBaseActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onLoadingFinished();
    }

    public void onLoadingFinished() {
    }

    public void onCmsLoaded(String zone) {
    }

    public void onAdsStatusChanged(boolean enabled) {
    }

    public void onInterstitialClosed(String zone) {
    }

    public void onAdOpened(String zone) {
    }

    public void onAdClosed(String zone) {
    }

    public void onStickyLoaded(String zone) {
    }

    public void onStickyShown(String zone) {
    }

    public void onNativeLoaded(String zone) {
    }
}
