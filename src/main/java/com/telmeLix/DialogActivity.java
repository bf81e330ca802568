/*
 * Shows a full-screen picker over the editor that offers either solid colors or pattern textures
 * in a grid, with two tabs to switch between them. The starting mode comes from
 * EraseState.bufferLeft in onCreate. The first window focus change starts LoadTask, which swaps
 * the adapter's items on a worker thread and reattaches the adapter when done. Tapping a cell
 * either applies the choice to the collage editor through AppState and preferences or, with no
 * editor set, records it in EraseState, then finishes with RESULT_OK. Native ad items arrive
 * through onNativeLoaded and widen some grid cells to a full row, while onStop frees thumbnails
 * and rearms the first-launch load.
 */
package com.telmeLix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsActivity;
import com.melteVan.CmsConfig;
import com.melteVan.models.CmsItem;
import com.telmeLix.adapters.DialogAdapter;
import com.telmeLix.customComponents.PickerDialog;
import com.telmeLix.customComponents.PickerItem;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.eraser.EraseState;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DialogActivity extends CmsActivity {
    RecyclerView recyclerView;
    DialogAdapter adapter;
    Context context;
    LinearLayout bottomContainer;
    RelativeLayout head;
    ImageView palleteButton;
    ImageView patternButton;
    LinearLayout palleteLayout;
    LinearLayout patternLayout;
    ImageView backButton;
    ImageView cancelButton;
    EditorActivity editor;

    public boolean itemSelected = false;
    int type;
    /**
     * True until the first window focus change has sized the grid padding and started LoadTask;
     * onStop sets it back so returning to the screen loads again.
     */
    boolean firstLaunch;
    boolean needsTextures;
    /**
     * True shows colors in six columns, false shows patterns in four; it decides both the grid
     * shape and which branch a tap takes.
     */
    boolean paletteMode;
    /**
     * Static, so the last tapped position outlives this activity and is shared by every instance.
     */
    static int selectedIndex = -1;

    public ArrayList<Integer> textureIds;
    public ArrayList<String> textureNames;
    ArrayList<Bitmap> bitmaps;
    public ArrayList<CmsItem> items;

    public ImageView progressBar;

    GridLayoutManager layoutManager;


    /**
     * Handles a tap on a grid cell; every path ends by setting RESULT_OK and finishing, and it
     * returns true to mark the tap as handled.
     */
    DialogAdapter.DialogItemListener itemClickListener = new DialogAdapter.DialogItemListener() {
        @Override
        public boolean onItemClicked(PickerItem item, int position) {
            selectedIndex = position;
            itemSelected = true;

            if (paletteMode) {
                if (editor != null) {
                    // With an editor present the color is painted on the editor's center
                    // container, kept in AppState, saved as a string under BackGroundkey, and any
                    // pattern selection is switched off.
                    EditorActivity.centerContainer.setBackgroundColor(item.color);
                    editor.bgRemoved = true;
                    AppState.backgroundColor = item.color;

                    PreferenceStore.getInstance(getApplicationContext()).putString(
                            "BackGroundkey",
                            String.valueOf(AppState.backgroundColor)

                    );
                    ((CollageEditorActivity)editor).applyDefaultFrame();
                    AppState.patternSelected = false;
                } else {
                    // Without an editor the choice goes to EraseState: bufferLeft 0 marks a color
                    // and bufferRight holds it.
                    EraseState.bufferLeft = 0;
                    EraseState.bufferRight = item.color;
                }
            } else {
                if (editor != null) {
                    ((CollageEditorActivity)editor).setFrameBackground(item.patternId);
                    AppState.selectedPatternId = item.patternId;
                    AppState.patternSelected = true;
                } else {
                    // bufferLeft 1 marks a pattern, and the pattern id goes to bufferBottom rather
                    // than bufferRight.
                    EraseState.bufferLeft = 1;
                    EraseState.bufferBottom = item.patternId;
                }
            }

            setResult(RESULT_OK);
            finish();
            return true;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.custom_dialog);

        progressBar = (ImageView) findViewById(R.id.progressBar);

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // Defaults to 0 when the extra is absent; the value reaches the adapter and
            // ToolIconLoader to choose which item set loads.
            type = startingIntent.getIntExtra("type", 0);
        }

        AppState.isDialogOpen = true;

        context = this;
        editor = null;
        firstLaunch = true;
        needsTextures = true;
        // Reopens on the tab last used, since the tap handler writes bufferLeft 1 for patterns and
        // 0 for colors.
        paletteMode = (EraseState.bufferLeft != 1);
        // initViews reads context and paletteMode, so both must be set above it.
        initViews();

        hideSystemUi();
        if (findViewById(R.id.root) != null) {
            // Dims what lies behind the dialog with a translucent dark backdrop.
            findViewById(R.id.root).setBackgroundColor(Color.parseColor("#AA000000"));
        }
    }

    public void hideSystemUi() {
        // The low-profile flag is only applied on API 14 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Views have no size yet in onCreate, so padding waits for focus, after layout. Example: a
        // 500 px header gives a top padding of (int)(500 × 0.092) = 46 px, and the bottom padding
        // equals the tab bar's height.
        if (firstLaunch) {
            int topPadding = (int) (head.getHeight() * 0.092f);
            recyclerView.setPadding(0, topPadding, 0, palleteLayout.getHeight());
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting on the serial default executor.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
            } else {
                new LoadTask().execute((Boolean[]) null);
            }
            firstLaunch = false;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Replaces the ad list; the adapter rebuilds its view types before notifyDataSetChanged, since
     * cell kinds depend on where ads fall.
     */
    public void setItems(ArrayList<CmsItem> items) {
        this.items = items;
        if (adapter != null) {
            adapter.ads = items;
            adapter.buildViewTypes();
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * Gives cells one column but widens some to a full row when the adapter holds ads; position 0
     * always stays one column. Example: with six columns the cycle is 18, so positions 18, 37 and
     * 56 fill the row.
     */
    private void configureSpanSizes() {
        if (layoutManager != null) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null || adapter.ads == null || adapter.ads.size() <= 0 || position == 0) {
                        return 1;
                    }
                    int cycle = layoutManager.getSpanCount() * 3;
                    boolean shouldShowAd = isEveryNth(position, cycle);
                    if (shouldShowAd) {
                        com.immersion.content.Logger.log("TAGG", "" + position);
                    }
                    return shouldShowAd ? layoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * True when position + 1 is a multiple of n + 1, so the first hit is position n and later ones
     * come every n + 1 positions.
     */
    private boolean isEveryNth(int position, int n) {
        return ((position + 1) % (n + 1)) == 0;
    }


    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.dialogGridView);

        // Each mode builds its own GridLayoutManager and mirrors the column count into
        // PickerDialog.spanCount; LoadTask.onPreExecute repeats this on every load.
        if (paletteMode) {
            layoutManager = new GridLayoutManager(getApplicationContext(), 6);

            configureSpanSizes();

            recyclerView.setLayoutManager(layoutManager);
            PickerDialog.spanCount = 6;
        } else {
            layoutManager = new GridLayoutManager(getApplicationContext(), 4);
            configureSpanSizes();
            recyclerView.setLayoutManager(layoutManager);
            PickerDialog.spanCount = 4;
        }

        // items may still be null here; onNativeLoaded can later supply ads through setItems.
        adapter = new DialogAdapter(context, type, true, items, itemClickListener);
        recyclerView.setAdapter(adapter);

        head = (RelativeLayout) findViewById(R.id.head);
        bottomContainer = (LinearLayout) findViewById(R.id.bottomContainer);
        palleteLayout = (LinearLayout) findViewById(R.id.palleteLayout);
        palleteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));
        patternLayout = (LinearLayout) findViewById(R.id.patternLayout);
        patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));

        palleteButton = (ImageView) findViewById(R.id.palleteButton);
        palleteButton.setBackgroundResource(context.getResources().getIdentifier("text_color_tab", "drawable", context.getPackageName()));

        palleteLayout.setOnClickListener(clickListener);

        patternButton = (ImageView) findViewById(R.id.patternButton);
        patternButton.setBackgroundResource(context.getResources().getIdentifier("pattern_tab", "drawable", context.getPackageName()));
        patternLayout.setOnClickListener(clickListener);

        backButton = (ImageView) head.findViewById(R.id.backButton);
        backButton.setOnClickListener(clickListener);

        cancelButton = (ImageView) head.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(clickListener);

        // Fills textureIds from drawables named with the frame_texture_ prefix; with none found,
        // the whole tab bar is hidden and only the current mode's grid remains.
        if (needsTextures) {
            loadTextures("frame_texture_");
            if (textureIds.size() == 0) {
                bottomContainer.setVisibility(View.GONE);
            } else {
                // The active tab is shown by clearing its background to transparent (color 0)
                // while the other keeps its button drawable.
                if (paletteMode) {
                    palleteLayout.setBackgroundColor(0);
                    patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));
                } else {
                    patternLayout.setBackgroundColor(0);
                    palleteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));
                }


                bottomContainer.setVisibility(View.VISIBLE);
                palleteButton.setVisibility(View.VISIBLE);
                patternButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                needsTextures = false;
            }
            needsTextures = false;
        }
    }

    public boolean loading = false;

    /**
     * Back and cancel finish without a result; a tab tap hides the grid, marks the tab, switches
     * paletteMode and starts a new LoadTask. Tab taps return early while loading is true, so a tab
     * cannot start a second task while one is running.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.backButton || v.getId() == R.id.cancelButton) {
                finish();
            } else if (v.getId() == R.id.palleteLayout) {
                if (loading) {
                    return;
                }

                recyclerView.setVisibility(View.GONE);

                palleteLayout.setBackgroundColor(0);
                patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));

                paletteMode = true;

                /* Start loading */
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
                } else {
                    new LoadTask().execute((Boolean[]) null);
                }

            } else if (v.getId() == R.id.patternLayout) {
                if (loading) {
                    return;
                }
                recyclerView.setVisibility(View.GONE);
                patternLayout.setBackgroundColor(0);
                palleteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));

                paletteMode = false;

                /* Start loading */
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
                } else {
                    new LoadTask().execute((Boolean[]) null);
                }
            }
        }
    };

    /**
     * Collects the drawables whose names start with the given prefix and
     * stores their ids in textureIds and their names in textureNames.
     */
    public void loadTextures(String prefix) {
        // Reflection lists the public fields of R.drawable; each name with the prefix is resolved
        // again by name through getIdentifier, and ids and names are stored at matching indexes in
        // the order getFields returns.
        final Field[] drawableFields = R.drawable.class.getFields();
        textureIds = new ArrayList<Integer>();
        textureNames = new ArrayList<String>();

        for (Field field : drawableFields) {
            if (field.getName().startsWith(prefix)) {
                drawableFields[0].getGenericType().toString();
                int resourceID = context.getResources().getIdentifier(field.getName(), "drawable", context.getPackageName());
                textureNames.add(field.getName());
                textureIds.add(resourceID);
            }
        }
    }

    @Override
    public void onStop() {
        AppState.isDialogOpen = false;
        AppState.isActive = false;
        if (editor != null) {
            if (EditorActivity.currentTool == AppState.TOOL_PHOTO) {
                if (AppState.pendingOperation == 0) {
                    if (AppState.pendingOperation == 0) {
                        editor.showDefaultMenu();
                    }
                }
            }
        }
        // The grid drops the adapter first so no cell binds a thumbnail after it is recycled
        // below.
        recyclerView.setAdapter(null);
        // The next focus change loads the items again, as on the first launch.
        firstLaunch = true;
        // Each thumbnail is recycled and its slot nulled but kept, while each item has its payload
        // released before the item list is cleared.
        if (adapter.thumbnails != null) {
            for (int i = 0; i < adapter.thumbnails.size(); ++i) {
                if (adapter.thumbnails.get(i) != null) {
                    adapter.thumbnails.get(i).recycle();
                    adapter.thumbnails.set(i, null);
                }
            }
        }
        if (adapter.items != null) {
            for (int i = 0; i < adapter.items.size(); ++i) {
                if (adapter.items.get(i) != null) {
                    adapter.items.get(i).payload = null;
                    adapter.items.set(i, null);
                }
            }
            adapter.items.clear();
        }
        super.onStop();
    }


    @Override
    public void onNativeLoaded(String locationId) {
        // Reacts only to the location id matching the cms_native string; the ads are copied into
        // AppState's shared list and shown in the grid when the adapter exists and the network is
        // up.
        if (locationId.equalsIgnoreCase(getString(R.string.cms_native))) {
            items = CmsConfig.getNativeAds(this, locationId);
            if (items != null) {
                AppState.getInstance().cmsItems.clear();
                AppState.getInstance().cmsItems.addAll(items);
                if (adapter != null && UIApplication.isNetworkAvailable(getApplicationContext())) {
                    setItems(items);
                }
            }
        }
    }

    /**
     * Runs one load: onPreExecute on the UI thread, loadItems on a worker thread, then
     * onLoadFinished back on the UI thread. Every first focus and every tab switch starts a fresh
     * instance.
     */
    public class LoadTask extends AsyncTask<Boolean, Integer, Boolean> {
        ArrayList<PickerItem> items;
        GpuImageProcessor filter;
        Bitmap bitmap;

        @Override
        protected Boolean doInBackground(Boolean... args) {
            return loadItems(args);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoadFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        protected void updateProgress(Integer... progress) {
            /* Override to use */
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {
            // Stays true until onLoadFinished, blocking tab taps meanwhile.
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_picture);
            // The spin repeats 200 times rather than forever; onLoadFinished stops it with
            // clearAnimation.
            rotation.setRepeatCount(200);
            progressBar.startAnimation(rotation);
            // The list lets go of the adapter while the task swaps its data; onLoadFinished sets
            // it again.
            recyclerView.setAdapter(null);
            // A new layout manager with its own span lookup is built because the column count
            // follows the mode: four for patterns, six for colors.
            if (!paletteMode) {
                layoutManager = new GridLayoutManager(getApplicationContext(), 4);
                configureSpanSizes();
                recyclerView.setLayoutManager(layoutManager);
                PickerDialog.spanCount = 4;
            } else {
                layoutManager = new GridLayoutManager(getApplicationContext(), 6);
                configureSpanSizes();
                recyclerView.setLayoutManager(layoutManager);
                PickerDialog.spanCount = 6;
            }
            super.onPreExecute();
        }

        /**
         * Runs on the worker thread. Items come from ToolIconLoader for the current type and mode;
         * thumbnails are rendered only for patterns and kept in the outer bitmaps field. The
         * adapter's lists are swapped while it is detached from the grid.
         */
        protected Boolean loadItems(Boolean... args) {
            ToolIconLoader toolLoader = new ToolIconLoader();
            items = toolLoader.getItems(type, getApplicationContext(), paletteMode);

            if (!paletteMode) {
                bitmaps = toolLoader.renderThumbnails(items, type, filter);

            }
            adapter.mode = type;
            adapter.useTextColor = paletteMode;
            // A failure while swapping is printed and swallowed, and the task still reports true.
            try {
                adapter.items.clear();
                adapter.clearThumbnails();
                adapter.thumbnails = bitmaps;
                adapter.updateItems(items);
            } catch (Exception e) {

                e.printStackTrace();
            }

            return true;
        }

        /**
         * Runs on the UI thread: stops the spinner, recycles the task's own bitmap if set, shows
         * the grid, clears loading and reattaches the adapter so it binds the new data.
         */
        protected void onLoadFinished(Boolean result) {
            progressBar.setVisibility(View.GONE);
            progressBar.clearAnimation();
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;

            recyclerView.setVisibility(View.VISIBLE);

            loading = false;

            recyclerView.setAdapter(adapter);
            recyclerView.invalidate();
        }

        @Override
        protected void onCancelled() {
            progressBar.setVisibility(View.GONE);
        }
    }
}
