/*
 * Shows each FontItem as a list row that previews the current text in that font and highlights the
 * row whose name equals AppState.selectedFontName. The preview string is read at construction and
 * again on each refreshPreview call, and getView reuses rows through a holder kept in the row's
 * tag.
 */
package com.telmeLix.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.helpers.FontItem;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;

public class FontAdapter extends ArrayAdapter<FontItem> {

	String previewText;
	Context context;
	int layoutResId;
	FontItem[] fonts = null;

	static class FontViewHolder {
		TextView textView;
	}

	public FontAdapter(Context context, int layoutResId, FontItem[] object) {
		super(context, layoutResId, object);

		this.layoutResId = layoutResId;
		this.context = context;
		this.fonts = object;
		refreshPreview();
	}
	
	/**
	 * Takes only the text before the first newline, so "Hi\nthere" previews as "Hi"; rows already
	 * drawn keep the old text until they are bound again.
	 */
	public void refreshPreview() {
		previewText = AppState.textContent.split("\n")[0];
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		View view = row;
		FontViewHolder holder = null;

		if (view == null) {
			// The cast means the adapter must be built with an Activity context.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResId, parent, false);

			holder = new FontViewHolder();
			holder.textView = (TextView) view.findViewById(R.id.fontTextView);
			view.setTag(holder);
		} else {
			holder = (FontViewHolder) view.getTag();
		}

		holder.textView.setTypeface(fonts[position].typeface);
		holder.textView.setTag(fonts[position].name);
		
		holder.textView.setText(previewText);
		// The colour settings are hex strings without the leading '#'. Colour and background are
		// reset on every bind because a reused row may still carry the selected styling.
		holder.textView.setTextColor(Color.parseColor("#"+AppSettings.fontNotSelectedColor));
		view.setBackgroundColor(0);
		
		
		if (fonts[position].name.equals(AppState.selectedFontName)) {
			
			view.setBackgroundColor(Color.parseColor("#"+AppSettings.fontSelectedBackgroundColor));
			holder.textView.setTextColor(Color.parseColor("#"+AppSettings.fontSelectedColor));
		}

		return view;
	}
}
