/*
 * Builds the start screen: a grid of editing tools, a native-ad pager and an optional loading
 * animation. The tools shown come from on/off flags in AppSettings. onCreate sets the layout, then
 * calls setupTools, which looks up the views and counts the enabled tools. With zero tools it does
 * nothing; with one it opens that tool's gallery at once; with more it fills a 4-column grid. A
 * tap calls onItemClick, which turns off the other tools' flags, sets the shared maxSelection
 * limit and launches the matching screen. The resumed flag blocks repeat launches until onResume
 * clears it.
 */
package com.telmeLix;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsConfig;
import com.melteVan.models.CmsItem;
import com.telmeLix.adapters.NewStartAdapter;
import com.telmeLix.customComponents.NativeAdsPager;
import com.telmeLix.galleries.BgdEraserGallery;
import com.telmeLix.galleries.BlenderGallery;
import com.telmeLix.galleries.ColorSplashGallery;
import com.telmeLix.galleries.FaceSwapGallery;
import com.telmeLix.galleries.FreeHandGallery;
import com.telmeLix.galleries.MirrorGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.galleries.PipGallery;
import com.telmeLix.helpers.LoadingAnimator;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;
import com.telmeLix.settings.AppSettings;

import java.util.ArrayList;

import static com.telmeLix.galleries.NewMainActivity.maxSelection;

public class NewStartActivity extends StartActivity implements NewStartAdapter.OnStartItemClickListener {

    /**
     * Created only in setupTools' multi-tool branch, so it stays null when zero or one tool is
     * enabled.
     */
    NewStartAdapter optionsAdapter;
    /**
     * Each entry pairs a button name with a tool id. The ids are the case numbers that onItemClick
     * switches on.
     */
    ArrayList<Pair<String, Integer>> optionEntries;
    private RecyclerView optionsGridView;
    private RelativeLayout logoLayout;
    private NativeAdsPager nativeAdsPager;
    private RelativeLayout rootLayout, adContainer2, contentContainer;

