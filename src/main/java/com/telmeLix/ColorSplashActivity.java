/*
 * Runs the color-splash editor: the first selected photo is decoded, oriented and scaled to the
 * center container, then a desaturated copy is made on the GPU. ScratchView gets the desaturated
 * copy as imageBitmap, the color copy as backgroundBitmap and a blank buffer drawn through
 * bufferCanvas. setupFooter builds the draw, eraser, filter, undo and redo buttons, whose icons
 * and highlight follow ScratchView's mode and path stacks. Filters rebuild backgroundBitmap from
 * sourceBitmap, and onCleared and releaseResources recycle the bitmaps.
 */
package com.telmeLix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.customComponents.ScratchView;
import com.telmeLix.galleries.ColorSplashGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.gpuimage.DesaturateFilter;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapImageSource;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;

public class ColorSplashActivity extends EditorActivity {
    ScratchView scratchView;
    Bitmap sourceBitmap;
    ImageView tutorialView;
    /**
     * Static, so it outlives this activity; set to 38 on create and replaced by the id passed to
     * applyFilter.
     */
    public static int colorSplashId;
    int activeFooterTool; // state passed to notifyStateChanged by setupFooter

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the parent's onCreate
        // runs.
        layoutId = R.layout.activity_color_splash;
        super.onCreate(savedInstanceState);
        // setupFooter reads scratchView's path lists, so scratchView must already be bound when it
        // runs after super.onCreate.
        setupFooter();
        colorSplashId = 38;
    }

    @Override
    public void bindViews() {
        // The tutorial overlay appears only while the static flag is set; tapping it hides it and
        // clears the flag, so later screens in the same process skip it.
        if (AppState.tutorialPending) {
            this.tutorialView = (ImageView) findViewById(R.id.tutorial);
            this.tutorialView.setImageResource(getResources().getIdentifier("color_splash_tutorial", "drawable", getPackageName()));
            this.tutorialView.setVisibility(View.VISIBLE);
            this.tutorialView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    AppState.tutorialPending = false;
                }
            });
        }
        this.scratchView = (ScratchView) findViewById(R.id.scratchArea);
        // scratchView is found before the parent binds its own views.
        super.bindViews();
    }

    @Override
    public void onPostInit() {
        // The decode target is 125 dp in pixels, rounded: at density 2.0, 125 × 2.0 + 0.5 = 250.5,
        // which becomes 250 px per side. The sampled bitmap is then rotated to match the file's
        // orientation.
        this.sourceBitmap = BitmapLoader.decodeSampledBitmap(allPaths[0], (int) ((density * 125.0f) + 0.5f), (int) ((density * 125.0f) + 0.5f));
        this.sourceBitmap = BitmapEffects.applyOrientation(getApplicationContext(), allPaths[0], this.sourceBitmap);
        // A photo that cannot be decoded or oriented ends the editor with a short error toast.
        if (sourceBitmap == null) {
            Toast.makeText(this, getString(R.string.error_photos), Toast.LENGTH_SHORT).show();

            finish();
        } else {
            // The layout params' width and height must be concrete pixel sizes here; the bitmap is
            // stretched to exactly that box, so the aspect ratio can change.
            this.sourceBitmap = Bitmap.createScaledBitmap(this.sourceBitmap, centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height, true);
            GpuImageProcessor gpuImage = new GpuImageProcessor(this);
            gpuImage.setImageSource(new BitmapImageSource(this));
            gpuImage.setImage(this.sourceBitmap);
            gpuImage.setFilter(new DesaturateFilter());
            this.scratchView.imageBitmap = gpuImage.process();
            // Blank buffer of the same size in ARGB_4444, which uses half the memory of ARGB_8888.
            this.scratchView.originalBitmap = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), Bitmap.Config.ARGB_4444);
            this.scratchView.bufferCanvas = new Canvas(this.scratchView.originalBitmap);
            this.scratchView.backgroundBitmap = this.sourceBitmap;
            this.scratchView.setScratchWidth(AppState.scratchWidth);
            progressView.setVisibility(View.GONE);
            progressView.clearAnimation();
            // A non-empty default aspect is applied, saved to AppState.aspectRatio and followed by
            // a full redraw.
            if (defaultAspect != null && !defaultAspect.equals("")) {
                applyAspectRatio(defaultAspect);
                AppState.aspectRatio = defaultAspect;
                refreshColorSplashIfExist(null);
            }
        }
    }

    /**
     * Slot 0's selected variant is highlighted, and slots 1 to 5 get icons and AppState tool tags
     * so onToolSelected can tell them apart. Undo and redo icons reflect their stacks: with no
     * drawn paths, undo shows its disabled icon, and with nothing undone, redo does too.
     */
    public void setupFooter() {
        highlightTool(AppState.mainTool);
        getToolButton(0, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
        toolMenu.setVisibility(View.VISIBLE);
        currentTool = AppState.mainTool;
        notifyTool(currentTool);
        activeFooterTool = AppState.mainTool;
        notifyStateChanged(activeFooterTool);
        getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_draw", "drawable", getPackageName()));
        getToolButton(1, false).setTag(Integer.valueOf(AppState.drawSubTool));
        getToolButton(1, false).setVisibility(View.VISIBLE);
        getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_eraser", "drawable", getPackageName()));
        getToolButton(2, false).setTag(Integer.valueOf(AppState.eraserTool));
        getToolButton(2, false).setVisibility(View.VISIBLE);
        updateFooterSelection();
        getToolButton(3, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
        getToolButton(3, false).setTag(Integer.valueOf(AppState.filterTool));
        getToolButton(3, false).setVisibility(View.VISIBLE);
        if (this.scratchView.drawnPaths.size() > 0) {
            getToolButton(4, false).setImageResource(getResources().getIdentifier("icon_undo_button", "drawable", getPackageName()));
        } else {
            getToolButton(4, false).setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()));
        }
        getToolButton(4, false).setTag(Integer.valueOf(AppState.undoTool));
        getToolButton(4, false).setVisibility(View.VISIBLE);
        if (this.scratchView.undonePaths.size() > 0) {
            getToolButton(5, false).setImageResource(getResources().getIdentifier("icon_redo_button", "drawable", getPackageName()));
        } else {
            getToolButton(5, false).setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()));
        }
        getToolButton(5, false).setTag(Integer.valueOf(AppState.redoTool));
        getToolButton(5, false).setVisibility(View.VISIBLE);
        // The draw button is highlighted unless the view is in erase mode, and the other
        // sub-tool's background is cleared.
        if (this.scratchView != null && !this.scratchView.eraseMode) {
            getToolButton(2, false).setBackgroundColor(0);
            getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
        } else {
            getToolButton(1, false).setBackgroundColor(0);
            getToolButton(2, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
        }
    }

    @Override
    public void restoreToolMenu(int tool) {
        // This handling applies only when AppSettings.isSplash is on; otherwise the parent's menu
        // logic runs.
        if (AppSettings.getInstance(getApplicationContext()).isSplash()) {
            try {
                // The type of the last work-area item picks the menu below. Any exception here or
                // later, such as an out-of-range index, resets the footer in the catch block.
                int lastType = this.workArea.items.get(this.workArea.getNumOfImages() - 1).type;
                if (currentTool == AppState.mainTool) {
                    for (int i = 0; i <= 6; i++) {
                        getToolButton(i, false).setVisibility(View.GONE);
                        getToolButton(i, true).setBackgroundColor(0);
                        getToolButton(i, false).setBackgroundColor(0);
                        getToolButton(i, false).setAlpha(255);
                    }
                    setupFooter();
                }
                // Order of checks: draw tool opens the draw menu; a last item of type 2 with tool
                // not 2 selects the topmost such item and opens the text menu; a nonzero last type
                // or tool 0 resets the footer; otherwise the topmost type-0 item is selected and
                // the sticker menu opens.
                if (currentTool == AppState.TOOL_DRAW) {
                    showDrawMenu();
                } else if (lastType == 2 && tool != 2) {
                    workArea.selectTopmostOfType(2);
                    showTextMenu();
                } else if (lastType != 0 || tool == 0) {
                    for (int i = 0; i <= 6; i++) {
                        getToolButton(i, false).setVisibility(View.GONE);
                        getToolButton(i, true).setBackgroundColor(0);
                        getToolButton(i, false).setBackgroundColor(0);
                        getToolButton(i, false).setAlpha(255);
                    }
                    setupFooter();
                } else {
                    workArea.selectTopmostOfType(0);
                    showStickerMenu();
                }
            } catch (Exception e) {
                e.printStackTrace();
                for (int i = 0; i <= 6; i++) {
                    getToolButton(i, false).setVisibility(View.GONE);
                    getToolButton(i, true).setBackgroundColor(0);
                    getToolButton(i, false).setBackgroundColor(0);
                    getToolButton(i, false).setAlpha(255);
                }
                setupFooter();
                return;
            }
            return;
        }
        super.restoreToolMenu(tool);
    }

    @Override
    public void fallbackToolMenu() {
        // Same reset as in restoreToolMenu: slots 0 to 6 hidden with cleared backgrounds and full
        // alpha, then the color-splash footer is rebuilt.
        for (int i = 0; i <= 6; i++) {
            getToolButton(i, false).setVisibility(View.GONE);
            getToolButton(i, true).setBackgroundColor(0);
            getToolButton(i, false).setBackgroundColor(0);
            getToolButton(i, false).setAlpha(255);
        }
        setupFooter();
    }

    @Override
    public void onToolSelected(View view, int tool) {
        // Clears the draw highlight unless the current tool is 5 or the main tool; the eraser
        // highlight is cleared unless the main tool is current and erase mode is active.
        if (!(currentTool == 5 || currentTool == AppState.mainTool)) {
            getToolButton(1, false).setBackgroundColor(0);
        }
        if (currentTool == AppState.mainTool) {
            if (this.scratchView == null || !this.scratchView.eraseMode) {
                getToolButton(2, false).setBackgroundColor(0);
            }
        } else {
            getToolButton(2, false).setBackgroundColor(0);
        }
        ImageView button = (ImageView) findViewById(view.getId());
        // Tool -4 returns to the main footer with a weight sum of 6 and rebuilds it through
        // setupFooter.
        if (tool == -4) {
            highlightTool(tool);
            toolMenu.setWeightSum(6f);
            button.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
            currentTool = tool;
            notifyTool(currentTool);
            setupFooter();
        } else if (tool == AppState.drawSubTool) {
            this.scratchView.enableDrawMode();
            button.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
            getToolButton(2, false).setBackgroundColor(0);
            // Switches the view's mode before opening the dialog for that sub-tool, so the dialog
            // acts on the new mode.
            openStickerDialog(AppState.drawSubTool, false);
        } else if (tool == AppState.eraserTool) {
            this.scratchView.enableEraseMode();
            button.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
            getToolButton(1, false).setBackgroundColor(0);
            openStickerDialog(AppState.eraserTool, false);
        } else if (tool == AppState.filterTool) {
            // The filter dialog is opened with TAG_FILTER and works on the first selected path.
            AppState.selectedImagePath = allPaths[0];
            openStickerDialog(AppState.TAG_FILTER, false);
        } else if (tool == AppState.undoTool) {
            // Example: with one drawn path, undo leaves drawnPaths at 0 and undonePaths at 1, so
            // undo shows its disabled icon and redo turns enabled.
            this.scratchView.undo();
            if (this.scratchView.drawnPaths.size() == 0) {
                button.setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()));
            }
            if (this.scratchView.undonePaths.size() > 0) {
                findToolByTag(AppState.redoTool, false).setImageResource(getResources().getIdentifier("icon_redo_button", "drawable", getPackageName()));
            }
            updateFooterSelection();
        } else if (tool == AppState.redoTool) {
            this.scratchView.redo();
            if (this.scratchView.undonePaths.size() == 0) {
                button.setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()));
            }
            if (this.scratchView.drawnPaths.size() > 0) {
                findToolByTag(AppState.undoTool, false).setImageResource(getResources().getIdentifier("icon_undo_button", "drawable", getPackageName()));
            }
            updateFooterSelection();
        } else {
            // Any other tool only forces a full repaint of the scratch view.
            this.scratchView.fullRedraw = true;
            this.scratchView.invalidate();
        }
    }

    @Override
    public void refreshColorSplashIfExist(View v) {
        // The brush width follows the mode, using the eraser width in erase mode and the draw
        // width otherwise.
        this.scratchView.fullRedraw = true;
        if (!this.scratchView.eraseMode) {
            this.scratchView.setScratchWidth(AppState.scratchWidth);
        } else {
            this.scratchView.setScratchWidth(AppState.eraserScratchWidth);
        }
        if (currentTool == AppState.mainTool) {
            updateFooterSelection();
        }
        this.scratchView.invalidate();
    }

    @Override
    public void applyFilter(Context context, ImageFilter2 filter, int colorSplashId) {
        // The filter is always applied to the unfiltered sourceBitmap scaled to the current
        // background size, so choosing a second filter replaces the first instead of stacking on
        // it.
        this.scratchView.needsSetup = true;
        GpuImageProcessor gpuImage = new GpuImageProcessor(context);
        gpuImage.setImageSource(new BitmapImageSource(context));
        gpuImage.setImage(Bitmap.createScaledBitmap(this.sourceBitmap, this.scratchView.backgroundBitmap.getWidth(), this.scratchView.backgroundBitmap.getHeight(), true));
        gpuImage.setFilter(filter);
        this.scratchView.backgroundBitmap = gpuImage.process();
        this.scratchView.fullRedraw = true;
        this.scratchView.invalidate();
        ColorSplashActivity.colorSplashId = colorSplashId;
        updateFooterSelection();
    }

    /**
     * Only sets the highlight for the current mode; clearing the other button is left to the
     * callers.
     */
    private void updateFooterSelection() {
        if (this.scratchView.eraseMode) {
            getToolButton(2, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
        } else {
            getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
        }
    }

    @Override
    public boolean restoreModeMenu() {
        // Returns true only when the footer was rebuilt here, that is in splash mode with the main
        // tool current; false leaves the work to the caller.
        if (!AppSettings.getInstance(getApplicationContext()).isSplash() || currentTool != AppState.mainTool) {
            return false;
        }
        setupFooter();
        return true;
    }

    @Override
    public void applyAspectRatio(String aspectRatio) {
        // Flagged before the parent applies the new ratio, so the view prepares again for the
        // changed size.
        this.scratchView.needsSetup = true;
        super.applyAspectRatio(aspectRatio);
    }

    @Override
    public void onCleared() {
        // Each bitmap is recycled and then set to null, and the path and paint stacks are emptied,
        // so the undo and redo stacks start empty afterwards.
        if (this.scratchView.imageBitmap != null) {
            this.scratchView.imageBitmap.recycle();
        }
        if (this.scratchView.backgroundBitmap != null) {
            this.scratchView.backgroundBitmap.recycle();
        }
        if (this.scratchView.scratchBitmap != null) {
            this.scratchView.scratchBitmap.recycle();
        }
        if (this.sourceBitmap != null) {
            this.sourceBitmap.recycle();
        }
        this.scratchView.scratchBitmap = null;
        this.scratchView.backgroundBitmap = null;
        this.sourceBitmap = null;
        this.scratchView.imageBitmap = null;
        this.scratchView.drawnPaths.clear();
        this.scratchView.undonePaths.clear();
        this.scratchView.undonePaints.clear();
        this.scratchView.pathPaints.clear();
        this.scratchView.bufferCanvas = null;
        this.scratchView.scratchCanvas = null;
    }

    @Override
    public void openGallery() {
        // Picks one replacement photo, returned under request code 1, with startNewActivity false;
        // openNewGallery below starts a fresh editor with no result expected.
        AppState.galleryOpen = true;
        Intent switchActivityIntent = new Intent(this, ColorSplashGallery.class);
        switchActivityIntent.putExtra("startNewActivity", false);
        NewMainActivity.maxSelection = 1;
        startActivityForResult(switchActivityIntent, 1);
    }

    @Override
    public void openNewGallery() {
        Intent switchActivityIntent = new Intent(this, ColorSplashGallery.class);
        switchActivityIntent.putExtra("startNewActivity", true);
        NewMainActivity.maxSelection = 1;
        startActivity(switchActivityIntent);
    }

    @Override
    protected void releaseResources() {
        // The destroyed flag keeps the view and bitmap release from running twice.
        if (!this.destroyed) {
            if (this.scratchView != null) {
                this.scratchView.release();
            }
            if (this.sourceBitmap != null) {
                this.sourceBitmap.recycle();
                this.sourceBitmap = null;
            }
            super.releaseResources();
        }
    }
}
