/*
 * A picker for BlenderEditorActivity that needs at least two photos. The OK button shows and the
 * hint hides once two or more are picked. Any cleared pick hides OK and shows the hint again.
 */
package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.BlenderEditorActivity;

public class BlenderGallery extends NewMainActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView infoTextView = (TextView)findViewById(R.id.infoTextView);
        infoTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void returnSelectedImages() {
        // The target is set before the parent call, which runs with this intent already in
        // resultIntent.
        resultIntent = new Intent(BlenderGallery.this, BlenderEditorActivity.class);
        super.returnSelectedImages();
    }

    @Override
    public void onSelectionChanged(String selectedImage) {
        super.onSelectionChanged(selectedImage);
        if (pickView.getSelectedImages().size() >= 2) {
            galleryOkButton.setVisibility(View.VISIBLE);
            TextView infoTextView = (TextView)findViewById(R.id.infoTextView);
            infoTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectionCleared(String selectedImage) {
        super.onSelectionCleared(selectedImage);
        // Clearing any one image hides OK even if two or more remain. For example, with 3 picked
        // and 1 cleared, OK stays hidden until the next selection change finds at least 2.
        galleryOkButton.setVisibility(View.INVISIBLE);
        TextView infoTextView = (TextView)findViewById(R.id.infoTextView);
        infoTextView.setVisibility(View.VISIBLE);
    }
}
