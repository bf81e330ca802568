/*
 * Lays out a RecyclerView whose positions are typed by buildViewTypes, with type 1 rows showing
 * native ads taken from a CmsItem list. Each ad row binds the next ad in a rotation kept in the
 * static adCounter, fills the title and body text, and loads the icon through Universal Image
 * Loader with a spinner. It then registers the row with the ad item and puts the item's own ad
 * view in a container. For its sizes to apply, updateLayoutParams must run before holders are
 * created.
 */
package com.telmeLix.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melteVan.models.CmsItem;
import com.telmeLix.customComponents.AutoResizeTextView;
import com.telmeLix.settings.AppSettings;

import java.util.ArrayList;

public class NativeAdAdapter extends RecyclerView.Adapter<NativeAdAdapter.BaseAdViewHolder> {

	LayoutInflater inflater;
	public ArrayList<CmsItem> ads;
	/**
	 * Static, so the rotation continues across every adapter instance and every bind.
	 */
	public static int adCounter = 0;
	Context context;
	/**
	 * Number of ordinary items; buildViewTypes adds ad slots on top of it.
	 */
	int adCount = 0;
	int adInterval = 12;
	/**
	 * Static defaults that each constructor overwrites when the setting parses; holders read them
	 * when they are created.
	 */
	public static int titleTextColor = Color.WHITE;
	public static int buttonTextColor = Color.WHITE;
	ViewGroup parent;
	protected int itemSize;
	protected FrameLayout.LayoutParams itemLayoutParams;
	protected RelativeLayout.LayoutParams imageLayoutParams;
	
	public void updateLayoutParams(){
		// The icon is a square at 95% of the row height: itemSize 200 gives a 190x190 icon.
		imageLayoutParams = new RelativeLayout.LayoutParams((int)(itemSize * 0.95f),(int) (itemSize * 0.95f));
		imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		itemLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,itemSize);
	}

	public NativeAdAdapter(Context ctx, ArrayList<CmsItem> ads) {
		this.context = ctx;
		inflater = LayoutInflater.from(ctx);

		try {
			// Both colours use the same setting; if it is missing or not valid hex, the exception
			// is swallowed and the previous values stay.
			titleTextColor = Color.parseColor("#" + AppSettings.getInstance(context).getSetting("nativeAdInListTextColor"));
			buttonTextColor = Color.parseColor("#" + AppSettings.getInstance(context).getSetting("nativeAdInListTextColor"));
		} catch (Exception ex) {

		}

		viewTypes = new ArrayList<>();
		this.ads = ads;
		buildViewTypes();
	}

	private ArrayList<Integer> viewTypes;

	public void buildViewTypes() {
		viewTypes.clear();
		
		// with ads available, every adInterval-th position is an ad (type 1)
		if ( ads != null && ads.size() > 0){
			// Adds one ad slot per adInterval-1 items: with adCount 22 and adInterval 12, the loop
			// runs 22 + 22/11 = 24 times, and i = 11 and i = 23 become ads.
			for (int i = 0; i < adCount + adCount / (adInterval - 1); i++)
				if ((i + 1) % adInterval == 0)
					viewTypes.add(1);
				else
					viewTypes.add(0);
		}else {
			for (int i = 0; i < adCount; i++)
				viewTypes.add(0);
		}
	}

	public BaseAdViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		parent = viewGroup;
		switch (viewType) {
		case 1:
			View view = inflater.inflate(R.layout.native_item_dialog, viewGroup, false);
			return new NativeAdViewHolder(view);
	
		default:
			return null;
		}
	}

	public void onBindViewHolder(BaseAdViewHolder baseAdViewHolder, int i) {
		baseAdViewHolder.bind(i);
	}

	@Override
	public int getItemViewType(int position) {
		return viewTypes.get(position);
	}

	@Override
	public int getItemCount() {
		return viewTypes.size();
	}

	class NativeAdViewHolder extends BaseAdViewHolder {

		AutoResizeTextView buttonTitle;
		ImageView iconImage;
		AutoResizeTextView titleText;
		AutoResizeTextView bodyText;
		RelativeLayout adContainer;
		ProgressBar loadingBar;

		public NativeAdViewHolder(View view) {
			super(view);
			iconImage = (ImageView) view.findViewById(R.id.imgNativeAd);
			buttonTitle = (AutoResizeTextView) view.findViewById(R.id.txtNativeAdButtonTitle);
			titleText = (AutoResizeTextView) view.findViewById(R.id.txtNativeAdTitle);
			bodyText = (AutoResizeTextView) view.findViewById(R.id.txtAdText);

			adContainer = (RelativeLayout) view.findViewById(R.id.rlMustViewHolder);
			loadingBar = (ProgressBar) view.findViewById(R.id.pgLoading);

			buttonTitle.setTextColor(buttonTextColor);
			titleText.setTextColor(titleTextColor);
			
			// These params exist only if updateLayoutParams ran before this holder was created;
			// otherwise the inflated layout's sizes are kept.
			if (itemLayoutParams != null)
				view.setLayoutParams(itemLayoutParams);
			
			if (imageLayoutParams != null)
				iconImage.setLayoutParams(imageLayoutParams);
			
		}
		
		
		/**
		 * Titles longer than 20 characters are cut to 20 and end with an ellipsis; null or empty
		 * input comes back unchanged.
		 */
		private String truncateTitle(String input){
			if ( input == null ||  input.equalsIgnoreCase(""))
				return input;
			else if ( input.length() > 20)
				return input.subSequence(0, 20) + "\u2026";
			return input;
		}
		
		/**
		 * Bodies are cut to 25 characters with no ellipsis.
		 */
		private String truncateBody(String input){
			if ( input == null ||  input.equalsIgnoreCase(""))
				return input;
			else if ( input.length() > 25)
				return input.subSequence(0, 25).toString();
			return input;
		}
		

		@Override
		public void bind(int position) {
			
			if (ads == null || ads.size() == 0 ){
				return;
			}
				

			// The ad shown does not depend on position: with three ads, successive binds show ads
			// 0, 1, 2, 0, so rebinding the same row can change its ad.
			int adPosition = adCounter++ % ads.size();
			
			titleText.setText(truncateTitle(ads.get(adPosition).getTitle())+ "\n" +truncateBody(ads.get(adPosition).getBody()));
			
			loadingBar.setVisibility(View.VISIBLE);
			String iconUrl = ads.get(adPosition).getIconUrl();

			// The spinner is hidden only after a successful load; after a failure or cancel it
			// stays visible.
			ImageLoader.getInstance().displayImage(iconUrl, iconImage, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					loadingBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadingBar != null)
						loadingBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
			
			ads.get(adPosition).registerView((Activity) context, itemView);
			View adView = ads.get(adPosition).getAdView(context);
			
			// Clears the ad view left by this holder's last bind, so views from earlier binds do
			// not pile up in the container.
			if ( adContainer != null && adContainer.getChildCount() > 0)
				adContainer.removeAllViews();
			
			// The body text is shown only when the item supplies an ad view.
			bodyText.setVisibility(View.GONE);
			if ( adView != null){
				adContainer.addView(adView);
				bodyText.setVisibility(View.VISIBLE);
			}
				
			

		}

	}

	public class BaseAdViewHolder extends RecyclerView.ViewHolder {

		public BaseAdViewHolder(View view) {
			super(view);
		}

		/**
		 * Does nothing by default; ad rows override it.
		 */
		public void bind(int i) {
			
		}
	}
}
