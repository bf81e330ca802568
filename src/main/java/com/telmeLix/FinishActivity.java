/*
 * Shows the finished image in AppState.resultBitmap and offers share, save, back and start-over
 * actions, alongside banner, sticky and native ad areas filled from CmsConfig callbacks. A share
 * tap hands the bitmap and text to ShareManager. A save tap checks the storage permission, asking
 * for it if needed, then runs SaveImageTask, which writes a PNG through AppFileStorage. The saving
 * flag blocks option taps while a save is running. Confirming a new image finishes the editor set
 * through setEditor and every flow screen held in AppState, then resets that shared state.
 */
package com.telmeLix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsActivity;
import com.melteVan.CmsConfig;
import com.melteVan.models.CmsItem;
import com.telmeLix.customComponents.NativeAdsPager;
import com.telmeLix.helpers.AppFileStorage;
import com.telmeLix.helpers.FileStorage;
import com.telmeLix.helpers.MediaScanner;
import com.telmeLix.helpers.editor.EditorState;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;
import com.telmeLix.helpers.share.ShareManager;
import com.telmeLix.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Shows AppState.resultBitmap with share, save-to-gallery, back and new-image actions.
 */
public class FinishActivity extends CmsActivity implements ShareManager.ShareListener{

	ImageView finishImage;
	Button newButton;
	Button backButton;
	/**
	 * Static, so setEditor must be called before the New dialog's Yes button runs, because that
	 * handler calls this editor directly.
	 */
	static EditorActivity editor;
	/**
	 * The file written by the last gallery save, or null when that save failed.
	 */
	File savedFile;
	/**
	 * Copy of the last saved bitmap. It is recycled in onStop only when the activity is finishing.
	 */
	Bitmap lastBitmap;
	public ImageView progressBar;
	ImageView optionView1;
	ImageView optionView2;
	ImageView optionView3;
	ImageView optionView4;
	ImageView optionView5;
	ImageView optionView6;
	boolean adsEnabled;
	RelativeLayout container;
	private RelativeLayout adLayout;
	private NativeAdsPager nativeAdsPager;
	/**
	 * Written by saveImageToFile and read back in the same call to locate the saved file.
	 */
	String fileName;


	public static void setEditor(EditorActivity editActivity) {
		
		editor = editActivity;
	}

		
	/**
	 * Yes closes the editor and every open flow screen, resets AppState, and finishes this screen.
	 * No only may show the back ad.
	 */
	DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
							
