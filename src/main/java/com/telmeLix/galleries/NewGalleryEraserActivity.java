/*
 * A picker for the eraser editor that shows three built-in background entries next to the gallery
 * photos. It records the choice in EraseState.bufferLeft: 3 for a gallery photo, 2 for entry 0,
 * and 0 or 1 for entries 1 and 2 once a dialog returns OK. Every path that completes finishes this
 * screen. It starts EraserEditorActivity, or, when EraseState.pixelsLoaded is true, only sets
 * RESULT_OK for the caller.
 */
package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.DialogActivity;
import com.telmeLix.EraserEditorActivity;
import com.telmeLix.helpers.eraser.EraseState;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

import me.crosswall.photo.pick.ui.listener.PreInstalledItemListener;

public class NewGalleryEraserActivity extends NewMainActivity implements PreInstalledItemListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check lets this run with a layout that lacks the hint view.
        if (findViewById(R.id.infoTextView) != null)
            findViewById(R.id.infoTextView).setVisibility(View.GONE);

        ArrayList<Object> preInstalledBackgrounds = new ArrayList<>();
        // Drawable ids are looked up by name at run time, and getIdentifier returns 0 for a name
        // it cannot find.
        preInstalledBackgrounds.add(getResources().getIdentifier("no_bgd", "drawable", getPackageName()));
        preInstalledBackgrounds.add(getResources().getIdentifier("color_bgd", "drawable", getPackageName()));
        preInstalledBackgrounds.add(getResources().getIdentifier("patterns_bgd", "drawable", getPackageName()));
        pickView.setPreInstalledItems(preInstalledBackgrounds);
        pickView.setPadding(0,0,0,0);
    }

    @Override
    protected void returnSelectedImages() {
        AppState.getInstance().eraserActivity = this;
        resultIntent = new Intent(NewGalleryEraserActivity.this, EraserEditorActivity.class);
        ArrayList<String> all_path = pickView.getSelectedImages();
        String[] photos = new String[all_path.size()];
        for (int i = 0; i < photos.length; i++)
            photos[i] = all_path.get(i);
        AppState.selectedPaths = photos;
        // bufferLeft is 3 on this path, against the 0, 1 and 2 set by the built-in entries.
        EraseState.bufferLeft = 3;
        resultIntent.putExtra("all_path", photos);
        setResult(RESULT_OK, resultIntent);
        // When pixelsLoaded is true, the editor is not started again and the caller receives the
        // result set just above.
        if (!EraseState.pixelsLoaded)
            startActivity(resultIntent);
        finish();
    }
    @Override
    public void onPreInstalledItemClick(int btn){
        switch (btn){
            case 0:
                EraseState.bufferLeft = 2;
                // Entry 0 finishes at once with no dialog, after copying bufferRight into
                // AppState.savedBufferRight.
                AppState.savedBufferRight = EraseState.bufferRight;
                if (!EraseState.pixelsLoaded)
                    startActivity(new Intent(NewGalleryEraserActivity.this, EraserEditorActivity.class));
                else
                    setResult(RESULT_OK);
                finish();
                break;
            case 1:
                EraseState.bufferLeft = 0;
                // Entries 1 and 2 wait for the dialog, and the screen finishes only from
                // onActivityResult.
                openBackgroundDialog();
                break;
            case 2:
                EraseState.bufferLeft = 1;
                openBackgroundDialog();
                break;
            default:
                break;
        }
    }

    private void openBackgroundDialog() {
        Intent i = new Intent(NewGalleryEraserActivity.this, DialogActivity.class);
        // Request code 123 is what onActivityResult matches. The type extra -6 is passed to
        // DialogActivity unchanged.
        i.putExtra("type", -6);
        startActivityForResult(i,123);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog keeps this screen open, but bufferLeft has already been changed by
        // the entry that opened it.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            if (!EraseState.pixelsLoaded)
                startActivity(new Intent(NewGalleryEraserActivity.this, EraserEditorActivity.class));
            else
                setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts with an empty selection.
        pickView.clearSelection();

    }

}
