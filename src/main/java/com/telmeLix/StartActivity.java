/*
 * Launcher screen that shows a loading animation and banners, handles exit through an
 * interstitial, and starts a chosen tool screen once storage write permission is held.
 * launchTarget stores the target and checks permission. If permission is missing, the request, the
 * rationale or settings dialogs, onRequestPermissionsResult and onActivityResult all lead back to
 * launchActivity, all using request code 102. AppState flags shared with other screens control
 * when settings are reloaded and when the splash runs again.
 */
package com.telmeLix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsConfig;
import com.melteVan.CmsLauncherActivity;
import com.melteVan.util.DeviceUtils;
import com.telmeLix.helpers.ConfigManager;
import com.telmeLix.helpers.LoadingAnimator;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;
import com.telmeLix.settings.AppSettings;

@SuppressWarnings("deprecation")
public class StartActivity extends CmsLauncherActivity
{
	/**
	 * Static, so other screens can read it; onCreate and onResume set it to true.
	 */
	public static boolean firstLaunch=true;
	boolean freeEditEnabled, blendersEnabled, mirrorsEnabled, pipEnabled, faceSwapEnabled, colorSplashEnabled, collageEnabled, bgdEraserEnabled;
	int counter;
	String sharedFilePath;
	LoadingAnimator loadingView;
	/**
	 * Kept in a field because the permission and settings callbacks happen later and need to know
	 * which screen to open.
	 */
	Class<?> targetActivity;
	
	RelativeLayout adContainer;	
	LinearLayout optionHolder;	
	
	ImageView freeEditButton;
	ImageView blenderButton;
	ImageView mirrorButton;
	ImageView pipButton;
	ImageView faceSwapButton;
	ImageView splashButton;
	ImageView collageButton;
	ImageView bgdEraserButton;	
	
	final int indexZero=0,indexOne=1,indexTwo=2,indexThree=3;
	final int indexFour=4,indexFive=5,indexSix=6,indexSeven=7;
	
	boolean resumed=false;
	/**
	 * Marks that back has started an exit, so the exit interstitial closing, or a second back,
	 * ends the activity.
	 */
	boolean exitRequested=false;
	boolean finishAfterLaunch = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (this.getString(R.string.fbStartInterEmbed).equalsIgnoreCase("0"))
			if (!DeviceUtils.isTestDevice(this))
				Toast.makeText(this,Html.fromHtml("<big><b>CMS START INTERSTITIAL WARNING!</b></big><br /><br /> Niste uneli broj za fbStartInterEmbed koji se nalazi u strings.xml ili dontranslate.xml !!!"),Toast.LENGTH_LONG).show();	
		
		// Reset and then get the instance, so the settings object is rebuilt for this context.
		AppSettings.reset();
		AppSettings.getInstance(getApplicationContext());		
			
		firstLaunch=true;		
		ConfigManager.getInstance().apply(getApplicationContext(),PreferenceStore.getInstance(getApplicationContext()).getSetting());
		
