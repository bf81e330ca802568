/*
 * Keeps the editor's session in one place: almost all state sits in public static fields that any
 * class reads and writes directly. Screens share paths, bitmaps, text styling, tool and option
 * tags, item counters and dialog flags through them rather than passing them along. One lazily
 * created instance also holds references to several activities and galleries, plus a list of
 * CmsItem objects. reset returns the editing indices, transform and text values and the per-type
 * counters to their starting values and sets WorkAreaView's static flags, while release recycles
 * the shared currentBitmap.
 */
package com.telmeLix.helpers.session;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melteVan.models.CmsItem;
import com.telmeLix.ChoseCollageActivity;
import com.telmeLix.EraseBackgroundActivity;
import com.telmeLix.SelectFacesActivity;
import com.telmeLix.SwapFacesActivity;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.galleries.BgdEraserGallery;
import com.telmeLix.galleries.NewCollageGallery;
import com.telmeLix.galleries.NewGalleryEraserActivity;
import com.telmeLix.helpers.FrameData;

import java.util.ArrayList;

/**
 * Static fields live as long as the process and are lost when it ends. The private constructor
 * makes getInstance the only source of an object, so the instance fields near the end belong to
 * whichever object it hands out.
 */
public class AppState {
    public static String currentPath;
    public static int currentPosition;
    public static String outputPath;
    public static String extraPath;
    public static String imagePath;
    public static int currentMode;
    public static String[] selectedPaths;
    /**
     * currentBitmap is the bitmap that release recycles.
     */
    public static Bitmap currentBitmap;
    public static Bitmap previewBitmap;
    public static FrameData frameData;
    public static boolean hasFrame;
    public static int frameIndex;
    public static String fontFileName;
    /**
     * Both font names start as the same .ttf file name. reset leaves them alone, so a chosen font
     * outlasts a reset.
     */
    public static String defaultFont = "BradBunR.ttf";
    public static String selectedFontName = "BradBunR.ttf";

    /**
     * Null until the first getInstance call creates the object.
     */
    private static AppState instance;









    public static  boolean enabled = false;
    /**
     * These mode numbers, like the other tag fields here, are not final, so they are not constant
     * expressions. They cannot be switch case labels, only == comparisons, and assigning to one
     * changes what every comparison against it sees.
     */
    public static int MODE_10 = 10;
    public static int MODE_TEXTURE = -6;
    public static int MODE_MINUS_5 = -5;
    public static int MODE_MINUS_4 = -4;
    public static int MODE_MINUS_3 = -3;
    public static int MODE_MINUS_2 = -2;
    public static int MODE_0 = 0;
    public static int MODE_1 = 1;
    public static int MODE_2 = 2;
    public static int MODE_3 = 3;
    public static int MODE_4 = 4;
    public static int MODE_5 = 5;
    public static int MODE_6 = 6;
    public static int MODE_7 = 7;
    public static int MODE_8 = 8;
    public static int MODE_9 = 9;
    /**
     * Same value as MODE_10, so a check of currentMode against either name matches both.
     */
    public static int MODE_10_B = 10;
    public static int MODE_11 = 11;
    public static int MODE_12 = 12;
    public static int MODE_13 = 13;
    public static int MODE_14 = 14;
    public static int MODE_15 = 15;
    public static int MODE_16 = 16;
    public static int MODE_17 = 17;
    public static int MODE_18 = 18;
    public static int MODE_19 = 19;
    public static int MODE_20 = 20;
    public static int MODE_21 = 21;
    public static int MODE_22 = 22;
    public static int MODE_23 = 23;
    public static int MODE_24 = 24;
    public static int MODE_25 = 25;
    public static int MODE_26 = 26;
    public static int MODE_27 = 27;
    public static int MODE_28 = 28;
    public static int MODE_29 = 29;
    public static int MODE_30 = 30;
    public static int MODE_31 = 31;
    public static int MODE_32 = 32;
    public static int MODE_33 = 33;
    public static int MODE_34 = 34;
    public static int MODE_35 = 35;
    public static int MODE_36 = 36;
    public static int MODE_37 = 37;
    public static int MODE_38 = 38;
    public static int MODE_39 = 39;
    public static int MODE_40 = 40;
    public static int MODE_41 = 41;
    public static int MODE_42 = 42;
    public static int MODE_43 = 43;
    public static int MODE_44 = 44;
    public static int MODE_45 = 45;
    public static int MODE_46 = 46;
    public static int MODE_47 = 47;
    public static int MODE_48 = 48;
    public static int MODE_49 = 49;
    public static int MODE_50 = 50;
    public static int MODE_51 = 51;
    public static int MODE_52 = 52;
    /**
     * Same value as MODE_1; the two names are interchangeable in comparisons.
     */
    public static int MODE_1_ALT = 1;
    public static int MODE_99 = 99;


