// Stand-in for com.melteVan.models.CmsItem of the app maker's ad and cross-promotion client (no
// public artifact): one native ad or cross-promotion entry.
// The CMS stand-in delivers none; an item has no ad network behind it, so it tracks no view and
// brings no ad view of its own.
package com.melteVan.models;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class CmsItem {
    private final String title;
    private final String body;
    private final String iconUrl;

    public CmsItem(String title, String body, String iconUrl) {
        this.title = title;
        this.body = body;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void registerView(Activity activity, View view) {
    }

    public View getAdView(Context context) {
        return null;
    }
}
