// Stand-in for com.melteVan.c.ExtendedCmsHandler of the app maker's ad and cross-promotion client
// (no public artifact): the CmsLoader that reads the cached and bundled CMS data. CmsLoader only
// tests for this type; nothing creates one, as no CMS data is loaded.
package com.melteVan.c;

import android.content.Context;

public class ExtendedCmsHandler extends CmsLoader {

    public ExtendedCmsHandler(Context context) {
        super(context);
    }
}
