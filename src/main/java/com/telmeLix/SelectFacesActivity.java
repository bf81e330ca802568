/*
 * Lets the user place face outlines on one photo, then cuts out each outlined face and passes the
 * results to SwapFacesActivity. onCreate decodes the first path from the "all_path" extra at a
 * size taken from initScale. The first onWindowFocusChanged, once the container has a measured
 * size, corrects orientation, fits the container to the photo and hands the photo to FaceArea. The
 * button listener adds or removes outlines; once at least two exist, saveFaces fills EditorState
 * with cropped faces and their geometry in shuffled order. releaseResources frees the bitmaps and
 * resets EditorState when the activity finishes.
 */
package com.telmeLix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsBaseActivity;
import com.melteVan.CmsConfig;
import com.telmeLix.customComponents.DoubleTapRelativeLayout;
import com.telmeLix.customComponents.FaceArea;
import com.telmeLix.galleries.FaceSwapGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.editor.EditorState;
import com.telmeLix.helpers.editor.SavedFaceData;
import com.telmeLix.helpers.session.AppState;

import java.util.Collections;

public class SelectFacesActivity extends CmsBaseActivity
{
	public ImageView backButton;
	public ImageView nextButton;
	public ImageView addFaceButton;
	public ImageView deleteFaceButton;
	
