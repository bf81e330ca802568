/*
 * A picker for MirrorEditorActivity that hides the hint, removes the padding and ignores selection
 * changes.
 */
package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.MirrorEditorActivity;

public class MirrorGallery extends NewMainActivity {

    /**
     * Set on the first confirm. Later calls of returnSelectedImages skip the parent, so the editor
     * intent is built and passed on at most once per instance.
     */
    boolean launched = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.infoTextView).setVisibility(View.GONE);
        pickView.setPadding(0,0,0,0);
    }

    @Override
    protected void returnSelectedImages() {
        if (!launched) {
            launched = true;
            resultIntent = new Intent(this, MirrorEditorActivity.class);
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