    public static boolean saving = false;
    public static boolean loading = false;
    public static boolean ready;
    public static boolean visible = true;
    public static boolean animate = true;
    public static int stepX = 1;
    public static int stepY = 1;
    public static int selectedIndex = 0;
    /**
     * -1 (null for the two blender names) is the starting value of these indices, and reset sets
     * them back to it.
     */
    public static String previousIndex;
    public static int pendingIndex = -1;
    public static int cachedIndex = -1;
    public static String lastIndex;
    public static boolean dirty = false;

    /**
     * Both start at -1. reset puts lastSelected back to -1 but sets activeIndex to 0, so code
     * reading activeIndex after a reset sees 0, not -1.
     */
    public static int lastSelected = -1;
    public static int activeIndex = -1;


    public static String defaultText = "Sample Text";
    public static int textOffset = 0;
    public static int textPadding = 0;
    /**
     * 1.0 is the starting scale and the value reset restores.
     */
    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;
    public static int textColor = Color.BLACK;
    public static int strokeColor = Color.BLACK;
    public static float textSize = 10.0F;
    public static float strokeWidth = 10.0F;
    public static float shadowRadius = 10.0F;
    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, the same value as Color.WHITE.
     */
    public static int gradientColor = -1;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int blurRadius = 0;
    public static int rotation = 0;
    public static boolean isBold = false;
    public static boolean isItalic = false;
    /**
     * Starts at 100, and reset leaves it unchanged, as it does isItalic, the colours and the
     * shadow and outline switches.
     */
    public static int alpha = 100;
    public static boolean shadowEnabled = false;
    public static boolean outlineEnabled = false;

    public static boolean shuffled = false;
    public static boolean faceEditing = false;
    public static boolean collageMode = false;
    public static boolean eraserMode = false;


    public static boolean autoSave = false;
    public static boolean adsShown = false;

    // Main menu tools. The base editor treats tags -2 to 5 as tools; the PiP and colour splash
    // editors handle their own -3 and -4. idleTool is the tool before any is chosen.
    public static int mainTool = -4;
    public static int pipTool = -3;
    public static int TOOL_MIRROR = -2;
    public static int idleTool = -1;
    public static int TOOL_BLENDER = 0;
    public static int TOOL_FORMAT = 1;
    public static int TOOL_PHOTO = 2;
    public static int TOOL_STICKER = 3;
    public static int TOOL_TEXT = 4;
    public static int TOOL_DRAW = 5;

    // Option tags. An option tag is also the picker kind that the option opens, and the settings
    // parser sorts each icon list by it, so these give the order of the icons in their menus.
    public static int OPTION_ASPECT = 100;
    public static int MODE_BACKGROUND = 101;
    public static int TAG_FRAME = 102;
    public static int OPTION_ADD = 103;
    public static int OPTION_EDIT = 104;
    public static int OPTION_DELETE = 105;
    public static int TAG_FILTER = 106;
    public static int OPTION_FLIP_HORIZONTAL = 107;
    public static int OPTION_FLIP_VERTICAL = 108;
    public static int OPTION_DUPLICATE = 109;
    public static int OPTION_BRUSH = 110;
    public static int MODE_PICK_COLOR = 111;
    public static int OPTION_ERASER = 112;
    public static int OPTION_UNDO = 113;
    public static int OPTION_REDO = 114;
    public static int OPTION_CLEAR_DRAWING = 115;

