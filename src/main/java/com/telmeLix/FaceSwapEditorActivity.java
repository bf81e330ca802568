/*
 * Sets up the face-swap editing screen and handles its confirmation dialog. The first window-focus
 * callback centres the saved work-area position in centerContainer, adds a copy of the editor's
 * current bitmap, and hides the progress view. The dialog's Yes button either closes the editor or
 * clears the drawing layer, depending on pendingAction. Resource release is skipped once the
 * destroyed flag is set.
 */
package com.telmeLix;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsConfig;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.helpers.editor.EditorState;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;

public class FaceSwapEditorActivity extends EditorActivity {
	
	/**
	 * Starts true and is cleared after the first focus callback, so the setup below runs once per
	 * instance.
	 */
	boolean initialized =true;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on the first call whether focus was gained or lost. For example, an 800 by 600
		// container centres the saved position at 400, 300.
		if (this.initialized) {
			WorkAreaView.useSavedPosition = true;
			WorkAreaView.selectedX = (centerContainer.getLayoutParams().width / 2);
			WorkAreaView.selectedY = (centerContainer.getLayoutParams().height / 2);
			WorkAreaView.selectedScaleY = 1.0F;
			WorkAreaView.selectedScaleX = 1.0F;
			WorkAreaView.selectedRotation = 0.0F;
			
			// The item gets a mutable copy, so later edits in the work area do not change the
			// bitmap held by EditorState.
			if (EditorState.getInstance().currentBitmap != null) {			
				workArea.addItem(EditorState.getInstance().currentBitmap.copy(EditorState.getInstance().currentBitmap.getConfig(), true),
						1, AppState.FILTER_TARGET_TAG);
			}
			workArea.invalidate();
			progressView.setVisibility(View.GONE);
			progressView.clearAnimation();
			initialized = false;
		}
	}
	
	@Override
	public void createDialogListener(){
		confirmListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case DialogInterface.BUTTON_POSITIVE:
					// pendingAction 0 resets AppState, removes the top work-area item and closes
					// the screen. pendingAction 1 wipes the offscreen canvas and every stroke and
					// undo list, then shows undo and redo as disabled. Any other value does
					// nothing.
					switch (pendingAction) {
					case 0:
						AppState.editorOpen = false;
						AppState.reset();
						workArea.removeTopItem();
						finish();
						break;

					// The canvas is cleared with the CLEAR blend mode, so the layer becomes fully
					// transparent rather than painted over.
					case 1:
						workArea.offscreenCanvas.drawColor(
								Color.TRANSPARENT,
								PorterDuff.Mode.CLEAR);
						workArea.completedPaths.clear();
						workArea.completedPaints.clear();
						workArea.undonePaints.clear();
						workArea.undonePaths.clear();
						toolOption4.setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()));
						toolOption5.setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()));

						workArea.setBrushMode();
						workArea.invalidate();

						// The trash icon is the tool button at position
						// AppSettings.drawIcons.size(). It turns disabled once both stroke lists
						// are empty.
						if ((workArea.undonePaths.size() == 0)
								&& (workArea.completedPaths.size() == 0))
							getToolButton(AppSettings.drawIcons.size(),false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));

						if (CmsConfig.shouldShowAd(FaceSwapEditorActivity.this,getString(R.string.cms_click)))
							CmsConfig.showAd(FaceSwapEditorActivity.this,getString(R.string.cms_click));
						break;

					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					if (CmsConfig.shouldShowAd(FaceSwapEditorActivity.this,getString(R.string.cms_click)))
						CmsConfig.showAd(FaceSwapEditorActivity.this,getString(R.string.cms_click));
					break;

				}
			}
		};
	}
	
	@Override
	protected void releaseResources() {
	// The parent release runs only while destroyed is still false.
	if(!destroyed)
		super.releaseResources();
	}
				
}
