/*
 * Shows one photo as a set of mirrored copies and lets the user step the number of copies, open an
 * edit dialog or apply a filter. The first selected photo is decoded at about 250 dp square and
 * its orientation is corrected; the result becomes overlayBitmap, which MirrorLayoutBuilder lays
 * out inside mirrorHolder at the center container's size. The copy count lives in the shared
 * AppState.mirrorCount, kept between 1 and the integer parsed from the numOfMirrors string. Count
 * and filter changes rebuild the mirrors with addMirrors followed by relayoutMirrors, and most of
 * those paths are skipped while MirrorLayoutBuilder.isBuilding is set.
 */
package com.telmeLix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsConfig;
import com.telmeLix.galleries.MirrorGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapImageSource;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.mirror.MirrorLayoutBuilder;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;

public class MirrorEditorActivity extends EditorActivity {

    /** Container of the mirror layout */
    RelativeLayout mirrorHolder;
    MirrorLayoutBuilder mirrorHelper;

    /** Index passed with the last applied filter, -1 when none */
    public static int mirrorIndex = -1;
    int footerState; // state passed to notifyStateChanged by setupFooterButtons

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the layout id is already set while the base
        // class is being created.
        layoutId = R.layout.activity_mirror_editor;
        super.onCreate(savedInstanceState);
        // Footer buttons are only set up when the settings report mirror mode; onLoaded is empty
        // here.
        if (AppSettings.getInstance(getApplicationContext()).isMirror()) {
            onLoaded();
            setupFooterButtons();
        }
        // mirrorIndex is static, so it is reset on every creation to stop a filter index from an
        // earlier instance carrying over.
        mirrorIndex = -1;
    }

    @Override
    public void onPostInit() {
        mirrorHolder.setVisibility(View.VISIBLE);
        // Converts 250 dp to pixels, rounded to nearest: with density 2.0, 2.0 * 250 + 0.5 =
        // 500.5, which truncates to 500 px. Only the first selected path is used.
        overlayBitmap = BitmapLoader.decodeSampledBitmap(allPaths[0], (int) (density * 250.0F + 0.5F), (int) (density * 250.0F + 0.5F));
        overlayBitmap = BitmapEffects.applyOrientation(getApplicationContext(), allPaths[0], overlayBitmap);
        // A failed decode or orientation step leaves null, and the screen closes with an error
        // toast instead of building mirrors.
        if (overlayBitmap == null) {
            Toast.makeText(this, getString(R.string.error_photos), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            AppState.mirrorCount = 1;
            // If a build is already in progress, no mirrors are added here, but the progress view
            // is still hidden below.
            if (!MirrorLayoutBuilder.isBuilding) {
                mirrorHelper.addMirrors(mirrorHolder, AppState.mirrorCount, overlayBitmap, centerContainer.getLayoutParams().width,
                        centerContainer.getLayoutParams().height);
                mirrorHolder.setOnTouchListener(mirrorHelper.touchListener);
                mirrorHelper.relayoutMirrors(mirrorHolder);
            }
            progressView.setVisibility(View.GONE);
            progressView.clearAnimation();
        }
    }

    /**
     * Rebuilds the mirrors for the current count, then sets the alpha of each tagged footer
     * button. Previous is dimmed at a count of 1 and next is dimmed at the maximum; every other
     * tagged button goes back to full alpha.
     */
    public void refreshMirrorButtons() {
        if (!MirrorLayoutBuilder.isBuilding) {
            mirrorHelper.addMirrors(mirrorHolder, AppState.mirrorCount, overlayBitmap, centerContainer.getLayoutParams().width,
                    centerContainer.getLayoutParams().height);

            mirrorHolder.requestLayout();
            mirrorHelper.relayoutMirrors(mirrorHolder);

            for (int i = 0; i < 6; i++) {
                // Untagged buttons are skipped, because their tag is cast to int.
                if (getToolButton(i, false).getTag() != null) {
                    if ((int) getToolButton(i, false).getTag() == AppState.prevTool && AppState.mirrorCount == 1) {
                        getToolButton(i, false).setAlpha(0.5f);
                    } else if ((int) getToolButton(i, false).getTag() == AppState.nextTool &&
                            AppState.mirrorCount == Integer.valueOf(getString(R.string.numOfMirrors))) {
                        getToolButton(i, false).setAlpha(0.5f);
                    } else {
                        getToolButton(i, false).setAlpha(1f);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaded() {
    }

    @Override
    public void bindViews() {
        // mirrorHelper is created before super.bindViews, so it exists before onPostInit and the
        // other rebuild paths use it.
        mirrorHolder = (RelativeLayout) findViewById(R.id.mirrorHolder);
        mirrorHelper = new MirrorLayoutBuilder(getApplicationContext());
        if (AppSettings.getInstance(getApplicationContext()).isMirror()) {
            mirrorHolder.setVisibility(View.VISIBLE);
        }
        super.bindViews();
    }

    @Override
    public void initDefaults() {
        super.initDefaults();
        // Runs after the base defaults so the count always starts at a single mirror.
        AppState.mirrorCount = 1;
    }

    /**
     * Fills footer slots 1 to 4 with previous, next, edit and filter buttons. Their tags are the
     * type values that onToolSelected dispatches on, and slot 0 gets the selected background.
     */
    public void setupFooterButtons() {
        toolMenu.setVisibility(View.VISIBLE);
        currentTool = AppState.TOOL_MIRROR;
        notifyTool(currentTool);
        highlightTool(AppState.TOOL_MIRROR);
        footerState = AppState.defaultColor;
        notifyStateChanged(footerState);
        // Drawables are looked up by name at runtime through getIdentifier.
        getToolButton(1, false).setImageResource(getResources().getIdentifier("previous_btn", "drawable", getPackageName()));
        getToolButton(1, false).setTag(AppState.prevTool);
        getToolButton(1, false).setVisibility(View.VISIBLE);
        if (AppState.mirrorCount == 1) {
            getToolButton(1, false).setAlpha(0.5f);
        }
        getToolButton(2, false).setImageResource(getResources().getIdentifier("next_btn", "drawable", getPackageName()));
        getToolButton(2, false).setTag(AppState.nextTool);
        getToolButton(2, false).setVisibility(View.VISIBLE);
        // The upper limit comes from parsing the numOfMirrors string resource, so that resource
        // must hold an integer.
        if (AppState.mirrorCount == Integer.valueOf(getString(R.string.numOfMirrors))) {
            getToolButton(2, false).setAlpha(0.5f);
        }
        getToolButton(3, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
        getToolButton(3, false).setTag(AppState.MODE_MIRROR);
        getToolButton(3, false).setVisibility(View.VISIBLE);
        getToolButton(4, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
        getToolButton(4, false).setTag(AppState.filterTool);
        getToolButton(4, false).setVisibility(View.VISIBLE);

        // The weight sum is 4 in this footer and goes back to 6 in the type -2 branch of
        // onToolSelected.
        toolMenu.setWeightSum(4);
        getToolButton(0, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
    }

    @Override
    public void onToolSelected(View tool, int type) {
        ImageView toolImg = (ImageView) findViewById(tool.getId());
        // Type -2 resets the menu and opens the edit dialog only when the same tool is chosen
        // twice in a row. It then rebuilds this footer, which sets currentTool back to
        // TOOL_MIRROR.
        if (type == -2) {
            highlightTool(type);
            onToolCleared();

            toolMenu.setWeightSum(6);

            toolImg.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));

            currentTool = type;
            notifyTool(currentTool);

            if (previousTool == currentTool) {
                openStickerDialog(AppState.MODE_MIRROR, false);
            }

            setupFooterButtons();
        } else if (type == AppState.MODE_MIRROR) {
            openStickerDialog(AppState.MODE_MIRROR, false);
        } else if (type == AppState.prevTool) {
            // previousMirrorCount is recorded on every tap, even when the count cannot drop. The
            // count only decreases from 2 or more; for example, 3 becomes 2, and the next button
            // returns to full alpha.
            AppState.previousMirrorCount = AppState.mirrorCount;
            if (AppState.mirrorCount - 1 >= 1 && !MirrorLayoutBuilder.isBuilding) {
                AppState.mirrorCount -= 1;
                mirrorHelper.addMirrors(mirrorHolder, AppState.mirrorCount, overlayBitmap, centerContainer.getLayoutParams().width,
                        centerContainer.getLayoutParams().height);

                mirrorHolder.requestLayout();
                for (int i = 0; i < 6; i++) {
                    if ((int) getToolButton(i, false).getTag() == AppState.nextTool) {
                        getToolButton(i, false).setAlpha(1f);
                        break;
                    }
                }

                mirrorHelper.relayoutMirrors(mirrorHolder);

                // The ad call only happens when the count actually changed.
                CmsConfig.showAd(this, getString(R.string.cms_change_effect));
            }
            if (AppState.mirrorCount == 1) {
                // Dims the tapped button itself once the minimum of one mirror is reached.
                selectedToolView.setAlpha(0.5f);
            }
        } else if (type == AppState.nextTool) {
            // Unlike the previous branch, previousMirrorCount is only recorded when the count is
            // below the limit.
            if (AppState.mirrorCount + 1 <= Integer.valueOf(getString(R.string.numOfMirrors))) {
                AppState.previousMirrorCount = AppState.mirrorCount;
                if (!MirrorLayoutBuilder.isBuilding) {
                    AppState.mirrorCount += 1;

                    mirrorHelper.addMirrors(mirrorHolder, AppState.mirrorCount, overlayBitmap, centerContainer.getLayoutParams().width,
                            centerContainer.getLayoutParams().height);
                    mirrorHolder.requestLayout();

                    for (int i = 0; i < 6; i++) {
                        if ((int) getToolButton(i, false).getTag() == AppState.prevTool) {
                            getToolButton(i, false).setAlpha(1f);
                            break;
                        }
                    }

                    mirrorHelper.relayoutMirrors(mirrorHolder);

                    CmsConfig.showAd(this, getString(R.string.cms_change_effect));
                }
            }
            if (AppState.mirrorCount == Integer.valueOf(getString(R.string.numOfMirrors))) {
                selectedToolView.setAlpha(0.5f);
            }
        } else if (type == AppState.filterTool) {
            // Stores the path that applyFilter later decodes from, so that step must come before
            // the filter dialog opens.
            AppState.selectedImagePath = allPaths[0];
            openStickerDialog(AppState.TAG_FILTER, false);
        }
    }

    @Override
    public void fallbackToolMenu() {
        setupFooterButtons();
    }

    @Override
    public void onAspectApplied() {
        // Falls back to the measured size when a layout parameter is 0 or negative, as with
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2).
        if (overlayBitmap != null && !MirrorLayoutBuilder.isBuilding) {
            mirrorHelper.addMirrors(mirrorHolder, AppState.mirrorCount, overlayBitmap,
                    centerContainer.getLayoutParams().width <= 0 ? centerContainer.getWidth() : centerContainer.getLayoutParams().width,
                    centerContainer.getLayoutParams().height <= 0 ? centerContainer.getHeight() : centerContainer.getLayoutParams().height);
            mirrorHelper.relayoutMirrors(mirrorHolder);
        }
    }

    @Override
    public void applyFilter(Context context, ImageFilter2 filter, int idx) {
        GpuImageProcessor imageProcessor = new GpuImageProcessor(context);
        imageProcessor.setImageSource(new BitmapImageSource(context));
        // The photo is decoded again from its file rather than taken from overlayBitmap, so each
        // filter starts from the unfiltered image and filters never stack.
        Bitmap bitmap = BitmapLoader.decodeSampledBitmap(AppState.selectedImagePath, (int) (density * 250.0F + 0.5F), (int) (density * 250.0F + 0.5F));
        Bitmap effectedBitmap = BitmapEffects.applyOrientation(getApplicationContext(), AppState.selectedImagePath, bitmap);
        imageProcessor.setImage(effectedBitmap);
        imageProcessor.setFilter(filter);
        // overlayBitmap is replaced by the processor output. The rebuild that follows runs without
        // the isBuilding check that the other rebuild paths use.
        overlayBitmap = imageProcessor.process();

        mirrorHelper.addMirrors(mirrorHolder, AppState.mirrorCount, overlayBitmap,
                centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height);
        mirrorHolder.requestLayout();
        mirrorHelper.relayoutMirrors(mirrorHolder);

        // Records the index of the filter just applied in the shared static field.
        MirrorEditorActivity.mirrorIndex = idx;
        // The oriented source bitmap is recycled once processing has returned; overlayBitmap holds
        // the processor's result.
        if (effectedBitmap != null) {
            effectedBitmap.recycle();
        }
    }

    @Override
    public boolean restoreModeMenu() {
        // Returns true only when it rebuilt the mirror footer, which tells the caller the menu was
        // handled.
        if (AppSettings.getInstance(getApplicationContext()).isMirror() && currentTool == AppState.TOOL_MIRROR) {
            setupFooterButtons();
            return true;
        }
        return false;
    }

    @Override
    public void openGallery() {
        // Only this path sets galleryOpen and waits for a result (request code 1);
        // openNewGallery does neither.
        AppState.galleryOpen = true;
        Intent intent = new Intent(this, MirrorGallery.class);
        // Tells the gallery to return to this screen; openNewGallery passes true instead.
        intent.putExtra("startNewActivity", false);
        // Limits the gallery, through a static field, to a single selection before it is launched.
        NewMainActivity.maxSelection = 1;
        startActivityForResult(intent, 1);
    }

    @Override
    public void openNewGallery() {
        Intent intent = new Intent(this, MirrorGallery.class);
        intent.putExtra("startNewActivity", true);
        NewMainActivity.maxSelection = 1;
        startActivity(intent);
    }

    @Override
    protected void releaseResources() {
        // Releases once per instance. mirrorHelper is checked for null because it only exists
        // after bindViews has run.
        if (!destroyed) {
            if (mirrorHelper != null) {
                mirrorHelper.release();
            }
            super.releaseResources();
        }
    }
}