    // Other picker kinds (ToolIconLoader builds the items, PickerDialog and ChoiceAdapter act on
    // them).
    public static int TEXT_COLOR_SET = 116;
    public static int MODE_FRAME_PATTERN = 117;
    public static int TOOL_EDIT = 118;
    public static int MODE_MIRROR = 119;
    public static int editTool = 120;
    public static int drawSubTool = 121;
    public static int eraserTool = 122;
    /**
     * Picker kinds jump from 122 to 130, so these values cannot collide with the option and tool
     * tags above.
     */
    public static int KIND_LABELED = 130;
    public static int KIND_UNMASKED = 131;
    public static int KIND_FONT = 132;
    public static int KIND_TEXT = 133;
    public static int KIND_SIZE = 134;
    public static int KIND_ALPHA = 135;
    public static int KIND_LAYER = 136;
    public static int KIND_LAYER_ALT = 137;
    public static int KIND_SCALE = 138;
    public static int KIND_SCALE_ALT = 139;
    // Drawable id that colour items carry as their patternId.
    public static int colorThumbId;

    // Footer tags of the special editors; the gallery and eraser tags are also request codes.
    public static int prevTool = 140;
    /**
     * Several footer tags double as request codes, so each must stay distinct from any other
     * request code used by the same activity.
     */
    public static int nextTool = 141;
    public static int TOOL_SWITCH = 142;
    public static int filterTool = 143;
    public static int undoTool = 144;
    public static int redoTool = 145;
    public static int galleryTool = 146;
    public static int secondGalleryTool = 147;
    public static int backEraserTag = 148;
    public static int frontEraserTag = 149;
    public static int editTag = 150;
    public static int TAG_EDIT = 151;

    // PiP option modes kept in EditorActivity.pipOptionMode (editTool is the third).
    public static int pipImageMode = 160;
    public static int pipTextMode = 161;
    /**
     * -1 as an ARGB colour is opaque white.
     */
    public static int DEFAULT_TEXT_COLOR = -1;

    /**
     * The three blender modes are 0, 1 and 2.
     */
    public static int BLENDER_MODE_MIX = 0;
    public static int BLENDER_MODE_FIRST = 1;
    public static int BLENDER_MODE_SECOND = 2;

    // Per type, at most this many photos, stickers or texts are in the work area.
    public static int MAX_ITEMS = 10;
    // The face swap layer carries this as its data.
    public static int FILTER_TARGET_TAG = 1;

    // Items currently in the work area, by type.
    public static int photoCount = 0;
    public static int stickerCount = 0;
    public static int textCount = 0;
    public static int backgroundCount = 0;
    public static int addedImageCount = 0;

    /**
     * Ratio kept as a "width:height" string; "1:1" gives a square work area at start.
     */
    public static String aspectRatio = "1:1";
    public static boolean aspectChanging = false;
    /**
     * 0 as an ARGB colour is fully transparent, the value of Color.TRANSPARENT.
     */
    public static int backgroundColor = 0;
    public static int blendColor = Color.BLACK;
    public static int blenderBackgroundColor = 0;
    public static int brushColor = Color.BLACK;
    /**
     * brushSize and eraserSize have no initializer, so they start at 0 until something assigns
     * them.
     */
    public static int brushSize;
    public static int eraserSize;
    public static int scratchWidth = 50;
    public static int eraserScratchWidth = 50;
    public static int cursorOffsetValue = 0;
    public static int outlineColor = Color.BLACK;
    /**
     * outlineWidth and defaultOutlineWidth start at 0, so no outline width applies until one is
     * set.
     */
    public static float outlineWidth = 0;
    public static int defaultOutlineColor = Color.BLACK;
    public static float defaultOutlineWidth = 0;
    public static int defaultColor;
    public static String textContent = "Sample text";
    public static String textFont;
    public static boolean suppressTextWatcher = false;
    public static int selectedFontIndex;
    public static int keyboardHeight = 0;
    public static int textPanelTop = 0;

    public static Bitmap resultBitmap;
    public static String selectedImagePath;
    public static String lastSticker;
    public static String defaultBlender = "blender_1";
    public static int filterTarget;
    public static boolean filterTargetSelected = false;
    public static boolean allowOffscreen = false;
    public static boolean needsBlendReset = true;

    /**
     * currentPip and both mirror counts start at 1.
     */
    public static int currentPip = 1;
    public static int mirrorCount = 1;
    public static int previousMirrorCount = 1;