			switch (which) {

			case DialogInterface.BUTTON_POSITIVE:
			
				editor.releaseResources();
				editor.finish();

				
				// Each screen a flow keeps open is released and finished only if present. An
				// exception skips the remaining screens but is caught, so clearing and release still run.
				try{
				
					if (AppState.getInstance().swapFacesActivity != null) {
						AppState.getInstance().swapFacesActivity.finish();
					}
					if (AppState.getInstance().selectFacesActivity != null) {
						AppState.getInstance().selectFacesActivity.releaseResources();
						AppState.getInstance().selectFacesActivity.finish();
					}
					if (AppState.getInstance().activity != null) {
						AppState.getInstance().activity.releaseResources();
						AppState.getInstance().activity.finish();
					}
					if (AppState.getInstance().choseCollageActivity != null) {
						AppState.getInstance().choseCollageActivity.releaseCollages();
						AppState.getInstance().choseCollageActivity.finish();
					}
					if (AppState.getInstance().collageGallery != null) {
						AppState.getInstance().collageGallery.releaseResources();
						AppState.getInstance().collageGallery.finish();
					}
					if (AppState.getInstance().bgdEraserGallery != null) {
						AppState.getInstance().bgdEraserGallery.releaseResources();
						AppState.getInstance().bgdEraserGallery.finish();
					}
					if (AppState.getInstance().eraserActivity != null) {
						AppState.getInstance().eraserActivity.releaseResources();
						AppState.getInstance().eraserActivity.finish();
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}

				if (CmsConfig.shouldShowAd(FinishActivity.this, getString(R.string.cms_back)))
					CmsConfig.showAd(FinishActivity.this,getString(R.string.cms_back));

				// needsRefresh is raised after reset. BeginActivity is started only when
				// ToolIconLoader.isReady is false; otherwise finishing this screen leaves the user
				// on whatever screen is still open.
				AppState.reset();
				AppState.needsRefresh = true;
				if(!ToolIconLoader.isReady){
					Intent beginIntent = new Intent(FinishActivity.this, BeginActivity.class);
					startActivity(beginIntent);
				}
				AppState.getInstance().release();
				FinishActivity.this.finish();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
		
				if (CmsConfig.shouldShowAd(FinishActivity.this, getString(R.string.cms_back)))
					CmsConfig.showAd(FinishActivity.this,getString(R.string.cms_back));

				break;

			}
		}
	};

	/**
	 * Back finishes just this screen, so the editor behind it stays open. New asks for
	 * confirmation through confirmDialogListener.
	 */
	OnClickListener navigationClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.buttonBack){
				FinishActivity.this.finish();
			}else if(view.getId() == R.id.buttonNew){
				new AlertDialog.Builder(FinishActivity.this)
				.setMessage(getString(R.string.CreateNewImageMessage))
				.setPositiveButton(getString(R.string.CreateNewImageYes), confirmDialogListener)
				.setNegativeButton(getString(R.string.CreateNewImageNo), confirmDialogListener)
				.show();
			}
		}
	};
	
	OnClickListener optionClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// Taps are ignored while a save runs. The flag is set in onPreExecute and cleared in
			// showSaveResult, onCancelled and onResume.
			if (!saving) {
				
				// Share content is set again on every tap, so each share uses the current
				// resultBitmap and strings.
				ShareManager.getInstance().setContent(FinishActivity.this, AppState.resultBitmap, getString(R.string.link), getString(R.string.message), getString(R.string.title));
				
				// Options 1 to 4 each pass one fixed package name to share, and option 6 passes an
				// empty array. Option 5 saves instead of sharing.
				switch (view.getId()) {
				
				case R.id.mainOption1:
					ShareManager.getInstance().share(new String[]{"com.google.android.apps.plus"});
					break;
				case R.id.mainOption2:
					ShareManager.getInstance().share(new String[]{"com.facebook.katana"});
					break;
				case R.id.mainOption3:
					ShareManager.getInstance().share(new String[]{"com.twitter.android"});
					break;
				case R.id.mainOption4:
					ShareManager.getInstance().share(new String[]{"com.instagram.android"});
					break;
				case R.id.mainOption5:
					saveWithPermission();
					break;
				case R.id.mainOption6:
					ShareManager.getInstance().share(new String[0]);
					break;

				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call. Otherwise initViews would get null
		// views.
		setContentView(R.layout.activity_finish);
		adLayout = (RelativeLayout) findViewById(R.id.adView);
		initViews();

		if (CmsConfig.shouldShowAd(FinishActivity.this, getString(R.string.cms_click)))
			CmsConfig.showAd(this,getString(R.string.cms_click));

		// Opaque white is the fallback when the setting is missing or does not
		// parse. The setting is stored without '#', for example "FF0000" becomes "#FF0000".
		int textColor = Color.WHITE;
		String color=AppSettings.getInstance(getApplicationContext()).getSetting("nativeAdsTextColor");
		if(color!=null){
			try{
				textColor = Color.parseColor("#"+color);
			}catch(Exception e){}
		}
		nativeAdsPager.configure(0, NativeAdsPager.Style.LOGO, getResources().getIdentifier("logo", "drawable", getPackageName()), false, textColor, textColor,Color.WHITE);
	}

	@Override
	public void onBannerLoaded(String key) {
		// The banner area is replaced only when a banner view is returned; otherwise its current
		// contents stay.
		ViewGroup adContainer=CmsConfig.getBanner(this, getString(R.string.cms_banner));
		if(adContainer!=null) {
			adLayout.removeAllViews();
			adLayout.addView(adContainer);
			adLayout.setVisibility(View.VISIBLE);
		}
		super.onBannerLoaded(key);
	};


	@Override
	public void onBannerFailed(String key) {
		// Hides the banner area; adLayout may be unset if this callback arrives before onCreate
		// has run.
		if(adLayout!=null)adLayout.setVisibility(View.GONE);
	}

	@Override
	public void onAdsStatusChanged(boolean enabled) {
		adsEnabled=enabled;super.onAdsStatusChanged(enabled);
	}


	/**
	 * Must run after setContentView. It also shows resultBitmap at once, so that bitmap is
	 * expected to be ready before this screen opens.
	 */
	public void initViews() {
		adsEnabled=false;
		((RelativeLayout)findViewById(R.id.rootLayout)).setBackgroundResource(getResources().getIdentifier("bg", "drawable", getPackageName()));
		progressBar = (ImageView) findViewById(R.id.progressBar);
		nativeAdsPager = (NativeAdsPager)findViewById(R.id.recycleViewNative);
		container = (RelativeLayout)findViewById(R.id.Container);
		progressBar.setVisibility(View.GONE);
		finishImage = (ImageView) findViewById(R.id.finishImageView);
		finishImage.setImageBitmap(AppState.resultBitmap);
		newButton = (Button) findViewById(R.id.buttonNew);
		backButton = (Button) findViewById(R.id.buttonBack);
		newButton.setOnClickListener(navigationClickListener);
		backButton.setOnClickListener(navigationClickListener);
		
		optionView1 = (ImageView) findViewById(R.id.mainOption1);
		optionView2 = (ImageView) findViewById(R.id.mainOption2);
		optionView3 = (ImageView) findViewById(R.id.mainOption3);
		optionView4 = (ImageView) findViewById(R.id.mainOption4);
		optionView5 = (ImageView) findViewById(R.id.mainOption5);
		optionView6 = (ImageView) findViewById(R.id.mainOption6);
		// Uses getOptionView's 1 to 6 mapping, so all six options share one listener, which tells
		// them apart by view id.
		for (int i = 1; i <= 6; i++){
			getOptionView(i).setOnClickListener(optionClickListener);
		}

	}

	boolean saving = false;
	/**
	 * Set back to true in onResume, onActivityResult and onCancelled.
	 */
	public boolean actionAllowed = true;

	/**
	 * onPreExecute runs on the UI thread, raises saving and starts the spinner. doInBackground
	 * calls saveImageInBackground off the UI thread. onPostExecute passes the result to
	 * showSaveResult, which undoes both.
	 */
	public class SaveImageTask extends AsyncTask<Boolean, String, Boolean> {

		String message = "";
		int optionId = 0;

		public SaveImageTask(int optionId) {
			super();
			this.optionId = optionId;
		}

		protected Boolean saveImageInBackground(Boolean... params) {

			// Only mainOption5 writes a file. Any other id saves nothing and leaves message empty.
			// The result is true in every case.
			switch (optionId) {

			case R.id.mainOption5:
				savedFile = saveImageToFile(false);
				if (savedFile != null)
					message = getString(R.string.ImageSavedToGalleryMessage);
				break;
			}
			

			return true;
		}

		@Override
		protected void onPreExecute() {
			saving = true;
			progressBar.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(
					FinishActivity.this, R.anim.rotate_picture);
			// Repeats the rotation 20 times beyond the first run, so a longer save leaves the
			// spinner visible but still.
			animation.setRepeatCount(20);
			progressBar.startAnimation(animation);
			super.onPreExecute();
		}

		protected void showSaveResult(Boolean result) {
			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();
			// message stays empty unless a file was written, so a failed save shows no toast.
			if (!message.equals("")){
				Toast.makeText(FinishActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
			// The finish ad is offered only after a gallery save.
			if(optionId==R.id.mainOption5 && CmsConfig.shouldShowAd(FinishActivity.this,getString(R.string.cms_finish)))
			 	CmsConfig.showAd(FinishActivity.this,getString(R.string.cms_finish));
			
			saving = false;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			return saveImageInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showSaveResult(result);
		}

		@Override
		protected void onCancelled() {
			// Resets the flags without running showSaveResult.
			saving = false;
			actionAllowed = true;
		}

	}

	/**
	 * Returns null for any number outside 1 to 6.
	 */
	public ImageView getOptionView(int viewNumber) {

		ImageView option = null;

		switch (viewNumber) {

		case 1:
			option = optionView1;
			break;
		case 2:
			option = optionView2;
			break;
		case 3:
			option = optionView3;
			break;
		case 4:
			option = optionView4;
			break;
		case 5:
			option = optionView5;
			break;
		case 6:
			option = optionView6;
			break;

		}

		return option;
	}

	/**
	 * The save works on a copy of resultBitmap, so recycling it below leaves the shared bitmap
	 * intact. toShare writes to one fixed name that each share overwrites. Otherwise the name is a
	 * millisecond timestamp, for example 1234567890123.png.
	 */
	public File saveImageToFile(boolean toShare) {

		Bitmap bitmap;

		File f = null;
		// When resultBitmap is null, the bitmap shown in finishImage is used instead. A null
		// bitmap or a drawable that is not a BitmapDrawable makes the method return null.
		if (AppState.resultBitmap != null) {
			bitmap = AppState.resultBitmap.copy(
					AppState.resultBitmap.getConfig(), true);
		}else{
			try{
				bitmap=((BitmapDrawable) finishImage.getDrawable())
						.getBitmap();
				if (bitmap == null) {
					return null;
				}
			}catch(Exception e){
				return null;
			}
		}
		FileStorage storage = new AppFileStorage(this);

		try {
			if(toShare)fileName=".share.jpg";
			else fileName = (System.currentTimeMillis() + ".png");
			// The stream is closed in finally, so it is released even if compress or flush throws.
			OutputStream out = storage.openOutputStream(fileName);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			
			
			
			// Media Scan
			MediaScanner mediaScanner = new MediaScanner(this,storage.getFile(fileName));
			
			// Keeps its own copy because bitmap is recycled next. onStop recycles this copy
			// once the activity is finishing.
			lastBitmap = bitmap.copy(bitmap.getConfig(), true);
			
			bitmap.recycle();
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		f = storage.getFile(fileName);
		
		return f;

	}
		
	@Override
	protected void onDestroy() {
		// Drops the reference to the saved file before teardown.
		if (savedFile != null) {
			savedFile = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCmsLoaded(String key) {

		// Passes the sticky key to the parent instead of the key received here.
		super.onCmsLoaded(getString(R.string.cms_stickeez));
		
		try{
		// Any exception here is swallowed, and the sticky area then stays empty.
		CmsConfig.loadSticky(this, getString(R.string.cms_stickeez));
		}catch(Exception e){}
		
	}

	@Override
	public void onStickyLoaded(String data) {

		super.onStickyLoaded(data);

		RelativeLayout stickyContainer = (RelativeLayout) findViewById(R.id.stickyR);
		// Returns early when the layout has no sticky container or no sticky view is available, so
		// stale contents are replaced only when a new view exists.
		if (stickyContainer == null) {

			return;
		}
		ViewGroup stickyView = CmsConfig.getStickyView(this,
				getString(R.string.cms_stickeez));
		if (stickyView == null) {
			return;
		}

		stickyContainer.removeAllViews();
		stickyContainer.addView(stickyView);

	}
	
	@Override
	public void onPause() {
		AppState.paused = true;

		super.onPause();
		
	}

	@Override
	public void onShareFinished(boolean status, String link) {
		if (CmsConfig.shouldShowAd(FinishActivity.this,getString(R.string.cms_finish)))
		 	CmsConfig.showAd(FinishActivity.this,getString(R.string.cms_finish));
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// For request codes 8000 and 100, this may show the finish ad and clears the waiting flags
		// in this activity and in EditorState.
		if((requestCode==8000 || requestCode==100)) {
			if (CmsConfig.shouldShowAd(FinishActivity.this,getString(R.string.cms_finish)))
				CmsConfig.showAd(FinishActivity.this,getString(R.string.cms_finish));
			actionAllowed=true;
			EditorState.getInstance().waitingForResult=false;
		}

		// Code 102 also comes back from the app-details settings page opened below. If storage
		// permission is now granted, the save starts without another tap.
		if (requestCode == 102 && ContextCompat.checkSelfPermission(FinishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {

			saveImageAsync();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		
		// The ad pager restarts before the permission check. When storage permission is missing,
		// the screen finishes; otherwise the flags and ShareManager state are cleared for fresh
		// actions.
		if(nativeAdsPager!=null) nativeAdsPager.start();
			
		super.onResume();
		if (ContextCompat.checkSelfPermission(FinishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			finish();
		} else {
			actionAllowed = true;
			saving = false;
			ShareManager.getInstance().reset();
		}
	}
	
	@Override
	public void onAdOpened(String key) {
		// The pager pauses while a full ad is open and resumes when it closes.
		if(nativeAdsPager!=null){
			nativeAdsPager.pause();
		}
		super.onAdOpened(key);
	}
		
	@Override
	public void onAdClosed(String key) {
		if(nativeAdsPager!=null){
			nativeAdsPager.resume();
		}
		super.onAdClosed(key);
	}
	
	private void saveImageAsync() {
		// On Honeycomb and later, AsyncTask.execute runs tasks one after another, so the
		// thread-pool executor lets this save run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SaveImageTask(R.id.mainOption5).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
		} else {
			new SaveImageTask(R.id.mainOption5).execute((Boolean[]) null);
		}
	}

	/**
	 * Request code 102 ties this request to onRequestPermissionsResult and to the settings return
	 * in onActivityResult.
	 */
	public void saveWithPermission() {

		if (ContextCompat.checkSelfPermission(FinishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
		} else {
			saveImageAsync();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array, such as from an interrupted request, does nothing.
		if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == 102) {
					saveImageAsync();
				}
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (requestCode == 102) {
					// If a rationale may be shown, Yes asks again. Otherwise asking is blocked, so
					// Yes opens this app's settings page with request code 102.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_gallery));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Show permission request popup
								ActivityCompat.requestPermissions(FinishActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
							}
						});
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_gallery_settings));
						builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Open the specific App Info page:
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								startActivityForResult(intent, 102);
							}
						});
						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
					}
				}
			}
		}

	}

	@Override
	public void onNativeLoaded(String data) {
			
		// Replaces the shared list in AppState with the newly loaded native ads.
		ArrayList<CmsItem> nativeAds=CmsConfig.getNativeAds(this,getString(R.string.cms_native));
		AppState.getInstance().cmsItems.clear();
		AppState.getInstance().cmsItems.addAll(nativeAds);

		// Changes the layout weights only when ads exist and the network is up. Relative to each
		// other, the pager gets 0.6 of the 2.0 total, 30 percent, and the container 70 percent.
		// The pager gets a shallow clone, so later clears of the shared list do not empty it.
		if(AppState.getInstance().cmsItems!=null && AppState.getInstance().cmsItems.size()>0){
			if(UIApplication.isNetworkAvailable(getApplicationContext())){
				((LinearLayout.LayoutParams)nativeAdsPager.getLayoutParams()).weight= 0.6f;
				nativeAdsPager.invalidate();
				((LinearLayout.LayoutParams)container.getLayoutParams()).weight= 1.4f;
				container.invalidate();
				nativeAdsPager.setAds(this, (ArrayList<CmsItem>) AppState.getInstance().cmsItems.clone());
			}
		}
	}
	@Override
	protected void onStop(){
		super.onStop();
		if(nativeAdsPager!=null){
			nativeAdsPager.stop();
		}
		// lastBitmap is kept when the screen is only hidden, and recycled only when it is
		// finishing.
		if(isFinishing() && lastBitmap!=null){
			lastBitmap.recycle();
			lastBitmap = null;
		}
	}
}
