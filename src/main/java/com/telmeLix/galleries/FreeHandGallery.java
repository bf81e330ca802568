/*
 * A picker for EditorActivity that shows the OK button as soon as any image is picked.
 */
package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.EditorActivity;

public class FreeHandGallery extends NewMainActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.infoTextView).setVisibility(View.GONE);
    }

    @Override
    protected void returnSelectedImages() {
        resultIntent = new Intent(FreeHandGallery.this, EditorActivity.class);
        super.returnSelectedImages();
    }

    @Override
    public void onSelectionChanged(String selectedImage) {
        super.onSelectionChanged(selectedImage);
        galleryOkButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectionCleared(String selectedImage) {
        // The parent clear handler runs only when no picked image remains. For example, with 2
        // picked and 1 cleared, the size is 1, so nothing happens and OK stays visible.
        if (pickView.getSelectedImages().size() == 0) {
            super.onSelectionCleared(selectedImage);
        }
    }

}
