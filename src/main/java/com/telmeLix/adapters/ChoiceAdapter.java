/*
 * Runs a picker grid with one selectable thumbnail cell per PickerItem, and mixes in native ad
 * rows through the inherited NativeAdAdapter fields and calls. Callers load items through
 * updateItems and keep thumbnails filled at matching indexes for thumbnail-based cells. Each bind
 * turns the adapter position back into an item index, draws the cell and shows a check mark when
 * the item matches the selection held in AppState or in selectedId. Colour items are painted into
 * a mask shape, other pattern items are loaded asynchronously by ImageLoader and clipped to the
 * same mask, and each tap reports the item and its index to the ChoiceItemListener.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.models.CmsItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telmeLix.customComponents.PickerDialog;
import com.telmeLix.customComponents.PickerItem;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

public class ChoiceAdapter extends NativeAdAdapter {

    Context context3;

    ChoiceItemListener listener;

    /**
     * Picker mode set by the constructor; it picks the cell layout in onCreateViewHolder and
     * decides masking and frame-pattern handling in bind.
     */
    public int mode;

    /**
     * Items in display order; an index here is the ad-adjusted position computed in bind, and the
     * same index is used into thumbnails.
     */
    public ArrayList<PickerItem> items;
    /**
     * Thumbnails by item index, owned by the adapter; clearThumbnails recycles every non-null
     * entry, and bind shows the no_picture drawable for a null or recycled one.
     */
    public ArrayList<Bitmap> thumbnails;
    /**
     * Index of the selected filter item, compared with the item index only for TAG_FILTER items;
     * the initial -1 matches no index.
     */
    public int selectedId = -1;
    /**
     * In MODE_FRAME_PATTERN this picks the text-colour layout and the colour-based check; other
     * modes do not read it.
     */
    public boolean useTextColor = false;


    /**
     * One instance is shared by every cell root and another by every cell child, so when
     * resizeItems changes their sizes the change reaches all cells holding them.
     */
    FrameLayout.LayoutParams frameParams;
    protected RelativeLayout.LayoutParams itemParams;


    int screenWidth;

    /**
     * Scratch bitmaps used while composing a single thumbnail, in bind or in the load callback,
     * and recycled there once the result has been copied into the cell.
     */
    Bitmap maskBitmap;
    Bitmap resultBitmap;
    Bitmap background;

    public ChoiceAdapter(Context context, int mode, boolean textColor, ArrayList<CmsItem> ads, ChoiceItemListener listener) {
        super(context, ads);
        items = new ArrayList<PickerItem>();
        context3 = context;
        this.listener = listener;
        this.mode = mode;
        useTextColor = textColor;
        thumbnails = new ArrayList<Bitmap>();
        screenWidth = context3.getResources().getDisplayMetrics().widthPixels;
        // Each cell takes 92% of an equal share of the screen width, e.g. a 1080 px screen with a
        // spanCount of 4 gives (int) (270 * 0.92) = 248 px.
        itemSize = (int) (screenWidth / PickerDialog.spanCount * 0.92f);
        frameParams = new FrameLayout.LayoutParams(itemSize, itemSize);
        itemParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        itemParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // items is still empty at this point, so adCount starts at 0 until updateItems sets it
        // from the real list.
        adCount = items.size();
        // Three rows of cells plus one: with a spanCount of 4 this is 13, the divisor bind uses to
        // turn adapter positions into item indexes.
        adInterval = PickerDialog.spanCount * 3 + 1;
        updateLayoutParams();

    }

    /**
     * After this, thumbnail-based cells must not be bound until thumbnails is refilled, since bind
     * reads thumbnails.get(position) for them.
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
     * Replaces the contents of the same list object, then sets adCount from the new size before
     * buildViewTypes so the inherited view types are rebuilt against it. thumbnails is left as is,
     * so callers keep it aligned with the new items.
     */
    public void updateItems(ArrayList<PickerItem> values) {
        items.clear();
        items.addAll(values);

        adCount = items.size();
        adInterval = PickerDialog.spanCount * 3 + 1;
        buildViewTypes();
    }

    @Override
    public NativeAdAdapter.BaseAdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a picker cell; any other type becomes a native ad row.
        if(viewType == 0) {

            ChoiceHolder thumbHolder;

            // The three colour modes use the text-colour layout. MODE_FRAME_PATTERN chooses by
            // useTextColor, and every other mode uses the plain item layout.
            if ((mode == AppState.TEXT_COLOR_SET) || (mode == AppState.MODE_BACKGROUND) ||
                    (mode == AppState.MODE_PICK_COLOR) || (mode == AppState.MODE_FRAME_PATTERN)) {
                if (mode == AppState.MODE_FRAME_PATTERN) {

                    if (!useTextColor)
                        thumbHolder = new ChoiceHolder(inflater.inflate(R.layout.item_dialog,
                                parent, false));
                    else
                        thumbHolder = new ChoiceHolder(inflater.inflate(R.layout.item_dialog_text_color,
                                parent, false));
                } else {
                    thumbHolder = new ChoiceHolder(inflater.inflate(R.layout.item_dialog_text_color,
                            parent, false));
                }
            } else {
                thumbHolder = new ChoiceHolder(inflater.inflate(R.layout.item_dialog,
                        parent, false));
            }

            return thumbHolder;
        } else {
            View nativeView = inflater.inflate(R.layout.native_item_dialog, parent, false);
            // An ad row is made at least as wide as a full row of cells, itemSize * spanCount.
            nativeView.setMinimumWidth(itemSize * PickerDialog.spanCount);
            return new NativeAdViewHolder(nativeView);
        }



    }

    /**
     * Recomputes the cell size from the screenWidth stored at construction. Only when the root's
     * layout width differs from it does it write the size into the shared frameParams and
     * itemParams and reapply them to the root and to each direct child.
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
        // Cell and ad holders both bind themselves; the raw adapter position is passed on, and
        // ChoiceHolder converts it.
        holder.bind(position);
    }

    /**
     * Cell holder with an image and an overlaid check mark inside a RelativeLayout root, all sized
     * from the adapter's shared layout params.
     */
    public class ChoiceHolder extends BaseAdViewHolder {

        private ImageView imageView;
        private ImageView checkView;

        private RelativeLayout root;

        public ChoiceHolder(View vg) {
            super(vg);
            // The inflated layout's root must be a RelativeLayout, or this cast throws
            // ClassCastException.
            root = (RelativeLayout) vg;
            imageView = (ImageView) vg.findViewById(R.id.imgQueue);
            checkView = (ImageView) vg.findViewById(R.id.imgCheckDialog);

            root.setLayoutParams(frameParams);
            imageView.setLayoutParams(itemParams);
            checkView.setLayoutParams(itemParams);
        }

        /**
         * The item index is the adapter position minus position / adInterval, e.g. with adInterval
         * 13 position 27 becomes 27 - 2 = 25. The conversion runs only when ads is non-empty;
         * otherwise positions are used as they are.
         */
        @Override
        public void bind(int position) {
            // Skip the native ad slots interleaved in the list
            if(ads != null && ads.size() > 0)
                position -= position / adInterval;
            resizeItems(root);

            // Start from the placeholder because holders are reused, and the previous item's image
            // would otherwise show until the new one is set or loaded.
            imageView.setImageResource(context3.getResources().getIdentifier(
                    "no_picture", "drawable", context3.getPackageName()));

            // Hide any check mark left from the holder's previous item; the checks below can only
            // turn it on.
            checkView.setVisibility(View.INVISIBLE);

            // Colour-swatch items are composed synchronously from the thumb_mask drawable and the
            // item's colour.
            if ((items.get(position).kind == AppState.TEXT_COLOR_SET)) {

                // The mask is decoded sampled for itemSize, and the colour fill is created at the
                // mask's exact size, so both draws use an identity matrix.
                maskBitmap = BitmapLoader.decodeSampledResource(context3.getResources(), context3.getResources().getIdentifier(
                        "thumb_mask", "drawable", context3.getPackageName()), itemSize, itemSize);
                background = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                background.eraseColor(items.get(position).color);
                resultBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(false);
                Matrix target = new Matrix();
                canvas.drawBitmap(maskBitmap, target, paint);
                // Fill the mask shape with the item's colour
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(background.copy(background.getConfig(), true), target, paint);

                // The view gets a copy because resultBitmap is recycled a few lines below.
                imageView.setImageBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));

                // A check appears only in background or brush-colour mode, when the stored colour
                // is non-zero and equals this item's colour; a colour value of 0 is never marked.
                if (mode == AppState.MODE_BACKGROUND) {
                    if (AppState.backgroundColor != 0 && AppState.backgroundColor == items.get(position).color) {
                        checkView.setVisibility(View.VISIBLE);
                    }
                } else if (mode == AppState.MODE_PICK_COLOR) {
                    if (AppState.brushColor != 0 && AppState.brushColor == items.get(position).color) {
                        checkView.setVisibility(View.VISIBLE);
                    }
                }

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

            } else if (items.get(position).kind == AppState.TAG_FILTER || items.get(position).kind == AppState.TAG_FRAME ||
                    (mode == AppState.MODE_FRAME_PATTERN)) {
                // This branch runs for TAG_FILTER and TAG_FRAME items, and for every item while in
                // MODE_FRAME_PATTERN. thumbnails needs an entry at each such position, or get
                // throws.
                if (thumbnails.get(position) != null && !thumbnails.get(position).isRecycled()) {
                    // CENTER_CROP fills the square cell from the stored thumbnail whatever its
                    // aspect ratio.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageDrawable(null);
                    imageView.setImageBitmap(thumbnails.get(position));

                    // TAG_FILTER items compare the adapter's own selectedId with the position.
                    // TAG_FRAME items match on patternId, and the first one is also marked while
                    // selectedPatternId is -1.
                    if (items.get(position).kind == AppState.TAG_FILTER && selectedId == position)
                        checkView.setVisibility(View.VISIBLE);
                    else if (items.get(position).kind == AppState.TAG_FRAME && AppState.selectedPatternId == items.get(position).patternId)
                        checkView.setVisibility(View.VISIBLE);
                    else if (items.get(position).kind == AppState.TAG_FRAME && position == 0 && AppState.selectedPatternId == -1)
                        checkView.setVisibility(View.VISIBLE);
                    else if (items.get(position).kind == AppState.MODE_FRAME_PATTERN) {
                        // With useTextColor, the colour is matched only while paletteFlag is
                        // false. Otherwise patternId is matched against frameAlt only
                        // while it is true.
                        if (useTextColor) {
                            if (!AppState.paletteFlag)
                                if ((items.get(position).color == AppState.frameColor))
                                    checkView.setVisibility(View.VISIBLE);
                        } else {
                            if (AppState.paletteFlag)
                                if ((items.get(position).patternId == AppState.frameAlt))
                                    checkView.setVisibility(View.VISIBLE);
                        }
                    }

                } else
                    imageView.setImageResource(context3.getResources().getIdentifier(
                            "no_picture", "drawable", context3.getPackageName()));

            } else {
                final Uri imageUri = Uri.parse("drawable://" + items.get(position).patternId);
                ImageLoader.getInstance().displayImage(imageUri.toString(), imageView, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Sets the placeholder again so a failed load leaves the cell showing
                        // no_picture.
                        imageView.setImageResource(context3.getResources().getIdentifier(
                                "no_picture", "drawable", context3.getPackageName()));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Runs after bind has returned, so it reads itemSize, mode and the scratch
                        // bitmap fields as they are when loading completes.
                        maskBitmap = BitmapLoader.decodeSampledResource(context3.getResources(), context3.getResources().getIdentifier(
                                "thumb_mask", "drawable", context3.getPackageName()), itemSize, itemSize);

                        resultBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(resultBitmap);
                        canvas.drawColor(Color.TRANSPARENT);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        paint.setDither(true);
                        Matrix target = new Matrix();

                        // KIND_UNMASKED and KIND_LABELED modes skip the mask, so their image is
                        // drawn unclipped onto the transparent canvas.
                        if (!(mode == AppState.KIND_UNMASKED || mode == AppState.KIND_LABELED))
                            canvas.drawBitmap(maskBitmap, target, new Paint(Paint.DITHER_FLAG));

                        target = new Matrix();

                        if (loadedImage != null) {
                            // Fit the longer side of the image into the mask and centre it
                            float scaleX = (float) maskBitmap.getWidth() / Math.max(loadedImage.getWidth(), loadedImage.getHeight());
                            float scaleY = (float) maskBitmap.getHeight() / Math.max(loadedImage.getWidth(), loadedImage.getHeight());
                            target.postScale(scaleX, scaleY);

                            // A square image is offset on both axes. Example: a 248 px mask and a
                            // 400x200 image give both scales as 248 / 400 = 0.62 and a 248x124
                            // result; x gets no offset and y = 124 - 0.62 * 100 = 62 centres it
                            // vertically.
                            target.postTranslate(
                                    loadedImage.getWidth() > loadedImage.getHeight() ? 0 :
                                            (maskBitmap.getWidth() / 2) - (scaleX * (loadedImage.getWidth() / 2)),
                                    loadedImage.getWidth() < loadedImage.getHeight() ? 0 :
                                            (maskBitmap.getHeight() / 2) - (scaleY * (loadedImage.getHeight() / 2))
                            );

                            // SRC_IN keeps the image only where the mask drawn earlier is opaque.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                            if (mode == AppState.KIND_UNMASKED || mode == AppState.KIND_LABELED)
                                canvas.drawBitmap(loadedImage, target, new Paint(Paint.DITHER_FLAG));
                            else
                                canvas.drawBitmap(loadedImage, target, paint);


                            // A copy goes to the view because resultBitmap is recycled right
                            // after.
                            imageView.setImageBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));

                            resultBitmap.recycle();
                            resultBitmap = null;
                        }

                        if (loadedImage != null)
                            loadedImage.recycle();

                        if (maskBitmap != null) {
                            maskBitmap.recycle();
                            maskBitmap = null;
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
            // The tag stores the item index, not the adapter position, so the click handler can
            // index items directly.
            imageView.setTag(position);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The boolean returned by the listener is not used here.
                    listener.onItemClicked(items.get((int) v.getTag()), (int) v.getTag());
                }
            });

            // These selection checks run after the drawing branch above for every item. The string
            // comparisons call equals on the AppState value, so that value must be non-null when
            // such an item is bound.
            if (items.get(position).kind == AppState.KIND_LABELED) {
                if (AppState.selectedLabel.equals(items.get(position).label)) {
                    checkView.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position).kind == AppState.KIND_FONT) {
                if (AppState.selectedFontName.equals(items.get(position).name)) {
                    checkView.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position).kind == AppState.KIND_TEXT) {
                if (AppState.selectedTextLabel.equals(items.get(position).label)) {
                    checkView.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position).kind == AppState.KIND_SIZE) {
                if (AppState.selectedSizeIndex == items.get(position).index) {
                    checkView.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position).kind == AppState.KIND_ALPHA) {
                if (AppState.selectedAlphaIndex == items.get(position).index) {
                    checkView.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position).kind == AppState.KIND_LAYER || items.get(position).kind == AppState.KIND_LAYER_ALT) {
                // name is parsed as a float; a name that is not a number makes Float.valueOf throw
                // NumberFormatException.
                if (AppState.selectedAlpha == Float.valueOf(items.get(position).name)) {
                    checkView.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position).kind == AppState.KIND_SCALE || items.get(position).kind == AppState.KIND_SCALE_ALT) {
                if (AppState.selectedScale == Float.valueOf(items.get(position).name)) {
                    checkView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Receives the tapped item and its index in items.
     */
    public interface ChoiceItemListener {

        public boolean onItemClicked(PickerItem item, int id);

    }


}
