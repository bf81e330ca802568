/*
 * A collage picker that turns a frame image into photo slots and fills them from gallery picks. On
 * the first window focus change it decodes the frame named by AppState.frameResId and flood-fills
 * each transparent region into its own mask bitmap. It then limits the picker and a horizontal
 * indicator strip to that slot count. Each new pick is clipped into the first empty slot with
 * SRC_IN. A clear empties the slot holding that path, and tapping an indicator empties its slot
 * and deselects the photo in the picker. Confirming sends the per-slot path list to
 * CollageEditorActivity, and releaseResources recycles the held bitmaps once.
 */
package com.telmeLix.galleries;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.CollageEditorActivity;
import com.telmeLix.adapters.IndicatorAdapter;
import com.telmeLix.helpers.bounds.BoundsState;
import com.telmeLix.helpers.fill.FloodFiller;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;

import java.util.ArrayList;

public class NewCollageGallery extends NewMainActivity implements IndicatorAdapter.OnIndicatorClickListener {

    private RecyclerView indicatorsList;
    IndicatorAdapter adapter;
    /**
     * Holds one entry per slot, in slot order. An empty string marks an empty slot, and that empty
     * string is what returnSelectedImages sends for the slot.
     */
    public ArrayList<String> selectedPaths;

    /**
     * Runs parallel to selectedPaths but is emptied only by onItemClick. It supplies the path to
     * deselect in the picker when a slot's indicator is tapped.
     */
    public ArrayList<String> itemPaths;
    /**
     * A static list of slot masks, one per kept region. A slot is reset to empty by writing its
     * mask back into adapter.bitmaps.
     */
    public static ArrayList<Bitmap> collageBitmaps = null;
    public Point seedPoint;
    FloodFiller floodFill;
    int[] pixelBuffer;
    boolean slotsPending = true;
    Bitmap tempBitmap = null;
    /**
     * True for a slot that holds a photo. addToSelection fills the first slot whose flag is false.
     */
    ArrayList<Boolean> selectedFlags;
    Bitmap sourceBitmap = null;
    Bitmap maskBitmap = null;
    Paint paint;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
         // Assigned before super.onCreate. Moving it after that call would leave the parent
         // running with the previous layoutId.
         layoutId = R.layout.activity_new_collage_gallery;

        super.onCreate(savedInstanceState);



