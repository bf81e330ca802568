/*
 * Runs the two-picture blend editor: two BlenderArea layers sit under a touch mask, the user steps
 * through blend presets or filters either picture, and the layers are flattened into a single
 * result bitmap. onCreate sets the layout id and resets the tool bar to mix mode. onPostInit sizes
 * both areas to the container, builds the BlenderTouchController, loads the images and attaches
 * the mask's touch listener. The three option views switch between mix mode (mask touch on;
 * previous, next and edit buttons) and per-picture modes (mask touch off; switch and filter
 * buttons); the static currentMode and AppState.filterTarget record the choice. The finish button
 * draws both areas and the work area into AppState.resultBitmap and opens FinishActivity.
 */
package com.telmeLix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsConfig;
import com.telmeLix.galleries.BlenderGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.helpers.BitmapImageSource;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.blender.BlenderArea;
import com.telmeLix.helpers.blender.BlenderTouchController;
import com.telmeLix.helpers.blender.WipeTransition;
import com.telmeLix.helpers.eraser.EraseState;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;

public class BlenderEditorActivity extends EditorActivity {
    /**
     * Static, so it is shared by every instance; onPostInit, populateBlenderOptions and
     * resetBlenderView write it and then pass it to notifyStateChanged.
     */
    public static int currentMode = AppState.BLENDER_MODE_MIX;
    public static String firstImagePath;
    public static String secondImagePath;
    /**
     * Filter index last applied to each picture; onCreate sets both to 38 and applyFilter
     * overwrites the one for the edited side.
     */
    public static int leftFilterIndex;
    public static int rightFilterIndex;
    /**
     * blenderArea1 is given BLENDER_MODE_FIRST and blenderArea2 BLENDER_MODE_SECOND in onPostInit;
     * applyFilter uses editingFirstPicture to choose between them.
     */
    public BlenderArea blenderArea1;
    public BlenderArea blenderArea2;
    /**
     * Touches on this layer drive the blender through the controller's listener; the per-picture
     * options set the listener to null, and mix mode attaches it again.
     */
    public RelativeLayout maskLayout;
    LinearLayout blenderLayout;
    ImageView option1View;
    ImageView option2View;
    ImageView option3View;
    ImageView tutorialView;
    /**
     * Stays null until onPostInit, which is why resetBlenderView, onAspectApplied and
     * releaseResources check it before use.
     */
    public BlenderTouchController blenderController;

