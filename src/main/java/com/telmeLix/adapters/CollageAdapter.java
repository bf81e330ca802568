/*
 * Shows a grid of collage-layout icons given as drawable resource ids, each one tinted with the
 * colour held in the choseCollageColor string resource. Each bind decodes the icon and paints the
 * tint over it with SRC_IN, so only the icon's shape takes the colour. It then hands a copy to the
 * cell and recycles its working bitmaps. A tap passes the cell's resource id to the
 * CollageItemListener, if one has been set.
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.helpers.session.ToolIconLoader;

import java.util.ArrayList;

public class CollageAdapter extends RecyclerView.Adapter<CollageAdapter.CollageHolder> {

    public Context context;
    /**
     * Drawable resource ids, one per cell; getItemCount treats a null list as empty.
     */
    public ArrayList<Integer> itemIds;
    private LayoutInflater inflater;
    private CollageItemListener clickListener;

    /**
     * Scratch bitmaps that each bind reassigns.
     */
    Bitmap sourceBitmap;
    Bitmap collageBitmap;
    Bitmap background;

    public CollageAdapter(Context c, ArrayList<Integer> imgIds) {
        context = c;
        inflater = LayoutInflater.from(context);
        itemIds = imgIds;
    }

    public void setClickListener(CollageItemListener listener) {
        clickListener = listener;
    }

    @Override
    public CollageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CollageHolder(inflater.inflate(R.layout.item_collage, parent, false));
    }

    @Override
    public void onBindViewHolder(CollageHolder holder, int position) {

        background = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // The string resource holds the hex colour without its '#'; Color.parseColor throws
        // IllegalArgumentException if the joined text is not a valid colour.
        background.eraseColor(Color.parseColor("#" + context.getString(R.string.choseCollageColor)));

        sourceBitmap = ToolIconLoader.decodeSampledResource(context.getResources(), itemIds.get(position),
                100, 100);

        collageBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(collageBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        Matrix target = new Matrix();
        canvas.drawBitmap(sourceBitmap, target, paint);
        target = new Matrix();

        // Scales the 120 px fill to the icon's size, e.g. a 96x96 icon gives 96 / 120 = 0.8 on
        // each axis, so the fill exactly covers the icon.
        target.postScale(

                (float) sourceBitmap.getWidth() / background.getWidth(),
                (float) sourceBitmap.getHeight() / background.getHeight()

        );

        // Tint the icon with the collage colour, keeping only the icon's shape
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(background.copy(background.getConfig(), true), target, paint);


        holder.imageView.setImageBitmap(collageBitmap.copy(collageBitmap.getConfig(), true));
        // The tag carries the resource id, and that id is what the listener receives.
        holder.imageView.setTag(itemIds.get(position));
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before setClickListener, or with a null listener, do nothing.
                if (clickListener != null) {
                    clickListener.onItemSelected((int) v.getTag());
                }
            }
        });

        if (background != null) {
            background.recycle();
            background = null;
        }

        if (collageBitmap != null) {
            collageBitmap.recycle();
            collageBitmap = null;
        }

    }

    @Override
    public int getItemCount() {
        return itemIds != null ? itemIds.size() : 0;
    }

    public interface CollageItemListener {
        void onItemSelected(int tag);
    }

    public class CollageHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public CollageHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.itemLogo);
        }
    }
}
