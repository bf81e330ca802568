// Stand-in for com.melteVan.CmsLauncherActivity of the app maker's ad and cross-promotion client (no
// public artifact). The launcher's activity base: CmsActivity plus the pause and exit signals the
// CMS sends around its ads. No ad is shown, so they never come.
package com.melteVan;

public class CmsLauncherActivity extends CmsActivity {

    public void onPauseSignal(String zone) {
    }

    public void onExitSignal(String zone) {
    }
}
