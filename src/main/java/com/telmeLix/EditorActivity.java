package com.telmeLix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsActivity;
import com.melteVan.CmsConfig;
import com.melteVan.models.CmsItem;
import com.telmeLix.adapters.FontAdapter;
import com.telmeLix.adapters.TextColorAdapter;
import com.telmeLix.customComponents.PickerDialog;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.galleries.FreeHandGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapImageSource;
import com.telmeLix.helpers.FontItem;
import com.telmeLix.helpers.FrameData;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.eraser.EraseState;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;
import com.telmeLix.helpers.text.TextStyle;
import com.telmeLix.settings.AppSettings;
import com.telmeLix.settings.FontEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The activity registers itself as the work area's listener in onWindowFocusChanged. layoutId is a
 * public field read in onCreate, so a subclass can set it before setContentView runs.
 */
public class EditorActivity extends CmsActivity implements WorkAreaView.OnItemSelectedListener {

    /**
     * These static fields are shared with other classes and outlive the activity. initDefaults
     * resets the text-related ones at every start.
     */
    public static String defaultAspect;
    /**
     * Outer layout around the work area; its layout params are replaced whenever the text panel
     * opens, closes or the keyboard changes, to be full size, to keep a bottom margin of the
     * keyboard height, or to sit above the tool menu.
     */
    public static RelativeLayout container;
    /**
     * Holds the edited picture; applyAspectRatio sets its layout width and height, and the finish
     * button captures it into the result bitmap.
     */
    public static RelativeLayout centerContainer;
    /**
     * Static so the static replaceSelectedImage can reach the canvas without an activity
     * reference.
     */
    public static WorkAreaView workArea;
    /**
     * Last tool-menu option button tapped in the option branch of toolClickListener; delete swaps
     * its icon to the disabled trash, and the picker refresh callback reads its tag.
     */
    public static ImageView selectedToolView;
    public static boolean stickerMenuShown;
    /**
     * Raised by initDefaults and cleared at the end of the first onWindowFocusChanged pass, so the
     * size-dependent setup runs once after layout; applyAspectRatio also skips its second
     * requestLayout while it is set.
     */
    static boolean pendingInit;
    /**
     * When true, afterTextChanged restyles the last text item from that item's own TextStyle
     * rather than from the AppState defaults.
     */
    public static boolean textEditMode;
    /**
     * Tag of the active main tool; onCreate sets it to -1 so no tool counts as chosen and the
     * first tap never matches previousTool.
     */
    public static int currentTool;
    /**
     * Gates closeTextEditor and the keyboard branch of text option 1; onBannerLoaded does not
     * place the banner while it is true.
     */
    public static boolean keyboardVisible;
    /**
     * False at the start of each text session; passed as the last argument of workArea.addText and
     * set once the session has produced text.
     */
    public static boolean textCreated;
    /**
     * Chooses whether color picks and the opacity slider act on the outline (true, set by text
     * option 4) or on the fill (false, set by text option 3).
     */
    public static boolean outlineMode;
    /**
     * Set by the layout listener when the window height grows, which is read as the keyboard
     * opening; exitTextMode does nothing unless it is set.
     */
    public static boolean textMode;
    /**
     * Fill alpha from 0 to 255, written by the opacity slider when outlineMode is false.
     */
    public static int textAlpha = 255;
    /**
     * Outline alpha from 0 to 255, written by the opacity slider when outlineMode is true.
     */
    public static int outlineAlpha = 255;
    /**
     * When the layout listener sees the window height shrink and this is set, it leaves text mode
     * and reloads the banner; it is raised when the keyboard opens or the height equals
     * navBarHeight.
     */
    public static boolean pendingRefresh = false;
    /**
     * Tool menu height captured in openTextEditor and subtracted from the container height to give
     * AppState.textPanelTop.
     */
    static int toolbarHeight = 0;
    /**
     * While true, cursorBlinker keeps reposting itself; every path that stops it also removes its
     * callbacks and the type 4 cursor item.
     */
    public static boolean cursorBlinking = false;
    /**
     * When set together with enabled text, the blinking cursor is placed on the last text item's
     * saved transform instead of the frame center.
     */
    public static boolean textChanged = false;
    /**
     * Pixel height of the system navigation bar, or 0; it seeds the window height pair, and a
     * measured height equal to it marks pendingRefresh.
     */
    public static int navBarHeight = 0;
    /**
     * Previous value of currentWindowHeight, kept so the layout listener can tell whether the
     * keyboard opened (height grew) or closed (height shrank).
     */
    static int previousWindowHeight = 0;
    /**
     * Root view height minus rootLayout height, measured on each layout pass; it grows by the
     * keyboard height when the keyboard opens.
     */
    static int currentWindowHeight = 0;
    static int lastIndex = -1;
    public static int pipOptionMode = AppState.DEFAULT_TEXT_COLOR;
    /**
     * Recomputed in computeDensity as a tenth of the screen width minus 10 pixels, for example
     * 1080 px gives 98.
     */
    public static int stickerSize = 100;
    /**
     * Spinner view animated by startProgressAnimation while images load.
     */
    public ImageView progressView;
    ImageButton backButton;
    ImageButton finishButton;
    ListView fontList;
    RecyclerView colorGrid;
    TextColorAdapter colorAdapter;
    SeekBar opacitySeekBar;
    SeekBar outlineSeekBar;
    ImageView mainOption0;
    ImageView mainOption1;
    ImageView mainOption2;
    ImageView mainOption3;
    ImageView mainOption4;
    ImageView mainOption5;
    ImageView mainOption6;
    public ImageView toolOption1;
    public ImageView toolOption2;
    public ImageView toolOption3;
    public ImageView toolOption4;
    public ImageView toolOption5;
    public ImageView toolOption6;
    ImageView textOption1;
    ImageView textOption2;
    ImageView textOption3;
    ImageView textOption4;
    ImageView textOption6;
    private RelativeLayout adContainer;
    public Handler handler;
    /**
     * Half-second tick of uptimeMillis last handled by cursorBlinker, so it acts once per tick
     * however often it runs.
     */
    int lastBlinkTick;
    /**
     * Blink phase: true means the next tick adds the cursor item, false means it removes it.
     */
    boolean cursorVisible;
    /**
     * Horizontal center of centerContainer, refreshed on each blinker run and used to place the
     * cursor when no text item applies.
     */
    float centerX;
    /**
     * Vertical center of centerContainer, refreshed with centerX.
     */
    float centerY;
    /**
     * Cursor image decoded from the "cursor" drawable, scaled to 30 by 120 pixels and recolored by
     * tintCursor; it is added as the type 4 item.
     */
    Bitmap cursorBitmap;
    /**
     * Tool active before the latest tap; equality with currentTool marks a second tap on the same
     * tool, which opens the gallery, sticker picker or text editor.
     */
    int previousTool;
    /**
     * Background color given to the tapped row in the font list, parsed from
     * AppSettings.selectedFontColor in initDefaults.
     */
    int selectedFontColor;
    /**
     * Recycled and cleared in releaseResources when set.
     */
    public Bitmap overlayBitmap;
    /**
     * Paths from the "all_path" intent extra, read on first focus; their count sizes the collage
     * grid.
     */
    public String[] allPaths;
    /**
     * Holds the single selected photo only while initDefaults measures its width to height ratio,
     * then is recycled.
     */
    Bitmap tempBitmap;
    /**
     * Reset in initDefaults; while false in background eraser mode, the finish button may clear
     * the container background before the capture.
     */
    public boolean bgRemoved;
    /**
     * Shared by the leave-editor and clear-drawing dialogs; pendingAction tells it which one was
     * shown.
     */
    DialogInterface.OnClickListener confirmListener;
    /**
     * Set by resetTextStyle when a new text starts and cleared once text is typed or
     * loadTextSettings runs; while set, the color, font and slider handlers do not restyle the
     * last text item.
     */
    boolean textDisabled;
    /**
     * Most recent picker dialog; onNativeLoaded passes fresh ad items to it while it is showing.
     */
    PickerDialog colorDialog;
    public EditText textInput;
    FontAdapter fontAdapter;
    /**
     * Action for confirmListener: 0 leaves the editor, 1 clears the drawing.
     */
    int pendingAction;
    /**
     * Self-reposting runnable that blinks the cursor item, created in bindViews.
     */
    public Runnable cursorBlinker;
    /**
     * Native ad items from onNativeLoaded, handed to each new picker dialog.
     */
    public ArrayList<CmsItem> cmsItems;
    EditorListener listener;
    LinearLayout mainMenu;
    LinearLayout toolMenu;
    RelativeLayout textManipulate;
    RelativeLayout textLayout;
    RelativeLayout rootLayout;
    LinearLayout opacitySlider;
    LinearLayout outlineSlider;
    RelativeLayout gridContainer;
    /**
     * Last input text seen by afterTextChanged; text option 1 only restarts the cursor when it is
     * empty.
     */
    String pendingText = "";
    /**
     * Makes the "cannot delete last photo" toast appear once until a photo delete succeeds again.
     */
    boolean deleteHintShown = true;
    public int layoutId = R.layout.activity_editor;
    /**
     * TextStyle slots map to addText arguments as afterTextChanged shows: fontName holds the text,
     * strokeColor the fill alpha, color the fill color, text the font, offsetY the outline alpha,
     * offsetX the outline color and opacity the outline width. A pick restyles only the last text
     * item and returns false only when that throws.
     */
    TextColorAdapter.OnColorSelectedListener colorSelectListener = color -> {
        try {
            // getLastItemOfType(2) gives the most recently added text item, which is the one all
            // text controls edit.
            WorkAreaView.WorkItem selectedText = workArea.getLastItemOfType(2);

            if (selectedText != null && !textDisabled) {
                TextStyle textStyle = (TextStyle) selectedText.data;
                String fontName = textStyle.fontName;
                // Cleared before each restyle of an existing text, as at every addText call that
                // passes true as the last argument.
                WorkAreaView.firstTextPending = false;

                if (outlineMode) {
                    // Keeps the fill color and text and swaps only the outline color argument for
                    // the pick.
                    workArea.addText(fontName, textAlpha, textStyle.color, textStyle.text, outlineAlpha, color, textStyle.opacity, true);
                    AppState.outlineColor = color;
                    return true;
                } else {
                    // Keeps the outline color and swaps the fill color for the pick, then recolors
                    // the cursor so it matches the text.
                    workArea.addText(fontName, textAlpha, color, textStyle.text, outlineAlpha, textStyle.offsetX, textStyle.opacity, true);
                    AppState.textColor = color;

                    tintCursor(color);
                    return true;
                }

            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    };
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.buttonBack) {
                // 0 tells confirmListener that Yes leaves the editor.
                pendingAction = 0;
                new AlertDialog.Builder(EditorActivity.this)
                        .setMessage(
                                getString(R.string.GoBackFromEditorMessage))
                        .setPositiveButton(
                                getString(R.string.GoBackFromEditorYes),
                                confirmListener)
                        .setNegativeButton(
                                getString(R.string.GoBackFromEditorNo),
                                confirmListener).show();
            } else if (view.getId() == R.id.buttonFinish) {
                // In background eraser mode, while the background is not removed and
                // EraseState.bufferLeft is 2 or 3, the container background resource is cleared so
                // the capture below leaves it out.
                if (AppSettings.getInstance(EditorActivity.this.getApplicationContext()).isBackgroundEraser()) {
                    if (!bgRemoved) {
                        if (EraseState.bufferLeft == 2 || EraseState.bufferLeft == 3) {
                            centerContainer.setBackgroundResource(0);

                        }
                    }
                }

                // Null when the container has no size yet; the result is then left unchanged and
                // FinishActivity still opens.
                Bitmap bmp = getViewBitmap(centerContainer);

                if (bmp != null) {
                    // The earlier result is recycled before being replaced so two full-size
                    // bitmaps are not kept.
                    if (AppState.resultBitmap != null) {
                        AppState.resultBitmap.recycle();
                        AppState.resultBitmap = null;
                    }
                    // A mutable copy becomes the shared result and the capture itself is recycled
                    // at once.
                    AppState.resultBitmap = bmp.copy(bmp.getConfig(), true);
                    bmp.recycle();
                }

                Intent finish = new Intent(EditorActivity.this, FinishActivity.class);
                EditorActivity.this.startActivity(finish);
                // The static editor reference is handed over right after the start call, before
                // FinishActivity reads it.
                FinishActivity.setEditor(EditorActivity.this);
            }
        }
    };
    public boolean editorActive = true;
    /**
     * Tags from -2 to 5 are main tools: the first branch compares against TOOL_STICKER and
     * TOOL_DRAW there, so those constants only take that branch when they fall in that range.
     * Every other tag is an option acting on the work area, and the final tag goes to
     * onToolSelected.
     */
    View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saved before currentTool changes, so the branches below can detect a repeat tap on
            // the same tool.
            previousTool = currentTool;

            ImageView current = (ImageView) findViewById(view.getId());
            // Tags are Integers or strings holding integers; a tag that is not a number throws
            // here.
            int toolId = Integer.parseInt(current.getTag().toString());

            // Any tap ends drawing mode; only the draw tool and brush option turn it back on.
            WorkAreaView.drawing = false;


            // Slots 1 and 3 of the draw menu hold brush and eraser; their highlight is cleared on
            // every tap, which is why undo, redo and clear restore one of them afterwards.
            getToolButton(1, false).setBackgroundColor(0);
            getToolButton(3, false).setBackgroundColor(0);

            if (toolId >= -2 && toolId <= 5) {
                // highlightTool hides every tool button, so each branch below must show the
                // buttons it needs again.
                highlightTool(toolId);
                onToolCleared();
                toolMenu.setWeightSum(6);
                current.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));

                // The tool is stored and announced before the branch runs, so listeners and
                // showPhotoMenu see the new value.
                currentTool = toolId;
                notifyTool(currentTool);

                if (toolId == 1) {
                    showAspectMenu();
                } else if (toolId == 2) {
                    // A second tap on the photo tool opens the gallery, unless the app is in
                    // single-photo mode or the photo count has reached MAX_ITEMS.
                    if (previousTool == currentTool && !AppSettings.getInstance(getApplication()).isSinglePhoto() && AppState.photoCount < AppState.MAX_ITEMS) {
                        openGallery();
                    }
                    showPhotoMenu();
                    workArea.selectTopmostOfType(1);
                } else if (toolId == AppState.TOOL_STICKER) {
                    toolMenu.setVisibility(View.VISIBLE);
                    stickerMenuShown = true;
                    // Tool slot i takes toolbarIcons entry i-1 as image and tag.
                    for (int i = 1; i <= AppSettings.toolbarIcons.size(); i++) {
                        getToolButton(i, false).setImageResource(AppSettings.toolbarIcons.get(i - 1).first);
                        getToolButton(i, false).setTag(AppSettings.toolbarIcons.get(i - 1).second);
                        getToolButton(i, false).setVisibility(View.VISIBLE);
                    }

                    // && binds tighter than ||, so the picker is skipped when stickers exist and
                    // this is the first tap, or when the cap is reached. For example with 0
                    // stickers the picker opens at once; with 3 stickers the first tap only shows
                    // the menu and a second tap opens the picker.
                    if (AppState.stickerCount != 0 && previousTool != currentTool || AppState.stickerCount >= AppState.MAX_ITEMS) {
                        if (AppState.stickerCount >= AppState.MAX_ITEMS) {
                            Toast.makeText(getApplicationContext(), getString(R.string.TooManyStickersMessage), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Opens the sticker picker in add mode without clip art.
                        openStickerDialog(AppState.OPTION_ADD, false);
                    }
                    workArea.selectTopmostOfType(0);
                } else if (toolId == 4) {
                    for (int i = 1; i <= AppSettings.toolbarIcons.size(); i++) {
                        getToolButton(i, false).setImageResource(AppSettings.toolbarIcons.get(i - 1).first);
                        getToolButton(i, false).setTag(AppSettings.toolbarIcons.get(i - 1).second);
                        getToolButton(i, false).setVisibility(View.VISIBLE);
                    }

                    // The text editor opens when there is no text yet or on a repeat tap, and only
                    // while textCount is below MAX_ITEMS.
                    if ((AppState.textCount == 0 || previousTool == currentTool) && AppState.textCount < AppState.MAX_ITEMS) {
                        openTextEditor();
                    }
                    workArea.selectTopmostOfType(2);
                } else if (toolId == AppState.TOOL_DRAW) {
                    toolMenu.setVisibility(View.VISIBLE);
                    WorkAreaView.drawing = true;
                    // Brush mode is chosen and slot 1, the brush, is highlighted each time the
                    // draw tool opens.
                    workArea.setBrushMode();

                    getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));

                    for (int i = 1; i <= AppSettings.drawIcons.size(); i++) {
                        getToolButton(i, false).setImageResource(AppSettings.drawIcons.get(i - 1).first);
                        getToolButton(i, false).setTag(AppSettings.drawIcons.get(i - 1).second);
                        getToolButton(i, false).setVisibility(View.VISIBLE);
                    }

                    // When the last draw slot is the clear option and there is nothing to undo or
                    // redo, its icon is shown disabled.
                    if ((int) getToolButton(AppSettings.drawIcons.size(), false).getTag() == AppState.OPTION_CLEAR_DRAWING && workArea.undonePaths.size() == 0 && workArea.completedPaths.size() == 0) {
                        getToolButton(AppSettings.drawIcons.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                    }

                    // Slot 4 is undo and slot 5 is redo; each shows disabled when its path stack
                    // is empty.
                    toolOption4.setImageResource(workArea.completedPaths.size() == 0 ? getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()) : getResources().getIdentifier("icon_undo_button", "drawable", getPackageName()));
                    toolOption5.setImageResource(workArea.undonePaths.size() == 0 ? getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()) : getResources().getIdentifier("icon_redo_button", "drawable", getPackageName()));

                    // color picker icon tinted with the current brush color
                    Bitmap colorSquare = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);

                    colorSquare.eraseColor(AppState.brushColor);


                    // Mask shape for the picker icon; its alpha limits where the color may appear.
                    Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color_mask", "drawable", getPackageName()));


                    Bitmap desiredBitmap = Bitmap.createBitmap(circleBitmap.getWidth(), circleBitmap.getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas finalCanvas = new Canvas(desiredBitmap);
                    Paint finalPaint = new Paint();
                    finalPaint.setAntiAlias(true);
                    finalPaint.setFilterBitmap(true);
                    finalPaint.setDither(false);
                    Matrix finalMatrix = new Matrix();
                    finalCanvas.drawBitmap(circleBitmap, finalMatrix, finalPaint);

                    Matrix matrix = new Matrix();
                    // Scales the 120 by 120 color square to the mask size, for example a 96 px
                    // mask gives 96/120 = 0.8 on each axis.
                    matrix.postScale((float) circleBitmap.getWidth() / colorSquare.getWidth(), (float) circleBitmap.getHeight() / colorSquare.getHeight());

                    // SRC_IN keeps the color only where the mask already drew opaque pixels,
                    // giving a colored disc in the mask's shape.
                    finalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    finalCanvas.drawBitmap(colorSquare, matrix, finalPaint);

                    Matrix finalMatrix2 = new Matrix();

                    // DST_OVER paints the eyedropper beneath the colored disc instead of over it.
                    finalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

                    Bitmap eyedropper = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color", "drawable", getPackageName()));

                    finalCanvas.drawBitmap(eyedropper, finalMatrix2, finalPaint);

                    // The button gets its own copy so all four working bitmaps can be recycled
                    // below.
                    getToolButton(2, false).setImageBitmap(desiredBitmap.copy(desiredBitmap.getConfig(), true));
                    colorSquare.recycle();
                    circleBitmap.recycle();
                    desiredBitmap.recycle();
                    eyedropper.recycle();
                }
            } else {
                // Option branch: the tapped button is remembered for the delete icon and for the
                // picker's refresh callback.
                selectedToolView = (ImageView) findViewById(view.getId());
                toolId = Integer.parseInt(selectedToolView.getTag().toString());
                // Aspect, background, frame and sticker options open the picker in the mode given
                // by their own tag.
                if (toolId == AppState.OPTION_ASPECT || toolId == AppState.MODE_BACKGROUND || toolId == AppState.TAG_FRAME || toolId == AppState.TOOL_STICKER) {
                    openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                } else if (toolId == AppState.TAG_FILTER) {
                    // Blender and picture-in-picture modes open the filter picker without needing
                    // a selected photo.
                    if (AppSettings.getInstance(getApplicationContext()).isBlender()) {
                        openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                    } else if (AppSettings.getInstance(getApplicationContext()).isPip()) {
                        openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                    } else {
                        // Otherwise the filter needs a selected photo; with nothing selected the
                        // topmost photo is selected first.
                        if (workArea.isItemSelected()) {
                            if (workArea.getSelectedImage().type == 1) {
                                // In face swap mode, a selected item whose data equals
                                // FILTER_TARGET_TAG marks AppState.filterTargetSelected before the
                                // dialog opens.
                                if (AppSettings.getInstance(getApplicationContext()).isFaceSwap() && (int) workArea.getSelectedImage().data == AppState.FILTER_TARGET_TAG) {
                                    AppState.filterTargetSelected = true;
                                }
                                openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                            }
                        } else {
                            workArea.selectTopmostOfType(1);
                            if (workArea.getSelectedImage().type == 1) {
                                if (AppSettings.getInstance(getApplicationContext()).isFaceSwap() && (int) workArea.getSelectedImage().data == AppState.FILTER_TARGET_TAG) {
                                    AppState.filterTargetSelected = true;
                                }
                                openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                            }
                        }
                    }

                } else if (toolId == AppState.OPTION_DUPLICATE) {
                    if (workArea.isItemSelected()) {
                        WorkAreaView.useSavedPosition = true;
                        // Each duplicate lands 20 dp further right and down, wrapping with the
                        // canvas size; for example with density 3, x 1050 and width 1080 gives
                        // (1050 + 60) % 1080 = 30.
                        WorkAreaView.selectedX = (WorkAreaView.selectedX + 20 * density) % (workArea.getWidth());
                        WorkAreaView.selectedY = (WorkAreaView.selectedY + 20 * density) % (workArea.getHeight());
                        WorkAreaView.WorkItem selected = workArea.getSelectedImage();

                        // Items without a bitmap are not duplicated.
                        if (selected.bitmap == null) {
                            return;
                        }

                        // Text duplicates respect the MAX_ITEMS cap; textCount is checked here
                        // because it is raised by hand below.
                        if (selected.type == 2) {
                            if (AppState.textCount == AppState.MAX_ITEMS) {
                                Toast.makeText(getApplicationContext(), getString(R.string.TooManyTextMessage), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        String path = selected.path;
                        boolean res;
                        Bitmap selectedImage = selected.bitmap.copy(selected.bitmap.getConfig(), true);

                        // addItem gets its own copy; selectedImage is recycled at the end of this
                        // branch. The new item is the last one, index getNumOfImages() - 1.
                        res = workArea.addItem(selectedImage.copy(selectedImage.getConfig(), true), selected.type, selected.data);

                        // The copy keeps the unfiltered original for later filters, falling back
                        // to the current bitmap when none was stored.
                        if (selected.originalBitmap == null) {
                            workArea.getItem(workArea.getNumOfImages() - 1).originalBitmap = selected.bitmap.copy(selected.bitmap.getConfig(), true);
                        } else {
                            workArea.getItem(workArea.getNumOfImages() - 1).originalBitmap = selected.originalBitmap.copy(selected.originalBitmap.getConfig(), true);
                        }

                        workArea.getItem(workArea.getNumOfImages() - 1).flippedHorizontally = selected.flippedHorizontally;
                        workArea.getItem(workArea.getNumOfImages() - 1).flippedVertically = selected.flippedVertically;
                        workArea.getItem(workArea.getNumOfImages() - 1).filterIndex = selected.filterIndex;

                        workArea.selectTopmostOfType(selected.type);
                        workArea.getItem(workArea.getNumOfImages() - 1).path = path;

                        // With at least two items now present the delete option is shown enabled.
                        if (findToolByTag(AppState.OPTION_DELETE, false) != null) {
                            findToolByTag(AppState.OPTION_DELETE, false).setImageResource(getResources().getIdentifier("icon_trash", "drawable", getPackageName()));
                        }

                        // Only textCount is raised here, and only when addItem reported success
                        // for a text item.
                        if (workArea.getItem(workArea.getNumOfImages() - 1).type == 2 && res) {
                            AppState.textCount++;
                        }
                        if (selectedImage != null) {
                            selectedImage.recycle();
                        }
                    }
                } else if (toolId == AppState.OPTION_DELETE) {
                    if (workArea.getLastImage() != null) {
                        WorkAreaView.WorkItem lastImage;
                        int itemType;

                        // The type of the top item chooses which counter rules apply to this
                        // delete.
                        lastImage = workArea.getLastImage();
                        itemType = lastImage.type;

                        if (itemType == 1) {
                            // The photo count is taken from the work area itself rather than
                            // trusted from the counter.
                            AppState.photoCount = workArea.countItemsOfType(1);

                            // The last photo can never be deleted; the hint toast shows once until
                            // a delete succeeds again.
                            if (AppState.photoCount <= 1) {
                                if (deleteHintShown) {
                                    deleteHintShown = false;
                                    Toast.makeText(getApplicationContext(), getString(R.string.delete_last_photo), Toast.LENGTH_SHORT).show();
                                }
                                return;
                            } else {
                                // With two photos, one remains after this delete, so the trash is
                                // shown disabled ahead of time.
                                if (AppState.photoCount == 2) {
                                    selectedToolView.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                                }

                                deleteHintShown = true;
                                workArea.removeSelected();
                                workArea.selectTopmostOfType(itemType);
                            }
                        } else if (itemType == 0) {
                            if (AppState.stickerCount == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.delete_sticker), Toast.LENGTH_SHORT).show();
                            } else if (AppState.stickerCount == 1) {
                                workArea.removeSelected();
                                workArea.selectTopmostOfType(itemType);
                                selectedToolView.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                                restoreToolMenu(0);
                            } else {
                                workArea.removeSelected();
                                workArea.selectTopmostOfType(itemType);
                            }
                        } else if (itemType == 2) {
                            if (AppState.textCount == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.delete_text), Toast.LENGTH_SHORT).show();
                            } else if (AppState.textCount == 1) {
                                workArea.removeSelected();
                                workArea.selectTopmostOfType(itemType);
                                selectedToolView.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                                restoreToolMenu(2);
                            } else {
                                workArea.removeSelected();
                                workArea.selectTopmostOfType(itemType);
                            }
                        }

                        // An ad may follow each delete, subject to CmsConfig.shouldShowAd for the
                        // click zone.
                        if (CmsConfig.shouldShowAd(EditorActivity.this, getString(R.string.cms_click))) {
                            CmsConfig.showAd(EditorActivity.this, getString(R.string.cms_click));
                        }
                    } else {
                        // An empty work area only shows the disabled trash and restores a menu.
                        selectedToolView.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                        restoreToolMenu(2);
                    }
                } else if (toolId == AppState.OPTION_ADD && currentTool == AppState.TOOL_PHOTO) {
                    if (AppState.photoCount < AppState.MAX_ITEMS) {
                        openGallery();
                    } else {
                        Toast.makeText(getApplicationContext(), EditorActivity.this.getString(R.string.too_many_photos), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (toolId == AppState.OPTION_ADD && currentTool == AppState.TOOL_STICKER) {
                    // Stickers are added through the picker only while stickerCount is below
                    // MAX_ITEMS; otherwise a toast explains the cap.
                    if (AppState.stickerCount < AppState.MAX_ITEMS)
                        openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.TooManyStickersMessage), Toast.LENGTH_SHORT).show();
                    }
                } else if (toolId == AppState.OPTION_EDIT && currentTool == AppState.TOOL_STICKER) {
                    // Editing reopens the picker only when the selected item is a sticker.
                    if (workArea.isItemSelected()) {
                        if (workArea.getSelectedImage().type == 0) {
                            openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                        }
                    }
                } else if (toolId == AppState.OPTION_ADD && currentTool == AppState.TOOL_TEXT) {
                    if (AppState.textCount < AppState.MAX_ITEMS) {
                        openTextEditor();
                    }
                } else if (toolId == AppState.OPTION_EDIT && currentTool == AppState.TOOL_TEXT) {
                    // Editing always acts on the topmost text item, which is selected first.
                    workArea.selectTopmostOfType(2);
                    if (workArea.getSelectedImage() != null && workArea.getSelectedImage().type == 2) {
                        // A text item without style data cannot be edited.
                        if (workArea.getSelectedImage().data == null) {
                            return;
                        }
                        setNavVisible(false);

                        highlightTextOption(textOption1);

                        TextStyle textStyle = (TextStyle) workArea.getSelectedImage().data;

                        // loadTextSettings only acts while textMode is already set; the copies
                        // below load the style either way.
                        loadTextSettings();

                        AppState.textContent = textStyle.fontName;
                        AppState.textFont = textStyle.text;
                        AppState.textColor = textStyle.color;
                        AppState.outlineColor = textStyle.offsetX;
                        AppState.outlineWidth = textStyle.opacity;

                        // The opacity slider shows the outline alpha in outline mode and the fill
                        // alpha otherwise.
                        if (outlineMode) {
                            opacitySeekBar.setProgress(textStyle.offsetY);
                        } else {
                            opacitySeekBar.setProgress(textStyle.strokeColor);
                        }

                        // Inverse of the outline slider's progress / 50, for example width 2 gives
                        // 100.
                        outlineSeekBar.setProgress((int) (textStyle.opacity * 50));

                        String fontName = textStyle.fontName;
                        WorkAreaView.firstTextPending = false;
                        // The existing text goes into the hidden input with the caret at its end,
                        // so typing continues it.
                        textInput.setText(fontName);
                        textInput.setSelection(fontName.length());
                        WorkAreaView.useSavedPosition = true;
                        textEditMode = true;
                        textChanged = true;
                        // Leaving fullscreen with adjustResize lets the keyboard shrink the
                        // layout, which the global layout listener reads as the keyboard opening.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        textManipulate.setVisibility(View.VISIBLE);
                        mainMenu.setVisibility(View.GONE);
                        toolMenu.setVisibility(View.GONE);
                        textInput.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else if (toolId == AppState.OPTION_FLIP_HORIZONTAL || toolId == AppState.OPTION_FLIP_VERTICAL) {
                    try {
                        if (workArea.isItemSelected()) {
                            WorkAreaView.WorkItem selected = workArea.getSelectedImage();
                            String path = selected.path;
                            Matrix matrix = new Matrix();
                            // preScale(-1, 1) mirrors around the vertical axis; the item's flag is
                            // toggled so repeated flips cancel.
                            if (toolId == AppState.OPTION_FLIP_HORIZONTAL) {
                                matrix.preScale(-1, 1);

                                if (selected.flippedHorizontally) {
                                    selected.flippedHorizontally = false;
                                } else {
                                    selected.flippedHorizontally = true;
                                }
                            } else {
                                matrix.preScale(1, -1);
                                if (selected.flippedVertically) {
                                    selected.flippedVertically = false;
                                } else {
                                    selected.flippedVertically = true;
                                }
                            }

                            // The type is saved because the item is replaced below and the topmost
                            // item of this type is selected again.
                            int typeRef = selected.type;

                            WorkAreaView.selectedRotation = -selected.savedRotation;
                            WorkAreaView.useSavedPosition = true;

                            // The unflipped original is stored once, before the first flip, so
                            // filters can start from it.
                            if (selected.originalBitmap == null) {
                                selected.originalBitmap = selected.bitmap.copy(selected.bitmap.getConfig(), true);
                            }

                            // The flip is applied to a copy and the result becomes the item's
                            // bitmap.
                            selected.bitmap = Bitmap.createBitmap(selected.bitmap.copy(selected.bitmap.getConfig(), true), 0, 0, selected.bitmap.getWidth(), selected.bitmap.getHeight(), matrix, true);

                            // The counter for the item's type is lowered before the flipped copy
                            // is added; only textCount is raised again by hand at the end.
                            if (selected.type == 1) {
                                AppState.photoCount--;
                            } else if (selected.type == 0) {
                                AppState.stickerCount--;
                            } else if (selected.type == 2) {
                                AppState.textCount--;
                            }

                            // The flipped copy is added as a new top item with the same type,
                            // data, original, flags and path, and the old item is then removed.
                            workArea.addItem(selected.bitmap.copy(selected.bitmap.getConfig(), true), selected.type, selected.data);
                            workArea.getItem(workArea.getNumOfImages() - 1).originalBitmap = selected.originalBitmap.copy(selected.originalBitmap.getConfig(), true);
                            workArea.getItem(workArea.getNumOfImages() - 1).flippedHorizontally = selected.flippedHorizontally;
                            workArea.getItem(workArea.getNumOfImages() - 1).flippedVertically = selected.flippedVertically;

                            workArea.getItem(workArea.getNumOfImages() - 1).path = path;
                            workArea.removeItem(selected);
                            workArea.invalidate();
                            workArea.selectTopmostOfType(typeRef);

                            if (selected.type == 2) {
                                AppState.textCount++;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (toolId == AppState.OPTION_BRUSH) {
                    // Brush option: drawing resumes, the eraser highlight is cleared and the
                    // picker opens in brush mode.
                    WorkAreaView.drawing = true;
                    getToolButton(3, false).setBackgroundColor(0);
                    selectedToolView.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                } else if (toolId == AppState.MODE_PICK_COLOR) {
                    openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                } else if (toolId == AppState.OPTION_ERASER) {
                    // Eraser option: the brush highlight is cleared and the picker opens in eraser
                    // mode.
                    getToolButton(1, false).setBackgroundColor(0);
                    selectedToolView.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    openStickerDialog(Integer.parseInt(selectedToolView.getTag().toString()), false);
                } else if (toolId == AppState.OPTION_CLEAR_DRAWING) {
                    // With nothing drawn there is nothing to clear, so only the brush or eraser
                    // highlight is restored.
                    if (workArea.completedPaths.size() == 0 && workArea.undonePaths.size() == 0) {
                        if (!workArea.eraserMode) {
                            getToolButton(3, false).setBackgroundColor(0);
                            getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                        } else {
                            getToolButton(1, false).setBackgroundColor(0);
                            getToolButton(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                        }
                    } else {
                        // 1 tells confirmListener that Yes clears the drawing.
                        pendingAction = 1;
                        new AlertDialog.Builder(EditorActivity.this)
                                .setMessage(
                                        getString(R.string.EraseDrawingMessage))
                                .setPositiveButton(
                                        getString(R.string.GoBackFromEditorYes),
                                        confirmListener)
                                .setNegativeButton(
                                        getString(R.string.GoBackFromEditorNo),
                                        confirmListener).show();
                    }
                } else if (toolId == AppState.OPTION_UNDO) {
                    // After undo the active brush or eraser highlight is restored, since every tap
                    // cleared both.
                    workArea.undo();
                    if (!workArea.eraserMode) {
                        getToolButton(3, false).setBackgroundColor(0);
                        getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    } else {
                        getToolButton(1, false).setBackgroundColor(0);
                        getToolButton(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    }

                } else if (toolId == AppState.OPTION_REDO) {
                    // After redo the active brush or eraser highlight is restored in the same way.
                    workArea.redo();
                    if (!workArea.eraserMode) {
                        getToolButton(3, false).setBackgroundColor(0);
                        getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    } else {
                        getToolButton(1, false).setBackgroundColor(0);
                        getToolButton(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    }
                }
            }

            // toolId is the tag parsed for whichever branch ran.
            onToolSelected(view, toolId);
        }
    };
    /**
     * Text option 1 edits the text with the keyboard, 2 shows fonts, 3 fill color, 4 outline, and
     * 6 leaves the text panel; options 2 to 4 hide the keyboard but keep the panel.
     */
    View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.textOption1:
                    if (!textMode) {
                        // Outside text mode, pendingRefresh is raised so a later keyboard close
                        // can leave text mode.
                        pendingRefresh = true;
                    }

                    // The cursor restarts only while no text has been typed.
                    if (pendingText.equals("")) {
                        cursorBlinking = true;
                        handler.postDelayed(cursorBlinker, 0);
                    }

                    highlightTextOption(textOption1);

                    // Editing is on exactly when text entry has been enabled.
                    if (!textDisabled) {
                        textEditMode = true;
                    } else {
                        textEditMode = false;
                    }
                    textChanged = true;

                    // If the keyboard is hidden, the text panel replaces the menus, the container
                    // goes back to full size and the keyboard is shown.
                    if (!keyboardVisible) {
                        textManipulate.setVisibility(View.VISIBLE);
                        textLayout.setVisibility(View.GONE);
                        mainMenu.setVisibility(View.GONE);
                        toolMenu.setVisibility(View.GONE);

                        textInput.requestFocus();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        container.setLayoutParams(params);
                        container.requestLayout();

                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                        keyboardVisible = true;
                        AppState.suppressTextWatcher = false;
                    }
                    break;
                case R.id.textOption2:

                    pendingRefresh = false;

                    if (cursorBlinking) {
                        cursorBlinking = false;
                        handler.removeCallbacks(cursorBlinker);
                    }

                    // The cursor item is removed even if blinking had already stopped.
                    workArea.removeItemOfType(4);

                    textEditMode = true;
                    textChanged = true;

                    // closeTextEditor hides the keyboard and puts the text panel where it was, so
                    // the font list can fill that space.
                    closeTextEditor();
                    fontList.setVisibility(View.VISIBLE);
                    gridContainer.setVisibility(View.GONE);
                    opacitySlider.setVisibility(View.GONE);
                    outlineSlider.setVisibility(View.GONE);

                    highlightTextOption(textOption2);
                    textLayout.requestLayout();
                    break;
                case R.id.textOption3:

                    pendingRefresh = false;

                    if (cursorBlinking) {
                        cursorBlinking = false;
                        handler.removeCallbacks(cursorBlinker);
                    }

                    workArea.removeItemOfType(4);

                    // Color tab: picks and the opacity slider now act on the fill.
                    outlineMode = false;

                    textEditMode = true;
                    textChanged = true;

                    closeTextEditor();
                    gridContainer.setVisibility(View.VISIBLE);
                    fontList.setVisibility(View.GONE);
                    outlineSlider.setVisibility(View.GONE);
                    opacitySeekBar.setVisibility(View.VISIBLE);
                    opacitySlider.setVisibility(View.VISIBLE);
                    opacitySlider.requestLayout();

                    highlightTextOption(textOption3);
                    textLayout.requestLayout();

                    // A fresh color adapter is built for each visit; the bottom padding of one
                    // menu height keeps the last color row above the menu.
                    ToolIconLoader loader = new ToolIconLoader();
                    colorAdapter = new TextColorAdapter(EditorActivity.this, loader.getItems(AppState.TEXT_COLOR_SET, getApplicationContext(), true), colorSelectListener);
                    colorGrid.setAdapter(colorAdapter);
                    colorGrid.setPadding(0, 0, 0, mainMenu.getHeight());

                    try {

                        // With no text item this throws and the slider keeps its value.
                        WorkAreaView.WorkItem selection = workArea.getLastItemOfType(2);
                        TextStyle style = (TextStyle) selection.data;
                        opacitySeekBar.setProgress(style.strokeColor);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case R.id.textOption4:

                    pendingRefresh = false;

                    if (cursorBlinking) {
                        cursorBlinking = false;
                        handler.removeCallbacks(cursorBlinker);
                    }

                    workArea.removeItemOfType(4);

                    // Outline tab: picks and the opacity slider now act on the outline, and the
                    // width slider is shown too.
                    outlineMode = true;

                    textEditMode = true;
                    textChanged = true;

                    closeTextEditor();
                    outlineSlider.setVisibility(View.VISIBLE);
                    gridContainer.setVisibility(View.VISIBLE);
                    opacitySlider.setVisibility(View.VISIBLE);
                    fontList.setVisibility(View.GONE);
                    outlineSeekBar.setVisibility(View.VISIBLE);
                    opacitySeekBar.setVisibility(View.VISIBLE);


                    highlightTextOption(textOption4);
                    textLayout.requestLayout();

                    ToolIconLoader loader2 = new ToolIconLoader();
                    colorAdapter = new TextColorAdapter(EditorActivity.this, loader2.getItems(AppState.TEXT_COLOR_SET, getApplicationContext(), true), colorSelectListener);
                    colorGrid.setAdapter(colorAdapter);
                    // Padding is twice the menu height here because both sliders are visible.
                    colorGrid.setPadding(0, 0, 0, mainMenu.getHeight() * 2);

                    try {

                        WorkAreaView.WorkItem selection = workArea.getLastItemOfType(2);
                        TextStyle style = (TextStyle) selection.data;
                        // The opacity slider shows the outline alpha, offsetY, of the last text
                        // item.
                        opacitySeekBar.setProgress(style.offsetY);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                    break;
                case R.id.textOption6:
                    if (cursorBlinking) {
                        cursorBlinking = false;
                        handler.removeCallbacks(cursorBlinker);
                        workArea.removeItemOfType(4);
                    }

                    // Done: navigation buttons return, text mode ends, and if no text remains
                    // another menu is chosen.
                    setNavVisible(true);

                    pendingRefresh = true;

                    exitTextMode();

                    if (workArea.selectTopmostOfType(2) == null) {
                        restoreToolMenu(2);
                    }

                    if (CmsConfig.shouldShowAd(EditorActivity.this, getString(R.string.cms_click))) {
                        CmsConfig.showAd(EditorActivity.this, getString(R.string.cms_click));
                    }

                    break;
            }

            // Hook called after every text option tap with the tapped view.
            refreshColorSplashIfExist(view);
        }
    };

    /**
     * Display density from computeDensity, scaled up on large screens; used for the duplicate
     * offset.
     */
    public float density = 0;
    int retryCount = 0;
    /**
     * Makes releaseResources run its body once.
     */
    protected boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage write permission the editor closes at once. initDefaults and onResume
        // check again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without storage write permission the activity finishes before any view is set up.
            finish();
        } else {
            initDefaults();
            // The title feature must be requested before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(layoutId);

            hideSystemUi();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideSystemUi();

            // Both window heights start at the navigation bar height, which is what the layout
            // listener measures when no keyboard is open.
            navBarHeight = getNavigationBarHeight(this);

            previousWindowHeight = currentWindowHeight = navBarHeight;

            bindViews();

            setupToolbar();


            // No tool is active at start, and the listener is told -1.
            currentTool = -1;
            previousTool = -1;
            notifyTool(currentTool);

            // Photo mode starts on the default menu; otherwise, with four photo icons configured
            // and no aspect menu available, stickers are shown when enabled.
            if (AppSettings.getInstance(getApplicationContext()).isPhoto()) {
                showDefaultMenu();
            } else if (AppSettings.getInstance(getApplicationContext()).photoCount == 4 && !showAspectMenu()) {
                if (AppSettings.getInstance(getApplicationContext()).isStickers()) {
                    showStickerMenu();
                }
            }

            AppState.editorOpen = true;
            // Looked up after the views are bound, so the menus and listeners above do not use it
            // yet.
            workArea = (WorkAreaView) findViewById(R.id.workArea);

            if (workArea != null) {
                workArea.setBackgroundColor(0);
            }

            // confirmListener exists only after this call, so the leave and clear dialogs depend
            // on onCreate having finished.
            createDialogListener();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs the layout-dependent setup once per initDefaults, since sizes are zero during
        // onCreate.
        if (pendingInit) {
            // Sizing the frame first means the container sizes read below are already the final
            // ones.
            applyAspectRatio(AppState.aspectRatio);

            computeDensity();

            allPaths = getIntent().getStringArrayExtra("all_path");

            if (AppState.aspectRatio == null) {
                AppState.aspectRatio = "";
            }

            // An aspect string "W:H" gives the grid ratio; without one both sides use the
            // container's layout width, so the ratio passed on is 1.
            int width = !AppState.aspectRatio.equals("") ? Integer.parseInt(AppState.aspectRatio.split(":")[0]) : centerContainer.getLayoutParams().width;
            int height = !AppState.aspectRatio.equals("") ? Integer.parseInt(AppState.aspectRatio.split(":")[1]) : centerContainer.getLayoutParams().width;

            int[] dimens = computeGrid(allPaths == null ? 0 : allPaths.length, (double) width / height);

            workArea.setCenterContainerHeight(centerContainer.getLayoutParams().height);
            workArea.setCenterContainerWidth(centerContainer.getLayoutParams().width);
            startProgressAnimation();

            workArea.setListener(this);

            ArrayList<String> fileList = new ArrayList<>();

            if (allPaths != null) {
                Collections.addAll(fileList, allPaths);
            }

            // Only collage mode loads the photos here; photoCount becomes the number of paths, or
            // 1 when there are none.
            if(AppSettings.getInstance(getApplicationContext()).isCollage()) {
                if (allPaths != null) {
                    AppState.photoCount = allPaths.length;
                } else {
                    AppState.photoCount = 1;
                }
                workArea.loadImages(fileList, dimens);
            }

            workArea.setEditorActivity(this);
            // Cleared before onPostInit so later aspect changes request layout normally.
            pendingInit = false;
            centerContainer.requestLayout();
            onPostInit();
            // The configured background color is applied except in color splash and background
            // eraser modes.
            if(!AppSettings.getInstance(getApplicationContext()).isSplash() && !AppSettings.getInstance(getApplicationContext()).isBackgroundEraser()){
                centerContainer.setBackgroundColor(AppState.backgroundColor);
            }

        }
    }

    public void onPostInit() {

    }

    @Override
    public void onBannerLoaded(String name) {
        ViewGroup adView = CmsConfig.getBanner(this, getString(R.string.cms_banner));

        if (adView != null) {
            if (!keyboardVisible) {
                adContainer.removeAllViews();
                adContainer.addView(adView);
                adContainer.requestFocus();
                adContainer.setVisibility(View.VISIBLE);

                refreshColorSplashIfExist(null);
            }
        }

        super.onBannerLoaded(name);
    }

    @Override
    public void onBannerFailed(String name) {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns {grid[0], grid[1]}: ratio 1 with two items gives {2, 1}, other ratio-1 counts use
     * the rounded-up square root on both sides, for example 5 items give {3, 3}, and one item
     * gives {1, 1}. Other ratios set grid[1] to n / (ratio + 1) and grid[0] to n / grid[1], both
     * rounded; for 5 items at 0.75 this gives 3 and 2.
     */
    public int[] computeGrid(int totalItems, double widthToHeight) {
        int[] grid = new int[2];

        if (widthToHeight == 1 && totalItems == 2) {
            grid[0] = 2;
            grid[1] = 1;
        } else if (widthToHeight == 1 && totalItems > 1) {
            grid[0] = grid[1] = ((int) Math.sqrt(totalItems)) + ((Math.sqrt(totalItems) - ((int) Math.sqrt(totalItems)) == 0 ? 0 : 1));
        } else if (totalItems == 1) {
            grid[0] = 1;
            grid[1] = 1;
        } else {
            grid[1] = (int) (((float) totalItems) / (widthToHeight + 1) + 0.5);
            grid[0] = (int) (((float) totalItems) / (grid[1] > 0 ? grid[1] : 1) + 0.5);
        }

        // If rounding left too few cells, one side grows by one: grid[0] when the ratio is below
        // 1, grid[1] otherwise. For example 7 items at 16:9 give {2, 3}, which holds 6, so grid[1]
        // becomes 4.
        if (grid[0] * grid[1] < totalItems) {
            if (widthToHeight < 1) {
                grid[0]++;
            } else {
                grid[1]++;
            }
        }

        return grid;
    }

    public void onLoaded() {

    }

    public void bindViews() {
        findViewById(R.id.rootLayout).setBackgroundResource(getResources().getIdentifier("bg", "drawable", getPackageName()));
        ((RelativeLayout) findViewById(R.id.textLayout)).setBackgroundResource(getResources().getIdentifier("text_editor_bg", "drawable", getPackageName()));

        ((ImageView) findViewById(R.id.iconOpacityView)).setImageResource(getResources().getIdentifier("icon_opacity", "drawable", getPackageName()));
        ((ImageView) findViewById(R.id.iconOutlineView)).setImageResource(getResources().getIdentifier("icon_outline", "drawable", getPackageName()));

        adContainer = (RelativeLayout) findViewById(R.id.adView);
        progressView = (ImageView) findViewById(R.id.progressBar);

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        // Keyboard detection works only through layout passes: the listener compares the height
        // taken from the root view with that of the previous pass.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previousWindowHeight = currentWindowHeight;

                // Top of the text panel, recomputed on every pass and read by closeTextEditor.
                AppState.textPanelTop = container.getHeight() - toolbarHeight;

                currentWindowHeight = rootLayout.getRootView().getHeight() - rootLayout.getHeight();

                // keyboardHeight only ever grows, so it keeps the largest height seen.
                if (currentWindowHeight >= AppState.keyboardHeight) {
                    AppState.keyboardHeight = currentWindowHeight;

                    refreshColorSplashIfExist(null);
                }

                // A smaller height than last pass means the keyboard closed; with pendingRefresh
                // set and text mode on, text mode ends and a menu is restored, and the banner is
                // reloaded either way.
                if (currentWindowHeight < previousWindowHeight) {
                    // keyboard is closed
                    if (pendingRefresh) {
                        if (textMode) {
                            exitTextMode();

                            if (workArea.selectTopmostOfType(2) == null) {
                                restoreToolMenu(2);
                            }

                            CmsConfig.showAd(EditorActivity.this, getString(R.string.cms_click));
                        }

                        onBannerLoaded(getString(R.string.cms_banner));
                    }
                } else if (currentWindowHeight > previousWindowHeight) {
                    // keyboard is opened
                    keyboardVisible = true;
                    textMode = true;
                    pendingRefresh = true;
                }

                // A height equal to the navigation bar means no keyboard is open, so the next
                // close may refresh.
                if (currentWindowHeight == navBarHeight) {

                    pendingRefresh = true;

                }
            }
        });
        mainMenu = (LinearLayout) findViewById(R.id.mainManuLayout);
        toolMenu = (LinearLayout) findViewById(R.id.toolMenuLayout);

        textManipulate = (RelativeLayout) findViewById(R.id.textManipulateLayout);
        textLayout = (RelativeLayout) findViewById(R.id.textLayout);
        textLayout.setBackgroundResource(getResources().getIdentifier("text_editor_bg", "drawable", getPackageName()));
        container = (RelativeLayout) findViewById(R.id.Container);

        centerContainer = (RelativeLayout) findViewById(R.id.centerContainer);

        backButton = (ImageButton) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(navClickListener);

        finishButton = (ImageButton) findViewById(R.id.buttonFinish);
        finishButton.setOnClickListener(navClickListener);

        opacitySlider = (LinearLayout) findViewById(R.id.opacitySlider);
        outlineSlider = (LinearLayout) findViewById(R.id.outlineSlider);

        mainOption0 = (ImageView) findViewById(R.id.mainOption0);

        mainOption1 = (ImageView) findViewById(R.id.mainOption1);

        mainOption2 = (ImageView) findViewById(R.id.mainOption2);

        mainOption3 = (ImageView) findViewById(R.id.mainOption3);

        mainOption4 = (ImageView) findViewById(R.id.mainOption4);

        mainOption5 = (ImageView) findViewById(R.id.mainOption5);

        mainOption6 = (ImageView) findViewById(R.id.mainOption6);

        // Main slots 0 to 6 and tool slots 1 to 6 all route through toolClickListener; each
        // button's tag decides the action.
        for (int i = 0; i <= 6; i++) {
            getToolButton(i, true).setOnClickListener(toolClickListener);
        }

        toolOption1 = (ImageView) findViewById(R.id.toolOption1);

        toolOption2 = (ImageView) findViewById(R.id.toolOption2);

        toolOption3 = (ImageView) findViewById(R.id.toolOption3);

        toolOption4 = (ImageView) findViewById(R.id.toolOption4);

        toolOption5 = (ImageView) findViewById(R.id.toolOption5);

        toolOption6 = (ImageView) findViewById(R.id.toolOption6);

        for (int i = 1; i <= 6; i++) {
            getToolButton(i, false).setOnClickListener(toolClickListener);
        }

        textOption1 = (ImageView) findViewById(R.id.textOption1);
        textOption1.setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));

        textOption2 = (ImageView) findViewById(R.id.textOption2);
        textOption2.setImageResource(getResources().getIdentifier("icon_font", "drawable", getPackageName()));

        textOption3 = (ImageView) findViewById(R.id.textOption3);
        textOption3.setImageResource(getResources().getIdentifier("icon_text_color", "drawable", getPackageName()));

        textOption4 = (ImageView) findViewById(R.id.textOption4);
        textOption4.setImageResource(getResources().getIdentifier("icon_text_outline", "drawable", getPackageName()));

        textOption6 = (ImageView) findViewById(R.id.textOption6);
        textOption6.setImageResource(getResources().getIdentifier("icon_drop_down", "drawable", getPackageName()));

        textOption1.setOnClickListener(textClickListener);
        textOption2.setOnClickListener(textClickListener);
        textOption3.setOnClickListener(textClickListener);
        textOption4.setOnClickListener(textClickListener);
        textOption6.setOnClickListener(textClickListener);

        // Created on the UI thread, so the cursor runnable posted to it runs there.
        handler = new Handler();
        lastBlinkTick = 0;
        cursorVisible = true;
        cursorBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("cursor", "drawable", getPackageName()));

        // The cursor is scaled only when the drawable decoded; tintCursor skips a null bitmap.
        if (cursorBitmap != null)
            cursorBitmap = Bitmap.createScaledBitmap(cursorBitmap, 30, 120, false);

        tintCursor(AppState.textColor);

        // Acts on each change of the 500 ms tick, for example uptime 12345 ms is tick 24 and the
        // next change is at 12500 ms. Each change adds the cursor at the last text item's
        // transform with doubled scale, or at the frame center with scale 1, or removes it.
        cursorBlinker = new Runnable() {
            @Override
            public void run() {
                if (cursorBlinking) {
                    centerX = centerContainer.getWidth() / 2;
                    centerY = centerContainer.getHeight() / 2;
                    final int tick = (int) (SystemClock.uptimeMillis() / 500);
                    if (lastBlinkTick != tick) {
                        if (cursorVisible) {


                            WorkAreaView.useSavedPosition = true;

                            if (textChanged && !textDisabled) {
                                WorkAreaView.WorkItem item = workArea.getLastItemOfType(2);

                                if (item != null) {

                                    WorkAreaView.selectedX = item.getSavedX();
                                    WorkAreaView.selectedY = item.getSavedY();
                                    WorkAreaView.selectedScaleX = item.getSavedScaleX() * 2;
                                    WorkAreaView.selectedScaleY = item.getSavedScaleY() * 2;
                                    WorkAreaView.selectedRotation = item.getSavedRotation();
                                }

                            } else {
                                WorkAreaView.selectedX = centerX;
                                WorkAreaView.selectedY = centerY;
                                WorkAreaView.selectedScaleY = 1.0f;
                                WorkAreaView.selectedScaleX = 1.0f;
                                WorkAreaView.selectedRotation = 0;
                            }
                            // The cursor is a normal work area item of type 4, so
                            // removeItemOfType(4) takes it away again.
                            workArea.addItem(cursorBitmap, 4, null);
                            workArea.invalidate();
                        } else {
                            workArea.removeItemOfType(4);
                        }
                        cursorVisible = !cursorVisible;
                        lastBlinkTick = tick;
                    }
                    // Reposts with no delay, so the tick check runs on every pass of the message
                    // queue until cursorBlinking turns false.
                    handler.postDelayed(this, 0);
                    cursorBlinking = true;
                }
            }
        };

        textInput = (EditText) findViewById(R.id.hidenEdit);
        textInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        textInput.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                // The current input is stored in pendingText and used for every path below.
                String text = pendingText = textInput.getText().toString();

                // Typed text stops the cursor and enables text editing; emptying the input starts
                // the cursor again.
                if (text.length() > 0) {
                    if (cursorBlinking) {
                        cursorBlinking = false;
                        handler.removeCallbacks(cursorBlinker);
                        workArea.removeItemOfType(4);
                    }
                    textDisabled = false;
                } else {
                    if (!cursorBlinking) {
                        cursorBlinking = true;
                        handler.post(cursorBlinker);
                    }
                }

                // With editing on and a text item present, the item keeps its own style slots and
                // only its text changes.
                if (textEditMode) {
                    WorkAreaView.WorkItem selected = workArea.getLastItemOfType(2);

                    if (selected != null) {
                        TextStyle style = (TextStyle) selected.data;
                        WorkAreaView.firstTextPending = false;

                        workArea.addText(text, style.strokeColor, style.color, style.text, style.offsetY, style.offsetX, style.opacity, textCreated);
                        textCreated = true;
                        textChanged = true;

                        workArea.removeItemOfType(4);

                        // Empty input resets AppState.textContent to a placeholder before the font
                        // previews are refreshed.
                        if (text.equals("")) {
                            AppState.textContent = "Sample text";
                        }
                        fontAdapter.refreshPreview();
                    } else {
                        // With no text item yet, a new one is drawn from the AppState defaults and
                        // the current alphas.
                        workArea.addText(text, textAlpha, AppState.textColor, AppState.textFont, outlineAlpha, AppState.outlineColor, AppState.outlineWidth, textCreated);

                        if (!text.equals("")) {
                            textCreated = true;
                            textChanged = true;
                        } else {
                            AppState.textContent = "Sample text";
                        }
                        fontAdapter.refreshPreview();


                        workArea.addItem(cursorBitmap, 4, null);
                        workArea.removeItemOfType(4);
                    }
                } else {
                    // Outside edit mode the text is always drawn from the AppState defaults and
                    // the current alphas.
                    workArea.addText(text, textAlpha, AppState.textColor, AppState.textFont, outlineAlpha, AppState.outlineColor, AppState.outlineWidth, textCreated);

                    if (!text.equals("")) {
                        textCreated = true;
                        textChanged = true;
                    } else {
                        AppState.textContent = "Sample text";
                    }
                    fontAdapter.refreshPreview();
                }
            }
        });

        fontList = (ListView) findViewById(R.id.fontListView);

        // Marks the tapped row and clears the other visible rows; a row's list position is its
        // child index plus the first visible position.
        fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                TextView tv = (TextView) view.findViewById(R.id.fontTextView);

                view.setBackgroundColor(selectedFontColor);

                int visibleCount = parent.getChildCount();

                for (int i = 0; i < visibleCount; i++) {
                    if (i + parent.getFirstVisiblePosition() != position) {
                        View childView = parent.getChildAt(i);
                        childView.setBackgroundColor(0);

                        TextView fontName = (TextView) childView.findViewById(R.id.fontTextView);
                        fontName.setTextColor(Color.parseColor("#" + AppSettings.fontNotSelectedColor));
                    }
                }
                AppState.selectedFontIndex = position;

                // The row's tag holds the font value stored in AppState.textFont and in the
                // "Fontkey" preference.
                String fontName = String.valueOf(tv.getTag());

                WorkAreaView.WorkItem selection = workArea.getLastItemOfType(2);

                if (selection != null && !textDisabled) {
                    TextStyle textStyle = (TextStyle) selection.data;
                    WorkAreaView.firstTextPending = false;

                    // Only the font argument changes; the other slots come from the last text
                    // item.
                    workArea.addText(textStyle.fontName, textAlpha, textStyle.color, fontName, outlineAlpha, textStyle.offsetX, textStyle.opacity, true);
                }
                AppState.textFont = fontName;

                // Stored under "Fontkey" so initDefaults restores the same font next time.
                PreferenceStore.getInstance(getApplicationContext()).putString("Fontkey", fontName);

                fontAdapter.notifyDataSetChanged();
                fontAdapter.notifyDataSetInvalidated();
            }
        });

        try {

            // Three built-in styles (normal, bold, italic, id -1) fill indexes 0 to 2 and
            // configured fonts follow from index 3; five configured fonts give eight entries.
            FontItem[] array = new FontItem[AppSettings.getInstance(getApplicationContext()).getFonts().size() + 3];

            array[0] = new FontItem(-1, "normal", "normal", getApplicationContext());
            array[1] = new FontItem(-1, "bold", "bold", getApplicationContext());
            array[2] = new FontItem(-1, "italic", "italic", getApplicationContext());

            Iterator<FontEntry> iterator = AppSettings.getInstance(getApplicationContext()).getFonts().iterator();
            int index = 3;


            while (iterator.hasNext()) {
                FontEntry font = iterator.next();
                array[index] = new FontItem(index, font.getName(), font.getFile(), getApplicationContext());
                index++;
            }

            fontAdapter = new FontAdapter(this, R.layout.item_font, array);

            new ListView(this).setAdapter(fontAdapter);

            fontList.setAdapter(fontAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        gridContainer = (RelativeLayout) findViewById(R.id.gridContainer);
        colorGrid = (RecyclerView) findViewById(R.id.gridTextColor);
        // The color grid shows six colors per row.
        colorGrid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 6));

        ToolIconLoader loader = new ToolIconLoader();
        colorAdapter = new TextColorAdapter(getApplicationContext(), loader.getItems(AppState.TEXT_COLOR_SET, getApplicationContext(), true), colorSelectListener);
        colorGrid.setAdapter(colorAdapter);

        opacitySeekBar = (SeekBar) findViewById(R.id.opacitySeekBar);
        // The slider runs over the alpha range 0 to 255.
        opacitySeekBar.setMax(255);

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The value goes to the outline or fill alpha, and into the matching TextStyle
                // slot, before the text is drawn again.
                if (outlineMode) {
                    outlineAlpha = progress;
                } else {
                    textAlpha = progress;
                }

                WorkAreaView.WorkItem selected = workArea.getLastItemOfType(2);

                // The alphas change even while text is disabled; only the restyle is skipped.
                if (selected != null && !textDisabled) {
                    TextStyle style = (TextStyle) selected.data;
                    String text = style.fontName;

                    if (outlineMode) {
                        style.offsetY = progress;
                    } else {
                        style.strokeColor = progress;
                    }

                    WorkAreaView.firstTextPending = false;
                    workArea.addText(text, textAlpha, style.color, style.text, style.offsetY, style.offsetX, AppState.outlineWidth, true);

                }

            }
        });

        outlineSeekBar = (SeekBar) findViewById(R.id.outlineSeekBar);
        // The width slider runs to 1000 and starts at 100, which is an outline width of 2.
        outlineSeekBar.setMax(1000);
        outlineSeekBar.setProgress(100);

        outlineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Integer division: 100 gives 2, 149 also gives 2 and 1000 gives 20.
                AppState.outlineWidth = progress / 50;

                WorkAreaView.WorkItem selected = workArea.getLastItemOfType(2);

                if (selected != null && !textDisabled) {
                    TextStyle style = (TextStyle) selected.data;
                    String text = style.fontName;

                    WorkAreaView.firstTextPending = false;
                    workArea.addText(text, textAlpha, style.color, style.text, outlineAlpha, style.offsetX, AppState.outlineWidth, true);
                }
            }
        });

        ((ImageView) findViewById(R.id.iconOpacityView)).setBackgroundResource(getResources().getIdentifier("icon_opacity", "drawable", getPackageName()));
        ((ImageView) findViewById(R.id.iconOutlineView)).setBackgroundResource(getResources().getIdentifier("icon_text_outline_size", "drawable", getPackageName()));


    }

    public void initDefaults() {

        // The permission is checked again here, and this method returns without touching state
        // when it is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            bgRemoved = false;

            // Makes the next window focus run the size-dependent setup.
            pendingInit = true;

            textEditMode = false;
            keyboardVisible = false;
            textAlpha = 255;
            outlineAlpha = 255;
            textCreated = false;
            outlineMode = false;
            textMode = false;
            pendingRefresh = false;

            try {
                // An unparsable configured color leaves the background transparent (0).
                AppState.backgroundColor = Color.parseColor("#" + AppSettings.defaultBackgroundColor);
            } catch (Exception ex) {
                AppState.backgroundColor = 0;
            }

            if (AppSettings.defaultFontColor != null) {
                AppState.textColor = Color.parseColor("#" + AppSettings.defaultFontColor);
            }
            if (AppSettings.defaultFontStrokeColor != null) {
                AppState.outlineColor = Color.parseColor("#" + AppSettings.defaultFontStrokeColor);
            }
            if (AppSettings.defaultFontStrokeColor != null) {
                AppState.defaultOutlineColor = Color.parseColor("#" + AppSettings.defaultFontStrokeColor);
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Brush and eraser start at a fiftieth of the screen width, for example 21 px on a
            // 1080 px wide screen.
            AppState.brushSize = ((int) (((float) metrics.widthPixels)/50));
            AppState.eraserSize = ((int) (((float) metrics.widthPixels)/50));

            try {
                selectedFontColor = Color.parseColor("#" + AppSettings.selectedFontColor);

                // With exactly one selected photo, outside mirror mode, the aspect ratio is chosen
                // to match the photo.
                if (AppState.selectedPaths.length == 1 && !AppSettings.getInstance(getApplicationContext()).isMirror()) {

                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    tempBitmap = BitmapFactory.decodeFile(AppState.selectedPaths[0], bmOptions);

                    // Orientation is applied before measuring so a rotated photo gives its
                    // displayed ratio.
                    tempBitmap = BitmapEffects.applyOrientation(getApplicationContext(), AppState.selectedPaths[0], tempBitmap);

                    // An undecodable photo counts as square.
                    double whRatio = tempBitmap != null ? ((double)tempBitmap.getWidth()) / tempBitmap.getHeight() : 1.0;

                    if(tempBitmap != null) {
                        tempBitmap.recycle();
                        tempBitmap = null;
                    }

                    String aspectToUse = "";

                    // In color splash mode with at most one configured ratio, that ratio (or
                    // "1:1") becomes the default and the closest of five built-in ratios is used;
                    // with more, the closest configured ratio is used and becomes the default.
                    if(AppSettings.getInstance(getApplicationContext()).isSplash()){
                        ArrayList<String>  aspects = new ArrayList<String>();

                        if(AppSettings.getInstance(getApplicationContext()).getAspects().size() <= 1) {
                            if(AppSettings.getInstance(getApplicationContext()).getAspects().size() == 0) {
                                defaultAspect = "1:1";
                            } else {
                                defaultAspect = (String) AppSettings.getInstance(getApplicationContext()).getAspects().get(0);
                            }

                            aspects.add("1:1");
                            aspects.add("3:4");
                            aspects.add("9:16");
                            aspects.add("4:3");
                            aspects.add("16:9");

                            aspectToUse = findClosestAspect(whRatio, aspects);
                        } else {
                            aspectToUse = findClosestAspect(whRatio, AppSettings.getInstance(getApplicationContext()).getAspects());
                            defaultAspect = aspectToUse;
                        }
                    } else {
                        aspectToUse = findClosestAspect(whRatio, AppSettings.getInstance(getApplicationContext()).getAspects());
                    }

                    // No match falls back to the first configured ratio, or "1:1" when there is
                    // none.
                    if(aspectToUse.equals("")) {
                        try{
                            aspectToUse = (String) AppSettings.getInstance(getApplicationContext()).getAspects().get(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            aspectToUse = "1:1";
                        }
                    }

                    // The chosen ratio is stored under "AspectKey" and becomes current.
                    PreferenceStore.getInstance(getApplicationContext()).putString("AspectKey", aspectToUse);
                    AppState.aspectRatio = aspectToUse;

                } else if (PreferenceStore.getInstance(getApplicationContext()).contains("AspectKey")) {
                    AppState.aspectRatio = PreferenceStore.getInstance(getApplicationContext()).getString("AspectKey", "");
                } else {
                    // With nothing saved, the first configured ratio is stored, or "1:1" if none
                    // is configured.
                    try {
                        PreferenceStore.getInstance(getApplicationContext()).putString("AspectKey", (String) AppSettings.getInstance(getApplicationContext()).getAspects().get(0));
                        AppState.aspectRatio = (String) AppSettings.getInstance(getApplicationContext()).getAspects().get(0);
                    } catch (Exception ex) {
                        PreferenceStore.getInstance(getApplicationContext()).putString("AspectKey", "1:1");
                        AppState.aspectRatio = "1:1";
                        ex.printStackTrace();
                    }
                }

                // A saved font is restored; otherwise the last configured font file becomes both
                // current and default.
                if (PreferenceStore.getInstance(getApplicationContext()).contains("Fontkey")) {
                    AppState.textFont = PreferenceStore.getInstance(getApplicationContext()).getString("Fontkey", "");
                    AppState.defaultFont = PreferenceStore.getInstance(getApplicationContext()).getString("Fontkey", "");
                } else {
                    if (AppSettings.getInstance(getApplicationContext()).getFonts().size() != 0) {
                        PreferenceStore.getInstance(getApplicationContext()).putString("Fontkey", ((FontEntry) AppSettings.getInstance(getApplicationContext()).getFonts().get(AppSettings.getInstance(getApplicationContext()).getFonts().size() - 1)).getFile());
                        AppState.textFont = ((FontEntry) AppSettings.getInstance(getApplicationContext()).getFonts().get(AppSettings.getInstance(getApplicationContext()).getFonts().size() - 1)).getFile();
                        AppState.defaultFont = ((FontEntry) AppSettings.getInstance(getApplicationContext()).getFonts().get(AppSettings.getInstance(getApplicationContext()).getFonts().size() - 1)).getFile();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Picks the ratio with the smallest absolute difference; ties keep the earlier entry and an
     * empty list gives "". For example 0.7 against 1:1, 3:4 and 9:16 gives differences 0.3, 0.05
     * and 0.1375, so "3:4".
     */
    public String findClosestAspect(double whRatio, ArrayList<String> aspects) {
        double diff = 100;
        String aspectToUse = "";
        for(String aspect : aspects){
            double ratio = Double.parseDouble(aspect.split(":")[0]) / Double.parseDouble(aspect.split(":")[1]);
            if (Math.abs(whRatio - ratio) < diff) {
                diff = Math.abs(whRatio - ratio);
                aspectToUse = aspect;
            }
        }
        return aspectToUse;
    }

    /**
     * Fills the main menu slots in order. Slot 0 holds the mode button (PiP, blender, mirror or
     * color splash) when one applies. bgCount is the next free slot, and slot n takes
     * backgroundIcons entry n-1. itemCount becomes the menu's weight sum.
     */
    public void setupToolbar() {
        int photoIndex = 0;

        int itemCount = 0;
        int bgCount = 0;
        if (AppSettings.getInstance(getApplicationContext()).isPip()) {
            getToolButton(0, true).setImageResource(getResources().getIdentifier("picture_in_picture", "drawable", getPackageName()));
            getToolButton(0, true).setTag(AppState.pipTool);
            getToolButton(0, true).setVisibility(View.VISIBLE);
            itemCount++;
            bgCount++;
        } else if (AppSettings.getInstance(getApplicationContext()).isBlender()) {
            getToolButton(0, true).setImageResource(getResources().getIdentifier("icon_blender", "drawable", getPackageName()));
            getToolButton(0, true).setTag(AppState.TOOL_BLENDER);
            getToolButton(0, true).setVisibility(View.VISIBLE);
            itemCount++;
            bgCount++;
        } else if (AppSettings.getInstance(getApplicationContext()).isMirror()) {
            getToolButton(0, true).setImageResource(getResources().getIdentifier("icon_mirror", "drawable", getPackageName()));
            getToolButton(0, true).setTag(AppState.TOOL_MIRROR);
            getToolButton(0, true).setVisibility(View.VISIBLE);
            itemCount++;
            bgCount++;
        } else if (AppSettings.getInstance(getApplicationContext()).isSplash()) {
            getToolButton(0, true).setImageResource(getResources().getIdentifier("color_splash", "drawable", getPackageName()));
            getToolButton(0, true).setTag(AppState.mainTool);
            getToolButton(0, true).setVisibility(View.VISIBLE);
            itemCount++;
            bgCount++;
        }

        // More than one background icon with a collage (not the four-icon layout) or
        // picture-in-picture gets an aspect button and the background buttons; other cases with
        // several icons get a single format button.
        if (AppSettings.backgroundIcons.size() > 1) {
            if ((AppSettings.getInstance(getApplicationContext()).photoCount != 4 && AppSettings.getInstance(getApplicationContext()).isCollage()) || AppSettings.getInstance(getApplicationContext()).isPip()) {
                // Slot 0 stays empty without a mode button, and filling starts at slot 1.
                if (bgCount == 0) {
                    bgCount++;
                }
                try {
                    if (AppSettings.getInstance(getApplicationContext()).getAspects().size() > 1) {
                        try {
                            String[] aspect = AppState.aspectRatio.split(":");
                            String aspectName = aspect[0] + "_" + aspect[1];
                            // The aspect button shows the current ratio, for example "3:4" looks
                            // up "icon_aspect_3_4_small" and then "icon_aspect_3_4".
                            int btnImg = getResources().getIdentifier("icon_aspect_" + aspectName + "_small", "drawable", getPackageName());
                            if (btnImg == 0) {
                                btnImg = getResources().getIdentifier("icon_aspect_" + aspectName, "drawable", getPackageName());
                            }
                            itemCount++;
                            getToolButton(bgCount, true).setTag(AppSettings.backgroundIcons.get(bgCount - 1).second);
                            getToolButton(bgCount, true).setImageResource(btnImg);
                            getToolButton(bgCount, true).setVisibility(View.VISIBLE);
                            bgCount++;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (AppSettings.getInstance(getApplicationContext()).getAspects().size() == 1 && AppSettings.backgroundIcons.size() > 0) {
                        // With a single configured ratio there is nothing to choose, so the aspect
                        // entry's slot is skipped.
                        if (AppSettings.backgroundIcons.get(bgCount - 1).second == AppState.OPTION_ASPECT) {
                            bgCount++;
                        }
                    }

                    // i only bounds the loop; bgCount moves the slot, so slots from bgCount up to
                    // backgroundCount are filled, for example 2 to 4 gives three slots.
                    for (int i = bgCount; i <= AppSettings.getInstance(getApplicationContext()).backgroundCount; i++) {
                        itemCount++;
                        getToolButton(bgCount, true).setImageResource(AppSettings.backgroundIcons.get(bgCount - 1).first);
                        getToolButton(bgCount, true).setTag(AppSettings.backgroundIcons.get(bgCount - 1).second);
                        getToolButton(bgCount, true).setVisibility(View.VISIBLE);
                        bgCount++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                itemCount++;
                getToolButton(bgCount, true).setImageResource(getResources().getIdentifier("icon_format", "drawable", getPackageName()));
                getToolButton(bgCount, true).setTag(AppState.TOOL_FORMAT);
                getToolButton(bgCount, true).setVisibility(View.VISIBLE);
                bgCount++;
            }
        } else {
            if (bgCount == 0) {
                bgCount++;
            }
            if (AppSettings.getInstance(getApplicationContext()).getAspects().size() > 1) {
                try {
                    String[] aspect = AppState.aspectRatio.split(":");
                    String aspectName = aspect[0] + "_" + aspect[1];
                    int btnImg = getResources().getIdentifier("icon_aspect_" + aspectName + "_small", "drawable", getPackageName());
                    if (btnImg == 0) {
                        btnImg = getResources().getIdentifier("icon_aspect_" + aspectName, "drawable", getPackageName());
                    }
                    itemCount++;
                    getToolButton(bgCount, true).setTag(AppSettings.backgroundIcons.get(bgCount - 1).second);
                    getToolButton(bgCount, true).setImageResource(btnImg);
                    getToolButton(bgCount, true).setVisibility(View.VISIBLE);
                    bgCount++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (AppSettings.getInstance(getApplicationContext()).getAspects().size() == 1 && AppSettings.backgroundIcons.size() > 0) {
                if (AppSettings.backgroundIcons.get(bgCount - 1).second == AppState.OPTION_ASPECT) {
                    bgCount++;
                }
            }

            for (int i = bgCount; i <= AppSettings.getInstance(getApplicationContext()).backgroundCount; i++) {
                itemCount++;
                getToolButton(bgCount, true).setImageResource(AppSettings.backgroundIcons.get(bgCount - 1).first);
                getToolButton(bgCount, true).setTag(AppSettings.backgroundIcons.get(bgCount - 1).second);
                getToolButton(bgCount, true).setVisibility(View.VISIBLE);
                bgCount++;
            }
        }
        // In plain photo mode, a photo button is added when there are several photo menu entries
        // or multi-photo use, and a filter button when there is one entry in single-photo mode.
        if (AppSettings.getInstance(getApplicationContext()).isPhoto() && !AppSettings.getInstance(getApplicationContext()).isBlender() && !AppSettings.getInstance(getApplicationContext()).isPip() && !AppSettings.getInstance(getApplicationContext()).isMirror() && !AppSettings.getInstance(getApplicationContext()).isSplash()) {
            if (AppSettings.getInstance(getApplicationContext()).menuCount > 1 || (AppSettings.getInstance(getApplicationContext()).menuCount == 1 && !AppSettings.getInstance(getApplicationContext()).isSinglePhoto())) {
                itemCount++;
                getToolButton(bgCount, true).setImageResource(getResources().getIdentifier("icon_photo", "drawable", getPackageName()));
                getToolButton(bgCount, true).setTag(AppState.TOOL_PHOTO);
                getToolButton(bgCount, true).setVisibility(View.VISIBLE);
                bgCount++;
                photoIndex++;
            } else if (AppSettings.getInstance(getApplicationContext()).menuCount == 1 && AppSettings.getInstance(getApplicationContext()).isSinglePhoto()) {
                itemCount++;
                getToolButton(bgCount, true).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
                getToolButton(bgCount, true).setTag(AppState.TAG_FILTER);
                getToolButton(bgCount, true).setVisibility(View.VISIBLE);
                bgCount++;
                photoIndex++;
            }
        }
        // In special modes the photo entry is not shown, but photoIndex still moves past it, so
        // photoIcons stay aligned.
        if (AppSettings.getInstance(getApplicationContext()).isPhoto() && (AppSettings.getInstance(getApplicationContext()).isBlender() || AppSettings.getInstance(getApplicationContext()).isPip() || AppSettings.getInstance(getApplicationContext()).isMirror() || AppSettings.getInstance(getApplicationContext()).isSplash())) {
            photoIndex++;
        }

        // Shows the next slot before photo icons are placed from it.
        getToolButton(bgCount, true).setVisibility(View.VISIBLE);

        // Remaining slots take photoIcons from photoIndex on. A slot or option that runs out
        // throws, the exception is ignored, and that slot stays unset.
        for (int i = 0; i < AppSettings.getInstance(getApplicationContext()).photoCount; i++) {
            try {
                getToolButton(i + bgCount, true).setImageResource(AppSettings.photoIcons.get(i + photoIndex).first);
                getToolButton(i + bgCount, true).setTag(AppSettings.photoIcons.get(i + photoIndex).second);
                getToolButton(i + bgCount, true).setVisibility(View.VISIBLE);

                itemCount++;
            } catch (Exception ex) {

            }
        }
        // Weights match the number of filled slots, so the menu spreads them evenly.
        mainMenu.setWeightSum(itemCount);
    }

    public Bitmap getViewBitmap(View view) {

        int width = view.getWidth();
        int height = view.getHeight();

        Bitmap bitmap = null;

        // A view that has not been laid out yet gives null instead of a zero-size bitmap.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Lays the view out at its current size so it draws at the origin of the new canvas.
            view.layout(0, 0, view.getWidth(), view.getHeight());
            view.draw(canvas);

        }
        return bitmap;
    }

    public void onCleared() {


    }

    public void createDialogListener() {
        confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        switch (pendingAction) {
                            case 0:
                                // Leaving clears AppState and opens the gallery before the work
                                // area is released and the activity finishes.
                                AppState.editorOpen = false;
                                AppState.reset();

                                openNewGallery();

                                workArea.release();
                                onCleared();
                                finish();
                                break;
                            case 1:
                                // Clearing erases the offscreen canvas and all four path and paint
                                // stacks, so neither undo nor redo can bring strokes back.
                                workArea.offscreenCanvas.drawColor(0,
                                        PorterDuff.Mode.CLEAR);

                                workArea.completedPaths.clear();
                                workArea.completedPaints.clear();
                                workArea.undonePaints.clear();
                                workArea.undonePaths.clear();

                                toolOption4.setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()));
                                toolOption5.setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()));

                                workArea.setBrushMode();

                                workArea.invalidate();

                                // Both stacks were just emptied, so the clear option is shown
                                // disabled.
                                if (workArea.undonePaths.size() == 0 && workArea.completedPaths.size() == 0) {
                                    getToolButton(AppSettings.drawIcons.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                                }

                                if (CmsConfig.shouldShowAd(EditorActivity.this, getString(R.string.cms_click))) {
                                    CmsConfig.showAd(EditorActivity.this, getString(R.string.cms_click));
                                }

                                workArea.setBrushMode();

                                // Brush or eraser is highlighted to match the current mode.
                                if (!workArea.eraserMode) {
                                    getToolButton(3, false).setBackgroundColor(0);
                                    getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                                } else {
                                    getToolButton(1, false).setBackgroundColor(0);
                                    getToolButton(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                                }
                                break;
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No also may show an ad.
                        if (CmsConfig.shouldShowAd(EditorActivity.this, getString(R.string.cms_click))) {
                            CmsConfig.showAd(EditorActivity.this, getString(R.string.cms_click));
                        }
                        break;
                }
            }
        };
    }

    public void notifyTool(int tool) {
        if (listener != null) {
            listener.onToolChanged(tool);
        }
    }

    /**
     * Always highlights the format tool and shows the tool menu; with more than one background
     * icon it fills tool slots 1 to backgroundCount and returns true, otherwise it returns false
     * so callers can choose another menu.
     */
    public boolean showAspectMenu() {
        highlightTool(AppState.TOOL_FORMAT);
        boolean success;
        toolMenu.setVisibility(View.VISIBLE);

        if (AppSettings.backgroundIcons.size() > 1) {
            success = true;
            previousTool = currentTool;

            for (int i = 1; i <= AppSettings.getInstance(getApplicationContext()).backgroundCount; i++) {
                // The aspect option shows the icon of the current ratio instead of its configured
                // image.
                if (AppSettings.backgroundIcons.get(i - 1).second == AppState.OPTION_ASPECT) {
                    String[] aspect = AppState.aspectRatio.split(":");
                    String aspectName = aspect[0] + "_" + aspect[1];
                    int btnImg = getResources().getIdentifier("icon_aspect_" + aspectName + "_small", "drawable", getPackageName());

                    if (btnImg == 0) {
                        btnImg = getResources().getIdentifier("icon_aspect_" + aspectName, "drawable", getPackageName());
                    }
                    getToolButton(i, false).setImageResource(btnImg);
                } else {
                    getToolButton(i, false).setImageResource(AppSettings.backgroundIcons.get(i - 1).first);
                }
                getToolButton(i, false).setTag(AppSettings.backgroundIcons.get(i - 1).second);
                getToolButton(i, false).setVisibility(View.VISIBLE);
                getToolButton(i, false).setAlpha(1.0f);
            }

        } else {
            success = false;
        }

        return success;
    }

    /**
     * Leaves text mode first; the photo menu needs a main slot tagged TOOL_PHOTO, and without one
     * the tool menu is hidden and false returned.
     */
    public boolean showPhotoMenu() {
        previousTool = currentTool;
        exitTextMode();
        boolean success;
        toolMenu.setVisibility(View.VISIBLE);
        if (selectToolByTag(AppState.TOOL_PHOTO)) {
            success = true;
            for (int i = 1; i <= 6; i++) {
                getToolButton(i, false).setVisibility(View.GONE);
            }
            currentTool = AppState.TOOL_PHOTO;
            notifyTool(currentTool);
            toolMenu.setWeightSum(6);
            int photoCount = AppSettings.getInstance(getApplicationContext()).menuCount;

            // With no photos, and the first icon not already an add option, an add button takes
            // slot 1 and the configured icons shift one slot right, capped at slot 6; for example
            // 4 icons go to slots 2 to 5.
            if (AppState.photoCount == 0 && AppSettings.singlePhotoIcons.get(0).second != AppState.OPTION_ADD) {
                getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_add", "drawable", getPackageName()));
                getToolButton(1, false).setTag(AppState.OPTION_ADD);
                getToolButton(1, false).setVisibility(View.VISIBLE);
                photoCount++;
                stickerMenuShown = false;
                for (int i = 2; i <= photoCount && i <= 6; i++) {
                    getToolButton(i, false).setImageResource(AppSettings.singlePhotoIcons.get(i - 2).first);
                    getToolButton(i, false).setTag(AppSettings.singlePhotoIcons.get(i - 2).second);
                    getToolButton(i, false).setVisibility(View.VISIBLE);
                }
            } else {
                stickerMenuShown = false;
                for (int i = 1; i <= photoCount; i++) {
                    getToolButton(i, false).setImageResource(AppSettings.singlePhotoIcons.get(i - 1).first);
                    getToolButton(i, false).setTag(AppSettings.singlePhotoIcons.get(i - 1).second);
                    getToolButton(i, false).setVisibility(View.VISIBLE);
                }

                // With one photo or none the delete option shows disabled, since the last photo
                // cannot be deleted.
                if (AppState.photoCount <= 1 && findToolByTag(AppState.OPTION_DELETE, false) != null) {
                    findToolByTag(AppState.OPTION_DELETE, false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                }
            }
        } else {
            success = false;
            for (int i = 1; i <= 6; i++) {
                getToolButton(i, false).setVisibility(View.GONE);
            }

            toolMenu.setVisibility(View.INVISIBLE);
        }


        return success;
    }

    public void onMenuChanging() {

    }

    /**
     * Needs a main slot tagged TOOL_STICKER; without one the tool menu is hidden.
     */
    public void showStickerMenu() {
        previousTool = currentTool;
        exitTextMode();

        onMenuChanging();
        toolMenu.setVisibility(View.VISIBLE);
        if (selectToolByTag(AppState.TOOL_STICKER)) {
            currentTool = AppState.TOOL_STICKER;
            notifyTool(currentTool);
            highlightTool(currentTool);
            toolMenu.setWeightSum(6);
            stickerMenuShown = true;
            for (int i = 1; i <= AppSettings.toolbarIcons.size(); i++) {
                getToolButton(i, false).setImageResource(AppSettings.toolbarIcons.get(i - 1).first);
                getToolButton(i, false).setTag(AppSettings.toolbarIcons.get(i - 1).second);
                getToolButton(i, false).setVisibility(View.VISIBLE);

                getToolButton(i, false).setBackgroundColor(0);
            }
        } else {
            for (int i = 1; i <= 6; i++) {
                getToolButton(i, false).setVisibility(View.GONE);
            }

            toolMenu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same draw menu as the draw branch of toolClickListener, used when a menu is restored rather
     * than tapped.
     */
    public void showDrawMenu() {
        toolMenu.setVisibility(View.VISIBLE);
        selectToolByTag(AppState.TOOL_DRAW);

        WorkAreaView.drawing = true;
        workArea.setBrushMode();

        getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));

        for (int i = 1; i <= AppSettings.drawIcons.size(); i++) {
            getToolButton(i, false).setImageResource(AppSettings.drawIcons.get(i - 1).first);
            getToolButton(i, false).setTag(AppSettings.drawIcons.get(i - 1).second);
            getToolButton(i, false).setVisibility(View.VISIBLE);


        }

        if ((int) getToolButton(AppSettings.drawIcons.size(), false).getTag() == AppState.OPTION_CLEAR_DRAWING && workArea.undonePaths.size() == 0 && workArea.completedPaths.size() == 0) {
            getToolButton(AppSettings.drawIcons.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
        }

        toolOption4.setImageResource(workArea.completedPaths.size() == 0 ? getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()) : getResources().getIdentifier("icon_undo_button", "drawable", getPackageName()));
        toolOption5.setImageResource(workArea.undonePaths.size() == 0 ? getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()) : getResources().getIdentifier("icon_redo_button", "drawable", getPackageName()));

        // color picker icon tinted with the current brush color
        Bitmap colorSquare = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);

        colorSquare.eraseColor(AppState.brushColor);


        Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color_mask", "drawable", getPackageName()));


        Bitmap desiredBitmap = Bitmap.createBitmap(circleBitmap.getWidth(), circleBitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas finalCanvas = new Canvas(desiredBitmap);
        Paint finalPaint = new Paint();
        finalPaint.setAntiAlias(true);
        finalPaint.setFilterBitmap(true);
        finalPaint.setDither(false);
        Matrix finalMatrix = new Matrix();
        finalCanvas.drawBitmap(circleBitmap, finalMatrix, finalPaint);

        Matrix matrix = new Matrix();
        matrix.postScale((float) circleBitmap.getWidth() / colorSquare.getWidth(), (float) circleBitmap.getHeight() / colorSquare.getHeight());

        finalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        finalCanvas.drawBitmap(colorSquare, matrix, finalPaint);

        Matrix finalMatrix2 = new Matrix();

        finalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        Bitmap eyedropper = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color", "drawable", getPackageName()));

        finalCanvas.drawBitmap(eyedropper, finalMatrix2, finalPaint);

        getToolButton(2, false).setImageBitmap(desiredBitmap.copy(desiredBitmap.getConfig(), true));
        colorSquare.recycle();
        circleBitmap.recycle();
        desiredBitmap.recycle();
        eyedropper.recycle();
    }

    /**
     * Does nothing beyond showing the tool menu when no main slot is tagged TOOL_TEXT; unlike the
     * photo and sticker menus it does not leave text mode.
     */
    public void showTextMenu() {

        previousTool = currentTool;
        toolMenu.setVisibility(View.VISIBLE);
        onMenuChanging();
        if (selectToolByTag(AppState.TOOL_TEXT)) {
            currentTool = AppState.TOOL_TEXT;
            notifyTool(currentTool);
            highlightTool(currentTool);
            toolMenu.setWeightSum(6);
            for (int i = 1; i <= AppSettings.toolbarIcons.size(); i++) {
                getToolButton(i, false).setImageResource(AppSettings.toolbarIcons.get(i - 1).first);
                getToolButton(i, false).setTag(AppSettings.toolbarIcons.get(i - 1).second);
                getToolButton(i, false).setVisibility(View.VISIBLE);
                getToolButton(i, false).setBackgroundColor(0);
            }
        }
    }

    /**
     * Clears every main slot's background, hides and resets every tool button and re-attaches
     * their click listener, then highlights each main slot whose tag equals toolId. Slot 0 on the
     * tool side is toolOption1, so that button is handled twice.
     */
    public void highlightTool(int toolId) {
        for (int i = 0; i <= 6; i++) {
            getToolButton(i, true).setBackgroundColor(0);

            getToolButton(i, false).setVisibility(View.GONE);
            getToolButton(i, false).setAlpha(1.0f);

            if (getToolButton(i, true) != null) {
                if (getToolButton(i, true).getTag() != null) {
                    if (toolId == (int) getToolButton(i, true).getTag()) {
                        getToolButton(i, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
                    }
                }
            }

            getToolButton(i, false).setOnClickListener(toolClickListener);
        }
    }

    public void setEditorListener(EditorListener listener) {
        this.listener = listener;
    }

    public void notifyStateChanged(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public void onToolCleared() {

    }

    public void openGallery() {
        // Request code 1 is the one onActivityResult handles; the gallery allows one pick.
        AppState.galleryOpen = true;
        Intent intent = new Intent(this, FreeHandGallery.class);
        intent.putExtra("startNewActivity", false);
        NewMainActivity.maxSelection = 1;
        startActivityForResult(intent, 1);
    }

    public void openNewGallery() {
        // Starts a new editing session from the gallery with up to ten picks.
        Intent newMainEdit = new Intent(EditorActivity.this, FreeHandGallery.class);
        newMainEdit.putExtra("startNewActivity", true);
        NewMainActivity.maxSelection = 10;
        EditorActivity.this.startActivity(newMainEdit);

    }

    public void onToolSelected(View view, int tag) {

    }

    /**
     * Chooses a menu after the last item of type state was removed. A frame (type 3) on top is
     * skipped in favor of the item below. A failure falls back to fallbackToolMenu.
     */
    public void restoreToolMenu(int state) {
        try {
            WorkAreaView.WorkItem lastImage;
            int itemType;

            // The top item decides the menu; an empty work area throws and falls back.
            lastImage = workArea.items.get(workArea.getNumOfImages() - 1);
            itemType = lastImage.type;

            if (itemType == 3) {
                try {
                    lastImage = workArea.items.get(workArea.getNumOfImages() - 2);
                    itemType = lastImage.type;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fallbackToolMenu();
                    return;
                }
            }

            // Subclasses can take over menu restoring by overriding restoreModeMenu. The draw
            // tool always keeps its own menu.
            if (!restoreModeMenu()) {
                // The draw tool always stays on its own menu.
                if (currentTool == AppState.TOOL_DRAW) {
                    showDrawMenu();
                } else if (itemType == 2 && state != 2) {
                    workArea.selectTopmostOfType(2);
                    showTextMenu();
                } else if (itemType == 1 && state != 1) {
                    workArea.selectTopmostOfType(1);
                    showDefaultMenu();
                } else if (itemType == 0 && state != 0) {
                    workArea.selectTopmostOfType(0);
                    showStickerMenu();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fallbackToolMenu();
        }
    }

    public void refreshColorSplashIfExist(View selectedTab) {

    }

    /**
     * Starts a fresh text: style defaults are applied, cursor state reset and the keyboard shown,
     * and the cursor starts blinking at the frame center.
     */
    public void openTextEditor() {
        setNavVisible(false);

        keyboardVisible = true;
        textEditMode = false;
        textChanged = false;
        textCreated = false;

        resetTextStyle();
        highlightTextOption(textOption1);
        // Measured before the tool menu is hidden below.
        toolbarHeight = toolMenu.getHeight();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        textManipulate.setVisibility(View.VISIBLE);
        mainMenu.setVisibility(View.GONE);
        toolMenu.setVisibility(View.GONE);
        textInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
        // Emptying the input triggers afterTextChanged, so the flag is raised around it.
        AppState.suppressTextWatcher = true;
        textInput.setText("");
        AppState.suppressTextWatcher = false;
        // Set so the first text drawn by afterTextChanged counts as a new item.
        WorkAreaView.firstTextPending = true;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        container.setLayoutParams(params);
        container.requestLayout();
        cursorBlinking = true;
        handler.postDelayed(cursorBlinker, 0);
    }

    /**
     * Hides the keyboard but keeps the text panel: the option bar is pinned at textPanelTop and
     * the settings panel below it takes the keyboard's height. For example top 1500, bar 120 and
     * keyboard 800 put the panel at 1620 with height 800.
     */
    public void closeTextEditor() {
        if (keyboardVisible) {
            if (cursorBlinking) {
                cursorBlinking = false;
                handler.removeCallbacks(cursorBlinker);
                workArea.removeItemOfType(4);
            }

            int toolbar = AppState.textPanelTop;

            RelativeLayout.LayoutParams paramLayout = new RelativeLayout.LayoutParams(textManipulate.getWidth(), AppState.keyboardHeight);
            paramLayout.setMargins(0, textManipulate.getHeight() + toolbar, 0, 0);
            textLayout.setLayoutParams(paramLayout);

            RelativeLayout.LayoutParams paramManipulate = new RelativeLayout.LayoutParams(textManipulate.getWidth(), textManipulate.getHeight());
            paramManipulate.setMargins(0, toolbar, 0, 0);
            textManipulate.setLayoutParams(paramManipulate);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The container keeps a bottom margin of the keyboard height so the picture stays
            // above the panel.
            params.setMargins(0, 0, 0, AppState.keyboardHeight);
            container.setLayoutParams(params);
            container.requestLayout();


            textManipulate.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
            mainMenu.setVisibility(View.INVISIBLE);
            toolMenu.setVisibility(View.INVISIBLE);

            View view = getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            keyboardVisible = false;
        }
    }

    /**
     * Does nothing unless textMode is set; otherwise restores fullscreen and the menus, hides the
     * keyboard and puts the container back above the tool menu.
     */
    public void exitTextMode() {
        if (textMode) {
            setNavVisible(true);
            textMode = false;

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View view = getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            keyboardVisible = false;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, R.id.toolMenuLayout);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.setLayoutParams(params);
            container.requestLayout();

            textManipulate.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            mainMenu.setVisibility(View.VISIBLE);
            toolMenu.setVisibility(View.VISIBLE);

            AppState.suppressTextWatcher = true;
            textInput.setText("");
            // A last text item whose text is empty is removed and textCount lowered.
            WorkAreaView.WorkItem selectedText = workArea.getLastItemOfType(2);
            if (selectedText != null) {
                if (((TextStyle) selectedText.data).fontName.equals("")) {
                    workArea.removeItemOfType(2);
                    AppState.textCount--;
                }
            }

            if (cursorBlinking) {
                cursorBlinking = false;
                handler.removeCallbacks(cursorBlinker);
                workArea.removeItemOfType(4);
            }

            AppState.suppressTextWatcher = false;
            // Raised again so the next text session starts a new item.
            WorkAreaView.firstTextPending = true;
        }
    }

    /**
     * textDisabled is set before the sliders move, so their change listeners do not restyle the
     * existing text item.
     */
    public void resetTextStyle() {
        textDisabled = true;
        setNavVisible(false);
        AppState.outlineColor = AppState.defaultOutlineColor;
        AppState.outlineWidth = AppState.defaultOutlineWidth;
        textAlpha = 255;
        outlineAlpha = 255;
        opacitySeekBar.setProgress(255);
        // 100 is outline width 2 at the slider's scale of 50 per unit.
        outlineSeekBar.setProgress(100);
        textEditMode = false;
        textChanged = false;
        WorkAreaView.firstTextPending = true;
    }

    /**
     * Only acts while textMode is set; loads the last text item's style into AppState and the
     * sliders and enables editing.
     */
    public void loadTextSettings() {
        if (textMode) {

            WorkAreaView.WorkItem selected = workArea.getLastItemOfType(2);

            // Throws when no text item exists.
            TextStyle style = (TextStyle) selected.data;

            AppState.textContent = style.fontName;
            AppState.textFont = style.text;
            AppState.textColor = style.color;
            AppState.outlineColor = style.offsetX;
            AppState.outlineWidth = style.opacity;

            if (outlineMode) {
                opacitySeekBar.setProgress(style.offsetY);
            } else {
                opacitySeekBar.setProgress(style.strokeColor);
            }

            outlineSeekBar.setProgress((int) (style.opacity * 50));

            colorGrid.setAdapter(colorAdapter);
            fontAdapter.notifyDataSetInvalidated();
            fontAdapter.notifyDataSetChanged();
            textEditMode = true;
            textChanged = true;
            textDisabled = false;
        }
    }

    protected void onPickerRefresh(int tool) {
    }

    public void openStickerDialog(int mode, boolean clipArt) {

        // Returns at once while AppState.pickerOpen is set, so taps cannot stack two pickers.
        if (AppState.pickerOpen) {
            return;
        }

        AppState.pickerOpen = true;
        // The refresh callback runs the hooks, may show an ad, and in the listed modes restores
        // the brush or eraser highlight after a color pick; it always returns false.
        colorDialog = new PickerDialog(this, this, mode, clipArt, new PickerDialog.RefreshCallback() {
            @Override
            public boolean onRefresh() {
                refreshColorSplashIfExist(null);

                if (selectedToolView != null && selectedToolView.getTag() != null) {
                    onPickerRefresh((int) selectedToolView.getTag());
                }

                if (CmsConfig.shouldShowAd(EditorActivity.this, getString(R.string.cms_click))) {
                    CmsConfig.showAd(EditorActivity.this, getString(R.string.cms_click));
                }

                if (AppSettings.getInstance(getApplicationContext()).isCollage() || AppSettings.getInstance(getApplicationContext()).isSplash() || AppSettings.getInstance(getApplicationContext()).isBlender() || AppSettings.getInstance(getApplicationContext()).isMirror() || AppSettings.getInstance(getApplicationContext()).isBackgroundEraser() || AppSettings.getInstance(getApplicationContext()).isFaceSwap()) {
                    // After a color pick, drawing resumes and the active brush or eraser slot is
                    // highlighted again.
                    if (selectedToolView != null && selectedToolView.getTag() != null && (int)selectedToolView.getTag() == AppState.MODE_PICK_COLOR) {
                        WorkAreaView.drawing = true;
                        if (!workArea.eraserMode) {
                            getToolButton(3, false).setBackgroundColor(0);
                            getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                        } else {
                            getToolButton(1, false).setBackgroundColor(0);
                            getToolButton(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                        }
                    }
                }

                return false;
            }
        });
        colorDialog.items = cmsItems;
        colorDialog.show();
        // Dimming the system bars again after dismissal keeps the editor's low-profile look.
        colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideSystemUi();
            }
        });
        // Sized to the whole screen and fullscreen after show.
        colorDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        colorDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
    }

    public void setNavVisible(boolean visible) {
        int state = visible ? View.VISIBLE : View.GONE;
        backButton.setVisibility(state);
        finishButton.setVisibility(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the gallery started by openGallery is handled; galleryOpen is cleared whatever the
        // result.
        if (requestCode == 1) {
            AppState.galleryOpen = false;
            if (resultCode == RESULT_OK) {
                String[] path = data.getStringArrayExtra("all_path");

                ArrayList<String> allPaths = new ArrayList<>();

                // In single-photo mode (not face swap mode) the new photo replaces the top
                // item. Otherwise photoCount grows by one.
                if (AppSettings.getInstance(getApplicationContext()).isSinglePhoto() && !AppSettings.getInstance(getApplicationContext()).isFaceSwap())
                    workArea.removeTopItem();
                else
                    AppState.photoCount++;

                startProgressAnimation();

                Collections.addAll(allPaths, path);

                // New photos are loaded without a grid, then the default menu is rebuilt and the
                // top photo selected.
                workArea.loadImages(allPaths, (int[]) null);

                workArea.onGridSet((int[]) null);
                workArea.invalidate();

                for (int i = 1; i <= 6; i++) {
                    getToolButton(i, false).setVisibility(View.GONE);
                }
                showDefaultMenu();
                workArea.selectTopmostOfType(1);
            }

            // An ad may follow any gallery return, picked or cancelled.
            if (CmsConfig.shouldShowAd(this, getString(R.string.cms_click))) {
                CmsConfig.showAd(this, getString(R.string.cms_click));
            }
        }
    }

    public void startProgressAnimation() {
        Animation rotateAnimation = AnimationUtils.loadAnimation(
                EditorActivity.this, R.anim.rotate_picture);
        // Repeats up to 200 times after the first run.
        rotateAnimation.setRepeatCount(200);
        progressView.startAnimation(rotateAnimation);
    }

    public void applyAspectRatio(String aspectRatio) {
        // A null or empty ratio leaves everything unchanged.
        if (aspectRatio != null && !aspectRatio.equals("")) {

            String[] aspect = aspectRatio.split(":");

            int containerWidth = container.getWidth();
            int containerHeight = container.getHeight();

            int x = Integer.parseInt(aspect[0]);
            int y = Integer.parseInt(aspect[1]);

            float rlWidth = centerContainer.getWidth();
            float rlHeight = centerContainer.getHeight();

            // Landscape ratios keep the full width and derive the height: 16:9 on 1080 px gives (1080*9)/16
            // = 607 after int division.
            if (x > y) {
                centerContainer.getLayoutParams().width = containerWidth;
                centerContainer.getLayoutParams().height = ((containerWidth * y) / x);
            } else if (x < y) {
                float multip = 1.0f;

                // shrink until the portrait frame fits the available width
                while ((x * containerHeight) / y * multip > containerWidth) {
                    multip -= 0.05;
                }

                centerContainer.getLayoutParams().height = (int) (containerHeight * multip);
                centerContainer.getLayoutParams().width = (int) (multip * ((x * containerHeight) / y));
            } else {
                // A square frame takes the full container width on both sides.
                ViewGroup.LayoutParams params = centerContainer.getLayoutParams();
                centerContainer.getLayoutParams().width = containerWidth;
                params.height = containerWidth;
            }

            onAspectApplied();

            centerContainer.requestLayout();
            // Items move only when the ratio actually changes; AppState.aspectChanging is raised
            // while they do.
            if (workArea.getNumOfImages() > 0) {
                if (!aspectRatio.equals(AppState.aspectRatio)) {
                    AppState.aspectChanging = true;
                    for (int i = 0; i < workArea.getNumOfImages(); i++) {
                        WorkAreaView.WorkItem item = workArea.getItem(i);
                        if (item.type == 3) {
                            FrameData data = (FrameData) item.data;
                            // Frames (type 3) are rebuilt from a per-ratio drawable named prefix +
                            // "W_H_" + index, for example prefix + "3_4_" + index for 3:4, and sized
                            // to the new frame. Their icon id comes from "icon_" + prefix + index,
                            // which carries no ratio.
                            String path = ((FrameData) item.data).getPrefix() + aspectRatio.split(":")[0] + "_" + aspectRatio.split(":")[1] + "_" + ((FrameData) item.data).getIndex();
                            int value = getResources().getIdentifier(path, "drawable",
                                    getPackageName());
                            FrameData newData = new FrameData(value, path, ((FrameData) item.data).getPrefix(), aspectRatio, ((FrameData) item.data).getIndex(), data.hasImage(), data.getMaskId(), data.getFillColor());
                            newData.setWidth(centerContainer.getLayoutParams().width);
                            newData.setHeight(centerContainer.getLayoutParams().height);
                            workArea.setBackground(newData);

                            String iconPath = ((FrameData) item.data).getPrefix() + ((FrameData) item.data).getIndex();
                            AppState.frameIconId = getResources()
                                    .getIdentifier("icon_" + iconPath,
                                            "drawable", getPackageName());
                        } else {
                            // Each item keeps its offset from the frame center: new x = new width
                            // / 2 - (old width / 2 - saved x), for example widths 1080 to 843 with
                            // x 600 give 421 - (540 - 600) = 481.
                            item.setTransform(centerContainer.getLayoutParams().width / 2 - (rlWidth / 2 - item.getSavedX()),
                                    centerContainer.getLayoutParams().height / 2 - (rlHeight / 2 - item.getSavedY()),
                                    item.getSavedScaleX(),
                                    item.getSavedScaleY(),
                                    item.getSavedRotation());

                            workArea.setItem(i, item);
                        }
                    }
                    AppState.aspectChanging = false;
                }
            }

            workArea.invalidate();

            // Stored after the comparison above, so that comparison sees the previous ratio.
            AppState.aspectRatio = aspectRatio;

            if (!pendingInit) {
                centerContainer.requestLayout();
            }

            // Persisted so the next session starts with this ratio.
            PreferenceStore.getInstance(getApplicationContext()).putString("AspectKey", aspectRatio);
        }
    }

    public void onAspectApplied() {

    }

    @Override
    public void onItemSelected(int type) {

    }

    @Override
    public void onPause() {
        // Only the callbacks are removed; cursorBlinking stays set so onResume restarts the blink.
        if (cursorBlinking) {
            handler.removeCallbacks(cursorBlinker);
        }

        AppState.resumePending = true;

        super.onPause();
    }

    public boolean restoreModeMenu() {
        return false;
    }

    public void fallbackToolMenu() {
        showDefaultMenu();
    }

    @Override
    public void onResume() {
        // The permission is checked again on each resume, since it can be revoked while the
        // activity is stopped.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
            super.onResume();
        } else {
            if (cursorBlinking) {
                // The blink restarts half a second after resuming.
                handler.postDelayed(cursorBlinker, 500);
            }

            if (AppState.resumePending) {
                AppState.resumePending = false;

            }

            if (centerContainer != null) {
                centerContainer.requestLayout();
            }

            super.onResume();
        }
    }

    public void showDefaultMenu() {
        // The photo menu is tried first; with four photo icons and no aspect menu, the first
        // enabled of stickers, text or draw is shown.
        if (!showPhotoMenu() && AppSettings.getInstance(getApplicationContext()).photoCount == 4 && !showAspectMenu()) {
            if (AppSettings.getInstance(getApplicationContext()).isStickers()) {
                showStickerMenu();
            } else if (AppSettings.getInstance(getApplicationContext()).isText()) {
                showTextMenu();
            } else if (AppSettings.getInstance(getApplicationContext()).isDraw()) {
                showDrawMenu();
            }
        }
    }

    @Override
    public void onStickyLoaded(String zone) {
        // The fixed sticky zone from resources is used whatever zone was reported; a failure to
        // show it is ignored.
        super.onStickyLoaded(getString(R.string.cms_stickeez));


        try {
            CmsConfig.showSticky(this, getString(R.string.cms_stickeez));
        } catch (Exception ex) {

        }
    }

    @Override
    public void onStickyShown(String zone) {
        super.onStickyShown(zone);
        RelativeLayout nativeContainer = (RelativeLayout) findViewById(R.id.stickyR);

        if (nativeContainer != null) {
            ViewGroup adView = CmsConfig.getStickyView(this, getString(R.string.cms_stickeez));
            if (adView != null) {
                nativeContainer.removeAllViews();
                nativeContainer.addView(adView);
            }
        }


    }

    public void applyFilter(Context context, ImageFilter2 imageFilter2, int filterIndex) {
        // Only a selected photo (type 1) can be filtered; other selections return.
        if (workArea.isItemSelected()) {
            if (workArea.getSelectedImage() == null) {
                return;
            }

            if (workArea.getSelectedImage().type != 1) {
                return;
            }
            boolean flipH = false;
            boolean flipV = false;

            WorkAreaView.WorkItem selectedImage = workArea.getSelectedImage();

            Bitmap bg = null;

            // Filters always start from the unfiltered original, which is stored on the first
            // filter so filters never stack.
            if (selectedImage.originalBitmap == null) {
                bg = selectedImage.bitmap.copy(selectedImage.bitmap.getConfig(), true);
                selectedImage.originalBitmap = selectedImage.bitmap.copy(selectedImage.bitmap.getConfig(), true);
            } else {
                bg = selectedImage.originalBitmap.copy(selectedImage.originalBitmap.getConfig(), true);
            }

            Matrix matrix = new Matrix();

            // Stored flips are re-applied to the original, horizontal first and then vertical, so
            // the result matches what the user sees.
            if (selectedImage.isFlippedHorizontally()) {
                matrix.preScale(-1, 1);
                bg = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);
                flipH = true;
            }

            if (selectedImage.isFlippedVertically()) {
                matrix = new Matrix();
                matrix.preScale(1, -1);
                bg = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);

                flipV = true;
            }

            String path = selectedImage.path;
            Object data = selectedImage.data;

            WorkAreaView.useSavedPosition = true;

            GpuImageProcessor gpuImageWrapper = new GpuImageProcessor(context);
            gpuImageWrapper.setImageSource(new BitmapImageSource(context));
            gpuImageWrapper.setImage(bg);
            gpuImageWrapper.setFilter(imageFilter2);
            gpuImageWrapper.process();

            // photoCount is lowered before the filtered copy is added and raised after the old
            // photo is removed.
            AppState.photoCount--;
            // The new photo is the last item; its original, path, flags and filter index are
            // copied onto it below.
            workArea.addItem(gpuImageWrapper.process(), 1, path);
            if(selectedImage.originalBitmap != null) {
                workArea.getItem(workArea.getNumOfImages() - 1).originalBitmap = selectedImage.originalBitmap.copy(selectedImage.originalBitmap.getConfig(), true);
            }
            workArea.getItem(workArea.getNumOfImages() - 1).path = path;
            workArea.getItem(workArea.getNumOfImages() - 1).flippedHorizontally = flipH;
            workArea.getItem(workArea.getNumOfImages() - 1).flippedVertically = flipV;
            workArea.getItem(workArea.getNumOfImages() - 1).filterIndex = filterIndex;

            // Only face swap mode carries the item's data over to the filtered copy. Otherwise
            // the new item keeps the path passed to addItem as its data.
            if (AppSettings.getInstance(getApplicationContext()).isFaceSwap()) {
                workArea.getItem(workArea.getNumOfImages() - 1).data = data;
            }
            workArea.removeSelected();
            AppState.photoCount++;
            workArea.invalidate();

            bg.recycle();
        }
    }
    public void addImageLayer(Bitmap layer, String path){
        // Clears the flag that the duplicate, flip and filter paths raise before their addItem
        // calls.
        WorkAreaView.useSavedPosition = false;
        workArea.addItem(layer, 0, path);
        workArea.selectTopmostOfType(0);
        // A new layer means something can be deleted, so the delete option shows enabled.
        if (findToolByTag(AppState.OPTION_DELETE, false) != null) {
            findToolByTag(AppState.OPTION_DELETE, false).setImageResource(getResources().getIdentifier("icon_trash", "drawable", getPackageName()));
        }
    }

    /**
     * Re-applies the selected item's flips to the new bitmap, and replaces the item only when it
     * is a sticker (type 0); failures, such as nothing selected, are printed and ignored.
     */
    public static void replaceSelectedImage(Bitmap layer, String path){
        try {
            WorkAreaView.WorkItem selectedImage = workArea.getSelectedImage();


            Matrix matrix = new Matrix();

            if (selectedImage.flippedHorizontally) {
                matrix.preScale(-1, 1);
                layer = Bitmap.createBitmap(layer.copy(layer.getConfig(), true), 0, 0, layer.getWidth(), layer.getHeight(), matrix, true);
            }

            if (selectedImage.flippedVertically) {
                matrix = new Matrix();
                matrix.preScale(1, -1);
                layer = Bitmap.createBitmap(layer.copy(layer.getConfig(), true), 0, 0, layer.getWidth(), layer.getHeight(), matrix, true);
            }

            if(selectedImage.type == 0){
                boolean flipH = selectedImage.flippedHorizontally;
                boolean flipV = selectedImage.flippedVertically;
                // The replacement keeps the saved position and the flip flags of the item it
                // replaces.
                WorkAreaView.useSavedPosition = true;
                workArea.removeSelected();
                workArea.addItem(layer, 0, path);
                workArea.getItem(workArea.getNumOfImages() - 1).flippedHorizontally = flipH;
                workArea.getItem(workArea.getNumOfImages() - 1).flippedVertically = flipV;
                workArea.selectTopmostOfType(0);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Maps slot 0 to 6 onto the main buttons, or the tool buttons when main is false; tool slot 0
     * returns toolOption1 like slot 1, and any other position gives null.
     */
    public ImageView getToolButton(int position, boolean main) {
        ImageView toolButton = null;
        switch (position) {
            case 0:
                toolButton = main ? mainOption0 : toolOption1;
                break;
            case 1:
                toolButton =  main ? mainOption1 : toolOption1;
                break;
            case 2:
                toolButton = main ? mainOption2 : toolOption2;
                break;
            case 3:
                toolButton = main ? mainOption3 : toolOption3;
                break;
            case 4:
                toolButton = main ? mainOption4 : toolOption4;
                break;
            case 5:
                toolButton = main ? mainOption5 : toolOption5;
                break;
            case 6:
                toolButton = main ? mainOption6 : toolOption6;
                break;
        }

        return toolButton;
    }

    /**
     * Highlights the option whose id matches and clears the other four, so one text option shows
     * as selected.
     */
    public void highlightTextOption(ImageView view) {
        if (textOption1.getId() != view.getId()) {
            textOption1.setBackgroundColor(0);
        } else {
            textOption1.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }

        if (textOption2.getId() != view.getId()) {
            textOption2.setBackgroundColor(0);
        } else {
            textOption2.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }

        if (textOption3.getId() != view.getId()) {
            textOption3.setBackgroundColor(0);
        } else {
            textOption3.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }

        if (textOption4.getId() != view.getId()) {
            textOption4.setBackgroundColor(0);
        } else {
            textOption4.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }

        if (textOption6.getId() != view.getId()) {
            textOption6.setBackgroundColor(0);
        } else {
            textOption6.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }
    }

    /**
     * Returns the first button in slots 0 to 6 whose tag equals tag, or null.
     */
    public ImageView findToolByTag(int tag, boolean main) {
        for (int i = 0; i <= 6; i++) {
            if (getToolButton(i, main).getTag() != null && (int) getToolButton(i, main).getTag() == tag) {
                return getToolButton(i, main);
            }
        }

        return null;
    }

    /**
     * Highlights every main slot whose tag matches and makes the other tagged slots transparent;
     * returns whether any matched.
     */
    public boolean selectToolByTag(int tag) {
        boolean found = false;
        for (int i = 0; i <= 6; i++) {
            if (getToolButton(i, true).getTag() != null) {
                if (tag == (int) getToolButton(i, true).getTag()) {
                    found = true;
                    getToolButton(i, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
                } else {
                    getToolButton(i, true).setBackgroundResource(android.R.color.transparent);
                }

            }
        }
        return found;
    }

    /**
     * Recolors the cursor by drawing a solid color square over it with SRC_IN, which keeps the
     * cursor's alpha shape, and replaces cursorBitmap with a copy of the result.
     */
    public void tintCursor(int color) {
        if (cursorBitmap != null) {
            Bitmap colorSquare = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);

            colorSquare.eraseColor(color);

            Bitmap desiredBitmap = Bitmap.createBitmap(cursorBitmap.getWidth(), cursorBitmap.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas finalCanvas = new Canvas(desiredBitmap);
            Paint finalPaint = new Paint();
            finalPaint.setAntiAlias(true);
            finalPaint.setFilterBitmap(true);
            finalPaint.setDither(false);
            Matrix finalMatrix = new Matrix();
            finalCanvas.drawBitmap(cursorBitmap, finalMatrix, finalPaint);

            Matrix matrix = new Matrix();
            matrix.postScale((float) cursorBitmap.getWidth() / colorSquare.getWidth(), (float) cursorBitmap.getHeight() / colorSquare.getHeight());

            finalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            finalCanvas.drawBitmap(colorSquare, matrix, finalPaint);

            cursorBitmap = desiredBitmap.copy(desiredBitmap.getConfig(), true);

            colorSquare.recycle();
            desiredBitmap.recycle();
        }
    }

    @Override
    protected void onDestroy() {
        // The work area is released and all shared state cleared when the activity ends.
        AppState.editorOpen = false;

        if (workArea != null) {
            workArea.release();
        }


        AppState.reset();

        if (cursorBitmap != null) {
            cursorBitmap.recycle();
            cursorBitmap = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In text mode, back leaves text mode, restores a menu if no text remains and puts the
        // container above the tool menu.
        if (textMode) {
            if (CmsConfig.shouldShowAd(EditorActivity.this, getString(R.string.cms_click))) {
                CmsConfig.showAd(EditorActivity.this, getString(R.string.cms_click));
            }

            pendingRefresh = true;

            exitTextMode();

            if (workArea.selectTopmostOfType(2) == null) {
                restoreToolMenu(2);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0,0,0,0);

            toolMenu.setVisibility(View.VISIBLE);

            params.addRule(RelativeLayout.ABOVE, R.id.toolMenuLayout);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.setLayoutParams(params);
            container.requestLayout();
        } else if (!AppState.pickerOpen) {
            pendingAction = 0;
            new AlertDialog.Builder(EditorActivity.this)
                    .setMessage(
                            getString(R.string.GoBackFromEditorMessage))
                    .setPositiveButton(
                            getString(R.string.GoBackFromEditorYes),
                            confirmListener)
                    .setNegativeButton(
                            getString(R.string.GoBackFromEditorNo),
                            confirmListener).show();
        } else {
            super.onBackPressed();
        }
    }

    public int getNavigationBarHeight(Context context) {
        // Only devices without permanent menu and back keys report a bar height; portrait reads
        // navigation_bar_height, landscape reads the landscape height on large screens or
        // navigation_bar_width otherwise, and a missing resource gives 0.
        if (Build.VERSION.SDK_INT > 13) {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasBackKey) {
                Resources resources = getResources();
                int orientation = getResources().getConfiguration().orientation;
                int resourceId;
                if (isLargeScreen(context)) {
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                } else {
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                }
                if (resourceId > 0) {
                    return getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        return 0;
    }

    private boolean isLargeScreen(Context context) {
        // Large or extra-large screen size classes count as large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT > 13) {
            View decorView = getWindow().getDecorView();
            // Low-profile mode dims the system bars without hiding them.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    public void computeDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen diagonal in inches, for example 1080 by 1920 at 480 dpi gives 4.59, leaving
        // density as it is, while 1600 by 2560 at 320 dpi gives 9.43 and doubles it.
        double screenInches = Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels) / metrics.densityDpi;

        density = metrics.density;

        if (screenInches > 9) {
            density *= 2;
        } else if (screenInches > 6) {
            density *= 1.5;
        }

        stickerSize = (metrics.widthPixels / 10) - 10;
    }

    @Override
    protected void onStop() {
        // Resources are freed on stop only when the activity is finishing.
        if (isFinishing()) releaseResources();
        super.onStop();
    }

    protected void releaseResources() {
        // Runs once: the destroyed flag stops a second release of the same bitmaps.
        if (!destroyed) {
            if (workArea != null) {

                workArea.release();
            }

            if (cursorBitmap != null) {
                cursorBitmap.recycle();
                cursorBitmap = null;
            }

            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }


            if(tempBitmap != null) {
                tempBitmap.recycle();
                tempBitmap = null;
            }

            destroyed = true;
        }
    }

    @Override
    public void onNativeLoaded(String zone) {
        // Only the native ad zone is handled; its items replace the shared AppState list.
        if(zone.equalsIgnoreCase(getString(R.string.cms_native))) {
            cmsItems = CmsConfig.getNativeAds(this, zone);

            if(cmsItems != null) {
                AppState.getInstance().cmsItems.clear();
                AppState.getInstance().cmsItems.addAll(cmsItems);
                if(colorDialog != null) {
                    if(colorDialog.isShowing()) {
                        // An open picker gets the new items only while the app is in the
                        // foreground.
                        if (UIApplication.isInForeground(getApplicationContext())) {
                            colorDialog.setItems(cmsItems);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set through setEditorListener; onToolChanged is called from notifyTool and onStateChanged
     * from notifyStateChanged.
     */
    public interface EditorListener {
        void onToolChanged(int tool);

        void onStateChanged(int state);
    }
}