    // Frame chosen in the picker: -1 marks a value that is not used.
    public static int frameId = -1;
    public static int frameId2 = -1;
    public static int frameColor = -1;
    public static int frameAlt = -1;
    public static int frameIconId;
    public static int selectedFrameId;
    public static FrameData patternFrame;
    public static boolean patternFramePending = false;
    public static boolean paletteFlag = false;

    public static boolean patternSelected = false;
    public static int selectedPatternId = -1;
    public static int selectedBackground;
    public static int savedBufferRight;

    // Selection marks of the picker rows.
    public static String selectedLabel = "";
    public static String selectedTextLabel = "";
    public static int selectedSizeIndex;
    public static int selectedAlphaIndex;
    public static float selectedAlpha;
    public static float selectedScale;

    public static boolean editorOpen = false;
    public static boolean resumePending = false;
    public static boolean pickerOpen = false;
    public static boolean galleryOpen = false;
    public static int pendingOperation = 0;
    public static boolean openedFromEditor = false;
    public static boolean showBlenderTutorial = true;
    public static boolean tutorialPending = true;
    public static boolean colorDialogOpen = false;
    public static boolean dialogPending = false;
    public static boolean isDialogOpen = false;
    public static boolean isActive = false;
    public static boolean paused = false;

    public static boolean splashDone = false;
    public static boolean needsRefresh = false;
    public static boolean needsReload = false;
    public static boolean needsRestart = false;
    public static boolean cameraBusy = false;
    public static boolean preserveState = false;
    public static boolean startupChecked = false;
    public static boolean pendingBannerCheck = false;
    public static boolean pendingBannerRefresh = false;
    public static boolean galleryBack = false;
    public static boolean launchGallery = false;
    public static boolean returning = false;


    /**
     * Per-instance counter, separate from the static pendingOperation field.
     */
    public int pendingOpsCount;


    /**
     * Starts empty and belongs to the single instance, so every caller of getInstance shares the
     * same list.
     */
    public ArrayList<CmsItem> cmsItems = new ArrayList<>();
    public SwapFacesActivity swapFacesActivity;
    public SelectFacesActivity selectFacesActivity;
    /**
     * References kept here hold those objects for as long as the instance does, unless code clears
     * the field.
     */
    public EraseBackgroundActivity activity;
    public ChoseCollageActivity choseCollageActivity;
    public NewCollageGallery collageGallery;
    public BgdEraserGallery bgdEraserGallery;
    public NewGalleryEraserActivity eraserActivity;
    // Drawable of the chosen collage template.
    public int frameResId;



    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Private, so nothing outside this class can construct a second AppState.
     */
    private AppState() {}

    // Restores the editing state and the work area flags to their defaults
    public static void reset() {

        // Indices go back to their starting markers: -1 for the ints and null for the two String
        // indices.
        pendingIndex = -1;
        cachedIndex = -1;
        previousIndex = null;
        lastSelected = -1;
        lastIndex = null;

        // A chained assignment: both scales become 1.0.
        scaleX = scaleY = 1.0f;

        // The int literals widen to 10.0F, matching the field initializers.
        textSize = 10;
        strokeWidth = 10;

        textOffset = 0;
        textPadding = 0;
        // Unlike its initializer, activeIndex becomes 0 here.
        activeIndex = 0;
        offsetX = offsetY = 0;
        rotation = 0;
        blurRadius = 0;

        dirty = false;
        isBold = false;
        // Only the photo, sticker and text counters are cleared. backgroundCount and
        // addedImageCount keep their values, so a check against MAX_ITEMS after reset starts those
        // three types from zero.
        photoCount = stickerCount = textCount = 0;

        // These WorkAreaView statics are set to fixed values on each reset. needsBitmap true and
        // the animation flags false put the view in the state it expects before drawing again.
        WorkAreaView.showText = true;
        WorkAreaView.animationRunning = false;
        WorkAreaView.animate = false;
        WorkAreaView.secondAnim = false;
        WorkAreaView.needsBitmap = true;

    }




    /**
     * Recycles the shared currentBitmap but leaves the field pointing at it. A recycled Bitmap
     * cannot be drawn, so currentBitmap must be reassigned before any further use.
     */
    public void release() {
        recycleBitmap(currentBitmap);
    }

    /**
     * A null argument is ignored. Otherwise recycle frees the bitmap's pixel memory, and any later
     * draw of that same object fails.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
