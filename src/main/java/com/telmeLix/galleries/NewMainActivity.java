/*
 * A photo picker screen that fills a CustomPickPhotoView grid and passes the chosen paths on
 * through resultIntent and AppState.selectedPaths. The grid calls back through PickListener and
 * ProgressSetter for selection changes, loading progress and native ads. CmsManager callbacks
 * place banner, sticky and native ad content and drive the exit flow on back press. The camera
 * button starts a capture with request code 1313, and onActivityResult then saves or deletes it. A
 * shared image path from the launching intent is selected after the first grid load; if it is not
 * in the grid, SaveImageTask copies it into app storage, reloads the grid and selects the copy.
 */
package com.telmeLix.galleries;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsManager;
import com.melteVan.models.CmsItem;
import com.telmeLix.StartActivity;
import com.telmeLix.UIApplication;
import com.telmeLix.helpers.CameraHelper;
import com.telmeLix.helpers.FileStorage;
import com.telmeLix.helpers.ActivityHelper;
import com.telmeLix.helpers.LoadingAnimator;
import com.telmeLix.helpers.MediaScanner;
import com.telmeLix.helpers.AppFileStorage;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;
import com.telmeLix.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import me.crosswall.photo.pick.PickMode;
import me.crosswall.photo.pick.ui.listener.PickListener;
import me.crosswall.photo.pick.views.CustomPickPhotoView;

