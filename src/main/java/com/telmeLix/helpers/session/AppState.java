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

public class AppState {
    public static String currentPath;
    public static int currentPosition;
    public static String outputPath;
    public static String extraPath;
    public static String imagePath;
    public static int currentMode;
    public static String[] selectedPaths;
    public static Bitmap currentBitmap;
    public static Bitmap previewBitmap;
    public static FrameData frameData;
    public static boolean hasFrame;
    public static int frameIndex;
    public static String fontFileName;
    public static String defaultFontName = "BradBunR.ttf";
    public static String selectedFontName = "BradBunR.ttf";

    private static AppState instance;









    public static  boolean enabled = false;
    public static int MODE_10 = 10;
    public static int MODE_MINUS_6 = -6;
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
     * Holds the same value as MODE_10, so currentMode cannot tell these two apart.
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
     * Holds the same value as MODE_1, so currentMode cannot tell these two apart.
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
     * -1 is the starting value of these indices, and resetState sets them back to it.
     */
    public static int previousIndex = -1;
    public static int pendingIndex = -1;
    public static int cachedIndex = -1;
    public static int lastIndex = -1;
    public static boolean dirty = false;

    public static int lastSelected = -1;
    public static int activeIndex = -1;


    public static String defaultText = "Sample Text";
    public static int textOffset = 0;
    public static int textPadding = 0;
    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;
    public static int textColor = Color.BLACK;
    public static int strokeColor = Color.BLACK;
    public static float textSize = 10.0F;
    public static float strokeWidth = 10.0F;
    public static float shadowRadius = 10.0F;
    /**
     * As an ARGB colour int, -1 is 0xFFFFFFFF, which is opaque white.
     */
    public static int gradientColor = -1;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int blurRadius = 0;
    public static int rotation = 0;
    public static boolean isBold = false;
    public static boolean isItalic = false;
    public static int alpha = 100;
    public static boolean shadowEnabled = false;
    public static boolean outlineEnabled = false;

    public static boolean shuffled = false;
    public static boolean faceEditing = false;
    public static boolean collageMode = false;
    public static boolean eraserMode = false;


    public static boolean autoSave = false;
    public static boolean adsShown = false;


    public int pendingOpsCount;


    /**
     * Only these instance fields are reached through getInstance(); all other state is static and
     * shared without it.
     */
    public ArrayList<CmsItem> cmsItems = new ArrayList<>();
    public SwapFacesActivity swapFacesActivity;
    public SelectFacesActivity selectFacesActivity;
    public EraseBackgroundActivity eraseBackgroundActivity;
    public ChoseCollageActivity choseCollageActivity;
    public NewCollageGallery collageGallery;
    public BgdEraserGallery bgdEraserGallery;
    public NewGalleryEraserActivity eraserActivity;



    /**
     * Creates the single instance on the first call. There is no locking, so two threads calling
     * at once could each create one.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    private AppState() {}

    // Restores the editing state and the work area flags to their defaults
    public static void resetState() {

        // Only the fields set below are restored. Colours, alpha, italic, the shadow and outline
        // flags and the font names keep their current values.
        pendingIndex = -1;
        cachedIndex = -1;
        previousIndex = -1;
        lastSelected = -1;
        lastIndex = -1;

        scaleX = scaleY = 1.0f;

        // The int 10 widens to 10.0F, matching the declared defaults.
        textSize = 10;
        strokeWidth = 10;

        textOffset = 0;
        textPadding = 0;
        // This is set to 0, not the -1 it is declared with.
        activeIndex = 0;
        offsetX = offsetY = 0;
        rotation = 0;
        blurRadius = 0;

        dirty = false;
        isBold = false;

        // These flags live on WorkAreaView, so the reset also affects that view's display and
        // animation state.
        WorkAreaView.showText = true;
        WorkAreaView.animationRunning = false;
        WorkAreaView.animate = false;
        WorkAreaView.secondAnim = false;
        WorkAreaView.flipField = true;

    }




    /**
     * Recycling leaves currentBitmap still pointing at the recycled bitmap, so assign a new bitmap
     * to it before anything draws it again.
     */
    public void recycleCurrentBitmap() {
        recycleBitmap(currentBitmap);
    }

    /**
     * A null bitmap is ignored. Once recycled, a bitmap's pixels are released and it can no longer
     * be drawn or read.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