        indicatorsList = (RecyclerView) findViewById(R.id.indicatorsListView);
        indicatorsList.setLayoutManager(new LinearLayoutManager(
                getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

        findViewById(R.id.infoTextView).setVisibility(View.GONE);


        // Both path lists start empty. initViews adds one "" per kept region, so each list has the
        // same length as collageBitmaps.
        selectedPaths = new ArrayList<>();

        itemPaths =  new ArrayList<>();



    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Slot detection runs on the first focus change, not in onCreate. slotsPending keeps it
        // from repeating on later focus changes.
        if (slotsPending) {
            slotsPending = false;
            initViews();
        }
    }

    private void initViews() {
         indicatorsList.setLayoutManager(new LinearLayoutManager(
                getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

        // If the frame decode returns null, the method leaves before collageBitmaps, the flags,
        // maxSelection or the adapter are set. In that case no slots exist and addToSelection
        // returns at once.
        sourceBitmap = ToolIconLoader.decodeSampledResource(getResources(),AppState.getInstance().frameResId,400,400);
        if (null == sourceBitmap) {
            return;
        }
        collageBitmaps = new ArrayList<>();
        selectedFlags = new ArrayList<>();
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // BoundsState.width and height hold the frame size. addToSelection decodes
        // picked photos at this same size.
        BoundsState.width = sourceBitmap.getWidth();
        BoundsState.height = sourceBitmap.getHeight();
        // The frame's pixels are copied once into a shared ARGB int array, so isTransparent can
        // test any pixel by the index y * width + x.
        BoundsState.buffer = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
        sourceBitmap.getPixels(BoundsState.buffer, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        // Holds one flag per pixel. Opaque pixels are flagged as the scan passes them, and a
        // transparent pixel starts a new fill only while its flag is still false.
        BoundsState.visited = new boolean[BoundsState.buffer.length];
        for (int i = 0; i < BoundsState.visited.length; i++) {
            BoundsState.visited[i] = false;
        }
        // every transparent region of the frame larger than 10 pixels becomes one collage slot
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                if (isTransparent(y * sourceBitmap.getWidth() + x)) {
                    if (!BoundsState.visited[y * sourceBitmap.getWidth() + x]) {
                        // Each seed gets a fresh full-frame ARGB_4444 mask and pixel buffer, so
                        // every region is filled into a bitmap of its own, the same size as the
                        // frame.
                        maskBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_4444);
                        seedPoint = new Point(x, y);
                        pixelBuffer = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
                        // The fill starts at the seed point with BLACK and RED as its colour
                        // arguments. Its filledCount decides whether the region is kept.
                        floodFill = new FloodFiller(null, null, maskBitmap, seedPoint, Color.BLACK, Color.RED, pixelBuffer, true);
                        // Regions of 10 pixels or fewer make no slot. For example, a 3x3 hole of 9
                        // pixels is dropped, while a 4x3 hole of 12 pixels is kept. Each kept
                        // region appends to all four lists together, which keeps them
                        // index-aligned.
                        if (floodFill.filledCount > 10) {
                            selectedPaths.add("");
                            itemPaths.add("");
                            collageBitmaps.add(maskBitmap);
                            selectedFlags.add(false);
                        }
                    }
                } else
                    BoundsState.visited[y * sourceBitmap.getWidth() + x] = true;
            }
        }
        // The picker may hold as many photos as there are slots. For example, with 3 kept regions,
        // at most 3 images can be picked.
        maxSelection = selectedPaths.size();
        pickView.setMaxSelected(maxSelection);
        adapter = new IndicatorAdapter(this, collageBitmaps);
        adapter.setListener(this);
        indicatorsList.setAdapter(adapter);
        // The pixel and visited buffers are released after scanning. width and height are kept for
        // later decoding.
        BoundsState.buffer = null;
        BoundsState.visited = null;
        // A shared image path is picked right away. If the picker cannot select it,
        // loadSharedImage is called instead.
        if (sharePath != null && !sharePath.equals("")) {
            if (!pickView.selectImage(sharePath))
                loadSharedImage();
        }
        indicatorsList.setBackgroundColor(Color.parseColor("#7f000000"));

    }



    /**
     * Tests the alpha byte of the ARGB pixel at index i. For example, 0x00FF0000 has alpha 0 and
     * counts as transparent, while 0x01FF0000 does not. It is valid only during initViews, while
     * BoundsState.buffer is set.
     */
    protected boolean isTransparent(int i) {
        return ((BoundsState.buffer[i] >>> 24) & 0xff) == 0;
    }

    @Override
    protected void returnSelectedImages() {
        // The photos come from selectedPaths in slot order rather than from pickView, so an empty
        // slot keeps its place as "". For example, slots [a, "", c] give a three-element array
        // with "" in the middle.
        resultIntent = new Intent(NewCollageGallery.this, CollageEditorActivity.class);
        AppState.getInstance().collageGallery = this;
        ArrayList<String> all_path = selectedPaths;
        String[] photos = new String[all_path.size()];
        for (int i = 0; i < photos.length; i++)
            photos[i] = all_path.get(i);
        AppState.selectedPaths = photos;
        if (resultIntent != null) {
            resultIntent.putExtra("all_path", photos);
            setResult(Activity.RESULT_OK, resultIntent);
            if (getStartNewActivity())
                startActivity(resultIntent);
        }
    }

    @Override
    public void onSelectionChanged(String selectedImage) {
        addToSelection(selectedImage);
    }

    private void addToSelection(String path) {
        // A null list means there are no slots, and the pick is ignored.
        if (null == collageBitmaps)
            return;
        for (int i = 0; i < collageBitmaps.size(); i++) {
            // Only the first slot whose flag is false is filled, and the break at the end stops
            // after it. If every flag is true, the pick lands in no slot.
            if (!selectedFlags.get(i)) {
                // Uses the frame dimensions that initViews stored in BoundsState as the decode
                // size.
                tempBitmap = ToolIconLoader.decodeSampledBitmap(path, BoundsState.width, BoundsState.height);
                if(collageBitmaps.get(i) == null || collageBitmaps.get(i).isRecycled()){
                    Log.i("RECYCLE","onClick");
                    return;
                }
                // The mask is copied as a mutable bitmap, so drawing on it leaves the stored mask
                // intact for later resets.
                Bitmap dstBitmap = collageBitmaps.get(i).copy(collageBitmaps.get(i).getConfig(), true);
                Canvas canvas = new Canvas(dstBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(false);
                // With SRC_IN the photo appears only where the mask copy is non-transparent, which
                // clips it to this slot's region. The identity Matrix draws it unscaled from the
                // top-left corner.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                if(tempBitmap != null && !tempBitmap.isRecycled()){
                    canvas.drawBitmap(tempBitmap.copy(tempBitmap.getConfig(), true), new Matrix(), paint);
                }else{
                    Log.i("RECYCLE","onClick drawBitmap");
                    // On a failed decode the slot stays empty and its flag stays false.
                    return;
                }
                // The clipped copy becomes the indicator image shown for slot i.
                adapter.bitmaps.set(i, dstBitmap);
                if(tempBitmap != null && !tempBitmap.isRecycled()) {
                    tempBitmap.recycle();
                    tempBitmap = null;
                }

                selectedFlags.set(i, true);
                selectedPaths.set(i, path);
                adapter.notifyItemChanged(i);
                indicatorsList.smoothScrollToPosition(i);
                // OK appears only when no slot path is empty. For example, with 3 slots holding
                // [a, b, ""], it stays hidden until the third pick.
                boolean allSelected = true;
                for (int j = 0; j < collageBitmaps.size(); j++) {
                    if (selectedPaths.get(j).equals("")) {
                        allSelected = false;
                        break;
                    }
                }
                if (allSelected)
                    galleryOkButton.setVisibility(View.VISIBLE);
                // itemPaths records the same path, so onItemClick can later deselect it in the
                // picker.
                itemPaths.set(i, path);
                break;
            }
        }
    }

    private void removeFromSelection( String path) {
        // OK is hidden for any clear, even when the path matches no slot.
        galleryOkButton.setVisibility(View.GONE);
        if (path != null ) {
            for (int i = 0; i < collageBitmaps.size(); i++) {
                // Only the first slot holding this path is emptied, and its itemPaths entry is
                // left as it is.
                if (selectedPaths.get(i) != null && path.equals(selectedPaths.get(i))) {
                    adapter.bitmaps.set(i, collageBitmaps.get(i));
                    adapter.notifyItemChanged(i);
                    selectedPaths.set(i, "");
                    selectedFlags.set(i, false);
                    galleryOkButton.setVisibility(View.GONE);
                    break;
                }

            }
        }
    }

    @Override
    public void onSelectionCleared(String selectedImage) {
        super.onSelectionCleared(selectedImage);
        removeFromSelection(selectedImage);
    }


    /**
     * Empties the tapped slot and, if it held a photo, passes that path to pickView.deselectImage.
     */
    @Override
    public void onItemClick(int pos) {
        selectedPaths.set(pos, "");
        String selectedItem = itemPaths.get(pos);
        if (!selectedItem.equals(""))
            pickView.deselectImage(selectedItem);
        selectedFlags.set(pos, false);
        itemPaths.set(pos, "");
        // The tapped slot's indicator goes back to the bare mask.
        adapter.bitmaps.set(pos, collageBitmaps.get(pos));
        adapter.notifyItemChanged(pos);
        selectedPaths.set(pos, "");
        galleryOkButton.setVisibility(View.GONE);
        selectedFlags.set(pos, false);
    }

    @Override
    public void releaseResources(){
        // cleanedUp makes this run only once, so a second call does nothing.
        if(!cleanedUp){
            if(collageBitmaps != null){
                for (int i = 0; i < collageBitmaps.size(); i++) {
                    if (collageBitmaps.get(i) != null && !collageBitmaps.get(i).isRecycled()) {
                        collageBitmaps.get(i).recycle();
                        collageBitmaps.set(i, null);
                    }
                }
                // The static list ends up empty rather than null, so a later addToSelection loops
                // over zero slots.
                collageBitmaps.clear();
                collageBitmaps = null;
                collageBitmaps = new ArrayList<>();
            }
            // The adapter's displayed bitmaps, including the clipped copies, are recycled too, and
            // its list is replaced with an empty one.
            if(adapter != null && adapter.bitmaps != null){
                for (int i = 0; i < adapter.bitmaps.size(); i++) {
                    if (adapter.bitmaps.get(i) != null && !adapter.bitmaps.get(i).isRecycled()) {
                        adapter.bitmaps.get(i).recycle();
                        adapter.bitmaps.set(i, null);
                    }
                }
                adapter.bitmaps.clear();
                adapter.bitmaps = null;
                adapter.bitmaps = new ArrayList<>();
            }
            if (tempBitmap != null && !tempBitmap.isRecycled() ) {
                tempBitmap.recycle();
                tempBitmap = null;
            }
            if (null != maskBitmap)
                maskBitmap.recycle();
            maskBitmap = null;
            if (null != sourceBitmap)
                sourceBitmap.recycle();
            sourceBitmap = null;
            cleanedUp = true;
        }
    }
}
