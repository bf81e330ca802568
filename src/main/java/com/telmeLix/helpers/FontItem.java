/*
 * Builds a font row's Typeface from its key. The three built-in style keys map to the default
 * family in that style, and any other key is loaded as a file from assets/fonts. Keys are compared
 * case-sensitively, so "Bold" is looked up as a file.
 */
package com.telmeLix.helpers;

import android.content.Context;
import android.graphics.Typeface;

/**
 * One row of the font list. name is the font's key as the text items use it: "normal", "bold",
 * "italic" for the built-in styles, otherwise the font file under assets/fonts.
 */
public class FontItem {

    public String name;
    public Typeface typeface;

    /**
     * title is the font's display name from the settings; the row shows preview text instead.
     * A font file that cannot be loaded falls back to the normal style, as in the work area.
     */
    public FontItem(int index, String title, String file, Context context) {
        // name keeps the key passed as file; index and title are not stored.
        name = file;
        if (file.equals("normal")) {
            // A null family gives the system default family in the requested style.
            typeface = Typeface.create((Typeface) null, Typeface.NORMAL);
        } else if (file.equals("bold")) {
            typeface = Typeface.create((Typeface) null, Typeface.BOLD);
        } else if (file.equals("italic")) {
            typeface = Typeface.create((Typeface) null, Typeface.ITALIC);
        } else {
            try {
                // A key such as "script.ttf" is read from fonts/script.ttf; a missing or broken
                // file throws and lands in the fallback.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + file);
            } catch (Exception e) {
                typeface = Typeface.create((Typeface) null, Typeface.NORMAL);
            }
        }
    }
}
