/*
 * A picker that hides the hint text and targets CollageEditorActivity. Selection changes are
 * ignored here, while clears go straight to the parent handler.
 */
package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.CollageEditorActivity;

public class CollageGallery extends NewMainActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.infoTextView).setVisibility(View.GONE);
    }

    @Override
    protected void returnSelectedImages() {
        resultIntent = new Intent(CollageGallery.this, CollageEditorActivity.class);
        super.returnSelectedImages();
    }

    /**
     * The body is empty and the parent handler is not called, so nothing reacts to a new pick on
     * this screen.
     */
    @Override
    public void onSelectionChanged(String selectedImage) {

    }

    @Override
    public void onSelectionCleared(String selectedImage) {
        super.onSelectionCleared(selectedImage);
    }

}
