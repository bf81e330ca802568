/*
 * Runs a picker grid, with inherited native ad rows, in one of two ways chosen by useTextColor.
 * With the flag set, each cell is a colour swatch composed from the thumb_mask drawable and is
 * checked when its colour equals AppState.backgroundColor. Without it, each cell shows the bitmap
 * at the same index in thumbnails and is checked when its patternId is the selected pattern.
 * Callers load items with updateItems and keep thumbnails aligned by index, and taps go to the
 * DialogItemListener with the item and its index.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.models.CmsItem;
import com.telmeLix.customComponents.PickerDialog;
import com.telmeLix.customComponents.PickerItem;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

public class DialogAdapter extends NativeAdAdapter {

    Context context2;

    private LayoutInflater inflater2;
    DialogItemListener listener;

    public int mode;

    /**
     * Items in display order, indexed by the ad-adjusted position that bind computes.
     */
    public ArrayList<PickerItem> items;
    /**
     * Thumbnails by item index for the non-colour path; clearThumbnails recycles every non-null
     * entry.
     */
    public ArrayList<Bitmap> thumbnails;
    public int selectedId = -1;
    /**
     * Picks the layout inflated in onCreateViewHolder and also the path taken in bind.
     */
    public boolean useTextColor = false;

    FrameLayout.LayoutParams frameParams;
    RelativeLayout.LayoutParams itemParams;


    int screenWidth;

    Bitmap maskBitmap;
    Bitmap resultBitmap;
    Bitmap background;


    public DialogAdapter(Context context, int mode, boolean textColor, ArrayList<CmsItem> ads, DialogItemListener listener) {
        super(context, ads);

        items = new ArrayList<PickerItem>();

        context2 = context;
        this.listener = listener;
        this.mode = mode;
        useTextColor = textColor;
        inflater2 = LayoutInflater.from(context2);
        thumbnails = new ArrayList<Bitmap>();
        screenWidth = context2.getResources().getDisplayMetrics().widthPixels;
        // Each cell takes 92% of an equal share of the screen width, e.g. a 1080 px screen with a
        // spanCount of 4 gives (int) (270 * 0.92) = 248 px.
        itemSize = (int) (screenWidth / PickerDialog.spanCount * 0.92f);

        frameParams = new FrameLayout.LayoutParams(itemSize, itemSize);
        itemParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        itemParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // items is empty at this point, so adCount is 0 until updateItems runs.
        adCount = items.size();
        adInterval = PickerDialog.spanCount * 3 + 1;
        updateLayoutParams();
    }

    /**
     * After this, the non-colour path must not bind until thumbnails is refilled, since bind reads
     * thumbnails.get(position).
     */
    public void clearThumbnails() {

        if (thumbnails != null) {
            for (int i = 0; i < thumbnails.size(); i++) {
                if (thumbnails.get(i) != null) {
                    thumbnails.get(i).recycle();
                }
            }
            thumbnails.clear();
        }
    }

    /**
     * Replaces the contents of the same list and sets adCount from the new size before
     * buildViewTypes rebuilds the inherited view types; thumbnails is left for the caller to
     * realign.
     */
    public void updateItems(ArrayList<PickerItem> values) {
        items.clear();
        items.addAll(values);
        adCount = items.size();
        adInterval = PickerDialog.spanCount * 3 + 1;
        buildViewTypes();
    }

    @Override
    public BaseAdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a picker cell; any other type is a native ad row, at least a full row of
        // cells wide.
        if (viewType == 0) {
            DialogHolder dialogHolder;

            if (!useTextColor)
                dialogHolder = new DialogHolder(inflater2.inflate(R.layout.item_dialog,
                        parent, false));
            else
                dialogHolder = new DialogHolder(inflater2.inflate(R.layout.item_dialog_text_color,
                        parent, false));

            return dialogHolder;
        } else {
            View nativeView = inflater2.inflate(R.layout.native_item_dialog, parent, false);
            nativeView.setMinimumWidth(itemSize * PickerDialog.spanCount);
            return new NativeAdViewHolder(nativeView);
        }

    }

    /**
     * Recomputes the cell size and, only when the root's layout width differs from it, writes it
     * into the shared frameParams and itemParams and reapplies them to the root and its direct
     * children.
     */
    private void resizeItems(View v) {
        int tmpSize = (int) (screenWidth / PickerDialog.spanCount * 0.92f);
        if (tmpSize != v.getLayoutParams().width) {
            itemSize = tmpSize;
            frameParams.width = itemSize;
            frameParams.height = itemSize;

            itemParams.width = itemSize;
            itemParams.height = itemSize;
            v.setLayoutParams(frameParams);

            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ((ViewGroup) v).getChildAt(i).setLayoutParams(itemParams);
            }
        }
    }

    @Override
    public void onBindViewHolder(BaseAdViewHolder holder, int position) {
        holder.bind(position);
    }

    public class DialogHolder extends BaseAdViewHolder {

        private ImageView imageView;
        private ImageView checkView;

        private RelativeLayout root;

        public DialogHolder(View vg) {
            super(vg);
            // The inflated root must be a RelativeLayout, or this cast throws ClassCastException.
            root = (RelativeLayout) vg;
            imageView = (ImageView) vg.findViewById(R.id.imgQueue);
            checkView = (ImageView) vg.findViewById(R.id.imgCheckDialog);


            root.setLayoutParams(frameParams);
            imageView.setLayoutParams(itemParams);
            checkView.setLayoutParams(itemParams);
        }

        /**
         * Item index = adapter position - position / adInterval when ads is non-empty, e.g. with
         * adInterval 13 position 27 maps to 25.
         */
        @Override
        public void bind(int position) {

            // Skip the native ad slots interleaved in the list
            if (ads != null && ads.size() > 0)
                position -= position / adInterval;
            resizeItems(root);
            // Reset to the placeholder because the holder may still show the image of the item it
            // held before.
            imageView.setImageResource(context2.getResources().getIdentifier(
                    "no_picture", "drawable", context2.getPackageName()));

            // Clear the check mark left from the holder's previous item; the checks below can only
            // turn it on.
            checkView.setVisibility(View.GONE);

            if (useTextColor) {

                // The fill is created at a fixed 120x120 and scaled onto the mask, which is
                // decoded at its full resource size.
                background = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                background.eraseColor(items.get(position).color);

                maskBitmap = BitmapFactory.decodeResource(context2.getResources(), context2.getResources().getIdentifier(
                        "thumb_mask", "drawable", context2.getPackageName()));
                resultBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(false);
                Matrix target = new Matrix();
                canvas.drawBitmap(maskBitmap, target, paint);
                target = new Matrix();

                // e.g. a 150x150 mask gives 150 / 120 = 1.25 on each axis, so the fill covers the
                // mask exactly.
                target.postScale(

                        (float) maskBitmap.getWidth() / background.getWidth(),
                        (float) maskBitmap.getHeight() / background.getHeight()

                );


                // Fill the mask shape with the item's colour
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                canvas.drawBitmap(background.copy(background.getConfig(), true), target, paint);

                // A copy goes to the view because resultBitmap is recycled below.
                imageView.setImageBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));

                // Colour value 0 is never checked; any other colour is checked when it equals
                // AppState.backgroundColor.
                if (AppState.backgroundColor != 0 && AppState.backgroundColor == items.get(position).color)
                    checkView.setVisibility(View.VISIBLE);

                if (maskBitmap != null) {
                    maskBitmap.recycle();
                    maskBitmap = null;
                }
                if (resultBitmap != null) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }


                background.recycle();
                background = null;

            } else {
                // thumbnails must hold an entry at every item index, or get throws; a null or
                // recycled entry shows the placeholder instead.
                if (thumbnails.get(position) != null && !thumbnails.get(position).isRecycled()) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(thumbnails.get(position));

                    // Checked only once a pattern has been selected, and then only on the item
                    // whose patternId matches it.
                    if (AppState.patternSelected)
                        if (items.get(position).patternId == AppState.selectedPatternId)
                            checkView.setVisibility(View.VISIBLE);

                } else
                    imageView.setImageResource(context2.getResources().getIdentifier(
                            "no_picture", "drawable", context2.getPackageName()));

            }

            // The tag stores the item index, so the click handler can look up the item directly.
            imageView.setTag(position);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(items.get((int) v.getTag()), (int) v.getTag());
                }
            });
        }
    }

    /**
     * Receives the tapped item and its index in items; DialogHolder does not use the returned
     * boolean.
     */
    public interface DialogItemListener {

        public boolean onItemClicked(PickerItem item, int id);

    }


}
