/*
 * Shows a list of start-screen logos, one per (drawable name, tool id) pair, and passes the tapped
 * tool id to the listener given through setListener. The item count comes in separately from the
 * list, so it must not exceed items.size(), or binding reads past the end of the list.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Love.Text.Photo.Booth.Studio.R;

import java.util.ArrayList;

public class NewStartAdapter extends RecyclerView.Adapter<NewStartAdapter.NewStartViewHolder> {

	private LayoutInflater inflater;
	public Context context;

	int itemCount;

	ArrayList<android.support.v4.util.Pair<String, Integer>> items;

	OnStartItemClickListener listener;

	public void setListener(OnStartItemClickListener l) {
		this.listener = l;
	}

	public NewStartAdapter(Context ctx, int itemCount, ArrayList<android.support.v4.util.Pair<String, Integer>> items) {
		this.context = ctx;
		this.itemCount = itemCount;
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public NewStartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_new_start_item, parent, false);
		return new NewStartViewHolder(view);
	}

	@Override
	public void onBindViewHolder(NewStartViewHolder holder, int position) {

		// Looks up the logo by drawable name at runtime; an unknown name gives id 0.
		int id = context.getResources().getIdentifier(items.get(position).first, "drawable", context.getPackageName());

		holder.logoImage.setImageResource(id);
		// The tool id is kept in the view tag so the click handler can report it without the
		// position.
		holder.logoImage.setTag(items.get(position).second);

		holder.logoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until setListener has supplied a listener.
				if (listener != null)
					listener.onItemClick((Integer) v.getTag());
			}
		});
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	public static interface OnStartItemClickListener {
		public void onItemClick(int tool);
	}

	public static class NewStartViewHolder extends RecyclerView.ViewHolder {
		private ImageView logoImage;

		public NewStartViewHolder(View view) {
			super(view);
			logoImage = (ImageView) view.findViewById(R.id.itemLogo);
		}
	}
}
