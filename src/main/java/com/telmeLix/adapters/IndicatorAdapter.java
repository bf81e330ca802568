/*
 * Feeds a RecyclerView of collage slot thumbnails, each drawn over the frame image chosen in
 * AppState. A remove icon appears when the hosting NewCollageGallery has a path for that slot.
 * Taps report the slot index to the listener given through setListener, if one is set.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.galleries.NewCollageGallery;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

public class IndicatorAdapter extends RecyclerView.Adapter<IndicatorAdapter.IndicatorViewHolder> {
	public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	public Context context;
	private LayoutInflater inflater;

	public IndicatorAdapter(Context ctx, ArrayList<Bitmap> list) {
		this.context = ctx;
		for (Bitmap itm: list){
			if (itm.isRecycled()){
				Log.i("RECYCLE","IndicatorAdapter");
			}
			// Stores mutable copies, so the adapter's bitmaps are separate from the caller's
			// originals; a recycled source is only logged, not skipped.
			bitmaps.add(itm.copy(itm.getConfig(), true));
		}
		inflater = LayoutInflater.from(context);
	}

	
	OnIndicatorClickListener listener;

	public void setListener(OnIndicatorClickListener l) {
		this.listener = l;
	}

	@Override
	public IndicatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_indicator_collage, parent, false);
		return new IndicatorViewHolder(view);
	}

	@Override
	public void onBindViewHolder(IndicatorViewHolder holder, int position) {
		// A null or recycled bitmap leaves the row unbound, so a reused holder keeps whatever it
		// showed before.
		if (bitmaps.get(position) == null || bitmaps.get(position).isRecycled()){
			Log.i("RECYCLE","onBindViewHolder");
			return;
		}
		holder.previewImage.setImageBitmap(bitmaps.get(position));
		// The position is kept in the tag so the click handler can read which slot was tapped.
		holder.rootLayout.setTag(position);
		try {
			// This only works when the adapter's context is a NewCollageGallery; for any other
			// context, or a missing list entry, the exception is swallowed and the remove icon
			// keeps its previous visibility.
			NewCollageGallery gallery = (NewCollageGallery) context;
			if (!gallery.selectedPaths.get(position).equals(""))
				holder.cleanImage.setVisibility(View.VISIBLE);
			else
				holder.cleanImage.setVisibility(View.GONE);
		} catch (Exception ex) {

		}

		holder.rootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				int position = (Integer) v.getTag();

				if (listener != null)
					listener.onItemClick(position);

			}
		});
	}

	public static interface OnIndicatorClickListener {
		public void onItemClick(int position);
	}

	@Override
	public int getItemCount() {
		return bitmaps != null ? bitmaps.size() : 0;
	}

	public class IndicatorViewHolder extends RecyclerView.ViewHolder {
		private ImageView previewImage;
		private ImageView backImage;
		private ImageView cleanImage;
		private RelativeLayout rootLayout;

		public IndicatorViewHolder(View view) {
			super(view);
			rootLayout = (RelativeLayout) view.findViewById(R.id.root);
			backImage = (ImageView) view.findViewById(R.id.backBitmap);
			backImage.setImageResource(AppState.getInstance().frameResId);
			previewImage = (ImageView) view.findViewById(R.id.previewBitmap);
			cleanImage = (ImageView) view.findViewById(R.id.clean);
			// The remove icon is found by drawable name at runtime; getIdentifier yields 0 if no
			// such drawable exists.
			cleanImage.setImageResource(context.getResources().getIdentifier("remove_thumb_picture", "drawable", context.getPackageName()));
		}
	}

}