public class NewMainActivity extends Activity
implements
	CmsManager.CmsListener,
	PickListener, CustomPickPhotoView.ProgressSetter
	{	
	protected Intent resultIntent;
	String exitButtonText;
	/**
	 * Shared by every instance. A value of 1 or less makes initPickView use PickMode.SINGLE, and a
	 * value of exactly 1 keeps the OK button hidden in onSelectionChanged.
	 */
	public static int maxSelection = 10;
	boolean adLoaded;
	public ArrayList<CmsItem> nativeAdItems;
	
	@Override
	public void setAdLoaded(boolean loaded)
	{
		adLoaded = loaded;
	}
	
	@Override
	public void showBanner(String id) {
		// The id argument is ignored and the cms_banner string is always used. A null view leaves
		// the container's current content and visibility unchanged.
		ViewGroup banner = CmsManager.createBannerView(this, getString(R.string.cms_banner));
		if(banner != null)
		{
			adContainer.removeAllViews();
			adContainer.addView(banner);
			adContainer.requestFocus();
			adContainer.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void hideBanner(String id) {
		
		if(adContainer != null) adContainer.setVisibility(View.GONE);
	}
	boolean firstFocus = true;
	
	
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs once, at the first focus, because the info text's height is only known after
		// layout; in onCreate getHeight would still return 0.
		if (firstFocus) {
			if(AppSettings.getInstance(getApplicationContext()).isBlender())
			{
				pickView.setPadding(0, 0, 0, findViewById(R.id.infoTextView).getHeight());
			}
			firstFocus =false;
		}
		
	}
	

	ActivityHelper viewHelper;
	CustomPickPhotoView pickView;
	Activity activity;
	Button galleryOkButton, cameraButton;	
	
	CameraHelper cameraHelper;
	
	Handler handler;
	
	boolean backHandled = false;
	boolean backPressedOnce;
	
	LoadingAnimator loadingIndicator;
	
	private RelativeLayout adContainer;
	ImageView noMediaImage;	
	
	public void stopLoading()
	{
		progressView.setVisibility(View.GONE);
		progressView.clearAnimation();
		pickView.reload();
	}
	
	public boolean getStartNewActivity() {
		return startNewActivity;
	}
	
	public void setStartNewActivity(boolean startNewActivity) {
		this.startNewActivity = startNewActivity;
	}
	
	boolean autoSubmitted = false;
	/**
	 * Defaults to true and is overwritten in onCreate from the "startNewActivity" extra. When it
	 * is false, returnSelectedImages only sets the result and finishes.
	 */
	boolean startNewActivity = true;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// 1313 is the camera capture request
		if(requestCode == 1313)
		{
			// Cleared on every result for this request, so the camera button's cameraBusy guard
			// lets the next capture start.
			AppState.cameraBusy = false;
			if(resultCode == RESULT_OK)
			{
				progressView.setVisibility(View.VISIBLE);
				Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_picture);
				// The spinner rotates for up to 20 repeats while saveCapturedImage runs.
				rotateAnimation.setRepeatCount(20);
				progressView.startAnimation(rotateAnimation);
				
				cameraHelper.saveCapturedImage();
			}
			else if(resultCode == RESULT_CANCELED)
			{
				// On cancel, the file prepared for the capture is removed so no empty capture is
				// left behind.
				if(cameraHelper.capturePath != null)
				{
					File capture = new File(cameraHelper.capturePath);
					if(capture != null) capture.delete();
				}
			}
		}
		
	}
	
	
	/**
	 * Copies the grid's selection into an array (for example, 3 picks give a 3-element array) and
	 * always publishes it in AppState.selectedPaths. The "all_path" extra, the result and the
	 * optional activity start happen only when a subclass has set resultIntent. Afterwards the
	 * returned list is cleared and the screen finishes.
	 */
	protected void returnSelectedImages()
	{
		ArrayList<String> selected = pickView.getSelectedImages();
		String selectedImages[] = new String[selected.size()];

		for (int i = 0; i < selectedImages.length; i++) 
	    {
			selectedImages[i] = selected.get(i);
	    }
	    
	    AppState.selectedPaths = selectedImages;
		
		if(resultIntent != null)
		{
			resultIntent.putExtra("all_path", selectedImages);
			setResult(RESULT_OK, resultIntent);

			if(getStartNewActivity()) startActivity(resultIntent);
		}
		
		selected.clear();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CmsManager.pauseAds(this);
		// Clearing the path stops a later onLoadingHidden from selecting the saved shared copy
		// again after the user comes back.
		sharedFilePath = null;
	}
	
	/**
	 * A subclass can set this before super.onCreate to use its own layout; -1 means
	 * activity_new_main.
	 */
	protected int layoutId = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Without storage write permission the screen closes at once, and the return keeps the
		// view setup below from running.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    finish();
		    
		    return;
		}
		
		// This text serves both as the id passed to showExitAd and as the id that onExitSignal
		// compares against, so the two must stay the same.
		exitButtonText = StartActivity.firstLaunch ? this.getString(R.string.cms_back) : this.getString(R.string.cms_app_exit);
		if(!StartActivity.firstLaunch && !AppState.startupChecked)
		{
			ToolIconLoader loader = new ToolIconLoader();
			String error = loader.findMissingResources(this.getApplicationContext());
			if(!error.equals(""))
			{
				new AlertDialog.Builder(this)
			    .setMessage(error)
			    .setNeutralButton("OK", neutralClickListener)
			    .show();
			}
		}
		AppState.startupChecked = false;
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(layoutId != -1)
		{
			setContentView(layoutId);
		}
		else
		{
			setContentView(R.layout.activity_new_main);
		}
		Intent intent = getIntent();
		setStartNewActivity(intent.getBooleanExtra("startNewActivity", true));
		activity = this;
		mode = 0;
		
		sharePath = intent.getStringExtra("path_share");
		
		initViews();
		
		// The loading animation is shown only until one load has completed. onLoadingComplete sets
		// AppState.splashDone.
		if(!ToolIconLoader.isReady && !AppState.splashDone)
		{
			loadingIndicator = new LoadingAnimator((RelativeLayout)findViewById(R.id.loadingContainerR),this.getResources().getIdentifier("android_v", "drawable", this.getPackageName()));
		}
		else
		{
			if(findViewById(R.id.loadingContainerR) != null) findViewById(R.id.loadingContainerR).setVisibility(View.GONE);
		}
	}

	public void releaseResources()
	{
		// The cleanedUp flag makes repeat calls do nothing. onStop calls this only while
		// finishing, so a screen that is merely sent to the background keeps its grid.
		if(!cleanedUp)
		{
			if(pickView != null)
			{
				pickView.release();
			}

			if(progressView != null)
			{
				progressView.clearAnimation();
			}

			cleanedUp = true;
		}
	}
	
	protected boolean cleanedUp = false;
	@Override
	protected void onStop() {
		
		if(this.isFinishing())
		{
			releaseResources();			
		}
		
		super.onStop();
	}
	
	private void initViews()
	{
		cameraHelper = new CameraHelper(this);
		initPickView();
				
		
		
		// The background drawable is looked up at runtime by the name "bg" in the app package.
		findViewById(R.id.content).setBackgroundResource(this.getResources().getIdentifier("bg", "drawable", this.getPackageName()));
		
		adLoaded = false;
		
		adContainer = (RelativeLayout)findViewById(R.id.adView);
		

        handler = new Handler();

        noMediaImage = (ImageView) findViewById(R.id.imgNoMedia);

        galleryOkButton = (Button) findViewById(R.id.btnGalleryOk);
        galleryOkButton.setOnClickListener(buttonClickListener);

        cameraButton = (Button) findViewById(R.id.btnCamera);
        cameraButton.setOnClickListener(buttonClickListener);        
        
        viewHelper = new ActivityHelper();
	}
	
	/**
	 * Has no body, so the missing-resources dialog is simply dismissed.
	 */
	DialogInterface.OnClickListener neutralClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			
		}
	};
	
	public ImageView progressView;
	private void initPickView()
	{
		progressView= (ImageView)findViewById(R.id.progressBar);	
		
		pickView = (CustomPickPhotoView) findViewById(R.id.gridGallery);
		if(pickView != null) pickView.setProgressSetter(this);
		int noPictureId = this.getResources().getIdentifier("no_picture", "drawable", this.getPackageName());
		int tickId = this.getResources().getIdentifier("picture_thumb_selected", "drawable", this.getPackageName());
		boolean singleMode = maxSelection <= 1;
		// The text colour setting is stored without '#'; Color.parseColor throws
		// IllegalArgumentException if the resulting string is not a valid colour.
		pickView.setup(R.layout.custom_item_pickphoto_view, 4, singleMode ? PickMode.SINGLE : PickMode.MULTIPLE, maxSelection, true, noPictureId, tickId, 0, 3, Color.parseColor("#" + AppSettings.getInstance(getApplicationContext()).getSetting("nativeAdsTextColor")), -1);
	}
	
	int mode;
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
        // Keeps the camera helper's captured bitmap across a configuration change;
        // onRestoreInstanceState puts it back into cameraHelper.
        outState.putParcelable("viewbitmap", cameraHelper.capturedBitmap);
        outState.putBoolean("imageviewvisibility", cameraHelper.capturedBitmap != null);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        cameraHelper.capturedBitmap = savedInstanceState.getParcelable("viewbitmap");
    }
	
	@Override
	public void onResume()
	{
		// Resetting this lets the single-photo auto-submit in onSelectionChanged fire once more
		// after the user returns.
		autoSubmitted = false;
		super.onResume();
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    finish();
		    
		    return;
		}
		
		// Either pending flag shows the cms_back exit ad if it is ready. Both flags are cleared
		// whether or not the ad was shown.
		if(AppState.pendingBannerCheck || AppState.pendingBannerRefresh )
		{
			if(CmsManager.isAdReady(this, this.getString(R.string.cms_back))) CmsManager.showExitAd(this, this.getString(R.string.cms_back));
			AppState.pendingBannerCheck = false;
			AppState.pendingBannerRefresh = false;
		}
		CmsManager.registerListener(this, this);
	}
	
	
	
	@Override
    public void onBackPressed()
    {
		// The first press sets backPressedOnce and tries to show the exit ad; if no ad is shown,
		// the screen finishes at once. While the ad is showing, a further press, or an
		// onExitSignal with a matching id, finishes the screen. Each of these paths resets
		// AppState.selectedIndex to 0 unless preserveState is set.
		AppState.needsRefresh = true;
		if(CmsManager.isExitShowing())
		{
			if(backPressedOnce)
			{
				if(!AppState.preserveState) AppState.selectedIndex = 0;
				finish();
			}
		}
		else
		{
			backPressedOnce = true;
			// Finish right away when no exit ad could be shown
			if(!CmsManager.showExitAd(this, exitButtonText))
			{
				if(!AppState.preserveState) AppState.selectedIndex = 0;
				finish();
			}
		}
    }
	
	@Override
	public void onExitSignal(String id) 
	{
		// The id is compared without regard to case against exitButtonText, and only after a back
		// press, so other ad signals leave the screen open.
		if(id.equalsIgnoreCase(exitButtonText) && backPressedOnce)
		{
			if(!AppState.preserveState) AppState.selectedIndex = 0;
			finish();
		}
		
	}
	
	@Override
	public void onPickError(String id) 
	{
		
	}
	
	
	@Override
	public void loadStickeez(String id) {
		
		// Layouts without a stickyR container skip the sticky ad entirely.
		RelativeLayout container = (RelativeLayout)findViewById(R.id.stickyR);
		if(container != null)
		{
			ViewGroup view = CmsManager.createStickeezView(this,this.getString(R.string.cms_stickeez));
			if(view != null)
			{
				container.removeAllViews();
				container.addView(view);
			}
		}
		
	}

	
	@Override
	public void showStickeez(String id) {
		
		// Any exception from the ad call is caught and discarded, so a failure there does not
		// affect the picker.
		try
		{
			CmsManager.showStickeezAd(this,this.getString(R.string.cms_stickeez));
		}
		catch(Exception x)
		{
			
		}
		
	}
	
	
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			if (view.getId() == R.id.btnGalleryOk)
			{
				NewMainActivity.this.returnSelectedImages();
			} 
			else if(view.getId() == R.id.btnCamera)
			{
				// This guard stops a second camera launch until onActivityResult clears the flag.
				if(!AppState.cameraBusy)
				{
					AppState.cameraBusy = true;
					NewMainActivity.this.cameraHelper.startCamera(1313);
				}
				
			}
		}
	};

	@Override
	public void onPickFinished() {	}

	@Override
	public void onPickStart(String id) {
		
	}

	@Override
	public void onMaxSelectionReached(String id) 
	{
		Toast.makeText(getApplicationContext(), getString(R.string.MoreThenXPhotosSelectedMessage), Toast.LENGTH_SHORT).show();;
		
	}

	@Override
	public void onSelectionChanged(String id) {
		
		// In collage single-photo mode, the first selection change submits at once. autoSubmitted
		// limits this to one submission per resume.
		if(AppSettings.getInstance(this.getApplicationContext()).isCollage() && AppSettings.getInstance(this.getApplicationContext()).isSinglePhoto() && !autoSubmitted)
		{
			autoSubmitted = true;
			this.returnSelectedImages();
		}
		if(maxSelection != 1 && !AppSettings.getInstance(this.getApplicationContext()).isBlender())
		{
			galleryOkButton.setVisibility(View.VISIBLE);
		}
		
	}

	

	@Override
	public void onPickEmpty(String id) {	}

	/**
	 * Selecting everything submits straight away; the info text is hidden after finish() has been
	 * requested.
	 */
	@Override
	public void onAllSelected(String id) {
		
		returnSelectedImages();
		findViewById(R.id.infoTextView).setVisibility(View.GONE);
		
	}
	
	/**
	 * The intent's sharePath is handled only on the first onLoadingHidden; later reloads handle
	 * only sharedFilePath.
	 */
	boolean firstLoad = true;
	

	@Override
	public void onLoadingHidden() 
	{
		progressView.setVisibility(View.GONE);
		progressView.clearAnimation();

		if(firstLoad)
		{
			firstLoad = false;

			// A shared image not yet in the gallery is saved first, then selected
			if(sharePath != null && !sharePath.equals(""))
			{
				// If selectImage returns false, the shared image is not in the grid. It is then
				// saved into app storage, and the reload in onSaveDone lets sharedFilePath be
				// selected below.
				if(!pickView.selectImage(sharePath))
				{
					loadSharedImage();
				}
			}
		}
		
		if(sharedFilePath != null && !sharedFilePath.equals(""))
		{
			pickView.selectImage(sharedFilePath);
		}		
	}

	@Override
	public void onLoadingComplete() 
	{
		// Stops the animator and marks the splash as done, so later creations skip the loading
		// animation.
		if(loadingIndicator != null)
		{
			loadingIndicator.stop();
			AppState.splashDone = true;
		}
	}
	
	
	@Override
	public void onSelectionCleared(String id) 
	{
		if(pickView.getSelectedImages().size() == 0)
		{
			galleryOkButton.setVisibility(View.GONE);
		}	
	}
	
	boolean loadingShared = false;	
	public String sharePath;
	String sharedFilePath = null;
	public void loadSharedImage()
	{
		// From HONEYCOMB on, plain execute runs tasks one after another on a single thread, so the
		// thread pool executor is requested explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			new SaveImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[])null);
		} else {
			new SaveImageTask().execute((Boolean[])null);
		}
	}
	public boolean canLoad = true;
	public class SaveImageTask extends AsyncTask<Boolean, Integer, Boolean> 
	{
		protected Boolean prepareSharedPath(Boolean... toGallery)
		{
			// Resetting to "" before saving means a failed save leaves nothing for onLoadingHidden
			// to select, because it skips empty paths. This method returns true whether or not the
			// save worked.
			sharedFilePath = "";
			File saved = saveBitmap(false);
			
			if(saved != null)
			{
				sharedFilePath = saved.getPath();
			}
			
			return true;
		}
		
		String savedFileName;
		/**
		 * Decodes sharePath through MediaStore and writes the image as a PNG at quality 100 to app
		 * storage. The file is named ".share.jpg" when toShare is true, or otherwise the current
		 * time in milliseconds plus ".png". It returns null if decoding fails or if an IOException
		 * occurs while writing.
		 */
		public File saveBitmap(boolean toShare) 
		{
			File result = null;
			Uri uri = Uri.parse(sharePath);
			Bitmap image = null;
			try 
			{
				image = MediaStore.Images.Media.getBitmap( getContentResolver(), uri);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}

			if(image != null)
			{
				FileStorage appStorage = new AppFileStorage(NewMainActivity.this);
				String filename = "";
				try 
				{
					filename = toShare ? ".share.jpg" : String.valueOf(System.currentTimeMillis()) + ".png";
					savedFileName = filename;
					OutputStream out = appStorage.openOutputStream(filename);
					try
					{
						image.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					}
					finally
					{
						out.close();
					}

					// Passes the new file to MediaScanner. The bitmap is then recycled, so it must
					// not be used after this point.
					MediaScanner scanner = new MediaScanner(NewMainActivity.this, appStorage.getFile(filename));
					image.recycle();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					return null;
				}

				result = appStorage.getFile(filename);
			}

			return result;
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) 
		{
			return prepareSharedPath(params);
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Runs on the UI thread before doInBackground and shows the same 20-repeat spinner
			// used for camera saves.
			loadingShared = true;
			progressView.setVisibility(View.VISIBLE);
			Animation rotateAnimation = AnimationUtils.loadAnimation(NewMainActivity.this, R.anim.rotate_picture);
			rotateAnimation.setRepeatCount(20);
			progressView.startAnimation(rotateAnimation);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean toGallery) 
		{			
			onSaveDone(toGallery);
		}
				
		protected void onSaveDone(Boolean toGallery)
		{
			progressView.setVisibility(View.GONE);
			progressView.clearAnimation();
			loadingShared = false;
			// Reloading the grid makes the saved copy appear so it can be selected.
			pickView.reload();
		}

		@Override
		protected void onCancelled() 
		{
			loadingShared = false;
			canLoad = true;
		}
		
	}
	
	@Override
	public void onNativeLoaded(String id) 
	{
		// Only the cms_native id is handled. The shared AppState list is replaced with the loaded
		// items. The grid gets a shallow clone, and only when there is at least one item and a
		// network is available.
		if(id.equalsIgnoreCase(this.getString(R.string.cms_native)))
		{
			nativeAdItems = CmsManager.loadNativeAds(this, id);
			if(nativeAdItems != null)
			{
				AppState.getInstance().cmsItems.clear();
				AppState.getInstance().cmsItems.addAll(nativeAdItems);
				if(nativeAdItems.size() > 0 && UIApplication.isNetworkAvailable(this.getApplicationContext()))
				{
					pickView.setNativeAds((ArrayList<CmsItem>)nativeAdItems.clone());
				}
			}
		}
		
	}
	
	
	@Override
	public void showLoading() 
	{
		progressView.setVisibility(View.VISIBLE);
		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_picture);
		rotateAnimation.setRepeatCount(20);
		progressView.startAnimation(rotateAnimation);
	}
	
}
