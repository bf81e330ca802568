/*
 * A photo picker that hides the hint text and removes the picker's padding. On confirm it copies
 * the picked paths into a String array and stores it in AppState.selectedPaths and in an
 * "all_path" extra, then sets that intent as the result. It opens EraseBackgroundActivity only
 * when getStartNewActivity() is true.
 */
package com.telmeLix.galleries;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.EraseBackgroundActivity;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

public class BgdEraserGallery extends NewMainActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.infoTextView).setVisibility(View.GONE);
        pickView.setPadding(0,0,0,0);
    }

    @Override
    protected void returnSelectedImages() {
        AppState.getInstance().bgdEraserGallery = this;
        resultIntent = new Intent(BgdEraserGallery.this, EraseBackgroundActivity.class);
        ArrayList<String> all_path = pickView.getSelectedImages();
        String[] photos = new String[all_path.size()];
        for (int i = 0; i < photos.length; i++)
            photos[i] = all_path.get(i);
        // The same array goes to the static AppState field and into the intent, so both carry an
        // identical list.
        AppState.selectedPaths = photos;
        resultIntent.putExtra("all_path", photos);
        setResult(Activity.RESULT_OK, resultIntent);
        if (getStartNewActivity())
            startActivity(resultIntent);
    }

    @Override
    public void onSelectionCleared(String selectedImage) {
        super.onSelectionCleared(selectedImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen starts with no images picked, so a new pick does not add to
        // the previous one.
        pickView.clearSelection();

    }

}
