// Stand-in for com.immersion.content.Logger (a log class shipped inside an ad SDK; no public artifact).
// Writes the message to android.util.Log at debug level.
package com.immersion.content;

import android.util.Log;

public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
