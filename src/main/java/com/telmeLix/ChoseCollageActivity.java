/*
 * Shows a four-column grid of collage frame drawables found by name prefix. A tap stores the
 * chosen frame in AppState, caps gallery selection at four and opens the collage gallery once
 * write-storage permission is held. The permission path runs from checkStoragePermission through
 * onRequestPermissionsResult or onActivityResult, all keyed on request code 102, and each success
 * ends in startGallery with the class kept in targetClass. The activity also drives a loading
 * indicator tied to ToolIconLoader.isReady and AppState.splashDone, places the banner in
 * adContainer, and routes back presses through an exit interstitial.
 */
package com.telmeLix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsActivity;
import com.melteVan.CmsConfig;
import com.telmeLix.adapters.CollageAdapter;
import com.telmeLix.galleries.NewCollageGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.LoadingAnimator;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ChoseCollageActivity extends CmsActivity implements CollageAdapter.CollageItemListener {
    CollageAdapter adapter;
    LoadingAnimator loadingIndicator;
    /**
     * Resource ids of the matching drawables, kept index-aligned with collageNames; this list is
     * handed to the adapter.
     */
    public ArrayList<Integer> collageIds;
    public ArrayList<String> collageNames;
    /**
     * Set in onItemSelected before the permission check, so the callbacks that run after a
     * permission prompt or a settings visit know which activity to start.
     */
    Class<?> targetClass;
    /**
     * Passed to CmsConfig.showInterstitial as the exit interstitial's label and compared with the
     * closed interstitial's tag in onInterstitialClosed.
     */
    String exitLabel;

    private RelativeLayout rootLayout, adContainer, contentContainer;
    private ImageView backButton;
    private RecyclerView collageGridView;

    /**
     * Button listener that does nothing, so the dialog's button only dismisses it.
     */
    DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    /**
     * Set once a back press has tried the exit interstitial; after that, closing it or pressing
     * back again finishes the activity.
     */
    boolean backPressedOnce = false;
    /**
     * Guard that keeps releaseCollages from clearing the lists more than once.
     */
    protected boolean collectionsCleared = false;

    /**
     * Must run after setContentView, because findViewById returns null until the layout is
     * inflated.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        adContainer = (RelativeLayout) findViewById(R.id.adView);
        contentContainer = (RelativeLayout) findViewById(R.id.container);
        backButton = (ImageView) findViewById(R.id.back);
        collageGridView = (RecyclerView) findViewById(R.id.collageGridView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_collage);
        this.initViews();

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChoseCollageActivity.this.finish();
            }
        });

        // The drawable is looked up by name at runtime, so it can change without touching R
        // references; a missing name yields id 0.
        this.backButton.setImageResource(getResources().getIdentifier("back_btn", "drawable", getPackageName()));

        // When the icon loader is not ready the back button is hidden, and the same flag picks the
        // app-exit label for exitLabel below.
        if (!ToolIconLoader.isReady) {
            this.backButton.setVisibility(View.GONE);
        }

        // Must run before the adapter is built, because the adapter receives the collageIds list
        // that this call creates.
        this.loadCollages("collages_");

        this.adapter = new CollageAdapter(this.getApplicationContext(), this.collageIds);
        this.adapter.setClickListener(this);
        this.collageGridView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 4));
        this.collageGridView.setAdapter(this.adapter);

        ToolIconLoader iconLoader = new ToolIconLoader();
        // An empty string means nothing is missing; any other text is shown as-is in a one-button
        // dialog.
        String missingResourceInfo = iconLoader.findMissingResources(this.getApplicationContext());
        if (!missingResourceInfo.equals("")) {
            new AlertDialog.Builder(this)
                    .setMessage(missingResourceInfo)
                    .setNeutralButton("OK", this.noOpListener)
                    .show();
        }

        if (ToolIconLoader.isReady) {
            this.exitLabel = getString(R.string.cms_back);
        } else {
            this.exitLabel = getString(R.string.cms_app_exit);
        }
        // An indicator is created only when icons are not ready and no splash has finished yet;
        // otherwise the loading container, if the layout has one, is hidden.
        if (!ToolIconLoader.isReady && !AppState.splashDone) {
            // initialise loading indicator
            this.loadingIndicator = new LoadingAnimator((RelativeLayout) findViewById(R.id.loadingContainerR),
                    getResources().getIdentifier("android_v", "drawable", getPackageName()));

        } else if (findViewById(R.id.loadingContainerR) != null ) {
            findViewById(R.id.loadingContainerR).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingFinished() {
        // AppState.splashDone is set only when an indicator actually ran.
        if (this.loadingIndicator != null) {
            this.loadingIndicator.stop();
            AppState.splashDone = true;
        }
    }

    // collects the drawables whose field names start with the given prefix
    public void loadCollages(String prefix) {
        // Reflection over the generated R.drawable class; getFields returns fields in no
        // particular order, so the grid order is whatever reflection yields.
        Field[] fields = R.drawable.class.getFields();
        if (this.collageIds != null) {
            this.collageIds.clear();
        } this.collageIds = new ArrayList<>();
        if (this.collageNames != null) {
            this.collageNames.clear();
        } this.collageNames = new ArrayList<>();
        for (Field field : fields) {
            if (field.getName().startsWith(prefix)) {
                // Example: with prefix "collages_", a drawable named collages_3 matches and its id
                // is resolved by name, while collage_3 is skipped. Names and ids are added
                // together so both lists keep the same indexes.
                int resId = getResources().getIdentifier(field.getName(), "drawable", getPackageName());
                this.collageNames.add(field.getName());
                this.collageIds.add(resId);
            }
        }
    }

    @Override
    public void onItemSelected(int itemId) {
        // The id received from the adapter becomes the frame for the next collage, and the gallery
        // is limited to four photos before it is opened.
        AppState.getInstance().frameResId = itemId;
        NewMainActivity.maxSelection = 4;
        this.targetClass = NewCollageGallery.class;
        this.checkStoragePermission();
    }

    public void checkStoragePermission() {
        // Request code 102 is shared by the permission callback and the
        // settings round trip.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives asynchronously in onRequestPermissionsResult under the same code
            // 102.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        } else {
            startGallery(this.targetClass);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, does nothing.
        if (grantResults.length <= 0)
            ;
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 102) {
                startGallery(this.targetClass);
            }
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED && requestCode == 102) {
            // A rationale is offered when the system still allows asking again, so "yes" simply
            // repeats the request. Otherwise a second prompt would not appear, so the user is sent
            // to the app's settings page instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_gallery));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ChoseCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_storage_gallery_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", ChoseCollageActivity.this.getPackageName(), null));
                        // Started for a result so that, on return, onActivityResult checks the
                        // permission again.
                        ChoseCollageActivity.this.startActivityForResult(intent, 102);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The grant is checked directly rather than through resultCode, because the settings
        // screen reports no result of its own.
        if (requestCode == 102
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startGallery(this.targetClass);
        }
    }

    @Override
    public void onBannerLoaded(String tag) {
        // The banner is fetched by its configured name and placed only when both it and the
        // container exist; removeAllViews keeps repeated loads from stacking banners.
        ViewGroup banner = CmsConfig.getBanner(this, getString(R.string.cms_banner));
        if (banner != null && adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(banner);
            adContainer.setVisibility(View.VISIBLE);
        }
        super.onBannerLoaded(tag);
    }

    @Override
    public void onBannerFailed(String tag) {
        if (adContainer != null)
            adContainer.setVisibility(View.GONE);
    }

    private void startGallery(Class<?> cls) {
        Intent switchActivityIntent = new Intent(this, cls);
        // Marks the gallery launch as a fresh start, and forwards path_share from this activity's
        // intent only when it was given.
        switchActivityIntent.putExtra("startNewActivity", true);
        String path_share = getIntent().getStringExtra("path_share");
        if (path_share != null) {
            switchActivityIntent.putExtra("path_share", path_share);
        }
        // Puts a reference to this activity in the shared AppState singleton before the gallery is
        // launched.
        AppState.getInstance().choseCollageActivity = this;
        startActivity(switchActivityIntent);
    }

    /**
     * A back press while an interstitial is showing is swallowed until backPressedOnce is set; a
     * later press finishes directly. Otherwise the flag is set and the exit interstitial is tried,
     * finishing at once only if none was shown. That early return also skips the AppState.splashDone
     * reset below.
     */
    @Override
    public void onBackPressed() {
        // Set on every back press, including the one that is swallowed below.
        AppState.needsRefresh = true;
        if (CmsConfig.isInterstitialShowing()) {
            if (!this.backPressedOnce) {
                return;
            }
            finish();
        } else {
            this.backPressedOnce = true;
            if (!CmsConfig.showInterstitial(this, this.exitLabel)) {
                finish();
            }
        }
        if (!ToolIconLoader.isReady) {
            AppState.splashDone = false;
        }
    }

    @Override
    public void onInterstitialClosed(String tag) {
        // Only the exit interstitial, and only after a back press, finishes the activity; other
        // interstitials closing leave it open.
        if (tag.equalsIgnoreCase(this.exitLabel) && backPressedOnce) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // isFinishing separates a final stop from going to the background, so the lists survive
        // while the gallery is on top.
        if (isFinishing()) {
            releaseCollages();
        }
        super.onStop();
    }

    /**
     * The lists are emptied rather than set to null, so code still holding them, such as the
     * adapter, sees empty lists.
     */
    public void releaseCollages() {
        if (!this.collectionsCleared) {
            if (this.collageIds != null) {
                this.collageIds.clear();
            }
            if (this.collageNames != null) {
                this.collageNames.clear();
            }
            this.collectionsCleared = true;
        }
    }
}
