/*
 * Runs a picture-in-picture editor screen with three layers. The back layer is a full-size area
 * showing the user's image. Over it sits a mask frame with an overlay drawable, and an inner PIP
 * area is sized to the mask's open region. Layouts come from drawable pairs named "pip_N" and
 * "pip_N_mask", and AppState.currentPip selects which pair is shown. The prev and next tools
 * change that index and start LoadPipTask, which swaps the mask and overlay and then re-fits and
 * reloads the inner area. Three option buttons switch the tool row between layout navigation,
 * background-image tools and PIP-image tools, and record the choice in pipOptionMode. applyFilter
 * and the gallery result handler both read that mode or its request code to decide which area they
 * change.
 */
package com.telmeLix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melteVan.CmsConfig;
import com.telmeLix.galleries.MirrorGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.galleries.PipGallery;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.helpers.BitmapImageSource;
import com.telmeLix.helpers.mirror.MaskableFrameLayout;
import com.telmeLix.helpers.pip.PipAreaView;
import com.telmeLix.helpers.pip.PipImageBounds;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Fills in EditorActivity's hooks (bindViews, onPostInit, onToolSelected, applyFilter and others)
 * for the PIP layouts, and keeps the per-screen state the base class drives.
 */
public class PipEditorActivity extends EditorActivity {

    // ── Members ──
    public static int lastFilterIndex = -1; // filter last applied to the background image
    public static ImageFilter2 pendingFilter = null; // filter last applied to the PIP image

    /**
     * Holds the current layout's "pip_N_mask" drawable; its padding is set from the mask's
     * detected bounds so the PIP area fits the open region.
     */
    MaskableFrameLayout maskLayout;
    /**
     * Shows the current layout's "pip_N" drawable, loaded through ImageLoader with imageOptions.
     */
    ImageView topImage;
    /**
     * Row holding the three option buttons; shown by showPipMenu and hidden when the menu changes
     * or the tool is cleared.
     */
    LinearLayout pipLayout;
    DisplayImageOptions imageOptions;

    /**
     * Option 1 shows layout navigation, option 2 shows background-image tools, and option 3 shows
     * PIP-image tools; all three route through populatePipOptions.
     */
    ImageView optionButton1, optionButton2, optionButton3;
    /**
     * Back layer sized to the whole container; option 2 and galleryTool results act on its last
     * image.
     */
    public PipAreaView backgroundPipArea;
    /**
     * Paths both areas load from in onPostInit; LoadPipTask reloads only pipArea from it, and a
     * secondGalleryTool result replaces its contents with the one chosen path.
     */
    ArrayList<String> pipPaths = new ArrayList<String>();
    /**
     * Inner layer sized from the mask bounds; option 3 and secondGalleryTool results act on it,
     * and LoadPipTask releases and reloads it on each layout change.
     */
    public PipAreaView pipArea;
    /**
     * Created in onPostInit; its bitmap, padding and thumbSize feed every padding and size
     * computation here, so it must exist before LoadPipTask runs.
     */
    PipImageBounds pipLayoutCalculator;
    public RelativeLayout pipContainer;
    /**
     * Number of layouts, used as the highest valid AppState.currentPip; the first layout is 1.
     */
    public int pipCount;
    public ArrayList<String> pipNames;
    public ArrayList<Integer> pipResIds;
    /**
     * Read from centerContainer's layout params in onPostInit and given to the back area and the
     * bounds calculator.
     */
    int containerWidth, containerHeight;

