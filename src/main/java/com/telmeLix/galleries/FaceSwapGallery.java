/*
 * A picker that hides the hint, drops the padding and hands the picked images to
 * SelectFacesActivity through the parent confirm logic.
 */
package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.SelectFacesActivity;

public class FaceSwapGallery extends NewMainActivity {

    /**
     * Cleared on the first confirm and never set again. Because of this, returnSelectedImages
     * reaches the parent at most once per instance, even if it is triggered again.
     */
    boolean needsLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.infoTextView).setVisibility(View.GONE);
        pickView.setPadding(0,0,0,0);
    }

    @Override
    protected void returnSelectedImages() {
        if (needsLaunch) {
            needsLaunch = false;
            resultIntent = new Intent(FaceSwapGallery.this, SelectFacesActivity.class);
            super.returnSelectedImages();
        }
    }

    @Override
    public void onSelectionChanged(String selectedImage) {

    }

    @Override
    public void onSelectionCleared(String selectedImage) {
        super.onSelectionCleared(selectedImage);
    }

}
