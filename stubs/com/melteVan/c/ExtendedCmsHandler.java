// Stand-in for com.melteVan.c.ExtendedCmsHandler of the app maker's ad and cross-promotion client
// (no public artifact): the CmsLoader that reads the cached and bundled CMS data. Which elements
// it kept is not known, so it takes any reply that parses to its end as loaded.
package com.melteVan.c;

import android.content.Context;

import org.xml.sax.SAXException;

public class ExtendedCmsHandler extends CmsLoader {

    public ExtendedCmsHandler(Context context) {
        super(context);
    }

    @Override
    public void endDocument() throws SAXException {
        setParsed(true);
    }
}
