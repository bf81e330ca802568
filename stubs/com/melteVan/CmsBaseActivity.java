// Stand-in for com.melteVan.CmsBaseActivity of the app maker's ad and cross-promotion client (no
// public artifact). The activity base that receives the banner callbacks. No ad is ever loaded,
// so the CMS never calls them; they do nothing unless a screen overrides them.
package com.melteVan;

import android.app.Activity;

public class CmsBaseActivity extends Activity {

    public void onBannerLoaded(String zone) {
    }

    public void onBannerFailed(String zone) {
    }
}
