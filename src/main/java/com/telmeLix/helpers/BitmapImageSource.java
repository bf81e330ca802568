/*
 * Holds no state, and its constructor ignores the Context it gets.
 */
package com.telmeLix.helpers;

import android.content.Context;

/**
 * The image source handed to GpuImageProcessor before it renders. Callers only construct it.
 */
public class BitmapImageSource {

	public BitmapImageSource(Context context) {
	}
}
