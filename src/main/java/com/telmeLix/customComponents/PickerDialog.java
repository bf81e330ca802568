/*
 * Shows a full-screen grid of choices for one editor tool and applies the picked choice to the
 * editor and to the shared AppState fields. The dialog builds its views in onCreate. On its first
 * window focus change it sizes the grid and starts a LoadItemsTask, which fetches items and
 * renders preview thumbnails off the UI thread, then hands them to the ChoiceAdapter. A click on a
 * cell runs the branch for the dialog's mode and usually dismisses. Picking a pattern frame
 * instead opens a second PickerDialog on top, linked back through parentDialog and selectedFrame,
 * and that dialog's own pick closes both. dismiss cancels the running load, restores the editor's
 * footer, frees thumbnails and then calls the RefreshCallback.
 */
package com.telmeLix.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.immersion.content.Logger;
import com.melteVan.models.CmsItem;
import com.telmeLix.BlenderEditorActivity;
import com.telmeLix.CollageEditorActivity;
import com.telmeLix.ColorSplashActivity;
import com.telmeLix.EditorActivity;
import com.telmeLix.EraserEditorActivity;
import com.telmeLix.MirrorEditorActivity;
import com.telmeLix.PipEditorActivity;
import com.telmeLix.adapters.ChoiceAdapter;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.FrameData;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.eraser.EraseState;
import com.telmeLix.helpers.editor.EditorState;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;
import com.telmeLix.settings.AppSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PickerDialog extends Dialog {
    /**
     * Position of the last picked cell, shared by all instances because the field is static; it
     * stays -1 until a pick happens.
     */
    static int lastSelectedPosition = -1;
    /**
     * Column count of the grid most recently set up by any PickerDialog, 4 or 6. Because it is
     * static, a nested dialog overwrites the value its parent set, and the parent's
     * RefreshCallback later writes it back.
     */
    public static int spanCount = 4;
    /**
     * Parallel to frameNames: entry i is the resource id of the drawable named frameNames.get(i).
     * loadFrameResources rebuilds both lists.
     */
    public ArrayList<Integer> frameResIds;
    public ArrayList<String> frameNames;
    RelativeLayout headLayout;
    RecyclerView gridView;

    Handler handler;
    ChoiceAdapter adapter;
    ImageView palleteButton;
    ImageView patternButton;
    ImageView backButton;
    ImageView cancelButton;
    LinearLayout bottomContainer;
    LinearLayout palleteLayout;
    LinearLayout patternLayout;
    public ImageView progressView;
    /**
     * CMS entries given to the adapter; a nested frame-pattern dialog is handed this same list
     * object before it is shown.
     */
    public ArrayList<CmsItem> items;
    GridLayoutManager layoutManager;
    /**
     * Back and cancel close the dialog. A tab click is ignored while a load runs. Otherwise it
     * hides the grid and clears the chosen tab's background while the other tab gets its button
     * drawable. It then records the choice in palleteSelected and starts a fresh load for that
     * tab.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.backButton || v.getId() == R.id.cancelButton) {
                dismiss();
            } else if (v.getId() == R.id.palleteLayout) {
                if (!loading) {
                    gridView.setVisibility(View.GONE);
                    palleteLayout.setBackgroundColor(Color.TRANSPARENT);
                    patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));
                    palleteSelected = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new LoadItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
                    } else {
                        new LoadItemsTask().execute((Boolean[]) null);
                    }
                }

            } else if (v.getId() == R.id.patternLayout) {
                if (!loading) {
                    gridView.setVisibility(View.GONE);
                    patternLayout.setBackgroundColor(Color.TRANSPARENT);
                    palleteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));
                    palleteSelected = false;


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new LoadItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
                    } else {
                        new LoadItemsTask().execute((Boolean[]) null);
                    }
                }

            }

        }
    };
    /**
     * Set in onPreExecute and cleared at the end of onLoaded; while it is true the tab buttons do
     * nothing.
     */
    public boolean loading = false;
    Context context;
    EditorActivity editor;
    int mode;
    /**
     * True until the first window focus change, which sizes the grid and starts the first load,
     * then sets it false so this happens once.
     */
    boolean needsLayout;
    /**
     * When true, initViews looks for frame_texture_ drawables and shows the palette and pattern
     * tabs if any exist.
     */
    boolean showFrames;
    /**
     * Set only for a nested frame-pattern dialog; that dialog's pick dismisses this parent as
     * well.
     */
    PickerDialog parentDialog;
    /**
     * Gives the anonymous listeners a reference to the dialog, since inside them this means the
     * listener.
     */
    PickerDialog selfDialog;
    /**
     * Frame whose fill is chosen in frame-pattern mode. It must be set through setSelectedFrame
     * before a pick, because the pick writes to it.
     */
    FrameData selectedFrame;
    /**
     * True when the palette tab is active and false for the pattern tab. It decides which items
     * the loader fetches and, in frame-pattern mode, the column count.
     */
    boolean palleteSelected;
    RefreshCallback refreshCallback;

    /**
     * Marks the picker open in AppState before any view exists. The starting tab is the opposite
     * of AppState.paletteFlag. A frame-pattern pick sets that flag false after a palette choice
     * and true after a pattern choice, so the next dialog opens on the tab last used.
     */
    public PickerDialog(Context context, EditorActivity editor, int mode, boolean showFrames, RefreshCallback refreshCallback) {
        super(context, R.style.Dialog);
        AppState.pickerOpen = true;
        this.context = context;
        this.editor = editor;
        this.mode = mode;
        needsLayout = true;
        this.showFrames = showFrames;
        parentDialog = null;
        selfDialog = this;
        selectedFrame = null;
        palleteSelected = !AppState.paletteFlag;
        this.refreshCallback = refreshCallback;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        progressView = (ImageView) findViewById(R.id.progressBar);
        initViews();
        applySystemUiFlags();
    }

    public void applySystemUiFlags() {
        // Low-profile mode dims the system bars. The flag is applied only above Honeycomb MR2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }


    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Views have measured heights only once the window is shown, so sizing waits for the first
        // focus change. The grid's top margin is 9.2% of the header height, for example 46 px for
        // a 500 px header. Its bottom margin or padding equals the tab bar's height, so the last
        // row sits above the tabs.
        if (needsLayout) {
            if (headLayout != null) {
                int pad = (int) ((float) headLayout.getHeight() * 0.092f);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                lp.setMargins(0, pad, 0, palleteLayout.getHeight());
            } else {
                gridView.setPadding(0, 0, 0, palleteLayout.getHeight());
            }

            // On Honeycomb and later the load uses THREAD_POOL_EXECUTOR, so it can run in parallel
            // with other AsyncTasks; older versions only offer execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new LoadItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
            } else {
                new LoadItemsTask().execute((Boolean[]) null);
            }
            needsLayout = false;
        }

        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Stores the CMS list and, once the adapter exists, hands it over as adapter.ads and rebuilds
     * the view types before redrawing. Before onCreate the list is only stored, and initViews
     * passes it to the adapter's constructor.
     */
    public void setItems(ArrayList<CmsItem> items) {
        this.items = items;
        if (adapter != null) {
            adapter.ads = items;

            adapter.buildViewTypes();
            adapter.notifyDataSetChanged();
        }
    }

    // After every three full rows one item spans the whole row.
    private void setupSpanLookup() {
        if (layoutManager != null) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int span = 1;
                    // No full-width cell appears while there are no ads, and position 0 is always
                    // a normal cell.
                    if (adapter != null && adapter.ads != null && adapter.ads.size() > 0 && position != 0) {
                        // With 4 columns adjusted is 12, so positions 12, 25 and 38 span all
                        // columns: 12 normal cells fill three rows, then one cell takes a row of
                        // its own. With 6 columns the wide positions are 18, 37 and 56.
                        int adjusted = layoutManager.getSpanCount() * 3;
                        if (isLastInRow(position, adjusted)) {
                            Logger.log("TAGG", position + "");
                            span = layoutManager.getSpanCount();
                        }

                    }


                    return span;
                }
            });
        }
    }

    /**
     * True when position + 1 is a multiple of adjusted + 1, that is, for the cell that follows
     * each block of adjusted normal cells.
     */
    private boolean isLastInRow(int position, int adjusted) {
        if ((position + 1) % (adjusted + 1) == 0) {
            return true;
        } else {
            return false;
        }

    }

    private void initViews() {
        handler = new Handler();
        gridView = (RecyclerView) findViewById(R.id.dialogGridView);

        boolean sixColumns = false;
        // Background, texture, pick-color and frame-pattern choices use 6 narrower columns; every
        // other mode uses 4. The static spanCount is set to match.
        if (!(mode != AppState.MODE_BACKGROUND && mode != AppState.MODE_TEXTURE && mode != AppState.MODE_PICK_COLOR && mode != AppState.MODE_FRAME_PATTERN)) {
            sixColumns = true;

        }

        if (!sixColumns) {
            layoutManager = new GridLayoutManager(getContext(), 4);
            setupSpanLookup();
            gridView.setLayoutManager(layoutManager);
            spanCount = 4;

        } else {
            layoutManager = new GridLayoutManager(getContext(), 6);
            setupSpanLookup();
            gridView.setLayoutManager(layoutManager);
            spanCount = 6;
        }
        adapter = new ChoiceAdapter(context, mode, false, items, new ChoiceAdapter.ChoiceItemListener() {
            // Runs the branch for the dialog's mode, then dismisses and returns true. Early
            // returns skip that final dismiss. The no-frame case dismisses by itself. A pattern
            // frame opens a nested dialog and leaves this one open. A frame-pattern pick made
            // while the grid is hidden returns false.
            @Override
            public boolean onItemClicked(PickerItem item, int position) {

                boolean success = false;
                lastSelectedPosition = position;

                if (mode == AppState.MODE_BACKGROUND) {

                    // The colour is applied to the editor's container and also saved in
                    // PreferenceStore as decimal text under BackGroundkey.
                    EditorActivity.centerContainer.setBackgroundColor(item.color);
                    editor.bgRemoved = true;

                    AppState.backgroundColor = item.color;
                    PreferenceStore.getInstance(getContext()).putString("BackGroundkey", String.valueOf(AppState.backgroundColor));

                    // In the blender variant the blender's mode is set to -1 with its current
                    // amount. Its mask is rendered and redrawn, and the controller's touch
                    // listener is put back on the mask layout.
                    if (AppSettings.getInstance(context).isBlender()) {

                        ((BlenderEditorActivity) editor).blenderController.blender.setMode(-1,
                                ((BlenderEditorActivity) editor).blenderController.blender.amount);
                        ((BlenderEditorActivity) editor).blenderArea2.setFinalMask(((BlenderEditorActivity) editor).blenderController.renderMask(-1.0F, -1.0F));
                        ((BlenderEditorActivity) editor).blenderArea2.invalidate();
                        ((BlenderEditorActivity) editor).maskLayout.setOnTouchListener(((BlenderEditorActivity) editor).blenderController.touchListener);
                    }

                } else if (mode == AppState.OPTION_ASPECT) {
                    editor.applyAspectRatio(item.name);

                    AppState.aspectRatio = item.name;
                    // The ratio name has the form W:H. For 4:5, icon_aspect_4_5_small is looked up
                    // first, and icon_aspect_4_5 is used when getIdentifier returns 0 for the
                    // small one.
                    String[] split = item.name.split(":");
                    int resId = context.getResources().getIdentifier("icon_aspect_" + split[0] + "_" + split[1] + "_small", "drawable", context.getPackageName());
                    if (resId == 0) {
                        resId = context.getResources().getIdentifier("icon_aspect_" + split[0] + "_" + split[1], "drawable", context.getPackageName());

                    }
                    EditorActivity.selectedToolView.setImageResource(resId);


                } else if (mode == AppState.TOOL_EDIT) {
                    {
                        // The previous lastIndex is saved into previousIndex before this pick's
                        // label overwrites it.
                        AppState.previousIndex = AppState.lastIndex;

                        ((BlenderEditorActivity) editor).blenderController.selectBlender(item.index - 1);
                        AppState.lastIndex = item.label;


                    }

                } else if (mode == AppState.MODE_MIRROR) {

                    // The old count is kept before the new one is written, in the same way as
                    // previousIndex for blender picks.
                    AppState.previousMirrorCount = AppState.mirrorCount;
                    AppState.mirrorCount = item.index;

                    ((MirrorEditorActivity) editor).refreshMirrorButtons();


                } else if (mode == AppState.editTool) {
                    {
                        AppState.currentPip = item.index;
                        ((PipEditorActivity) editor).startPipLoad();


                    }

                } else if (mode == AppState.TAG_FILTER) {
                    // A filter item's payload is cast to ImageFilter2 and applied together with
                    // its position. The topmost layer of type 1 is then selected.
                    editor.applyFilter(context, (ImageFilter2) item.payload, position);
                    EditorActivity.workArea.selectTopmostOfType(1);
                } else if (mode == AppState.OPTION_ADD) {
                    // The item's label is a drawable name. A mutable copy goes to the new layer
                    // and the decoded bitmap is recycled right after, so only the copy stays in
                    // use.
                    int id = context.getResources().getIdentifier(item.label, "drawable", context.getPackageName());
                    Bitmap add = BitmapFactory.decodeResource(context.getResources(), id);
                    editor.addImageLayer(add.copy(add.getConfig(), true), item.label);
                    AppState.lastSticker = item.label;
                    add.recycle();
                } else if (mode == AppState.OPTION_EDIT) {
                    // Same decode, copy and recycle steps as adding, but here the copy replaces
                    // the selected image.
                    int id = context.getResources().getIdentifier(item.label, "drawable", context.getPackageName());
                    Bitmap add = BitmapFactory.decodeResource(context.getResources(), id);
                    EditorActivity.replaceSelectedImage(add.copy(add.getConfig(), true), item.label);
                    AppState.lastSticker = item.label;
                    add.recycle();
                } else if (mode == AppState.OPTION_BRUSH) {
                    // item.name holds the size as decimal text; a non-numeric name makes parseInt
                    // throw NumberFormatException. Tool button 1 is highlighted and button 3
                    // cleared, as dismiss does for brush mode.
                    AppState.brushSize = Integer.parseInt(item.name);
                    editor.getToolButton(3, false).setBackgroundColor(Color.TRANSPARENT);
                    editor.getToolButton(1, false).setBackgroundResource(context.getResources().getIdentifier("sub_footer_btn_selected", "drawable", context.getPackageName()));
                    EditorActivity.workArea.setBrushMode();


                } else if (mode == AppState.OPTION_ERASER) {
                    // Eraser size, scratch width and eraser scratch width are parsed from
                    // item.name in the same way.
                    AppState.eraserSize = Integer.parseInt(item.name);
                    EditorActivity.workArea.setEraserMode();
                } else if (mode == AppState.drawSubTool) {
                    AppState.scratchWidth = Integer.parseInt(item.name);


                } else if (mode == AppState.eraserTool) {
                    AppState.eraserScratchWidth = Integer.parseInt(item.name);

                } else if (mode == AppState.MODE_PICK_COLOR) {
                    // The colour becomes both the brush colour and the selected background, and
                    // the second tool-option icon is redrawn as a swatch of it.
                    AppState.brushColor = item.color;
                    AppState.selectedBackground = item.color;
                    editor.getToolButton(3, false).setBackgroundColor(Color.TRANSPARENT);
                    editor.getToolButton(1, false).setBackgroundResource(context.getResources().getIdentifier("sub_footer_btn_selected", "drawable", context.getPackageName()));
                    // The swatch is a 120x120 bitmap filled with the picked colour; it is scaled
                    // to the mask's size below.
                    Bitmap swatch = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);

                    swatch.eraseColor(item.color);


                    Bitmap mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("icon_pick_color_mask", "drawable", context.getPackageName()));
                    // Drawing the mask first gives the canvas the mask's alpha. SRC_IN then keeps
                    // the swatch only where that alpha is non-zero, and DST_OVER draws the
                    // icon_pick_color image behind what is already there.
                    Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas tempCanvas = new Canvas(bitmap);
                    Paint maskPaint = new Paint();
                    maskPaint.setAntiAlias(true);
                    maskPaint.setFilterBitmap(true);
                    maskPaint.setDither(false);


                    Matrix matrix = new Matrix();
                    tempCanvas.drawBitmap(mask, matrix, maskPaint);

                    Matrix innerMatrix = new Matrix();
                    // These factors map the 120x120 swatch onto the mask; for a 60x48 mask they
                    // are 0.5 and 0.4.
                    float scaleX = (float) mask.getWidth() / (float) swatch.getWidth();
                    float scaleY = (float) mask.getHeight() / (float) swatch.getHeight();
                    innerMatrix.postScale(scaleX, scaleY);
                    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    tempCanvas.drawBitmap(swatch, innerMatrix, maskPaint);

                    Matrix outerMatrix = new Matrix();


                    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                    int pickColorId = context.getResources().getIdentifier("icon_pick_color", "drawable", context.getPackageName());
                    Bitmap bmOverlay = BitmapFactory.decodeResource(context.getResources(), pickColorId);
                    tempCanvas.drawBitmap(bmOverlay, outerMatrix, maskPaint);


                    editor.toolOption2.setImageBitmap(bitmap);
                    EditorActivity.workArea.setBrushMode();
                    // The swatch and mask were needed only for compositing, so they are recycled
                    // once the result bitmap is set.
                    if (swatch != null) {
                        swatch.recycle();
                    }

                    if (mask != null) {
                        mask.recycle();
                    }
                } else if (mode == AppState.TAG_FRAME) {

                    // The chosen frame id is kept so that a nested frame-pattern dialog can copy
                    // it into frameId when its own pick is made.
                    AppState.selectedFrameId = item.patternId;

                    // Picking the no_frame drawable sets frame id, colour and alternate id to -1,
                    // removes the background, dismisses and returns at once.
                    if (item.patternId == context.getResources().getIdentifier("no_frame", "drawable", context.getPackageName())) {
                        AppState.frameId = -1;
                        AppState.frameColor = -1;
                        AppState.frameAlt = -1;
                        EditorActivity.workArea.removeBackground();
                        dismiss();
                        success = true;
                        return success;
                    } else if (item.name != null && item.name.contains("frame_pattern_") && !AppState.patternFramePending) {
                        AppState.patternFramePending = true;
                        // The resource name joins the prefix, both parts of the aspect ratio and
                        // the item index: aspect 4:5 with index 3 gives frame_pattern_4_5_3.
                        int resId = context.getResources().getIdentifier("frame_pattern_" + AppState.aspectRatio.split(":")[0] + "_" + AppState.aspectRatio.split(":")[1] + "_" + item.index, "drawable", context.getPackageName());

                        FrameData bgData = new FrameData(resId, item.name, "frame_pattern_", AppState.aspectRatio, item.index, false, 0, 0);
                        AppState.patternFrame = bgData;


                        // The nested dialog is built on the editor, shares items, links back
                        // through setParentDialog and setSelectedFrame, and opens full screen. Its
                        // callback runs in this dialog's scope. It writes the static spanCount
                        // back for this dialog's mode after the nested dialog changed it, then
                        // redraws this grid.
                        PickerDialog pd = new PickerDialog(editor, editor, AppState.MODE_FRAME_PATTERN, true, new RefreshCallback() {
                            @Override
                            public boolean onRefresh() {
                                if (adapter != null) {
                                    boolean sixColumns = false;

                                    if (!(mode != AppState.MODE_BACKGROUND && mode != AppState.MODE_TEXTURE && mode != AppState.MODE_PICK_COLOR && mode != AppState.MODE_FRAME_PATTERN)) {
                                        sixColumns = true;

                                    }

                                    if (!sixColumns) {
                                        spanCount = 4;
                                    } else {
                                        spanCount = 6;
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                return false;
                            }
                        });
                        pd.items = items;

                        pd.setParentDialog(selfDialog);
                        pd.setSelectedFrame(bgData);


                        pd.show();
                        pd.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


                        // Returning here skips the final dismiss, so this dialog stays open under
                        // the nested one.
                        success = true;
                        return success;
                    } else {
                        // A default frame turns off WorkAreaView.useSavedPosition and clears
                        // colour and alternate id. Its name is built like the pattern name, for
                        // example frame_default_4_5_3.
                        AppState.frameId = item.patternId;
                        WorkAreaView.useSavedPosition = false;
                        int resId = context.getResources().getIdentifier("frame_default_" + AppState.aspectRatio.split(":")[0] + "_" + AppState.aspectRatio.split(":")[1] + "_" + item.index, "drawable", context.getPackageName());
                        FrameData bgData = new FrameData(resId, item.name, "frame_default_", AppState.aspectRatio, item.index, false, 0, 0);

                        EditorActivity.workArea.setBackground(bgData);
                        AppState.frameColor = -1;
                        AppState.frameAlt = -1;


                    }
                } else if (mode == AppState.MODE_FRAME_PATTERN) {
                    {

                        // Picks made while the grid is still loading are ignored.
                        if (gridView.getVisibility() == View.GONE) {
                            return success;
                        }

                        // frameId comes from the parent's pick and frameId2 from this one.
                        AppState.frameId = AppState.selectedFrameId;
                        AppState.frameId2 = item.patternId;

                        WorkAreaView.useSavedPosition = false;

                        selectedFrame.setHasImage(true);
                        // A palette pick sets a fill colour with mask id 0. A pattern pick sets
                        // the mask id instead and clears the colour to -1. paletteFlag records the
                        // tab so the next dialog opens on it, as the constructor shows.
                        if (palleteSelected) {
                            selectedFrame.setFillColor(item.color);
                            selectedFrame.setMaskId(0);
                            AppState.frameColor = item.color;
                            AppState.frameAlt = -1;
                            AppState.paletteFlag = false;


                        } else {
                            selectedFrame.setMaskId(item.patternId);
                            AppState.frameAlt = item.patternId;
                            AppState.frameColor = -1;
                            AppState.paletteFlag = true;

                        }
                        EditorActivity.workArea.setBackground(selectedFrame);
                        // The parent stays open until here; it closes first, and this dialog
                        // closes at the final dismiss below.
                        parentDialog.dismiss();

                    }

                }

                dismiss();
                success = true;

                return success;
            }

        });
        // View types are built before the adapter is attached to the grid.
        adapter.buildViewTypes();
        gridView.setAdapter(adapter);


        headLayout = (RelativeLayout) findViewById(R.id.head);

        bottomContainer = (LinearLayout) findViewById(R.id.bottomContainer);
        palleteLayout = (LinearLayout) findViewById(R.id.palleteLayout);
        // Both tabs start with their button drawables; when frames are shown, the selected tab is
        // cleared to transparent below.
        palleteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));
        patternLayout = (LinearLayout) findViewById(R.id.patternLayout);
        patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));
        palleteButton = (ImageView) findViewById(R.id.palleteButton);
        palleteButton.setBackgroundResource(context.getResources().getIdentifier("text_color_tab", "drawable", context.getPackageName()));
        palleteLayout.setOnClickListener(tabClickListener);
        patternButton = (ImageView) findViewById(R.id.patternButton);
        patternButton.setBackgroundResource(context.getResources().getIdentifier("pattern_tab", "drawable", context.getPackageName()));
        patternLayout.setOnClickListener(tabClickListener);
        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(tabClickListener);
        cancelButton = (ImageView) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(tabClickListener);
        if (showFrames) {
            loadFrameResources("frame_texture_");
            // With no frame_texture_ drawables the whole tab bar is hidden and only the grid
            // remains.
            if (frameResIds.size() == 0) {
                bottomContainer.setVisibility(View.GONE);
            } else {
                if (palleteSelected) {
                    palleteLayout.setBackgroundColor(Color.TRANSPARENT);
                    patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));
                } else {
                    patternLayout.setBackgroundColor(Color.TRANSPARENT);
                    palleteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));
                }

                bottomContainer.setVisibility(View.VISIBLE);
                palleteButton.setVisibility(View.VISIBLE);
                patternButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                showFrames = false;
            }

            showFrames = false;
        }
    }

    /**
     * Collects every R.drawable field whose name starts with filter; an empty filter matches all
     * of them. Both lists are replaced on each call and hold ids and names in the order getFields
     * returns, which reflection leaves unspecified.
     */
    public void loadFrameResources(String filter) {
        // Reads the field names of R.drawable by reflection. The id is resolved by
        // name, not taken from the field value.
        Field[] resources = R.drawable.class.getFields();
        frameResIds = new ArrayList<Integer>();
        frameNames = new ArrayList<String>();
        for (Field pickedRes : resources) {
            if (pickedRes.getName().startsWith(filter)) {
                resources[0].getGenericType().toString();

                int pickedId = context.getResources().getIdentifier(pickedRes.getName(), "drawable", context.getPackageName());

                frameNames.add(pickedRes.getName());
                frameResIds.add(pickedId);

            }
        }


    }

    public void setParentDialog(PickerDialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    /**
     * A null frame is replaced with a new FrameData. The aspect falls back to 1:1 when
     * AppState.aspectRatio is null. The name is rebuilt from prefix, aspect and index: prefix
     * frame_pattern_, aspect 4:5 and index 3 give frame_pattern_4_5_3.
     */
    public void setSelectedFrame(FrameData selectedFrame) {
        if (selectedFrame == null) {
            selectedFrame = new FrameData();
        }
        this.selectedFrame = selectedFrame;
        selectedFrame.setAspect(AppState.aspectRatio != null ? AppState.aspectRatio : "1:1");
        selectedFrame.setName(selectedFrame.getPrefix() + AppState.aspectRatio.split(":")[0] + "_" + AppState.aspectRatio.split(":")[1] + "_" + selectedFrame.getIndex());

    }

    // The load last started; dismiss cancels it, so it does not refill the adapter afterwards.
    LoadItemsTask loadTask;

    @Override
    public void dismiss() {
        if (loadTask != null) {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then calls
            // onCancelled instead of onPostExecute.
            loadTask.cancel(false);
        }
        // Both flags are cleared so that the next picker and any later pattern-frame pick start
        // fresh.
        AppState.pickerOpen = false;
        AppState.patternFramePending = false;

        // The footer is restored only for the photo tool with no pending operation. Which footer
        // method runs depends on the app variant reported by AppSettings, checked in this order.
        if (EditorActivity.currentTool == AppState.TOOL_PHOTO && AppState.pendingOperation == 0) {
            if (AppSettings.getInstance(context).isBlender()) {
                ((BlenderEditorActivity) editor).resetBlenderView();
            } else if (AppSettings.getInstance(context).isMirror()) {
                ((MirrorEditorActivity) editor).setupFooterButtons();
            } else if (AppSettings.getInstance(context).isPip()) {
                ((PipEditorActivity) editor).showPipMenu();
            } else if (AppSettings.getInstance(context).isSplash()) {
                ((ColorSplashActivity) editor).setupFooter();
            } else if (AppState.pendingOperation == 0) {
                editor.showDefaultMenu();
            }
        }
        // Detaching the adapter first means the grid no longer binds cells from it while its
        // thumbnails are recycled; each slot is set to null after recycling.
        gridView.setAdapter(null);
        if (adapter.thumbnails != null) {
            for (int z = 0; z < adapter.thumbnails.size(); z++) {
                if (adapter.thumbnails.get(z) != null) {
                    adapter.thumbnails.get(z).recycle();
                    adapter.thumbnails.set(z, null);

                }
            }
        }
        // Item payloads are dropped and the slots set to null before the list is cleared.
        if (adapter.items != null) {
            for (int z = 0; z < adapter.items.size(); z++) {
                if (adapter.items.get(z) != null) {
                    adapter.items.get(z).payload = null;
                    adapter.items.set(z, null);

                }
            }
            adapter.items.clear();
        }
        // Brush and eraser pickers re-apply the mode the work area is in and highlight its button:
        // 3 for the eraser, 1 for the brush. The pip variant does the same when its draw tool is
        // current.
        if (mode == AppState.OPTION_ERASER || mode == AppState.OPTION_BRUSH) {

            if (EditorActivity.workArea.eraserMode) {
                EditorActivity.workArea.setEraserMode();
                editor.getToolButton(1, false).setBackgroundColor(Color.TRANSPARENT);
                editor.getToolButton(3, false).setBackgroundResource(getContext().getResources().getIdentifier("sub_footer_btn_selected", "drawable", getContext().getPackageName()));

            } else {
                EditorActivity.workArea.setBrushMode();
                editor.getToolButton(1, false).setBackgroundResource(getContext().getResources().getIdentifier("sub_footer_btn_selected", "drawable", getContext().getPackageName()));
                editor.getToolButton(3, false).setBackgroundColor(Color.TRANSPARENT);

            }

        }
        if (AppSettings.getInstance(getContext()).isPip() && EditorActivity.currentTool == AppState.TOOL_DRAW) {

            if (EditorActivity.workArea.eraserMode) {
                EditorActivity.workArea.setEraserMode();
                editor.getToolButton(1, false).setBackgroundColor(Color.TRANSPARENT);
                editor.getToolButton(3, false).setBackgroundResource(getContext().getResources().getIdentifier("sub_footer_btn_selected", "drawable", getContext().getPackageName()));

            } else {
                EditorActivity.workArea.setBrushMode();
                editor.getToolButton(1, false).setBackgroundResource(getContext().getResources().getIdentifier("sub_footer_btn_selected", "drawable", getContext().getPackageName()));
                editor.getToolButton(3, false).setBackgroundColor(Color.TRANSPARENT);

            }

        }
        super.dismiss();
        // The callback runs after the window is gone, so refreshCallback must not be null. The
        // callback given by a frame picker restores that parent's grid.
        refreshCallback.onRefresh();
    }


    /**
     * Called once at the end of every dismiss; the return value is not read here.
     */
    public interface RefreshCallback {
        public boolean onRefresh();
    }

    /**
     * Runs one load of items and their preview bitmaps. onPreExecute and onLoaded run on the UI
     * thread and touch views and the adapter. loadItems runs on a background thread and only fills
     * this task's fields, which onLoaded then hands to the adapter.
     */
    public class LoadItemsTask extends AsyncTask<Boolean, Integer, Boolean> {
        ArrayList<PickerItem> items;
        ArrayList<Bitmap> bitmaps;
        Bitmap thumbnail;
        GpuImageProcessor gpuFilter;

        @Override
        protected Boolean doInBackground(Boolean[] params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoaded(result);
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            // loading blocks tab switches until onLoaded, and the spinner repeats its rotation 200
            // times. Registering the task in loadTask lets dismiss cancel this load.
            loading = true;
            progressView.setVisibility(View.VISIBLE);
            Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_picture);

            rotateAnimation.setRepeatCount(200);
            progressView.startAnimation(rotateAnimation);
            loadTask = this;
            // adapter.selectedId marks the current choice. Depending on the app variant it comes
            // from the selected image, the collage, the eraser handle size, a pip layer or a
            // static index. Any exception, such as no selected image, is printed, and selectedId
            // keeps its previous value.
            try {
                if (AppSettings.getInstance(context).isPhoto()) {
                    adapter.selectedId = EditorActivity.workArea.getSelectedImage().filterIndex;
                } else if (AppSettings.getInstance(context).isCollageNew()) {
                    adapter.selectedId = ((CollageEditorActivity) editor).currentCollageView.getSelectedImage().filterIndex;
                } else if (AppSettings.getInstance(context).isBackgroundEraser()) {
                    adapter.selectedId = ((EraserEditorActivity) editor).eraserArea.getSelectedImage().handleSize;
                } else if (AppSettings.getInstance(context).isPip()) {
                    if (EditorActivity.pipOptionMode == AppState.pipImageMode) {
                        adapter.selectedId = ((PipEditorActivity) editor).backgroundPipArea.getLastImage().filterType;
                    } else {
                        adapter.selectedId = ((PipEditorActivity) editor).pipArea.getLastImage().filterType;
                    }
                } else if (AppSettings.getInstance(context).isMirror()) {
                    adapter.selectedId = MirrorEditorActivity.mirrorIndex;
                } else if (AppSettings.getInstance(context).isSplash()) {
                    adapter.selectedId = ColorSplashActivity.colorSplashId;

                } else if (AppSettings.getInstance(context).isBlender()) {
                    if (BlenderEditorActivity.currentMode == AppState.BLENDER_MODE_FIRST) {
                        adapter.selectedId = BlenderEditorActivity.leftFilterIndex;

                    } else {
                        adapter.selectedId = BlenderEditorActivity.rightFilterIndex;
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
            // In frame-pattern mode the column count follows the tab, 4 for patterns and 6 for the
            // palette, with a new manager and span lookup each time.
            if (mode == AppState.MODE_FRAME_PATTERN) {
                if (!palleteSelected) {
                    layoutManager = new GridLayoutManager(getContext(), 4);
                    setupSpanLookup();
                    gridView.setLayoutManager(layoutManager);
                    spanCount = 4;
                } else {
                    layoutManager = new GridLayoutManager(getContext(), 6);
                    setupSpanLookup();
                    gridView.setLayoutManager(layoutManager);
                    spanCount = 6;
                }

            }


            super.onPreExecute();
        }

        protected Boolean loadItems(Boolean... params) {

            ToolIconLoader loader = new ToolIconLoader();


            // ToolIconLoader supplies the items for this mode and tab.
            items = loader.getItems(mode, context, palleteSelected);
            // The preview source is the selected photo, decoded through BitmapLoader with 100x100
            // as the requested size, with its orientation applied.
            if (AppState.selectedImagePath != null && !AppState.selectedImagePath.equals("")) {
                thumbnail = BitmapLoader.decodeSampledBitmap(AppState.selectedImagePath, 100, 100);
                thumbnail = BitmapEffects.applyOrientation(getContext(), AppState.selectedImagePath, thumbnail);
            }
            if (AppSettings.getInstance(getContext()).isFaceSwap()) {
                // In face swap a pending reset replaces the thumbnail with a 100x100 copy of the
                // current bitmap, then clears the flag so this happens once.
                if (AppState.needsBlendReset) {
                    thumbnail = scaleBitmap(EditorState.getInstance().currentBitmap.copy(EditorState.getInstance().currentBitmap.getConfig(), true), 100, 100);

                    AppState.needsBlendReset = false;
                }
            }
            if (AppSettings.getInstance(getContext()).isBackgroundEraser()) {

                // For the background eraser, bufferTop 1 uses the source bitmap. In filter mode
                // the first selected path is used only when bufferTop is 0 and bufferLeft is 3.
                // Any other state returns false, and onLoaded then dismisses the dialog.
                if (EraseState.bufferTop == 1) {
                    thumbnail = scaleBitmap(EraseState.getInstance().sourceBitmap.copy(EraseState.getInstance().sourceBitmap.getConfig(), true), 100, 100);
                } else if (mode == AppState.TAG_FILTER) {
                    if (EraseState.bufferTop == 0 && EraseState.bufferLeft == 3) {
                        thumbnail = BitmapLoader.decodeSampledBitmap(AppState.selectedPaths[0], 100, 100);
                    } else {
                        return false;
                    }


                }

            }

            // The GPU processor takes the thumbnail as its input, and renderThumbnails produces
            // one preview bitmap list for the items.
            gpuFilter = new GpuImageProcessor(context);
            gpuFilter.setImage(thumbnail);

            bitmaps = loader.renderThumbnails(items, mode, gpuFilter);


            return true;
        }

        protected void onLoaded(Boolean result) {
            // A false result closes the dialog without touching the adapter.
            if (!result) {
                dismiss();
                return;
            }
            // The adapter's lists are swapped here, on the UI thread, where the grid reads them.
            adapter.mode = mode;
            adapter.useTextColor = palleteSelected;
            // A failure while swapping the adapter's lists is printed and closes the dialog, as a
            // failed load does.
            try {
                adapter.items.clear();
                adapter.clearThumbnails();
                adapter.thumbnails = bitmaps;
                adapter.updateItems(items);
            } catch (Exception er) {
                er.printStackTrace();
                dismiss();
                return;
            }
            progressView.setVisibility(View.GONE);
            progressView.clearAnimation();
            // The thumbnail was only the preview source and the rendered bitmaps already hold the
            // results, so it is recycled here.
            if (thumbnail != null) {
                thumbnail.recycle();
            }
            thumbnail = null;
            // Showing the grid again re-enables frame-pattern picks, and clearing loading
            // re-enables the tabs.
            gridView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

            loading = false;
        }

        @Override
        protected void onCancelled() {
            // A cancelled load only hides the spinner; the adapter keeps its current contents.
            progressView.setVisibility(View.GONE);
        }

        /**
         * Scales to exactly newWidth by newHeight without keeping the aspect ratio: 400x300 to
         * 100x100 uses factors 0.25 and about 0.333. The source is recycled, so callers pass a
         * copy they no longer need.
         */
        public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
            int bitmapWidth = bitmapToScale.getWidth();
            int bitmapHeight = bitmapToScale.getHeight();
            // Create a matrix for the scaling and add the scaling data
            Matrix matrix = new Matrix();
            matrix.postScale((float) newWidth / (float) bitmapWidth, (float) newHeight / (float) bitmapHeight);

            // Create the scaled bitmap and release the source
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            bitmapToScale.recycle();
            return scaledBitmap;
        }
    }


}