    /**
     * One listener for all three option buttons; populatePipOptions tells them apart by view id.
     */
    View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            populatePipOptions(v);
        }
    };

    boolean imageReplaced = false; // tracks if background image was changed from gallery
    /**
     * True from LoadPipTask.onPreExecute until it finishes or is cancelled; startPipLoad and the
     * prev and next tools do nothing while it is set.
     */
    boolean isLoading = false;
    boolean backgroundChosen; // true while option 2 (background) is chosen, false for option 3

    @Override
    public void bindViews() {
        pipContainer = ((RelativeLayout) findViewById(R.id.pipContainer));
        backgroundPipArea = ((PipAreaView) findViewById(R.id.backgroundPip));
        // Both areas get a reference back to this activity; pipArea gets its reference in
        // onPostInit.
        backgroundPipArea.setEditorActivity(this);
        pipArea = ((PipAreaView) findViewById(R.id.pip));
        // Kept hidden until onPostInit has sized it to the mask bounds.
        pipArea.setVisibility(View.GONE);
        maskLayout = (MaskableFrameLayout) findViewById(R.id.maskableMask);
        topImage = (ImageView) findViewById(R.id.topImage);
        pipLayout = (LinearLayout) findViewById(R.id.pipLayout);
        optionButton1 = (ImageView) findViewById(R.id.pipOption1);
        optionButton1.setOnClickListener(optionClickListener);
        optionButton2 = (ImageView) findViewById(R.id.pipOption2);
        optionButton2.setOnClickListener(optionClickListener);
        optionButton3 = (ImageView) findViewById(R.id.pipOption3);
        optionButton3.setOnClickListener(optionClickListener);
        pendingFilter = null; // clear stale filter from previous session
        lastFilterIndex = -1; // clear stale filter index
        // Base binding runs after this class's views and listeners are in place.
        super.bindViews();
    }

    /**
     * Rebuilds both lists from every field of R.drawable whose name starts with
     * pipName, in the order getFields returns. The old lists are cleared first, which also empties
     * them for any other holder of those references. A name with no matching drawable gets id 0.
     */
    public void loadPipResources(String pipName, Context context) {
        Field[] fields = R.drawable.class.getFields();
        if (pipResIds != null) {
            pipResIds.clear();
        }
        pipResIds = new ArrayList<Integer>();
        if (pipNames != null) {
            pipNames.clear();
        }
        pipNames = new ArrayList<String>();
        for (Field field : fields) {
            if (field.getName().startsWith(pipName)) {
                String type = fields[0].getGenericType().toString();
                // Identifier lookup by name against the app package, so a name returned by
                // getFields resolves to the same id the R field holds.
                int resId = context.getResources().getIdentifier(field.getName(), "drawable", context.getPackageName());
                pipNames.add(field.getName());
                pipResIds.add(resId);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks leave both areas untouched.
        if (resultCode == RESULT_OK) {
            // Only the first path is used, which matches maxSelection = 1 set before each gallery
            // launch.
            String[] selectedPaths = data.getStringArrayExtra("all_path");
            if (requestCode == AppState.galleryTool) {
                // Replace background image (bottom PIP layer)
                backgroundPipArea.getLastImage().setImagePath(selectedPaths[0]);
                AppState.selectedImagePath = selectedPaths[0];
                imageReplaced = true; // the new image becomes the unfiltered original on the next filter apply
                // The galleryTool button appears only under option 2, which sets pipOptionMode to
                // pipImageMode, so this call goes to the background branch of applyFilter.
                applyFilter(getApplicationContext(), new ImageFilter(), 20);
                // Redraws the back area so the new image and its baseline filter appear.
                backgroundPipArea.invalidate();
            } else if (requestCode == AppState.secondGalleryTool) {
                // The PIP image is swapped without running a filter, so its filter type and the
                // remembered pendingFilter are cleared to match.
                PipAreaView.PipImage pipImage = pipArea.getLastImage();
                pipImage.setImagePath(selectedPaths[0]);
                AppState.selectedImagePath = selectedPaths[0];
                pipImage.filterType = -1; // no filter applied
                pendingFilter = null;
                // Replacing the list means the next LoadPipTask, run on a prev or next step,
                // reloads the PIP area with this image instead of the original selection.
                pipPaths.clear();
                pipPaths.add(selectedPaths[0]);
                pipArea.invalidate();
            }
        }
    }

    @Override
    public boolean restoreModeMenu() {
        // Handles the restore only when the PIP setting is on and the PIP tool is current;
        // returning false leaves the base class to restore its own menu.
        if (AppSettings.getInstance(getApplicationContext()).isPip() && currentTool == AppState.pipTool) {
            showPipMenu();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolved by name at run time and used as the image shown both while loading and for an
        // empty URI.
        int placeHolder = getResources().getIdentifier("no_picture", "drawable", getPackageName());
        layoutId = R.layout.activity_pip_editor;
        // RGB_565 stores two bytes per pixel with no alpha, and disk caching is off, so overlay
        // drawables are decoded from resources each time.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(placeHolder).showImageForEmptyUri(placeHolder).resetViewBeforeLoading(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
        super.onCreate(savedInstanceState);
        // Uses the application context because the resource lookups here need only the package and
        // its resources.
        loadPipResources("pip_", getApplicationContext());
        // For example, pip_1, pip_1_mask, pip_2 and pip_2_mask give four entries, so pipCount is
        // 2.
        pipCount = pipResIds.size() / 2; // each PIP has an image and a mask drawable
        // Needs pipCount already set, since it dims the next button when currentPip equals
        // pipCount.
        showPipMenu();

    }

    @Override
    public void onPostInit() {

        // Find the next valid PIP (one with both mask and image drawable)
        while (getResources().getIdentifier("pip_" + AppState.currentPip + "_mask", "drawable", getPackageName()) == 0
                || getResources().getIdentifier("pip_" + AppState.currentPip, "drawable",
                getPackageName()) == 0) {
            // Advances past any index missing either drawable; for example, if pip_1_mask is
            // absent, the search moves on to 2.
            AppState.currentPip++;
            if (AppState.currentPip > pipCount) {
                // Once the index passes pipCount, all later setup is skipped, so pipArea stays
                // hidden and progressView is left as it is.
                return;
            }
        }

        int maskResId = getResources().getIdentifier("pip_" + AppState.currentPip + "_mask", "drawable",
                getPackageName());
        maskLayout.setMask(maskResId);
        int bottomImageResId = getResources().getIdentifier("pip_" + AppState.currentPip, "drawable", getPackageName());
        ImageLoader.getInstance().displayImage("drawable://" + bottomImageResId, topImage, imageOptions);

        // Determine the container width and height of the image.
        containerWidth = centerContainer.getLayoutParams().width;
        // Taken from layout params rather than the measured size, so these are the values the base
        // class assigned to centerContainer.
        containerHeight = centerContainer.getLayoutParams().height;

        // Create a PIP layout calculator
        pipLayoutCalculator = new PipImageBounds(this, containerWidth, containerHeight, density);
        // Adjust backing mask to the detected bounds.
        int resId = getResources().getIdentifier("pip_" + AppState.currentPip + "_mask", "drawable", getPackageName());
        // Bounds are in the mask bitmap's pixel space; indices 0 and 2 are scaled by thumbSize
        // over the bitmap width, and 1 and 3 by padding over its height.
        int[] bounds = pipLayoutCalculator.detectBounds(resId);
        // Padding goes in the order left, top, right, bottom, and each term multiplies before
        // dividing to keep integer precision. Example: bounds {100,200,400,600}, bitmap 500 wide
        // and 800 high, thumbSize 250, padding 400 give left 100, top 50, right 400-300=100 and
        // bottom 250-200=50.
        maskLayout.setPadding(bounds[1] * pipLayoutCalculator.padding / pipLayoutCalculator.bitmap.getHeight(),
                bounds[0] * pipLayoutCalculator.thumbSize / pipLayoutCalculator.bitmap.getWidth(),
                pipLayoutCalculator.padding - bounds[3] * pipLayoutCalculator.padding
                        / pipLayoutCalculator.bitmap.getHeight(),
                pipLayoutCalculator.thumbSize - bounds[2] * pipLayoutCalculator.thumbSize
                        / pipLayoutCalculator.bitmap.getWidth());

        pipArea.setVisibility(View.VISIBLE);
        pipArea.setEditorActivity(this);
        // Resize the PIP area.
        pipArea.setCenterContainerHeight(bounds[2] * pipLayoutCalculator.thumbSize
                / pipLayoutCalculator.bitmap.getWidth() - bounds[0] * pipLayoutCalculator.thumbSize
                / pipLayoutCalculator.bitmap.getWidth());
        // Each span is the scaled far bound minus the scaled near bound. In the padding example,
        // height is 200-50=150 and width is 300-100=200, which is exactly the room left inside the
        // mask padding.
        pipArea.setCenterContainerWidth(bounds[3] * pipLayoutCalculator.padding
                / pipLayoutCalculator.bitmap.getHeight() - bounds[1] * pipLayoutCalculator.padding
                / pipLayoutCalculator.bitmap.getHeight());

        // The back area takes the full container, unlike pipArea, which only covers the mask's
        // open region.
        backgroundPipArea.setCenterContainerHeight(containerHeight);
        backgroundPipArea.setCenterContainerWidth(containerWidth);

        // allPaths comes from the base class; both areas start from the same selected image.
        Collections.addAll(pipPaths, allPaths);

        // Set before loadImages so the back area loads with this mode already on.
        backgroundPipArea.secondaryMode = true;
        backgroundPipArea.loadImages(pipPaths, null);

        pipArea.loadImages(pipPaths, null);

        // Hidden only after both areas have started loading, which is also the path that skips it
        // on early return.
        progressView.setVisibility(View.GONE);
        progressView.clearAnimation();

    }

    @Override
    protected void onPickerRefresh(int type) {
        // Only the edit-tool refresh re-dims navigation, making next faint on the last layout and
        // prev faint on layout 1, and full strength otherwise.
        if (type == AppState.editTool) {
            if (AppState.currentPip == pipCount) {
                findToolByTag(AppState.nextTool, false).setAlpha(0.5f);
            } else {
                findToolByTag(AppState.nextTool, false).setAlpha(1.0f);
            }
            if (AppState.currentPip == 1) {
                findToolByTag(AppState.prevTool, false).setAlpha(0.5f);
            } else {
                findToolByTag(AppState.prevTool, false).setAlpha(1.0f);
            }
        }
    }

    @Override
    public void onMenuChanging() {
        pipLayout.setVisibility(View.GONE);
        super.onMenuChanging();
    }

    @Override
    public void onToolCleared() {
        pipLayout.setVisibility(View.GONE);
    }

    @Override
    public void fallbackToolMenu() {
        showPipMenu();
    }

    @Override
    public void onToolSelected(View v, int type) {
        // Re-fetched by id and cast to ImageView so its background can be set to the selected
        // drawable.
        ImageView selectedView = (ImageView) findViewById(v.getId());
        // For type -3 the tool row widens to six weights and the pressed view is marked selected.
        // Choosing it again while it is already the previous tool also opens the edit dialog on
        // option 1, and the PIP menu is then rebuilt.
        if (type == -3) {
            highlightTool(type);
            toolMenu.setWeightSum(6);
            selectedView.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
            currentTool = type;
            notifyTool(currentTool);
            if (previousTool == currentTool) {
                openStickerDialog(AppState.editTool, false);
                populatePipOptions(findViewById(R.id.pipOption1));
            }
            showPipMenu();
            return;
        }

        if (type == AppState.galleryTool) {
            // The request code equals the tool type, which is how onActivityResult tells
            // background picks from PIP picks.
            Intent intent = new Intent(PipEditorActivity.this, MirrorGallery.class);
            intent.putExtra("startNewActivity", false);
            NewMainActivity.maxSelection = 1;
            startActivityForResult(intent, AppState.galleryTool);
        } else if (type == AppState.secondGalleryTool) {
            Intent intent = new Intent(PipEditorActivity.this, MirrorGallery.class);
            intent.putExtra("startNewActivity", false);
            NewMainActivity.maxSelection = 1;
            startActivityForResult(intent, AppState.secondGalleryTool);
        } else if (type == AppState.prevTool) {
            // selectedToolView is the pressed button and is dimmed on reaching layout 1, while the
            // opposite button is re-enabled. currentPip changes before startPipLoad reads it.
            if (AppState.currentPip != 1 && !isLoading) {
                AppState.currentPip--;
                startPipLoad();
                findToolByTag(AppState.nextTool, false).setAlpha(1.0f);
                if (AppState.currentPip == 1) {
                    selectedToolView.setAlpha(0.5f);
                }
                CmsConfig.showAd(PipEditorActivity.this, getString(R.string.cms_change_effect));
            }
        } else if (type == AppState.nextTool) {
            // Mirrors the prev case: the index grows before startPipLoad reads it, prev is
            // re-enabled, and the pressed next button dims on reaching pipCount.
            if (AppState.currentPip != pipCount && !isLoading) {
                AppState.currentPip++;
                startPipLoad();
                findToolByTag(AppState.prevTool, false).setAlpha(1.0f);
                if (AppState.currentPip == pipCount) {
                    selectedToolView.setAlpha(0.5f);
                }
                CmsConfig.showAd(PipEditorActivity.this, getString(R.string.cms_change_effect));
            }
        } else if (type == AppState.editTool) {
            // Opens the edit dialog and selects option 1, which rebuilds its prev, next and edit
            // buttons.
            openStickerDialog(AppState.editTool, false);
            populatePipOptions(findViewById(R.id.pipOption1));
        }
    }

    /**
     * Resets all three option icons to unselected first, so only the matched case shows a selected
     * icon; an id other than the three leaves all three unselected and changes nothing else.
     */
    public void populatePipOptions(View v) {
        // set unselected state
        optionButton1.setImageResource(getResources().getIdentifier("icon_picture_in_picture", "drawable", getPackageName()));
        optionButton2.setImageResource(getResources().getIdentifier("icon_picture_in_picture2", "drawable", getPackageName()));
        optionButton3.setImageResource(getResources().getIdentifier("icon_picture_in_picture3", "drawable", getPackageName()));
        switch (v.getId()) {
            case R.id.pipOption1:
                // Reads pipOptionMode before this case overwrites it, so the dialog opens only
                // when option 1 was already the active mode.
                if (pipOptionMode == AppState.editTool) {
                    openStickerDialog(AppState.editTool, false);
                }
                // Show selected state
                optionButton1.setImageResource(getResources().getIdentifier("icon_picture_in_picture_sel", "drawable", getPackageName()));
                // recreate the image tools
                // prevtool
                getToolButton(1, false).setImageResource(getResources().getIdentifier("previous_btn", "drawable", getPackageName()));
                getToolButton(1, false).setTag(Integer.valueOf(AppState.prevTool));
                getToolButton(1, false).setVisibility(View.VISIBLE);
                if (AppState.currentPip == 1) {
                    getToolButton(1, false).setAlpha(0.5f);
                }

                // nexttool
                getToolButton(2, false).setImageResource(getResources().getIdentifier("next_btn", "drawable", getPackageName()));
                getToolButton(2, false).setTag(Integer.valueOf(AppState.nextTool));
                getToolButton(2, false).setVisibility(View.VISIBLE);
                if (AppState.currentPip == pipCount) {
                    getToolButton(2, false).setAlpha(0.5f);
                }


                // edit tool

                getToolButton(3, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
                getToolButton(3, false).setTag(Integer.valueOf(AppState.editTool));
                getToolButton(3, false).setVisibility(View.VISIBLE);

                // Three weights spread the three visible buttons evenly across the tool row.
                toolMenu.setWeightSum(3);
                pipOptionMode = AppState.editTool;
                notifyStateChanged(pipOptionMode);
                break;
            case R.id.pipOption2:
                // Show selected state
                optionButton2.setImageResource(getResources().getIdentifier("icon_picture_in_picture2_sel", "drawable", getPackageName()));
                // recreate the image tools
                toolMenu.setWeightSum(2);

                getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
                getToolButton(1, false).setTag(Integer.valueOf(AppState.TAG_FILTER));
                getToolButton(1, false).setVisibility(View.VISIBLE);
                // Alpha is reset because option 1 or showPipMenu may have dimmed this slot at the
                // first or last layout.
                getToolButton(1, false).setAlpha(1.0f);
                getToolButton(3, false).setVisibility(View.GONE);

                // gallery tool
                getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
                getToolButton(2, false).setTag(Integer.valueOf(AppState.galleryTool));
                getToolButton(2, false).setVisibility(View.VISIBLE);
                getToolButton(2, false).setAlpha(1.0f);
                backgroundChosen = true;
                // pipImageMode sends later applyFilter calls to the background area.
                pipOptionMode = AppState.pipImageMode;
                notifyStateChanged(pipOptionMode);
                // selectedImagePath follows the area whose tools are now shown.
                AppState.selectedImagePath = backgroundPipArea.getLastImage().path;
                break;
            case R.id.pipOption3:
                // Show selected state
                optionButton3.setImageResource(getResources().getIdentifier("icon_picture_in_picture3_sel", "drawable", getPackageName()));
                // recreate the image tools
                toolMenu.setWeightSum(2);
                getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
                getToolButton(1, false).setTag(Integer.valueOf(AppState.TAG_FILTER));
                getToolButton(1, false).setVisibility(View.VISIBLE);
                getToolButton(1, false).setAlpha(1.0f);
                getToolButton(3, false).setVisibility(View.GONE);

                // gallery tool
                getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
                getToolButton(2, false).setTag(Integer.valueOf(AppState.secondGalleryTool));
                getToolButton(2, false).setVisibility(View.VISIBLE);
                getToolButton(2, false).setAlpha(1.0f);
                backgroundChosen = false;
                // pipTextMode is any mode other than pipImageMode, so applyFilter targets the PIP
                // area.
                pipOptionMode = AppState.pipTextMode;
                notifyStateChanged(pipOptionMode);
                AppState.selectedImagePath = pipArea.getLastImage().path;
                break;

        }
    }

    /**
     * Makes option 1 look selected but sets pipOptionMode to pipTool rather than editTool, so the
     * first option-1 press after this does not open the edit dialog.
     */
    public void showPipMenu() {
        toolMenu.setVisibility(View.VISIBLE);
        currentTool = AppState.pipTool;
        notifyTool(currentTool);
        optionButton1.setImageResource(getResources().getIdentifier("icon_picture_in_picture_sel", "drawable", getPackageName()));
        optionButton2.setImageResource(getResources().getIdentifier("icon_picture_in_picture2", "drawable", getPackageName()));
        optionButton3.setImageResource(getResources().getIdentifier("icon_picture_in_picture3", "drawable", getPackageName()));
        highlightTool(AppState.pipTool);
        pipLayout.setVisibility(View.VISIBLE);
        pipOptionMode = AppState.pipTool;
        notifyStateChanged(pipOptionMode);
        // setPadding takes raw pixels, so this 20 is not scaled by density.
        pipLayout.setPadding(20, 0, 0, 0);

        // recreate the image tools
        // prevtool

        getToolButton(1, false).setImageResource(getResources().getIdentifier("previous_btn", "drawable", getPackageName()));
        getToolButton(1, false).setTag(Integer.valueOf(AppState.prevTool));
        getToolButton(1, false).setVisibility(View.VISIBLE);

        if (AppState.currentPip == 1) {
            getToolButton(1, false).setAlpha(0.5f);
        }

        // nexttool

        getToolButton(2, false).setImageResource(getResources().getIdentifier("next_btn", "drawable", getPackageName()));
        getToolButton(2, false).setTag(Integer.valueOf(AppState.nextTool));
        getToolButton(2, false).setVisibility(View.VISIBLE);
        if (AppState.currentPip == pipCount) {
            getToolButton(2, false).setAlpha(0.5f);
        }


        // edit tool

        getToolButton(3, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
        getToolButton(3, false).setTag(Integer.valueOf(AppState.editTool));
        getToolButton(3, false).setVisibility(View.VISIBLE);

        toolMenu.setWeightSum(3);

    }

    @Override
    protected void releaseResources() {
        // The destroyed flag stops a second pass from releasing the areas or recycling the bitmap
        // again.
        if (destroyed) return;
       
        // 1. Recycle PIP bitmaps
        if (backgroundPipArea != null) backgroundPipArea.release();
        if (pipArea != null) pipArea.release();
       
        // 2. Recycle layout calculator bitmap
        if (pipLayoutCalculator != null && pipLayoutCalculator.bitmap != null) {
            pipLayoutCalculator.bitmap.recycle();
            // Nulled after recycling so the check above skips it on any later call.
            pipLayoutCalculator.bitmap = null;
        }
       
        // 3. Clear lists
        if (pipNames != null) pipNames.clear();
        if (pipResIds != null) pipResIds.clear();
       
        // Base cleanup runs last, after this class has released what it owns.
        super.releaseResources(); 
    }

    public void startPipLoad() {
        // onPreExecute sets isLoading on the calling thread before execute returns, so a second
        // quick call sees it and starts nothing.
        if (!isLoading) {
            if (Build.VERSION.SDK_INT >= 11) {
                // From API 11 on, the default executor is serial, so the thread pool is named to
                // run this task without waiting behind other tasks.
                new LoadPipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
            } else {
                new LoadPipTask().execute((Boolean[]) null);
            }
        }
    }

    @Override
    public void openGallery() {
        AppState.galleryOpen = true;
        Intent intent = new Intent(PipEditorActivity.this, PipGallery.class);
        intent.putExtra("startNewActivity", false);
        NewMainActivity.maxSelection = 1;
        // Starts with request code 1; onActivityResult acts only on codes equal to galleryTool or
        // secondGalleryTool.
        startActivityForResult(intent, 1);
    }

    @Override
    public void openNewGallery() {
        // Started without a result, so nothing returns to onActivityResult.
        Intent intent = new Intent(PipEditorActivity.this, PipGallery.class);
        intent.putExtra("startNewActivity", true);
        NewMainActivity.maxSelection = 1;
        startActivity(intent);
    }

    @Override
    public void applyFilter(Context context, ImageFilter2 filter, int filterType) {

        // pipOptionMode holds the active option mode. pipImageMode (option 2) filters the
        // background area; anything else, including pipTextMode from option 3, filters the PIP
        // area.
        if (pipOptionMode == AppState.pipImageMode) {
            // Selects the image of type 1; the check below still requires an active selection of
            // that type before anything changes.
            backgroundPipArea.selectImageByType(1);
            if (backgroundPipArea.isSelectionActive() && backgroundPipArea.getSelectedImage().type == 1) {
                PipAreaView.PipImage image = backgroundPipArea.getSelectedImage();
                Bitmap srcBitmap;
                // On the first filter, a copy of the current bitmap becomes the source and another
                // copy is kept as the original. After a gallery swap, the original is instead
                // taken from the processed output at the end.
                if (image.originalBitmap == null) {
                    srcBitmap = image.bitmap.copy(image.bitmap.getConfig(), true);
                    if (!imageReplaced) {
                        image.originalBitmap = image.bitmap.copy(image.bitmap.getConfig(), true);
                    }
                } else {
                    // A copy is processed and recycled afterwards, so the stored original is never
                    // handed to the processor.
                    srcBitmap = image.originalBitmap.copy(image.originalBitmap.getConfig(), true);
                }
                backgroundPipArea.pendingRestore = true;
                GpuImageProcessor ip = new GpuImageProcessor(context);
                ip.setImageSource(new BitmapImageSource(context));
                ip.setImage(srcBitmap);
                ip.setFilter(filter);
                
                image.bitmap = ip.process();
                if (imageReplaced) {
                    // After a replacement, the output of this call becomes the baseline later
                    // filters start from; clearing the flag limits this to one call.
                    image.originalBitmap = image.bitmap.copy(image.bitmap.getConfig(), true);
                }
                imageReplaced = false;

                image.drawable = new BitmapDrawable(getResources(), image.bitmap);
                image.filterType = filterType;
                // Only the background branch records the index; the PIP branch records
                // pendingFilter instead.
                lastFilterIndex = filterType;
                backgroundPipArea.invalidate();
                srcBitmap.recycle();
            }
        } else {
            // Remember the filter applied to the PIP image
            pendingFilter = filter;
            pipArea.selectImageByType(1);
            if (pipArea.isSelectionActive() && pipArea.getSelectedImage().type == 1) {
                PipAreaView.PipImage image = pipArea.getSelectedImage();
                // Use the unfiltered original as source so filters never stack
                Bitmap srcBitmap;
                // Example: applying filter A, then filter B. The first call saves the unfiltered
                // bitmap and shows A; the second filters a copy of that saved bitmap and shows B
                // alone, not A on top of B.
                if (image.originalBitmap == null) {
                    srcBitmap = image.bitmap.copy(image.bitmap.getConfig(), true);
                    image.originalBitmap = image.bitmap.copy(image.bitmap.getConfig(), true);
                } else {
                    srcBitmap = image.originalBitmap.copy(image.originalBitmap.getConfig(), true);
                }
                pipArea.pendingRestore = true;
                GpuImageProcessor ip = new GpuImageProcessor(context);
                ip.setImageSource(new BitmapImageSource(context));
                ip.setImage(srcBitmap);
                ip.setFilter(filter);
                image.bitmap = ip.process();
                image.drawable = new BitmapDrawable(getResources(), image.bitmap);
                image.filterType = filterType;
                pipArea.invalidate();
                // Recycled only after process and the new drawable are done with it.
                srcBitmap.recycle();
            }
        }

    }


    // ── LoadPipTask ──

    /**
     * Loads the mask and overlay of the current PIP and re-positions the inner PIP area.
     */
    public class LoadPipTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * Resolved in onPreExecute on the UI thread from the currentPip the caller just changed; 0
         * if the drawable is missing.
         */
        int maskResId;
        int imageResId;
        /**
         * Written in doInBackground before publishProgress, so onProgressUpdate always reads the
         * new bounds.
         */
        int[] bounds;

        @Override
        protected void onPreExecute() {
            isLoading = true;
            maskLayout.setVisibility(View.INVISIBLE);
            topImage.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            progressView.invalidate();
            // The mask and overlay stay invisible while loading and reappear in onLoadFinished or
            // onCancelled.
            startProgressAnimation();
            maskResId = getResources().getIdentifier("pip_" + AppState.currentPip + "_mask", "drawable", getPackageName());
            imageResId = getResources().getIdentifier("pip_" + AppState.currentPip, "drawable", getPackageName());
            maskLayout.setMask(maskResId);
            ImageLoader.getInstance().displayImage("drawable://" + imageResId, topImage, imageOptions);

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // compute positions
            bounds = pipLayoutCalculator.detectBounds(maskResId);
            // Two updates split the UI work into ordered steps: 10 fits the mask and resizes
            // pipArea, then 20 reloads its images.
            publishProgress(10);
            publishProgress(20);
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progress[0] == 10) {
                maskLayout.setPadding(bounds[1] * pipLayoutCalculator.padding / pipLayoutCalculator.bitmap.getHeight(),
                        bounds[0] * pipLayoutCalculator.thumbSize / pipLayoutCalculator.bitmap.getWidth(),
                        pipLayoutCalculator.padding - bounds[3] * pipLayoutCalculator.padding
                                / pipLayoutCalculator.bitmap.getHeight(),
                        pipLayoutCalculator.thumbSize - bounds[2] * pipLayoutCalculator.thumbSize
                                / pipLayoutCalculator.bitmap.getWidth());
                // Old PIP images are released before the area is resized and reloaded at step 20.
                pipArea.release();
                pipArea.setCenterContainerHeight(bounds[2] * pipLayoutCalculator.thumbSize
                        / pipLayoutCalculator.bitmap.getWidth() - bounds[0] * pipLayoutCalculator.thumbSize
                        / pipLayoutCalculator.bitmap.getWidth());
                pipArea.setCenterContainerWidth(bounds[3] * pipLayoutCalculator.padding
                        / pipLayoutCalculator.bitmap.getHeight() - bounds[1] * pipLayoutCalculator.padding
                        / pipLayoutCalculator.bitmap.getHeight());
            } else if (progress[0] == 20) {
                // Reloads from pipPaths, so a PIP image chosen through secondGalleryTool is the
                // one that appears.
                pipArea.loadImages(pipPaths, null);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result value is ignored; any finish restores the same visible state.
            onLoadFinished(result);
        }

        @Override
        protected void onCancelled() {
            maskLayout.setVisibility(View.VISIBLE);
            topImage.setVisibility(View.VISIBLE);
            progressView.clearAnimation();
            progressView.setVisibility(View.GONE);
            // Clearing the flag here too lets prev and next start a new load after a cancellation.
            isLoading = false;
        }

        protected void onLoadFinished(Boolean result) {
            maskLayout.setVisibility(View.VISIBLE);
            topImage.setVisibility(View.VISIBLE);
            progressView.clearAnimation();
            progressView.setVisibility(View.GONE);
            isLoading = false;
        }
    }
}
