/*
 * A picker for ColorSplashActivity that hides the hint text, drops the picker's padding and sets
 * the target intent before the parent confirm logic runs.
 */
package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.ColorSplashActivity;

public class ColorSplashGallery extends NewMainActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.infoTextView).setVisibility(View.GONE);
        pickView.setPadding(0,0,0,0);
    }

    @Override
    protected void returnSelectedImages() {
        resultIntent = new Intent(ColorSplashGallery.this, ColorSplashActivity.class);
        super.returnSelectedImages();
    }

    /**
     * The body is empty, so the parent's reaction to a new pick does not run for this screen.
     */
    @Override
    public void onSelectionChanged(String selectedImage) {

    }

    @Override
    public void onSelectionCleared(String selectedImage) {
        super.onSelectionCleared(selectedImage);
    }

}
