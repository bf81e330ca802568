/*
 * A lazily created singleton whose apply overrides AppSettings.defaultBackgroundColor with a
 * stored value.
 */
package com.telmeLix.helpers;

import android.content.Context;

import com.telmeLix.settings.AppSettings;

/**
 * Puts the stored setting in force at start, over the value read from the settings XML.
 */
public class ConfigManager {

    private static ConfigManager instance;

    /**
     * Created on the first call and shared afterwards; it holds no state of its own.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * The stored background colour is a decimal colour int; it becomes the default background
     * colour (hex digits without '#', as in the XML) that the editor parses when it opens. With
     * nothing stored the XML value stays.
     */
    public void apply(Context context, String backgroundColor) {
        if (backgroundColor != null) {
            // %08x prints the int as eight hex digits in two's complement. The stored "-16777216"
            // becomes "ff000000" and "-1" becomes "ffffffff". Text that is not a decimal int
            // throws NumberFormatException.
            AppSettings.defaultBackgroundColor = String.format("%08x", Integer.parseInt(backgroundColor));
        }
    }
}