		// The animation plays only while ToolIconLoader is ready and the splash has not run this
		// session; otherwise the loading container is hidden.
		if (ToolIconLoader.isReady && !AppState.splashDone)		
			loadingView=new LoadingAnimator((RelativeLayout)findViewById(R.id.loadingContainerR),
												getResources().getIdentifier("android_v", "drawable", getPackageName()));					
		else if (findViewById(R.id.loadingContainerR)!=null)
			findViewById(R.id.loadingContainerR).setVisibility(View.GONE);
	}
	
	@Override
	public void onLoadingFinished()
	{
		if (loadingView!=null)
		{
			loadingView.stop();			
			// Marks the splash as done, so a later onCreate skips it until an exit clears the
			// flag.
			AppState.splashDone=true;
		}			
	}
	
	public void setupTools() {};
	
	@Override
	public void onResume()
	{
		// Any of the three flags forces a settings reset, but only needsRefresh is cleared here.
		if (AppState.needsRefresh || AppState.needsReload || AppState.needsRestart)
		{
			firstLaunch=true;
			AppSettings.reset();
			AppState.needsRefresh=false;
			
			resumed=false;
		}	
		
		super.onResume();
	}
	
	@Override
	public void onBannerLoaded(String id)
	{		
		// Banners are placed, and the parent notified, only after ToolIconLoader is ready.
		if (ToolIconLoader.isReady)
		{
			ViewGroup container = CmsConfig.getBanner(this,getString(R.string.cms_banner));
			if (container != null)
			{
				adContainer= (RelativeLayout) findViewById(R.id.adView);
				adContainer.removeAllViews();
				adContainer.addView(container);
				adContainer.setVisibility(View.VISIBLE);
				adContainer.requestFocus();		
			}
	
			super.onBannerLoaded(id);
		}
	}
	
	@Override
	public void onBannerFailed(String id)
	{
		if (ToolIconLoader.isReady && adContainer!=null)
			 adContainer.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed()
	{
		// While an interstitial is on screen, back closes only if an exit was already requested.
		if (CmsConfig.isInterstitialShowing())
		{
			if (exitRequested)
			{
				finish();
				AppState.splashDone=false;
			}
		}	
		else
		{		
			exitRequested=true;
			
			// If no exit interstitial is shown, the activity finishes at once; otherwise
			// onInterstitialClosed finishes it.
			if (!CmsConfig.showInterstitial(this, getString(R.string.cms_app_exit)))		
				finish();					
			
			// Clearing splashDone makes the next launch play the loading animation again.
			AppState.splashDone=false;		
		}		
	}
	
	@Override
	public void onInterstitialClosed(String id)
	{
		if (id.equalsIgnoreCase(getString(R.string.cms_app_exit)) && exitRequested)			
			finish();			
	}
	
	/**
	 * Entry point for opening a tool screen: it records the target and whether to close this
	 * screen, then runs the permission check.
	 */
	protected void launchTarget(Class<?> target,boolean finishAfter)
	{
		finishAfterLaunch = finishAfter;
		targetActivity=target;
		checkStoragePermission();
	}
	
	public void checkStoragePermission()
	{	
		if (ContextCompat.checkSelfPermission(StartActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)			
		{
			ActivityCompat.requestPermissions(StartActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
		}
		else
			launchActivity(targetActivity);								
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// If request is cancelled, the result arrays are empty.		
		if (grantResults.length > 0)
		{
		    if (grantResults[0]==PackageManager.PERMISSION_GRANTED)
		    {			    
		    	switch (requestCode)
		    	{
		    		case 102:
		    			launchActivity(targetActivity);  		    			
		    			break;	    			
		    	}	    	
		    }
		    else
		    {
		    	if(grantResults[0]==PackageManager.PERMISSION_DENIED)
		    	{
		    		switch (requestCode)
		    		{
		    		case 102:
		    			// True after a plain denial, so the dialog asks again. False after a
		    			// permanent denial, so the other branch sends the user to the app settings
		    			// page.
		    			if (ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)==true)
		    			{	
		    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    				builder.setTitle(getString(R.string.permission_denied));
		    				builder.setMessage(getString(R.string.permission_storage_gallery));
		    				
		    				builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener(){
							@Override public void onClick(DialogInterface dialog,int which){ActivityCompat.requestPermissions(StartActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);}});
		    				
		    				// Declining closes the launcher only when ToolIconLoader is not ready;
		    				// otherwise the user stays on this screen.
		    				builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog,int which){if (!ToolIconLoader.isReady)finish();}});		    				
		    				
		    				// Back or a tap outside cancels the dialog, which declines as the negative
		    				// button does; the buttons themselves do not cancel it.
		    				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
		    					builder.setOnCancelListener(new DialogInterface.OnCancelListener(){@Override public void onCancel(DialogInterface dialog){if (!ToolIconLoader.isReady)finish();}});
		    				
		    				builder.show();	
		    			}		    			
		    			else
		    			{
		    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    				builder.setTitle(getString(R.string.permission_denied));
		    				builder.setMessage(getString(R.string.permission_storage_gallery_settings));
		    				
		    				builder.setPositiveButton(getString(R.string.goToSettings),new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog,int which)
		    				{
		    					Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		    					i.setData(Uri.fromParts("package",getPackageName(), null));
		    					// The result comes back to onActivityResult with code 102, which
		    					// checks the permission again, because the settings page reports
		    					// no grant result.
		    					startActivityForResult(i,102);									
		    				}});
		    				
		    				builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog,int which){if (!ToolIconLoader.isReady)finish();}});		    				
		    				
		    				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
		    					builder.setOnCancelListener(new DialogInterface.OnCancelListener(){@Override public void onCancel(DialogInterface dialog){if (!ToolIconLoader.isReady)finish();}});
		    				
		    				builder.show();
		    			}
		    			
		    			break;
		    		}		    		
		    	}		    		
		    }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode, data);
		
		// The target is started only if the user actually granted the permission while in
		// settings.
		if (requestCode==102)
		{
			if (ContextCompat.checkSelfPermission(StartActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
				launchActivity(targetActivity);			
		}
	}
	
	private void launchActivity(Class<?> target)
	{
		Intent i = new Intent(this, target);
		i.putExtra("startNewActivity",true);
		
		// A shared file path is forwarded once and then cleared, so later launches do not carry
		// it.
		if (sharedFilePath!=null)
			i.putExtra("path_share", sharedFilePath);

		sharedFilePath=null;
		startActivity(i);
		
		// When launchTarget asked for it, the launcher closes after the target screen starts.
		if (finishAfterLaunch)
			finish();		
	}
	
	/**
	 * A listener that does nothing, for dialog buttons that should only dismiss.
	 */
	public DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog,int which){}
	};	
	
}