	/**
	 * Paths from the "all_path" extra; only index 0 is read here, so an empty array fails in
	 * onCreate.
	 */
	public String [] photoPaths;
	/**
	 * Owned here and also published to EditorState by saveFaces; releaseResources recycles it.
	 */
	Bitmap photoBitmap;
	boolean firstFocus=true;
	DoubleTapRelativeLayout container;
	FaceArea faceArea;
	LinearLayout footer;
	/**
	 * Screen density multiplied by a size factor from initScale; it sets the decode size of the
	 * photo.
	 */
	float scale;
	/**
	 * With SRC_ATOP, the photo is drawn only where the canvas already has alpha, and the canvas
	 * alpha is kept, so painting the photo over a face mask leaves only the masked pixels.
	 */
	Xfermode srcAtopMode=new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP),dstAtopMode=new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
	RelativeLayout adContainer;
	/**
	 * Blocks a second launch from repeated taps on next until onResume clears it.
	 */
	boolean navigating=false;
	/**
	 * The "at least two faces" toast is shown only on the first failed tap.
	 */
	boolean showMinFacesHint=true;
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.back:
					// Resets the session and returns to a fresh gallery limited to one selection;
					// onBackPressed does the same.
					AppState.galleryBack=false;
					AppState.reset();
					Intent i = new Intent(SelectFacesActivity.this,FaceSwapGallery.class);
					i.putExtra("startNewActivity",true);	
					NewMainActivity.maxSelection=1;
				
					AppState.launchGallery=true;					
					startActivity(i);				
					finish();
					break;
					
				case R.id.next:
					// While FaceArea is zoomed, a tap on next only leaves zoom and does not move
					// forward.
					if (faceArea.zoomed)
					{
						faceArea.toggleZoom();
						break;
					}					
					
					if (faceArea.getNumOfImages()>=2)
					{
						if (!navigating)
						{
							navigating=true;
							saveFaces();					
							i = new Intent(SelectFacesActivity.this,SwapFacesActivity.class);				
							startActivity(i);	
							 // Stores this activity in shared singletons after the start call so
							 // other screens can reach it.
							 EditorState.getInstance().activity=SelectFacesActivity.this;
							 AppState.getInstance().selectFacesActivity=SelectFacesActivity.this;
						}
					}
					else
					{
						if (showMinFacesHint)
							Toast.makeText(SelectFacesActivity.this,getString(R.string.min2FacesMessage),Toast.LENGTH_SHORT).show();
						showMinFacesHint=false;
					}
					break;
				
				case R.id.addFace:
					// Each tap decodes the placeholder outline again and adds it with no extra
					// data.
					Bitmap faceBitmap=BitmapFactory.decodeResource(getResources(),getResources().getIdentifier("face_select", "drawable", getPackageName()));
					faceArea.addImage(faceBitmap,null);
					// Half alpha marks next as unavailable below two faces; the button stays
					// clickable and the count check above still guards it.
					if (faceArea.getNumOfImages()>=2)
						nextButton.setAlpha(255);
					else
						nextButton.setAlpha(127);					
					break;
				
				case R.id.deleteFace:
					faceArea.removeLastImage();
					faceArea.invalidate();
					
					if (faceArea.getNumOfImages()>=2)
						nextButton.setAlpha(255);
					else
						nextButton.setAlpha(127);						
					
					break;
			}			
		}		
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_faces);
		
		initScale();
		
		bindViews();
		
		Intent intent = getIntent();		
		photoPaths=intent.getStringArrayExtra("all_path");
		// Both bounds are 125 scaled pixels, rounded. For example, density 3.0 on a phone gives
		// (int)(375.5) = 375.
		photoBitmap=BitmapLoader.decodeSampledBitmap(photoPaths[0],(int)(125*scale+0.5f),(int)(125*scale+0.5f));		
	}

	/**
	 * Finds the screen diagonal in inches from pixels and dpi. For example, 1080x1920 at 480 dpi
	 * is 2.25 x 4 inches, which gives a diagonal of about 4.59 and leaves scale at the density.
	 * 1600x2560 at 240 dpi gives about 12.58, so the density is doubled.
	 */
	public void initScale()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		double widthInches = (double)metrics.widthPixels/ (double)metrics.densityDpi;
		double heightInches = (double)metrics.heightPixels/ (double)metrics.densityDpi;
		double x = Math.pow(widthInches, 2);
		double y = Math.pow(heightInches, 2);
		double screenInches = Math.sqrt(x+y);
		
		scale=getResources().getDisplayMetrics().density;
		
		if (screenInches>9)
			scale*=2;
		else
			if (screenInches>6)
				scale*=1.5;
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Runs only on the first focus change, when the container has been laid out and its size
		// is known.
		if (firstFocus)
		{		
			// applyOrientation may return a new bitmap. A null result means the photo could not be
			// used, so the activity closes.
			photoBitmap=BitmapEffects.applyOrientation(getApplicationContext(),photoPaths[0],photoBitmap);
			
			if (photoBitmap==null)
			{
				Toast.makeText(this,getString(R.string.error_photos),Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			
			// The photo is fitted inside the container, keeping its aspect ratio. For example, a
			// 1080x1500 container and a 375x500 photo give scales 2.88 and 3.0; the minimum, 2.88,
			// makes the container 1080x1440.
			float widthScale=(float)container.getWidth()/(float)photoBitmap.getWidth();
			float heightScale=(float)container.getHeight()/(float)photoBitmap.getHeight();
			float scaleRatio=Math.min(widthScale,heightScale);
			
			RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams((int)(photoBitmap.getWidth()*scaleRatio),(int)(photoBitmap.getHeight()*scaleRatio));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			container.setLayoutParams(params);
			
			faceArea.invalidate();
			container.invalidate();
			
			// FaceArea gets the photo both as its working bitmap and as its background drawable.
			faceArea.setBitmap(photoBitmap);			
			faceArea.setBackgroundDrawable(new BitmapDrawable(getResources(),photoBitmap));			
			
			super.onWindowFocusChanged(hasFocus);
		}
		firstFocus=false;
	}

	/**
	 * Scratch bitmaps and drawing objects reused across saveFaces iterations, kept as fields so
	 * releaseResources can free them.
	 */
	Bitmap faceBitmap=null,resultBitmap=null,extraBitmap=null;
	Canvas faceCanvas;
	Paint facePaint;
	Matrix faceMatrix;
	
	public void bindViews()
	{		
		container=(DoubleTapRelativeLayout) findViewById(R.id.container);
		
		faceArea = (FaceArea) findViewById(R.id.faceArea);
		// The container receives FaceArea events, such as double taps.
		faceArea.setListener(container);
		
		backButton=(ImageView) findViewById(R.id.back);
		backButton.setImageResource(getResources().getIdentifier("back_btn", "drawable", getPackageName()));
		backButton.setOnClickListener(clickListener);
		
		nextButton=(ImageView) findViewById(R.id.next);
		nextButton.setImageResource(getResources().getIdentifier("save_and_continue", "drawable", getPackageName()));
		nextButton.setOnClickListener(clickListener);
		
		addFaceButton=(ImageView) findViewById(R.id.addFace);
		addFaceButton.setImageResource(getResources().getIdentifier("icon_add", "drawable", getPackageName()));
		addFaceButton.setOnClickListener(clickListener);
		
		deleteFaceButton=(ImageView) findViewById(R.id.deleteFace);		
		deleteFaceButton.setImageResource(getResources().getIdentifier("icon_trash", "drawable", getPackageName()));		
		deleteFaceButton.setOnClickListener(clickListener);		

		footer=(LinearLayout) findViewById(R.id.footer);
		
		footer.setBackgroundResource(getResources().getIdentifier("main_footer", "drawable", getPackageName()));		
		
		// Shows the tutorial image when it is enabled; a tap hides it, and it is marked as shown
		// for EditorState.
		if (EditorState.getInstance().showTutorial)
		{
			ImageView tutorial = ((ImageView)findViewById(R.id.tutorial));				
			tutorial.setImageResource(getResources().getIdentifier("tutorial_faces1", "drawable", getPackageName()));
			findViewById(R.id.tutorial).setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){v.setVisibility(View.GONE);}});
			EditorState.getInstance().tutorialShown=true;
		}	
	}
	
	/**
	 * Draws the photo from the top-left corner, scaled to fit the canvas with its aspect ratio
	 * kept, and returns the scale used.
	 */
	public double drawScaledBitmap(Canvas canvas,Paint paint)
	{
		double canvasWidth=canvas.getWidth();
		double canvasHeight=canvas.getHeight();
		double bitmapWidth=photoBitmap.getWidth();
		double bitmapHeight=photoBitmap.getHeight();

		double scale = Math.min(canvasWidth/bitmapWidth,canvasHeight/bitmapHeight);
		 Rect rect=new Rect(0,0,(int)(bitmapWidth*scale),(int)(bitmapHeight*scale));
		canvas.drawBitmap(photoBitmap,null,rect,paint);
		
		return scale;
	}
	
	FaceArea.FaceImage selectedFaceInfo;
	
	/**
	 * For each outline, renders its mask, paints the photo into it and crops the result. Each face
	 * that crops without error is stored together with its geometry and its FaceArea index.
	 */
	public void saveFaces()
	{		
		EditorState.getInstance().faceBitmaps.clear();
		EditorState.getInstance().savedFaces.clear();
		
		int numOfImages=faceArea.getNumOfImages();
		Log.i("TAG","Broj lica je "+numOfImages);
		
		for (int i = 0; i < numOfImages; i++)
		{						
			faceBitmap=faceArea.renderImageMask(i);	

			// A fresh bitmap the size of the mask; the mask is drawn first so that the SRC_ATOP
			// pass below has alpha to clip against.
			resultBitmap=Bitmap.createBitmap(faceBitmap.getWidth(),faceBitmap.getHeight(),Bitmap.Config.ARGB_4444);
			faceCanvas=new Canvas(resultBitmap);
			
			facePaint=new Paint();
			faceMatrix=new Matrix();
			
			facePaint.setFilterBitmap(true);
			facePaint.setDither(false);
			faceCanvas.drawBitmap(faceBitmap,faceMatrix, facePaint);
			
			facePaint.setXfermode(srcAtopMode);
			// Uses the same fit-to-canvas placement as the container, so the photo lines up with
			// the outline coordinates.
			drawScaledBitmap(faceCanvas,facePaint);
			
			// cropImage receives a mutable copy, which leaves resultBitmap separate from what it
			// returns.
			Bitmap croppedFace=faceArea.cropImage(resultBitmap.copy(resultBitmap.getConfig(),true),i);
			// A null crop skips the face, so the lists can end up shorter than the outline count.
			if (croppedFace!=null)
			{
				EditorState.getInstance().faceBitmaps.add(croppedFace);
				
				selectedFaceInfo=faceArea.getImage(i);
				EditorState.getInstance().savedFaces.add(new SavedFaceData(selectedFaceInfo.getImageWidth(),
													selectedFaceInfo.getImageHeight(),
													selectedFaceInfo.getCenterX(),
													selectedFaceInfo.getCenterY(),
													selectedFaceInfo.getWidthScale(),selectedFaceInfo.getHeightScale(),selectedFaceInfo.getRotation(),selectedFaceInfo.getLeft(),selectedFaceInfo.getRight(),selectedFaceInfo.getTop(),selectedFaceInfo.getBottom(),i));
			}
		}
		
		// With exactly two faces, a swap moves both. Any other count is shuffled until no face
		// keeps its own index.
		if (EditorState.getInstance().savedFaces.size()==2)
		{
			SavedFaceData tmp = EditorState.getInstance().savedFaces.get(0);
			EditorState.getInstance().savedFaces.set(0,EditorState.getInstance().savedFaces.get(1));
			EditorState.getInstance().savedFaces.set(1,tmp);
		}
		else
			shuffleFaces();
		
		EditorState.getInstance().photoBitmap=photoBitmap;
		
		// Only the last iteration's bitmaps are still held in the fields, and they are recycled
		// here.
		if (faceBitmap!=null)
		{
			faceBitmap.recycle();
			faceBitmap=null;
		}
		
		if (resultBitmap!=null)
		{
			resultBitmap.recycle();
			resultBitmap=null;
		}		
	}
	
	// Reshuffles until no face stays at its original index; a face left alone keeps its place
	void shuffleFaces()
	{
		Collections.shuffle(EditorState.getInstance().savedFaces);
		
		for (int i=0; i<EditorState.getInstance().savedFaces.size(); i++)
		{
			// faceIndex is the FaceArea index recorded in saveFaces, so a match means that face
			// did not move.
			if (EditorState.getInstance().savedFaces.get(i).faceIndex==i && EditorState.getInstance().savedFaces.size()>1)
			{
				shuffleFaces();
				break;
			}
		}	
	}
	
	@Override
	public void onBackPressed()
	{		
		AppState.galleryBack=false;		
		AppState.reset();
		Intent i = new Intent(this,FaceSwapGallery.class);
		i.putExtra("startNewActivity",true);
		NewMainActivity.maxSelection=1;
		AppState.launchGallery=true;	
		
		startActivity(i);
		super.onBackPressed();
	}
	
	@Override
	public void onBannerLoaded(String id)
	{
		// Places the banner view from CmsConfig into the adView container, replacing any earlier
		// one.
		ViewGroup container = CmsConfig.getBanner(this,getString(R.string.cms_banner));
		if (container != null)
		{
			adContainer= (RelativeLayout) findViewById(R.id.adView);
			adContainer.removeAllViews();
			adContainer.addView(container);
			adContainer.setVisibility(View.VISIBLE);
			adContainer.requestFocus();		
		}

		super.onBannerLoaded( id);
	}
	
	@Override
	public void onBannerFailed(String id)
	{
		// adContainer is set only after a successful load, hence the null check.
		if (adContainer!=null)
			 adContainer.setVisibility(View.GONE);
	}	
	

	/**
	 * Makes releaseResources run its body at most once.
	 */
	protected boolean released=false;
	
	@Override
	public void onResume()
	{
		// Coming back from the swap screen re-enables next.
		navigating=false;
		
		if (AppState.returning)
		{
			AppState.returning=false;
		}	
		
		super.onResume();
	}
	
	
	@Override
	protected void onStop()
	{
		// Resources are freed only when the activity is really closing, not when it is merely
		// hidden.
		if (isFinishing())
		{
			releaseResources();
		}			
		
		super.onStop();
	}
	
	public void releaseResources()
	{
		if (!released)
		{
			if (faceArea!=null)
				faceArea.releaseImages();

			EditorState.getInstance().reset();			
			
			if (photoBitmap!=null)
			{
				photoBitmap.recycle();
				photoBitmap=null;
			}
			
			if (faceBitmap!=null)
			{
				faceBitmap.recycle();
				faceBitmap=null;
			}
			
			if (resultBitmap!=null)
			{
				resultBitmap.recycle();
				resultBitmap=null;
			}
			
			if (extraBitmap!=null)
			{
				extraBitmap.recycle();
				extraBitmap=null;
			}
			
			released=true;
		}			
	}
	
	
}
