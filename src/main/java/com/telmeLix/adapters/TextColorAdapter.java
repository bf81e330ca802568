/*
 * Shows a RecyclerView of colour swatches, each a PickerItem colour clipped to the thumb_mask
 * shape, with a check mark on the selected one. The item's hidden flag marks the selection. The
 * constructor sets that flag on the item matching the current text or outline colour in AppState,
 * depending on EditorActivity.outlineMode. A click that the OnColorSelectedListener accepts moves
 * the flag and writes the new colour back to AppState.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.telmeLix.EditorActivity;
import com.telmeLix.customComponents.PickerItem;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

public class TextColorAdapter extends RecyclerView.Adapter<TextColorAdapter.TextColorViewHolder> {

	Context context;
	ArrayList<PickerItem> colors;
	LayoutInflater inflater;

	OnColorSelectedListener listener;

	/**
	 * Index of the checked swatch; the next accepted click uses it to clear that swatch's flag.
	 */
	private int selectedPosition;

	public TextColorAdapter(Context context, ArrayList<PickerItem> toAdd, OnColorSelectedListener lsn) {
		this.context = context;
		this.colors = new ArrayList<PickerItem>();
		// The list is new but holds the caller's PickerItem objects, so hidden flags set here also
		// change those objects.
		this.colors.addAll(toAdd);
		inflater = LayoutInflater.from(context);

		this.listener = lsn;

		for (int i = 0; i < colors.size(); i++) {

			PickerItem itm = colors.get(i);

			// Outline mode matches AppState.outlineColor, otherwise textColor. A stored 0 skips
			// matching and leaves flags as they were. selectedPosition stays 0 when nothing
			// matches.
			if (EditorActivity.outlineMode) {

				if (AppState.outlineColor != 0) {
					if (AppState.outlineColor == itm.color) {
						selectedPosition = i;
						itm.hidden = true;
						continue;
					} else
						itm.hidden = false;
				}

			} else {
				if (AppState.textColor != 0) {
					if (AppState.textColor == itm.color) {
						selectedPosition = i;
						itm.hidden = true;
						continue;
					}else{
						itm.hidden = false;
					}

				}
			}
		}
	}

	@Override
	public TextColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_dialog_text_color, parent, false);
		return new TextColorViewHolder(view);
	}

	@Override
	public void onBindViewHolder(TextColorViewHolder holder, int position) {

		holder.position = position;
		holder.checkImage.setVisibility(View.INVISIBLE);

		// Fills a fixed 120x120 bitmap with the swatch colour, or with black if reading the colour
		// fails.
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);

		try {
			bitmap.eraseColor(colors.get(position).color);
		} catch (Exception exception) {
			bitmap.eraseColor(Color.BLACK);
		}
		/*Mask*/

		Bitmap mask = BitmapFactory.decodeResource(context.getResources(),
				context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));

		// Draws the mask first and then the colour with SRC_IN, so the colour keeps only the
		// mask's opaque pixels. The scale stretches the 120x120 square to the mask's size: a
		// 240x240 mask gives a factor of 2.
		Bitmap back = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);

		Canvas c = new Canvas(back);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(false);

		c.drawBitmap(mask, new Matrix(), paint);

		Matrix matrix = new Matrix();
		matrix.postScale((float) mask.getWidth() / bitmap.getWidth(), (float) mask.getHeight() / bitmap.getHeight());
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		c.drawBitmap(bitmap.copy(bitmap.getConfig(), true), matrix, paint);

		holder.colorImage.setImageBitmap(back);
		// The source is recycled only after its copy has been drawn into back, which is the bitmap
		// the view keeps.
		bitmap.recycle();

		// Visibility is set in both branches because holders are reused across positions.
		if (colors.get(position).hidden) {
			holder.checkImage.setVisibility(View.VISIBLE);
		}else
			holder.checkImage.setVisibility(View.INVISIBLE);

		holder.colorImage.setTag(position);

		holder.colorImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();

				// The listener can refuse the colour by returning false, which leaves the
				// selection and AppState unchanged.
				if (listener.onColorPicked(colors.get(position).color)) {
					// The old swatch is cleared and refreshed before selectedPosition is
					// overwritten. Clicking the already selected swatch clears its flag and then
					// sets it again, so it stays checked.
					colors.get(selectedPosition).hidden = false;
					notifyItemChanged(selectedPosition);
					colors.get(position).hidden = true;
					notifyItemChanged(position);

					if (EditorActivity.outlineMode)
						AppState.outlineColor = colors.get(position).color;
					else {
						AppState.textColor = 0;
						AppState.textColor = colors.get(position).color;

					}
					selectedPosition = position;
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return colors.size();
	}

	public static interface OnColorSelectedListener {
		public boolean onColorPicked(int color);
	}

	public static class TextColorViewHolder extends RecyclerView.ViewHolder {
		private ImageView colorImage;
		int position;
		private ImageView checkImage;

		public TextColorViewHolder(View view) {
			super(view);
			colorImage = (ImageView) view.findViewById(R.id.imgQueue);
			checkImage = (ImageView) view.findViewById(R.id.imgCheckDialog);
		}
	}
}