    /**
     * One listener for all three option views; populateBlenderOptions uses the clicked view's id
     * to choose the mode.
     */
    OnClickListener optionClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            populateBlenderOptions(view);
        }
    };

    /**
     * Set to true by onAspectApplied just before the images are reloaded for the new size.
     */
    public boolean needsRefresh = false;
    boolean editingFirstPicture; // true while picture 1 is edited, false for picture 2

    public void onCreate(Bundle savedInstanceState) {
        // The layout id is assigned before super.onCreate, so the base setup that runs inside that
        // call sees the blender layout.
        layoutId = R.layout.activity_blender_editor;
        super.onCreate(savedInstanceState);
        blenderArea1 = (BlenderArea) findViewById(R.id.blender1);
        blenderArea2 = (BlenderArea) findViewById(R.id.blender2);
        maskLayout = (RelativeLayout) findViewById(R.id.mask);
        // Runs after super.onCreate, so toolMenu, blenderLayout and the option views must already
        // be set by then; the controller is still null here, so its listener is not attached until
        // onPostInit.
        resetBlenderView();
        leftFilterIndex = 38;
        rightFilterIndex = 38;
    }

    /**
     * The controller and both areas need the container's laid-out size, which is why this setup
     * waits until post-init instead of running in onCreate.
     */
    public void onPostInit() {
        createBlenderController();
        blenderArea1.setEditorActivity(this);
        blenderArea1.setWidth(centerContainer.getLayoutParams().width);
        blenderArea1.setHeight(centerContainer.getLayoutParams().height);
        blenderArea1.editMode = AppState.BLENDER_MODE_FIRST;
        blenderArea2.setEditorActivity(this);
        blenderArea2.setWidth(centerContainer.getLayoutParams().width);
        blenderArea2.setHeight(centerContainer.getLayoutParams().height);
        blenderArea2.setBackgroundColor(AppState.blenderBackgroundColor);
        blenderArea2.editMode = AppState.BLENDER_MODE_SECOND;
        // Images are loaded before the mask listener is attached, and currentMode is put back to
        // mix before the base post-init runs.
        blenderController.loadImages();
        maskLayout.setOnTouchListener(blenderController.touchListener);
        currentMode = AppState.BLENDER_MODE_MIX;
        super.onPostInit();
    }

    public void createBlenderController() {
        // The wipe transition is given the same width and height as both blender areas.
        WipeTransition wipe = new WipeTransition(centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height, this);
        blenderController = new BlenderTouchController(getApplicationContext(), wipe, blenderArea1, blenderArea2, this);
    }

    public void bindViews() {
        // The tutorial overlay appears only while the AppState flag is set; tapping it hides the
        // view and clears the flag, so it stays hidden after that.
        if (AppState.showBlenderTutorial) {
            tutorialView = (ImageView) findViewById(R.id.tutorial);
            tutorialView.setImageResource(getResources().getIdentifier("blender_tutorial", "drawable", getPackageName()));
            tutorialView.setVisibility(View.VISIBLE);
            tutorialView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                    AppState.showBlenderTutorial = false;
                }
            });
        }

        blenderLayout = (LinearLayout) findViewById(R.id.blenderLayout);
        option1View = (ImageView) findViewById(R.id.blenderOption1);
        option1View.setOnClickListener(optionClickListener);

        option2View = (ImageView) findViewById(R.id.blenderOption2);
        option2View.setOnClickListener(optionClickListener);

        option3View = (ImageView) findViewById(R.id.blenderOption3);
        option3View.setOnClickListener(optionClickListener);

        // The base views are bound after the option views; the back and finish listeners are set
        // after this call, so they replace any listener the base set on those buttons.
        super.bindViews();

        backButton = (ImageButton) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(navigationClickListener);

        finishButton = (ImageButton) findViewById(R.id.buttonFinish);
        finishButton.setOnClickListener(navigationClickListener);
    }

    public void initDefaults() {
        super.initDefaults();
        // Restores the last chosen blender key from preferences, defaulting to "blender_1" when
        // nothing was stored.
        AppState.lastIndex = PreferenceStore.getInstance(getApplicationContext()).getString("Blenderkey", "blender_1");
    }

    /**
     * First resets all three option icons to their unselected images, then highlights the tapped
     * one and rebuilds tool buttons 1 to 3 for that mode.
     */
    public void populateBlenderOptions(View view) {
        option1View.setImageResource(getResources().getIdentifier("icon_blender_switch", "drawable", getPackageName()));
        option2View.setImageResource(getResources().getIdentifier("icon_picture1_switch", "drawable", getPackageName()));
        option3View.setImageResource(getResources().getIdentifier("icon_picture2_switch", "drawable", getPackageName()));

        switch (view.getId()) {
            case R.id.blenderOption1:
                // currentMode is checked before it is updated, so the edit dialog opens only when
                // mix mode was already active, that is, on a second tap of this option.
                if (currentMode == AppState.BLENDER_MODE_MIX) {
                    openStickerDialog(AppState.TOOL_EDIT, false);

                }
                option1View.setImageResource(getResources().getIdentifier("icon_blender_switch_sel", "drawable", getPackageName()));
                getToolButton(1, false).setImageResource(getResources().getIdentifier("previous_btn", "drawable", getPackageName()));
                getToolButton(1, false).setTag(AppState.prevTool);
                getToolButton(1, false).setVisibility(View.VISIBLE);
                getToolButton(2, false).setImageResource(getResources().getIdentifier("next_btn", "drawable", getPackageName()));
                getToolButton(2, false).setTag(AppState.nextTool);
                getToolButton(2, false).setVisibility(View.VISIBLE);
                getToolButton(3, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
                getToolButton(3, false).setTag(AppState.TOOL_EDIT);
                getToolButton(3, false).setVisibility(View.VISIBLE);
                toolMenu.setWeightSum(3);
                currentMode = AppState.BLENDER_MODE_MIX;
                notifyStateChanged(currentMode);
                maskLayout.setOnTouchListener(blenderController.touchListener);
                break;
            case R.id.blenderOption2:
                option2View.setImageResource(getResources().getIdentifier("icon_picture1_switch_sel", "drawable", getPackageName()));
                // Only two buttons stay visible in picture mode, so the weight sum is set to 2 and
                // the two buttons fill the row.
                toolMenu.setWeightSum(2);
                getToolButton(1, false).setImageResource(getResources().getIdentifier("switch_icon", "drawable", getPackageName()));
                getToolButton(1, false).setTag(AppState.TOOL_SWITCH);
                getToolButton(1, false).setVisibility(View.VISIBLE);
                getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
                getToolButton(2, false).setTag(AppState.TAG_FILTER);
                getToolButton(2, false).setVisibility(View.VISIBLE);
                getToolButton(3, false).setVisibility(View.GONE);
                // editingFirstPicture and filterTarget decide which picture a later applyFilter
                // call changes.
                editingFirstPicture = true;
                currentMode = AppState.BLENDER_MODE_FIRST;
                notifyStateChanged(currentMode);
                AppState.filterTarget = BlenderTouchController.FIRST_PICTURE;
                // Detaching the mask listener stops touches from driving the blend while a single
                // picture is being edited.
                maskLayout.setOnTouchListener(null);
                break;
            case R.id.blenderOption3:
                option3View.setImageResource(getResources().getIdentifier("icon_picture2_switch_sel", "drawable", getPackageName()));
                toolMenu.setWeightSum(2);
                getToolButton(1, false).setImageResource(getResources().getIdentifier("switch_icon", "drawable", getPackageName()));
                getToolButton(1, false).setTag(AppState.TOOL_SWITCH);
                getToolButton(1, false).setVisibility(View.VISIBLE);
                getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
                getToolButton(2, false).setTag(AppState.TAG_FILTER);
                getToolButton(2, false).setVisibility(View.VISIBLE);
                getToolButton(3, false).setVisibility(View.GONE);
                editingFirstPicture = false;
                currentMode = AppState.BLENDER_MODE_SECOND;
                notifyStateChanged(currentMode);
                AppState.filterTarget = BlenderTouchController.SECOND_PICTURE;
                maskLayout.setOnTouchListener(null);
                break;
        }
    }

    /**
     * Returns the screen to the default mix mode: blender tool, first option highlighted, and
     * previous, next and edit buttons. onCreate, fallbackToolMenu, onToolSelected and
     * restoreModeMenu all call it.
     */
    public void resetBlenderView() {
        toolMenu.setVisibility(View.VISIBLE);
        currentTool = AppState.TOOL_BLENDER;
        notifyTool(currentTool);
        // highlightTool hides blenderLayout and every tool button, so the layout and buttons 1 to
        // 3 are shown again only after this call.
        highlightTool(AppState.TOOL_BLENDER);
        blenderLayout.setVisibility(View.VISIBLE);
        option1View.setImageResource(getResources().getIdentifier("icon_blender_switch_sel", "drawable", getPackageName()));
        option2View.setImageResource(getResources().getIdentifier("icon_picture1_switch", "drawable", getPackageName()));
        option3View.setImageResource(getResources().getIdentifier("icon_picture2_switch", "drawable", getPackageName()));
        currentMode = AppState.BLENDER_MODE_MIX;
        notifyStateChanged(currentMode);
        blenderLayout.setPadding(20, 0, 0, 0);
        getToolButton(1, false).setImageResource(getResources().getIdentifier("previous_btn", "drawable", getPackageName()));
        getToolButton(1, false).setTag(AppState.prevTool);
        getToolButton(1, false).setVisibility(View.VISIBLE);
        getToolButton(2, false).setImageResource(getResources().getIdentifier("next_btn", "drawable", getPackageName()));
        getToolButton(2, false).setTag(AppState.nextTool);
        getToolButton(2, false).setVisibility(View.VISIBLE);
        getToolButton(3, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
        getToolButton(3, false).setTag(AppState.TOOL_EDIT);
        getToolButton(3, false).setVisibility(View.VISIBLE);
        toolMenu.setWeightSum(3);
        // The null check covers the call from onCreate, which runs before onPostInit creates the
        // controller.
        if (blenderController != null && maskLayout != null) {
            maskLayout.setOnTouchListener(blenderController.touchListener);
        }
    }

    public void onToolCleared() {
        blenderLayout.setVisibility(View.GONE);
    }

    @Override
    public void fallbackToolMenu() {
        resetBlenderView();
    }

    /**
     * Dispatches on the button tag: 0 is the blender tool itself; the other tags switch pictures,
     * step through presets or open the edit dialog.
     */
    public void onToolSelected(View view, int tag) {
        ImageView toolSelector = (ImageView) findViewById(view.getId());
        if (tag == 0) {
            highlightTool(tag);
            toolMenu.setWeightSum(6);
            toolSelector.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
            currentTool = tag;
            notifyTool(currentTool);
            // Tapping the already-active blender tool again opens the edit dialog and selects the
            // mix option; resetBlenderView then runs in either case and sets the weight sum back
            // to 3.
            if (previousTool == currentTool) {
                openStickerDialog(AppState.TOOL_EDIT, false);
                populateBlenderOptions((findViewById(R.id.blenderOption1)));
                maskLayout.setOnTouchListener(blenderController.touchListener);
            }
            resetBlenderView();
        } else if (tag == AppState.TOOL_SWITCH) {
            // Swap requests that arrive while the controller is still loading are ignored.
            if (!blenderController.loading) blenderController.swapImages();
        } else if (tag == AppState.prevTool) {
            // wrap around to the last of the 20 blenders
            if (blenderController.blender.mode == 0) {
                // Wraps backwards: mode 0 becomes 20 and the pre-decrement below passes 19, the
                // last preset.
                blenderController.blender.mode = 20;
            }
            // The current key is saved as previousIndex before the preset changes.
            AppState.previousIndex = AppState.lastIndex;
            blenderController.selectBlender(--blenderController.blender.mode);
            // The key is 1-based and read after selectBlender, so it follows whatever mode the
            // controller holds; mode 19 gives "blender_20".
            AppState.lastIndex = "blender_" + (blenderController.blender.mode + 1);
            CmsConfig.showAd(this, getString(R.string.cms_change_effect));
            maskLayout.setOnTouchListener(blenderController.touchListener);
        } else if (tag == AppState.nextTool) {
            AppState.previousIndex = AppState.lastIndex;
            // The field itself is incremented, and only the argument is taken modulo 20; from mode
            // 19 the field becomes 20 and selectBlender receives 0.
            blenderController.selectBlender(++blenderController.blender.mode % 20);
            AppState.lastIndex = "blender_" + (blenderController.blender.mode + 1);
            CmsConfig.showAd(this, getString(R.string.cms_change_effect));
            maskLayout.setOnTouchListener(blenderController.touchListener);
        } else if (tag == AppState.TOOL_EDIT) {
            openStickerDialog(AppState.TOOL_EDIT, false);
            populateBlenderOptions((findViewById(R.id.blenderOption1)));
        }
    }

    /**
     * Resizes the blend buffer to the new container size as an ARGB_4444 bitmap and reloads both
     * images; before onPostInit the controller is null and only the base behaviour runs.
     */
    @Override
    public void onAspectApplied() {
        super.onAspectApplied();
        if (blenderController != null) {
            blenderController.blender.width = centerContainer.getLayoutParams().width;
            blenderController.blender.height = centerContainer.getLayoutParams().height;
            blenderController.blender.bitmap = Bitmap.createBitmap(blenderController.blender.width, blenderController.blender.height, Bitmap.Config.ARGB_4444);
            // needsRefresh is set before loadImages, so it is already true while the images
            // reload.
            needsRefresh = true;
            blenderController.loadImages();
        }
    }

    @Override
    public boolean restoreModeMenu() {
        // Returns true only when the blender setting is on and the blender tool is active, after
        // resetting the view; otherwise the caller handles the request.
        if (AppSettings.getInstance(getApplicationContext()).isBlender() && currentTool == AppState.TOOL_BLENDER) {
            resetBlenderView();
            return true;
        }
        return false;
    }

    @Override
    public void applyFilter(Context context, ImageFilter2 filter, int index) {
        GpuImageProcessor helper = new GpuImageProcessor(context);
        Bitmap copy = null;
        helper.setImageSource(new BitmapImageSource(context));
        BlenderArea.BlenderImage blenderImage;
        // editingFirstPicture is set to true by the first-picture option and to false by the
        // second-picture option, so it chooses which area gets the filter.
        if (editingFirstPicture) {
            blenderImage = blenderArea1.getLastImage();
        } else {
            blenderImage = blenderArea2.getLastImage();
        }
        // With no image in the chosen area nothing changes, and the base applyFilter is not
        // called.
        if (blenderImage != null) {
            // filters always start from the unfiltered original kept in the cache
            if (blenderImage.cache == null) {
                // On first use the current bitmap is stored in cache; each later filter starts
                // from cache, so applying filter A and then B gives B on the cached image, not B
                // on top of A.
                copy = blenderImage.bitmap.copy(blenderImage.bitmap.getConfig(), true);
                blenderImage.cache = blenderImage.bitmap.copy(blenderImage.bitmap.getConfig(), true);
            } else {
                copy = blenderImage.cache.copy(blenderImage.cache.getConfig(), true);
            }

            helper.setImage(copy);
            helper.setFilter(filter);

            if (editingFirstPicture) {
                // The image is fetched again before the processed bitmap is stored on it.
                blenderImage = blenderArea1.getLastImage();
                if (blenderImage != null) {
                    blenderImage.bitmap = helper.process();
                    // The drawable and intrinsic sizes are rebuilt from the new bitmap so the area
                    // draws the filtered result at its own size.
                    blenderImage.drawable = new BitmapDrawable(getResources(), blenderImage.bitmap);
                    blenderImage.intrinsicWidth = blenderImage.drawable.getIntrinsicWidth();
                    blenderImage.intrinsicHeight = blenderImage.drawable.getIntrinsicHeight();
                }

                blenderArea1.invalidate();
                leftFilterIndex = index;
            } else {
                blenderImage = blenderArea2.getLastImage();
                if (blenderImage != null) {
                    blenderImage.bitmap = helper.process();
                    blenderImage.drawable = new BitmapDrawable(getResources(), blenderImage.bitmap);
                    blenderImage.intrinsicWidth = blenderImage.drawable.getIntrinsicWidth();
                    blenderImage.intrinsicHeight = blenderImage.drawable.getIntrinsicHeight();
                }

                blenderArea2.invalidate();
                rightFilterIndex = index;
            }

            // The working copy handed to the processor is recycled once process has returned.
            if (copy != null) {
                copy.recycle();
            }

            super.applyFilter(context, filter, index);
        }
    }

    @Override
    public void highlightTool(int tag) {
        blenderLayout.setVisibility(View.GONE);
        for (int i = 0; i <= 6; i++) {
            getToolButton(i, true).setBackgroundColor(Color.TRANSPARENT);
            getToolButton(i, false).setVisibility(View.GONE);
            getToolButton(i, false).setAlpha(0xFF);
            if (getToolButton(i, true) != null && getToolButton(i, true).getTag() != null && tag == (Integer) (getToolButton(i, true).getTag())) {
                getToolButton(i, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
            }
        }
    }

    /**
     * Both gallery launches allow two selections, one for each picture, and use request code 1;
     * only this one sets openedFromEditor, and it passes startNewActivity as false.
     */
    public void openGallery() {
        AppState.openedFromEditor = true;
        Intent i = new Intent(this, com.telmeLix.galleries.BlenderGallery.class);
        i.putExtra("startNewActivity", false);
        NewMainActivity.maxSelection = 2;
        startActivityForResult(i, 1);
    }

    @Override
    public void openNewGallery() {
        Intent i = new Intent(this, com.telmeLix.galleries.BlenderGallery.class);
        i.putExtra("startNewActivity", true);
        NewMainActivity.maxSelection = 2;
        startActivityForResult(i, 1);
    }

    OnClickListener navigationClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.buttonBack) {
                // pendingAction is cleared before the confirm dialog opens; both dialog buttons
                // use confirmListener.
                pendingAction = 0;
                new AlertDialog.Builder(BlenderEditorActivity.this).setMessage(BlenderEditorActivity.this.getString(R.string.GoBackFromEditorMessage)).setPositiveButton(BlenderEditorActivity.this.getString(R.string.GoBackFromEditorYes), confirmListener).setNegativeButton(BlenderEditorActivity.this.getString(R.string.GoBackFromEditorNo), confirmListener).show();
            } else if (view.getId() == R.id.buttonFinish) {
                // With the background eraser on and bufferLeft at 2 or 3, the container background
                // is removed before the capture.
                if (AppSettings.getInstance(getApplicationContext()).isBackgroundEraser() && (EraseState.bufferLeft == 2 || EraseState.bufferLeft == 3)) {
                    centerContainer.setBackgroundResource(0);
                }
                // flatten both blender layers and the work area into one result bitmap
                Bitmap result = Bitmap.createBitmap(centerContainer.getWidth(), centerContainer.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas blenderCanvas = new Canvas(result);
                blenderCanvas.drawBitmap(BlenderEditorActivity.this.getViewBitmap(blenderArea1), 0, 0, new Paint());
                blenderCanvas.drawBitmap(BlenderEditorActivity.this.getViewBitmap(blenderArea2), 0, 0, new Paint());
                blenderCanvas.drawBitmap(BlenderEditorActivity.this.getViewBitmap(workArea), 0, 0, new Paint());

                if (result != null) {
                    // Any earlier result is recycled before it is replaced; the flattened bitmap
                    // is copied into AppState and the temporary one is recycled.
                    if (AppState.resultBitmap != null) {
                        AppState.resultBitmap.recycle();
                        AppState.resultBitmap = null;
                    }
                    AppState.resultBitmap = result.copy(result.getConfig(), true);
                    result.recycle();
                }

                Intent finishIntent = new Intent(BlenderEditorActivity.this, FinishActivity.class);
                BlenderEditorActivity.this.startActivity(finishIntent);
                // FinishActivity receives this editor reference after the start request is sent.
                FinishActivity.setEditor(BlenderEditorActivity.this);
            }
        }
    };

    @Override
    protected void releaseResources() {
        // Cleanup runs only while destroyed is false; the controller is recycled first, then the
        // base resources.
        if (!destroyed) {
            if (blenderController != null) {
                blenderController.recycle();
            }
            super.releaseResources();
        }
    }
}