    /**
     * Every lookup searches the layout set by setContentView, so this only finds the views once
     * that call has run. A view absent from the layout leaves its field null.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        adContainer2 = (RelativeLayout) findViewById(R.id.adView);
        contentContainer = (RelativeLayout) findViewById(R.id.container);
        logoLayout = (RelativeLayout) findViewById(R.id.logoContainer);
        nativeAdsPager = (NativeAdsPager) findViewById(R.id.recycleViewNative);
        optionsGridView = (RecyclerView) findViewById(R.id.optionsGridView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_start);
        // This is null when the launching intent has no "path_share" extra. The collage branches
        // forward it and then clear it.
        sharedFilePath = getIntent().getStringExtra("path_share");
        // setupTools must run after setContentView, because it calls initViews and the views it
        // looks up only exist once the layout is set. It also sets ToolIconLoader.isReady, which
        // the loading check below reads.
        setupTools();
        // getIdentifier returns 0 when no drawable named "bg_home" exists, and
        // setBackgroundResource(0) leaves the layout with no background.
        rootLayout.setBackgroundResource(getResources().getIdentifier("bg_home", "drawable", getPackageName()));
        // White is kept when the setting is missing or cannot be parsed.
        int textColor = Color.WHITE;
        String colorSetting = AppSettings.getInstance(this.getApplicationContext()).getSetting("nativeAdsTextColor");
        // The setting is stored without a leading '#'. For example, "FF0000" becomes "#FF0000",
        // which is red. A malformed value makes parseColor throw, the empty catch swallows it, and
        // white stays.
        if (colorSetting != null) {
            try {
                textColor = Color.parseColor("#"+colorSetting);
            }
            catch (Exception ex){
            }
        }
        nativeAdsPager.configure(0, NativeAdsPager.Style.LOGO,
                getResources().getIdentifier("logo", "drawable", getPackageName()), false,
                textColor, textColor,
                Color.WHITE);

        // The loading animation is shown only when the tool grid was built (isReady is true) and
        // splashDone is not set. In the single-tool path isReady has just been set to false,
        // so the loading container is hidden.
        if (!ToolIconLoader.isReady || AppState.splashDone) {
            // The lookup is repeated and null-checked, so a layout without this container does not
            // crash.
            if (findViewById(R.id.loadingContainerR) != null) {
                findViewById(R.id.loadingContainerR).setVisibility(View.GONE);
            }
        } else {
            // The animator gets the container and the id of the "android_v" drawable, which is 0
            // if that drawable is missing.
            loadingView = new LoadingAnimator((RelativeLayout) findViewById(R.id.loadingContainerR), getResources().getIdentifier("android_v", "drawable", getPackageName()));
        }
    }

    @Override
    public void setupTools() {
        // The base setup runs first. initViews must then run before the multi-tool branch uses
        // optionsGridView.
        super.setupTools();
        initViews();
        // A fresh list is made on every call, so entries from an earlier call never carry over.
        // The counter is not reset here, though; it keeps whatever value the base class left.
        optionEntries = new ArrayList<Pair<String, Integer>>();
        mirrorsEnabled = AppSettings.getInstance(this.getApplicationContext()).isMirror();
        if (mirrorsEnabled) {
            // Each enabled tool adds one to counter and one entry to the list. For example, with
            // only mirrors and pip enabled and counter starting at 0, counter becomes 2 and the
            // list becomes [mirrors_btn→2, picture_in_picture_btn→3].
            counter++;
            optionEntries.add(new Pair<String, Integer>("mirrors_btn", 2));
        }
        collageEnabled = AppSettings.getInstance(this.getApplicationContext()).isCollageNew();
        if (collageEnabled) {
            counter++;
            optionEntries.add(new Pair<String, Integer>("collage_btn", 6));
        }
        pipEnabled = AppSettings.getInstance(this.getApplicationContext()).isPip();
        if (pipEnabled) {
            counter++;
            optionEntries.add(new Pair<String, Integer>("picture_in_picture_btn", 3));
        }
        blendersEnabled = AppSettings.getInstance(this.getApplicationContext()).isBlender();
        if (blendersEnabled) {
            counter++;
            optionEntries.add(new Pair<String, Integer>("blenders_btn", 1));
        }
        freeEditEnabled = AppSettings.getInstance(this.getApplicationContext()).isCollage();
        if (freeEditEnabled) {
            counter++;
            optionEntries.add(new Pair<String, Integer>("free_edit_btn", 0));
        }
        bgdEraserEnabled = AppSettings.getInstance(this.getApplicationContext()).isBackgroundEraser();
        if (bgdEraserEnabled) {
            counter++;
            optionEntries.add(new Pair<String, Integer>("bgd_eraser_btn", 7));
        }
        colorSplashEnabled = AppSettings.getInstance(this.getApplicationContext()).isSplash();
        if (colorSplashEnabled) {
            counter++;
            optionEntries.add(new Pair<String, Integer>("color_splash_btn", 5));
        }
        faceSwapEnabled = AppSettings.getInstance(this.getApplicationContext()).isFaceSwap();
        if (faceSwapEnabled) {
            counter++;
            optionEntries.add(new Pair<String, Integer>("face_swap_btn", 4));
        }


        // The outcome depends on counter. At 0 nothing is built or launched, and
        // ToolIconLoader.isReady is left as it was. At 1 the single tool opens directly. Any
        // higher value builds the grid.
        switch (counter) {
            case 0:

                break;
            case 1:
                // only one tool is enabled: open it directly
                ToolIconLoader.isReady = false;
                // The settings are read again here through the base context. The blender and
                // mirror branches have no break, so control then falls to the enabled-flag checks
                // further down. The pip branch leaves the switch on its own.
                if (AppSettings.getInstance(this.getBaseContext()).isBlender()) {
                    maxSelection = 2;
                    launchTarget(BlenderGallery.class, true);
                    resumed = true;
                } else if (AppSettings.getInstance(this.getBaseContext()).isMirror()) {
                    // Mirror works on one photo with background mode off. For that reason its
                    // background-mode icon is taken out of the shared icon list.
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    AppSettings.getInstance(this.getApplicationContext()).setBackground(false);
                    // Removes only the first icon whose id matches MODE_BACKGROUND, then stops.
                    // backgroundCount drops once for each removal, so the count stays equal to the
                    // list length. If nothing matches, neither the list nor the count changes, so
                    // running this again after the icon is gone does not lower the count twice.
                    for (int z = 0; z < AppSettings.backgroundIcons.size(); z++) {
                        if (AppSettings.backgroundIcons.get(z).second == com.telmeLix.helpers.session.AppState.MODE_BACKGROUND) {
                            AppSettings.backgroundIcons.remove(z);
                            AppSettings.getInstance(getApplicationContext()).backgroundCount--;
                            break;
                        }
                    }
                    // maxSelection is a static field of NewMainActivity that is set just before
                    // each launch. It is 2 for blender, 10 for free edit, and 1 for each
                    // single-photo tool.
                    maxSelection = 1;
                    launchTarget(MirrorGallery.class, true);
                    resumed = true;
                } else if (AppSettings.getInstance(this.getBaseContext()).isPip()) {
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    // Walking from the last index down means each removal only shifts items
                    // already checked. For example, ["1:1","4:3","16:9"] loses "16:9" at y=2 and
                    // "4:3" at y=1, leaving ["1:1"]. A forward walk would skip "16:9" after "4:3"
                    // moved into its index. A list with no "1:1" ends empty.
                    for (int y = AppSettings.getInstance(getApplicationContext()).getAspects().size() - 1; y >= 0; y--) {
                        if (!AppSettings.getInstance(getApplicationContext()).getAspects().get(y).equals("1:1")) {
                            AppSettings.getInstance(getApplicationContext()).getAspects().remove(y);
                        }
                    }
                    for (int z = 0; z < AppSettings.backgroundIcons.size(); z++) {
                        if (AppSettings.backgroundIcons.get(z).second == com.telmeLix.helpers.session.AppState.MODE_BACKGROUND) {
                            AppSettings.backgroundIcons.remove(z);
                            AppSettings.getInstance(getApplicationContext()).backgroundCount--;
                            break;
                        }
                    }
                    maxSelection = 1;
                    launchTarget(PipGallery.class, true);
                    resumed = true;
                    // Pip clears firstLaunch and breaks here, so none of the flag checks below run
                    // for it.
                    firstLaunch = false;
                    break;
                }

                // These checks are independent ifs on the flags that setupTools just read, not an
                // else chain. Each one that is true launches its own screen.
                if (faceSwapEnabled) {
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    maxSelection = 1;
                    launchTarget(FaceSwapGallery.class, true);
                    resumed = true;
                }
                if (collageEnabled) {
                    for (int y = AppSettings.getInstance(getApplicationContext()).getAspects().size() - 1; y >= 0; y--) {
                        if (!AppSettings.getInstance(getApplicationContext()).getAspects().get(y).equals("1:1")) {
                            AppSettings.getInstance(getApplicationContext()).getAspects().remove(y);
                        }
                    }
                    // Collage opens ChoseCollageActivity directly instead of going through
                    // launchTarget. It also finishes this activity itself.
                    Intent intent = new Intent(this,
                            ChoseCollageActivity.class);
                    if (sharedFilePath != null) {
                        intent.putExtra("path_share", sharedFilePath);
                    }
                    // The path is cleared after it is handed on, so a later launch does not reuse
                    // it.
                    sharedFilePath = null;
                    startActivity(intent);
                    finish();
                    resumed = true;
                }
                if (colorSplashEnabled) {
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    AppSettings.getInstance(this.getApplicationContext()).setBackground(false);
                    for (int z = 0; z < AppSettings.backgroundIcons.size(); z++) {
                        if (AppSettings.backgroundIcons.get(z).second == com.telmeLix.helpers.session.AppState.MODE_BACKGROUND) {
                            AppSettings.backgroundIcons.remove(z);
                            AppSettings.getInstance(getApplicationContext()).backgroundCount--;
                            break;
                        }
                    }
                    maxSelection = 1;
                    launchTarget(ColorSplashGallery.class, true);
                    resumed = true;
                }
                if (freeEditEnabled) {
                    maxSelection = 10;
                    launchTarget(FreeHandGallery.class, true);
                    resumed = true;
                }
                // Unlike the other branches, this one leaves resumed unchanged.
                if (bgdEraserEnabled) {
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    maxSelection = 1;
                    launchTarget(BgdEraserGallery.class, true);
                }
                // This is reached after the blender, mirror or flag-check launches. The pip branch
                // sets firstLaunch itself before breaking.
                firstLaunch = false;
                break;
            default:
                // The adapter gets the tool count and the entry list built above. Taps come back
                // to this activity through onItemClick.
                optionsAdapter = new NewStartAdapter(this.getApplicationContext(), counter, optionEntries);
                optionsAdapter.setListener(this);
                // The grid has four columns. For example, six tools fill one full row and two
                // cells of a second row.
                optionsGridView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 4));
                optionsGridView.setAdapter(optionsAdapter);
                // With nested scrolling off, an enclosing scrolling parent handles the scrolling
                // instead of the grid.
                optionsGridView.setNestedScrollingEnabled(false);

                ToolIconLoader loader = new ToolIconLoader();
                // The flag is set before the ad and loading checks read it: onCreate's loading
                // check and onNativeLoaded both act only when it is true.
                ToolIconLoader.isReady = true;
                // An empty string means nothing is missing. Any other text is shown as-is in a
                // dialog whose single OK button uses the inherited emptyClickListener.
                String message = loader.findMissingResources(this.getApplicationContext());
                if (!message.equals("")) {
                    new AlertDialog.Builder(
                            this).setMessage(message).setNeutralButton("OK", emptyClickListener).show();
                }

                break;
        }
    }

    @Override
    public void onResume() {
        // Clearing the flag before the base onResume re-enables taps in onItemClick once the user
        // comes back from a launched screen.
        resumed = false;
        if (nativeAdsPager != null) {
            nativeAdsPager.resume();
        }
        super.onResume();
    }

    @Override
    public void onItemClick(int tool) {
        // resumed is set after each launch, so a second tap before onResume runs is ignored and
        // cannot open two screens.
        if (!resumed) {

            // Each case number matches the id stored for that tool in optionEntries.
            switch (tool) {
                case 0:
                    //free
                    AppSettings.getInstance(this.getApplicationContext()).setBlender(false);
                    AppSettings.getInstance(this.getApplicationContext()).setMirror(false);
                    AppSettings.getInstance(this.getApplicationContext()).setPip(false);
                    AppSettings.getInstance(this.getApplicationContext()).setFaceSwap(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSplash(false);
                    AppSettings.getInstance(this.getApplicationContext()).setCollageNew(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBgdEraserMode(false);
                    // The free-edit gallery gets the largest limit, 10, against 2 for blenders and
                    // 1 for the single-photo tools.
                    maxSelection = 10;
                    launchTarget(FreeHandGallery.class, false);
                    resumed = true;
                    break;
                case 1:
                    //blenders
                    AppSettings.getInstance(this.getApplicationContext()).setCollage(false);
                    AppSettings.getInstance(this.getApplicationContext()).setMirror(false);
                    AppSettings.getInstance(this.getApplicationContext()).setPip(false);
                    AppSettings.getInstance(this.getApplicationContext()).setFaceSwap(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSplash(false);
                    AppSettings.getInstance(this.getApplicationContext()).setCollageNew(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBgdEraserMode(false);
                    maxSelection = 2;
                    launchTarget(BlenderGallery.class, false);
                    resumed = true;
                    break;
                case 2:
                    //mirrors
                    AppSettings.getInstance(this.getApplicationContext()).setCollage(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBlender(false);
                    AppSettings.getInstance(this.getApplicationContext()).setPip(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    AppSettings.getInstance(this.getApplicationContext()).setBackground(false);
                    AppSettings.getInstance(this.getApplicationContext()).setFaceSwap(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSplash(false);
                    AppSettings.getInstance(this.getApplicationContext()).setCollageNew(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBgdEraserMode(false);
                    // This is the same single-removal loop used in setupTools. It takes out at
                    // most one background-mode icon and lowers backgroundCount to match.
                    for (int z = 0; z < AppSettings.backgroundIcons.size(); z++) {
                        if (AppSettings.backgroundIcons.get(z).second == com.telmeLix.helpers.session.AppState.MODE_BACKGROUND) {
                            AppSettings.backgroundIcons.remove(z);
                            AppSettings.getInstance(getApplicationContext()).backgroundCount--;
                            break;
                        }
                    }
                    maxSelection = 1;
                    launchTarget(MirrorGallery.class, false);
                    resumed = true;
                    break;
                case 3:
                    //pip
                    AppSettings.getInstance(this.getApplicationContext()).setCollage(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBlender(false);
                    AppSettings.getInstance(this.getApplicationContext()).setMirror(false);
                    AppSettings.getInstance(this.getApplicationContext()).setFaceSwap(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSplash(false);
                    AppSettings.getInstance(this.getApplicationContext()).setCollageNew(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBgdEraserMode(false);
                    // Pip keeps only the 1:1 aspect ratio. It uses the same reverse walk as
                    // setupTools, and then drops one background-mode icon.
                    for (int y = AppSettings.getInstance(getApplicationContext()).getAspects().size() - 1; y >= 0; y--) {
                        if (!AppSettings.getInstance(getApplicationContext()).getAspects().get(y).equals("1:1")) {
                            AppSettings.getInstance(getApplicationContext()).getAspects().remove(y);
                        }
                    }
                    for (int z = 0; z < AppSettings.backgroundIcons.size(); z++) {
                        if (AppSettings.backgroundIcons.get(z).second == com.telmeLix.helpers.session.AppState.MODE_BACKGROUND) {
                            AppSettings.backgroundIcons.remove(z);
                            AppSettings.getInstance(getApplicationContext()).backgroundCount--;
                            break;
                        }
                    }
                    maxSelection = 1;
                    launchTarget(PipGallery.class, false);
                    resumed = true;
                    break;
                case 4:
                    //face swap
                    AppSettings.getInstance(this.getApplicationContext()).setCollage(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBlender(false);
                    AppSettings.getInstance(this.getApplicationContext()).setPip(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    AppSettings.getInstance(this.getApplicationContext()).setMirror(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSplash(false);
                    AppSettings.getInstance(this.getApplicationContext()).setCollageNew(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBgdEraserMode(false);
                    maxSelection = 1;
                    launchTarget(FaceSwapGallery.class, false);
                    resumed = true;
                    break;
                case 5:
                    //color splash
                    AppSettings.getInstance(this.getApplicationContext()).setCollage(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBlender(false);
                    AppSettings.getInstance(this.getApplicationContext()).setPip(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    AppSettings.getInstance(this.getApplicationContext()).setMirror(false);
                    AppSettings.getInstance(this.getApplicationContext()).setFaceSwap(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBackground(false);
                    AppSettings.getInstance(this.getApplicationContext()).setCollageNew(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBgdEraserMode(false);
                    for (int z = 0; z < AppSettings.backgroundIcons.size(); z++) {
                        if (AppSettings.backgroundIcons.get(z).second == com.telmeLix.helpers.session.AppState.MODE_BACKGROUND) {
                            AppSettings.backgroundIcons.remove(z);
                            AppSettings.getInstance(getApplicationContext()).backgroundCount--;
                            break;
                        }
                    }
                    maxSelection = 1;
                    launchTarget(ColorSplashGallery.class, false);
                    resumed = true;
                    break;
                case 6:
                    //collage
                    AppSettings.getInstance(this.getApplicationContext()).setCollage(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBlender(false);
                    AppSettings.getInstance(this.getApplicationContext()).setPip(false);
                    // Collage is the only case that turns single-photo mode off, since it combines
                    // several photos.
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(false);
                    AppSettings.getInstance(this.getApplicationContext()).setMirror(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSplash(false);
                    AppSettings.getInstance(this.getApplicationContext()).setFaceSwap(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBgdEraserMode(false);
                    // Collage keeps only the 1:1 aspect ratio. It is removed in reverse order for
                    // the same reason as the loop in setupTools.
                    for (int y = AppSettings.getInstance(getApplicationContext()).getAspects().size() - 1; y >= 0; y--) {
                        if (!AppSettings.getInstance(getApplicationContext()).getAspects().get(y).equals("1:1")) {
                            AppSettings.getInstance(getApplicationContext()).getAspects().remove(y);
                        }
                    }
                    Intent intent = new Intent(this,
                            ChoseCollageActivity.class);
                    if (sharedFilePath != null) {
                        intent.putExtra("path_share", sharedFilePath);
                    }
                    sharedFilePath = null;
                    // Here the start activity stays open, unlike the single-tool collage path,
                    // which calls finish().
                    startActivity(intent);
                    resumed = true;
                    break;
                case 7:
                    //background erser
                    AppSettings.getInstance(this.getApplicationContext()).setCollage(false);
                    AppSettings.getInstance(this.getApplicationContext()).setBlender(false);
                    AppSettings.getInstance(this.getApplicationContext()).setPip(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSinglePhoto(true);
                    AppSettings.getInstance(this.getApplicationContext()).setMirror(false);
                    AppSettings.getInstance(this.getApplicationContext()).setSplash(false);
                    AppSettings.getInstance(this.getApplicationContext()).setCollageNew(false);
                    AppSettings.getInstance(this.getApplicationContext()).setFaceSwap(false);
                    AppSettings.getInstance(this.getApplicationContext()).setPip(false);
                    // setPip(false) is called twice in this case. Only setBgdEraserMode is
                    // switched to true, which marks the eraser mode for the gallery.
                    AppSettings.getInstance(this.getApplicationContext()).setBgdEraserMode(true);
                    maxSelection = 1;
                    launchTarget(BgdEraserGallery.class, false);
                    resumed = true;
                    break;
                // Any tool number without its own case opens NewMainActivity.
                default:
                    launchTarget(NewMainActivity.class, false);
                    resumed = true;
                    break;
            }
        }
    }

    @Override
    public void onNativeLoaded(String cmsType) {
        // Ads are handled only while the tool grid is active. In the single-tool path isReady is
        // false, so the callback does nothing.
        if (ToolIconLoader.isReady) {
            ArrayList<CmsItem> cmsItems = CmsConfig.getNativeAds(this,
                    getString(R.string.cms_native));
            // The shared list is cleared before the copy, so it never mixes old and new items. If
            // the fetch returns null, the list stays empty.
            AppState.getInstance().cmsItems.clear();
            if (cmsItems != null)
                AppState.getInstance().cmsItems.addAll(cmsItems);
            // The pager gets ads only when at least one item came back and the network is
            // available. Otherwise the shared list is filled but nothing is shown.
            if (cmsItems != null && cmsItems.size() > 0
                    && UIApplication.isNetworkAvailable(getApplicationContext())) {
                // ArrayList.clone makes a shallow copy, so the pager and the shared list hold
                // separate list objects that point to the same items.
                nativeAdsPager.setAds(this, (ArrayList<CmsItem>)cmsItems.clone());

            }
        }
    }

    @Override
    protected void onStop() {
        // The pager is stopped after the base class stops. The null check covers a layout where
        // the pager view was not found.
        super.onStop();
        if (nativeAdsPager != null) {
            nativeAdsPager.stop();
        }
    }

    @Override
    public void onPauseSignal(String cmsType) {
        // The pager pauses before the base class handles the pause signal.
        if (nativeAdsPager != null) {
            nativeAdsPager.pause();
        }
        super.onPauseSignal(cmsType);
    }

    @Override
    public void onExitSignal(String cmsType) {
        // The pager's exit handling runs before the base class handles the exit signal.
        if (nativeAdsPager != null) {
            nativeAdsPager.onExit();
        }
        super.onExitSignal(cmsType);
    }

}
