/*
 * Builds a collage editor in which each cell of the selected collage layout becomes its own
 * CollageView, cut from a mask and laid over a frame preview. onCreate sets the layout and a 1:1
 * aspect ratio, then onPostInit finds each cell's bounds in NewCollageGallery.collageBitmaps,
 * scales them by displayScale and adds one view per cell to collagesContainer. The last view built
 * becomes currentCollageView, and the edit, flip and filter actions all work on it. Flip and
 * applyFilter share each Cell's flip flags and its saved originalBitmap, so a filter is always
 * reapplied to the unfiltered image. releaseResources frees the cell views and frame bitmaps once.
 */
package com.telmeLix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsConfig;
import com.melteVan.models.CmsItem;
import com.telmeLix.customComponents.ColorPatternDialog;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.galleries.MirrorGallery;
import com.telmeLix.galleries.NewCollageGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.helpers.BitmapImageSource;
import com.telmeLix.helpers.bounds.BoundsFinder;
import com.telmeLix.helpers.bounds.BoundsState;
import com.telmeLix.helpers.bounds.CollageView;
import com.telmeLix.helpers.bounds.CollageView.Cell;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;

public class CollageEditorActivity extends EditorActivity {

	/**
	 * Parent of the per-cell CollageViews; each child is placed by translation rather than by
	 * layout rules.
	 */
	RelativeLayout collagesContainer;
	/**
	 * Shows the frame composite built by applyDefaultFrame or setFrameBackground as its
	 * background.
	 */
	RelativeLayout framePreview;
	
	/**
	 * Target of the edit, flip and filter actions; onPostInit leaves it pointing at the last cell
	 * view it added.
	 */
	public CollageView currentCollageView;
	
	/**
	 * One bounding rect per collage bitmap, in collage-bitmap coordinates and at the same index as
	 * NewCollageGallery.collageBitmaps and allPaths.
	 */
	ArrayList<Rect> cropRects;
	float displayScale;
	
	ArrayList<CollageView> collageViews;
	/**
	 * Working bitmaps for the cell loop in onPostInit; each iteration overwrites them, and only
	 * the values left after the loop are recycled there.
	 */
	Bitmap cellBitmap;
	Bitmap scaledSourceBitmap;
	Bitmap cellMaskBitmap;
	
	/**
	 * The scaled frame image and the coloured or patterned bitmap clipped by it; both are recycled
	 * in releaseResources.
	 */
	Bitmap frameBitmap;
	Bitmap frameCompositeBitmap;
	
	ColorPatternDialog backgroundDialog;
	/**
	 * Background entries for the colour and pattern dialog, filled by onNativeLoaded and handed to
	 * the dialog when it opens.
	 */
	public ArrayList<CmsItem> backgroundItems;
	
	/**
	 * DST_IN keeps the destination pixels scaled by the source alpha, so drawing the frame over a
	 * filled bitmap cuts that fill to the frame's shape.
	 */
	private PorterDuffXfermode clipXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		layoutId = R.layout.activity_collage_editor;
		
		super.onCreate(savedInstanceState);
		
		// Assigned after super.onCreate, so it replaces any aspect ratio set during base creation.
		AppState.aspectRatio = "1:1";
	}
	
	@Override
	public void bindViews() {
		
		super.bindViews();
	}
	
	/**
	 * Runs after base setup: builds the frame preview, then one masked CollageView per collage
	 * cell, then frees the working bitmaps and opens the photo menu.
	 */
	@Override
	public void onPostInit() {
		
		// Crop rects are found in collage-bitmap coordinates and multiplied by this ratio to get
		// container pixels. For example, a container 1080 wide over a frame height of 540 gives 2.0, so
		// a rect starting at x=100 is placed at 200.
		displayScale = 
				(float)centerContainer.getLayoutParams().width/
				(float)BoundsState.height;
		
		collageViews = new ArrayList<CollageView>();
		
		collagesContainer = (RelativeLayout)findViewById(R.id.collagesContainer);
		framePreview = (RelativeLayout)findViewById(R.id.framePreview);
		// framePreview has to be found on the line above first, because applyDefaultFrame sets its
		// background.
		applyDefaultFrame();
		
		// First pass: the bounds of every collage bitmap are found up front and kept in index
		// order, so the second loop can read cropRects.get(i) beside collageBitmaps.get(i).
		BoundsFinder boundsFinder = new BoundsFinder(getApplicationContext());
		cropRects = new ArrayList<Rect>();
		
		for(int i=0; i<NewCollageGallery.collageBitmaps.size(); i++){
			Rect rect = boundsFinder.findBounds(NewCollageGallery.collageBitmaps.get(i));
			cropRects.add(rect);
		}
		
		for(int i=0; i<NewCollageGallery.collageBitmaps.size(); i++){
			
			Rect rect = cropRects.get(i);
			
			// Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, for
			// example a rect narrower than 1/displayScale pixels. That cell is then skipped with
			// no view and no photo, so collageViews stops matching cropRects index for index.
			try{
				cellBitmap = Bitmap.createBitmap(
					(int)((rect.right - rect.left)*displayScale),
					(int)((rect.bottom - rect.top)*displayScale),
					Config.ARGB_4444);
			}
			catch(Exception e){
				continue;
			}
			
			// The collage bitmap is scaled to the full container, so container-space offsets from
			// displayScale fall on the matching region of this bitmap.
			scaledSourceBitmap = Bitmap.createScaledBitmap(NewCollageGallery.collageBitmaps.get(i),
					centerContainer.getLayoutParams().width,
					centerContainer.getLayoutParams().height, true);
			
			// Cuts this cell's mask from the scaled collage. For example, with displayScale 2 the
			// rect (50,60)-(250,310) gives x=100 and y=120 and a region of 400 by 500 pixels.
			cellMaskBitmap = Bitmap.createBitmap(scaledSourceBitmap,
					(int)(rect.left*displayScale), (int)(rect.top*displayScale),
					cellBitmap.getWidth(), cellBitmap.getHeight());
			
			// After this point cellBitmap supplies only its width and height, for the view's
			// layout size and the mask size.
			cellBitmap.eraseColor(Color.BLACK);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					cellBitmap.getWidth(), cellBitmap.getHeight());
			
			CollageView collageView = new CollageView(getApplicationContext());
			collageView.setEditorActivity(CollageEditorActivity.this);
			collageView.setLayoutParams(params);
			
			collageView.setWidth(cellBitmap.getWidth());
			collageView.setHeight(cellBitmap.getHeight());
			collageView.setFinalMask(cellMaskBitmap);
			
			int[] loadingOrientation = new int[]{1, 1};
			// batchLoading is raised only around loadImages here and lowered straight after.
			collageView.batchLoading = true;
			ArrayList<String> list = new ArrayList<String>();
			
			// Photo i belongs to cell i; with no paths the cell gets an empty list and loads no
			// image.
			if(allPaths!=null){
				list.add(allPaths[i]);
			}
			collageView.loadImages(list, loadingOrientation);
			collageView.batchLoading = false;
			
			collageView.setEditorActivity(CollageEditorActivity.this);
			// Places the view at the cell's origin in container pixels, using the same scaling as
			// the mask cut above.
			collageView.setTranslationX(rect.left*displayScale);
			collageView.setTranslationY(rect.top*displayScale);
			
			collagesContainer.addView(collageView);
			collageViews.add(collageView);
			
			currentCollageView = collageView;
		}
		
		// Only the last iteration's bitmaps are still referenced here; earlier ones were replaced
		// in the loop.
		if(cellBitmap!=null){
			cellBitmap.recycle();
			cellBitmap = null;
		}
		
		if(scaledSourceBitmap!=null){
			scaledSourceBitmap.recycle();
			scaledSourceBitmap = null;
		}
		
		if(cellMaskBitmap!=null){
			cellMaskBitmap.recycle();
			cellMaskBitmap = null;
		}
		
		// The progress indicator stays visible until every cell view has been built.
		progressView.setVisibility(View.GONE);
		progressView.clearAnimation();
		
		showPhotoMenu();
	}
	
	public void applyDefaultFrame(){
		// The frame is scaled to the container, then drawn with DST_IN onto a bitmap filled with
		// AppState.backgroundColor. The result keeps that colour only where the frame has alpha, and
		// becomes transparent where the frame is transparent.
		frameBitmap = BitmapFactory.decodeResource(getResources(), AppState.getInstance().frameResId);
		// Scaling to the container makes the composite the same size as the preview area it backs.
		frameBitmap = Bitmap.createScaledBitmap(frameBitmap, 
				centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height, true);
		
		// Filled with the background colour so that, after the DST_IN draw, that colour shows only
		// inside the frame's opaque areas.
		frameCompositeBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Config.ARGB_4444);
		frameCompositeBitmap.eraseColor(AppState.backgroundColor);
		
		Canvas canvas = new Canvas(frameCompositeBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		paint.setXfermode(clipXfermode);
		canvas.drawBitmap(frameBitmap, 0, 0, paint);
		
		framePreview.setBackgroundDrawable(new BitmapDrawable(frameCompositeBitmap));
	}
	
	/**
	 * resId is the pattern to tile; the frame shape still comes from AppState's frameResId. The
	 * unclipped tiling becomes the centerContainer background, and a version clipped to the frame
	 * goes to framePreview.
	 */
	public void setFrameBackground(int resId){		
		frameBitmap = BitmapFactory.decodeResource(getResources(), AppState.getInstance().frameResId);
		frameBitmap = Bitmap.createScaledBitmap(frameBitmap, 
				centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height, true);

		frameCompositeBitmap = BitmapFactory.decodeResource(getResources(), resId);
		// Tiles the pattern to exactly the frame's width and height so both bitmaps line up pixel
		// for pixel in the DST_IN draw.
		frameCompositeBitmap = tileBitmap(frameCompositeBitmap, frameBitmap.getWidth(), frameBitmap.getHeight());
		
		// setBackground exists from API 16 on; older versions fall back to setBackgroundDrawable.
		if(Build.VERSION.SDK_INT > 15){
			// A copy is required because the canvas below draws into frameCompositeBitmap, and
			// without it the container background would also be cut to the frame.
			centerContainer.setBackground(new BitmapDrawable(frameCompositeBitmap.copy(frameCompositeBitmap.getConfig(), true)));			
		}else{
			centerContainer.setBackgroundDrawable(new BitmapDrawable(frameCompositeBitmap.copy(frameCompositeBitmap.getConfig(), true)));
		}

		Canvas canvas = new Canvas(frameCompositeBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		paint.setDither(false);
		paint.setXfermode(clipXfermode);
		canvas.drawBitmap(frameBitmap, 0, 0, paint);
		
		framePreview.setBackgroundDrawable(new BitmapDrawable(frameCompositeBitmap));
	}
	
	/**
	 * Handles the confirm dialog: the positive button acts on pendingAction, and the negative
	 * button only checks whether an ad is due.
	 */
	@Override
	public void createDialogListener() {
		
		confirmListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	//yes
		        	
		        	switch(pendingAction)
		        	{
		        	
			        	// Exit: editorOpen is set false before AppState.reset(), then the
			        	// activity finishes.
			        	case 0:
			        	{
			        		AppState.editorOpen = false;
			        		AppState.reset();
			        		
			        		// The top work-area item is removed, and onCleared runs, before the
			        		// activity finishes.
			        		workArea.removeTopItem();
					
				    		onCleared();
				    		finish();
				    		return;
			        	}
			        	
			        	// Clear drawing: erases the offscreen canvas and empties the completed and
			        	// undone stacks, so undo and redo have nothing left and their icons are
			        	// shown disabled.
			        	case 1:
			        	{
			        		workArea.offscreenCanvas.drawColor(android.graphics.Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
			        		workArea.completedPaths.clear();
			        		workArea.completedPaints.clear();
			        		workArea.undonePaints.clear();
			        		workArea.undonePaths.clear();
			        		
			        		toolOption4.setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()));
							toolOption5.setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()));

							workArea.setBrushMode();
			        		workArea.invalidate();
			        		
			        		if(workArea.undonePaths.size()==0 && workArea.completedPaths.size()==0){
				        		// The trash button sits at index AppSettings.drawIcons.size(),
				        		// just after the draw option buttons.
				        		getToolButton(AppSettings.drawIcons.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
			        		}

			        		if(CmsConfig.shouldShowAd(CollageEditorActivity.this, getString(R.string.cms_click))){
							    CmsConfig.showAd(CollageEditorActivity.this, getString(R.string.cms_click));
			        		}
					
                            workArea.setBrushMode();
			        		// Button 1 is highlighted in brush mode and button 3 in eraser mode;
			        		// the other one is cleared.
			        		if(!workArea.eraserMode){
				        		getToolButton(3, false).setBackgroundColor(android.graphics.Color.TRANSPARENT);
				        		getToolButton(1, false).setBackgroundResource(
				        				getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
			        		}
			        		else{
				        		getToolButton(1, false).setBackgroundColor(Color.TRANSPARENT);
				        		getToolButton(3, false).setBackgroundResource(
				        				getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
			        		}
			        		
			        		
			        		return;
			        	}
		        	}
		            
		            // Any pendingAction other than 0 or 1 does nothing.
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	//no
		            
		        	
		        	if(CmsConfig.shouldShowAd(CollageEditorActivity.this, getString(R.string.cms_click))){
					    CmsConfig.showAd(CollageEditorActivity.this, getString(R.string.cms_click));
		        	}
		        	
		        	break;
		        }
		    }
		};
	}

	/**
	 * Fills main toolbar slots in order, and weightSum counts the filled slots. For example, with
	 * collage, stickers and text on and draw, background and frame off, the slots are collage,
	 * sticker and text, giving a weightSum of 3.
	 */
	@Override
	public void setupToolbar(){
		
		int buttonIndex = 0;
		int weightSum = 0;
		
		if(AppSettings.getInstance(getApplicationContext()).isCollageNew()){
			//collage
			weightSum++;
			getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_collage", "drawable", getPackageName()));
			getToolButton(buttonIndex, true).setTag(AppState.TOOL_PHOTO);
			getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
			buttonIndex++;
		}
		
		if(AppSettings.getInstance(getApplicationContext()).isStickers() &&
				AppSettings.getInstance(getApplicationContext()).isText() &&
				AppSettings.getInstance(getApplicationContext()).isDraw()){
			
			// Only when stickers, text and draw are all on, and background and frame are both on,
			// do the two share a single format button; otherwise each gets its own button.
			if(AppSettings.getInstance(getApplicationContext()).isBackground() &&
					AppSettings.getInstance(getApplicationContext()).isFrame()){
				
				//format
				weightSum++;
				getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_format", "drawable", getPackageName()));
				getToolButton(buttonIndex, true).setTag(AppState.TOOL_FORMAT);
				getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
				buttonIndex++;
			}
			else{
				if(AppSettings.getInstance(getApplicationContext()).isBackground()){
					//background
					weightSum++;
					getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_bgd", "drawable", getPackageName()));
					// The same -6 value is passed to ColorPatternDialog as its mode, and the
					// background button gets its click listener directly here.
					getToolButton(buttonIndex, true).setTag(-6);
					getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
					getToolButton(buttonIndex, true).setOnClickListener(backgroundClickListener);
					buttonIndex++;
				}
				
				if(AppSettings.getInstance(getApplicationContext()).isFrame()){
					//frame
					weightSum++;
					getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_frame", "drawable", getPackageName()));
					getToolButton(buttonIndex, true).setTag(AppState.TAG_FRAME);
					getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
					buttonIndex++;
				}
			}
		}
		else{
			if(AppSettings.getInstance(getApplicationContext()).isBackground()){
				//background
				weightSum++;
				getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_bgd", "drawable", getPackageName()));
				getToolButton(buttonIndex, true).setTag(-6);
				getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
				getToolButton(buttonIndex, true).setOnClickListener(backgroundClickListener);
				buttonIndex++;
			}
			
			if(AppSettings.getInstance(getApplicationContext()).isFrame()){
				//frame
				weightSum++;
				getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_frame", "drawable", getPackageName()));
				getToolButton(buttonIndex, true).setTag(AppState.TAG_FRAME);
				getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
				buttonIndex++;
			}
		}
		
		if(AppSettings.getInstance(getApplicationContext()).isStickers()){
			//stickers
			weightSum++;
			getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_sticker", "drawable", getPackageName()));
			getToolButton(buttonIndex, true).setTag(AppState.TOOL_STICKER);
			getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
			buttonIndex++;
		}
		
		if(AppSettings.getInstance(getApplicationContext()).isText()){
			//text
			weightSum++;
			getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_text", "drawable", getPackageName()));
			getToolButton(buttonIndex, true).setTag(AppState.TOOL_TEXT);
			getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
			
			buttonIndex++;
		}
		
		if(AppSettings.getInstance(getApplicationContext()).isDraw()){
			//draw
			weightSum++;
			getToolButton(buttonIndex, true).setImageResource(getResources().getIdentifier("icon_draw", "drawable", getPackageName()));
			getToolButton(buttonIndex, true).setTag(AppState.TOOL_DRAW);
			getToolButton(buttonIndex, true).setVisibility(View.VISIBLE);
			
			buttonIndex++;
		}
		
		mainMenu.setWeightSum(weightSum);
	}
	
	/**
	 * Opens the full-screen colour and pattern dialog. Its dismiss callback can restore drawing
	 * mode when the user was in colour picking.
	 */
	View.OnClickListener backgroundClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			backgroundDialog = new ColorPatternDialog(CollageEditorActivity.this, CollageEditorActivity.this, 
					-6, new ColorPatternDialog.DismissCallback() {
						@Override
						public boolean onDismissed() {
							
							refreshColorSplashIfExist(null);
							
							if(CmsConfig.shouldShowAd(CollageEditorActivity.this, getString(R.string.cms_click))){
								CmsConfig.showAd(CollageEditorActivity.this, getString(R.string.cms_click));
							}
							
							// Stops here unless the new-collage layout is active and the selected
							// tool is tagged MODE_PICK_COLOR; the callback returns false on both
							// paths.
							if(!AppSettings.getInstance(getApplicationContext()).isCollageNew() || 
									selectedToolView==null || selectedToolView.getTag()==null ||
									(Integer)selectedToolView.getTag()!=AppState.MODE_PICK_COLOR){
								return false;
							}
							
							// Re-enables drawing and re-highlights the brush or eraser button to
							// match eraserMode.
							WorkAreaView.drawing = true;
							if(!workArea.eraserMode){
				        		getToolButton(3, false).setBackgroundColor(android.graphics.Color.TRANSPARENT);
				        		getToolButton(1, false).setBackgroundResource(
				        				getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
			        		}
			        		else{
				        		getToolButton(1, false).setBackgroundColor(Color.TRANSPARENT);
				        		getToolButton(3, false).setBackgroundResource(
				        				getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
			        		}
							
							
							return false;
						}
			});
			
			// Items are set before show. Items that arrive later are pushed in by
			// onNativeLoaded while the dialog is showing.
			backgroundDialog.items = backgroundItems;
			backgroundDialog.show();
			// On dismiss the system UI is hidden again, because showing the dialog can bring it
			// back.
			backgroundDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					hideSystemUi();
				}
			});
			
			// Window size and fullscreen flags are set after show, and applied to the dialog's
			// window at that point.
			backgroundDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			backgroundDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			hideSystemUi();
		}
	};
	
	/**
	 * Opens MirrorGallery to pick one replacement photo; request code 1 is the one
	 * onActivityResult handles.
	 */
	View.OnClickListener editClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			AppState.galleryOpen = true;

			Intent intent = new Intent(CollageEditorActivity.this, MirrorGallery.class);	
			intent.putExtra("startNewActivity", false);
			// The static limit is set before the gallery starts, so only one image can be picked.
			NewMainActivity.maxSelection = 1;
			startActivityForResult(intent, 1);
			
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    if(requestCode==1){
	        AppState.galleryOpen = false;
	    	
	        if(resultCode==RESULT_OK){
				
	        	// The picked paths are read from AppState.selectedPaths, not from the result
	        	// Intent.
	        	String[] paths = AppState.selectedPaths;
				ArrayList<String> list = new ArrayList<String>();
				
				// Existing cells are cleared first so that the new photo replaces the old one.
				currentCollageView.clearCells();
	    		
	            startProgressAnimation();
	            
	            int[] loadingOrientation = {1, 1};

	            Collections.addAll(list, paths);
	            currentCollageView.batchLoading = true;
	            currentCollageView.loadImages(list, loadingOrientation);
	            
	            // Hides option buttons 1 to 6 before the default menu is shown.
	            for(int i=1; i<=6; i++){
	    			getToolButton(i, false).setVisibility(View.GONE);
	    		}
	            
	            showDefaultMenu();
	            
	            currentCollageView.selectCell(1);
	        }
	        
			// The ad check runs for every result from request 1, whether it was confirmed or
			// cancelled.
			if(CmsConfig.shouldShowAd(this, getString(R.string.cms_click))){
				CmsConfig.showAd(this, getString(R.string.cms_click));
			}
	    }//end if request is 1 (picked photo in gallery)
	}
	
	/**
	 * Mirrors the selected cell's bitmap. The v tag picks the axis, and the cell's flip flag for
	 * that axis is toggled to record the state.
	 */
	View.OnClickListener flipClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
				try
				{
					if(!currentCollageView.hasSelection()){
						return;
					}
					
					int toolTag = (Integer)v.getTag();
					Cell selectedImage = currentCollageView.getSelectedImage();
					
					String path = selectedImage.path;
					
			        Matrix matrix = new Matrix();
			        
			        // OPTION_FLIP_HORIZONTAL mirrors left to right and toggles flipX.
			        // OPTION_FLIP_VERTICAL mirrors top to bottom and toggles flipY. applyFilter
			        // reads these flags to redo the flips.
			        if(toolTag==AppState.OPTION_FLIP_HORIZONTAL){
			        	matrix.preScale(-1, 1);
			        	
				        if(selectedImage.flipX)
				        	selectedImage.flipX = false;
				        else
				        	selectedImage.flipX = true;
			        	
			        }else{
			        	matrix.preScale(1, -1);
			        	
				        if(selectedImage.flipY)
				        	selectedImage.flipY = false;
				        else
				        	selectedImage.flipY = true;
			        }
			        
			        // A mirror image turns the other way, so a cell rotated by 30 ends up at -30;
			        // the saved rotation is negated to match.
			        WorkAreaView.selectedRotation = -selectedImage.rotation;
			        
			        WorkAreaView.useSavedPosition = true;
			        
			        // The first flip or filter saves the unaltered bitmap, so applyFilter can
			        // always start from it and replay the flips from the flags.
			        if(selectedImage.originalBitmap==null){
			        	selectedImage.originalBitmap = 
				        		selectedImage.bitmap.copy(selectedImage.bitmap.getConfig(), true);
			        }
			        
			        // createBitmap with the mirror matrix returns a new bitmap, and the drawable
			        // is rebuilt from it on the next line.
			        selectedImage.bitmap = 
			        		Bitmap.createBitmap(selectedImage.bitmap.copy(selectedImage.bitmap.getConfig(), true), 0, 0, 
			        				selectedImage.bitmap.getWidth(), selectedImage.bitmap.getHeight(), matrix, true);
			        
			        selectedImage.drawable = new BitmapDrawable(getResources(), selectedImage.bitmap);
			        
			        selectedImage.rotation = -selectedImage.rotation;

					 
			        currentCollageView.invalidate();

				}catch(Exception ex){
					ex.printStackTrace();
				}
		}
	};
	
	/**
	 * Fills the background and frame buttons only when more than one background icon exists, and
	 * reports whether it did; the format tool is highlighted and toolMenu made visible in both
	 * cases.
	 */
	@Override
	public boolean showAspectMenu(){
		
		highlightTool(AppState.TOOL_FORMAT);

		toolMenu.setVisibility(View.VISIBLE);
		
		if(AppSettings.backgroundIcons.size()>1){
			
			previousTool = currentTool;
			
			if(AppSettings.getInstance(getApplicationContext()).isBackground()){
			
				//background
				getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_bgd", "drawable", getPackageName()));
				getToolButton(1, false).setTag(-6);
				getToolButton(1, false).setVisibility(View.VISIBLE);
				getToolButton(1, false).setOnClickListener(backgroundClickListener);
			}
	
			if(AppSettings.getInstance(getApplicationContext()).isFrame()){
				//frame
				getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_frame", "drawable", getPackageName()));
				getToolButton(2, false).setTag(AppState.TAG_FRAME);
				getToolButton(2, false).setVisibility(View.VISIBLE);
			}
			return true;
		}
		else{
			return false;
		}
	}
	
	@Override
	public boolean showPhotoMenu(){
		
			previousTool = currentTool;
        	exitTextMode();
        	
	    	toolMenu.setVisibility(View.VISIBLE);

			// The photo sub-menu opens only when a button tagged TOOL_PHOTO can be selected, and
			// setupToolbar adds that button only in the new-collage layout.
			if(selectToolByTag(AppState.TOOL_PHOTO)){
				
				for(int i=1; i<=6; i++){
					getToolButton(i, false).setVisibility(View.GONE);
				}
	
				currentTool = AppState.TOOL_PHOTO;
				notifyTool(currentTool);
				toolMenu.setWeightSum(6);
				
				int menuCount = AppSettings.getInstance(getApplicationContext()).menuCount;
				 
				int buttonIndex = 1;
				
				//filter
				getToolButton(buttonIndex, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
				getToolButton(buttonIndex, false).setTag(AppState.TAG_FILTER);
				getToolButton(buttonIndex, false).setVisibility(View.VISIBLE);
				getToolButton(buttonIndex, false).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With no selection, cell 1 is selected first; the filter dialog opens
						// only for cells of type 1, the same type applyFilter accepts.
						if(!currentCollageView.hasSelection()){
							currentCollageView.selectCell(1);
							
							if(currentCollageView.getSelectedImage().type==1){
								openStickerDialog(AppState.TAG_FILTER, false);
							}
						}
						else{
							if(currentCollageView.getSelectedImage().type==1){
								openStickerDialog(AppState.TAG_FILTER, false);
							}
						}
					}
				});
				buttonIndex++;
				
				//edit (replaces the photo from the gallery)
				getToolButton(buttonIndex, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
				getToolButton(buttonIndex, false).setTag(AppState.TAG_EDIT);
				getToolButton(buttonIndex, false).setVisibility(View.VISIBLE);
				getToolButton(buttonIndex, false).setOnClickListener(editClickListener);
				buttonIndex++;
				
				// The two flip buttons share flipClickListener and are told apart by their tags.
				if(AppSettings.getInstance(getApplicationContext()).isFlip()){
					//flip y
					getToolButton(buttonIndex, false).setImageResource(getResources().getIdentifier("icon_flip_y", "drawable", getPackageName()));
					getToolButton(buttonIndex, false).setTag(AppState.OPTION_FLIP_HORIZONTAL);
					getToolButton(buttonIndex, false).setVisibility(View.VISIBLE);
					getToolButton(buttonIndex, false).setOnClickListener(flipClickListener);
					buttonIndex++;
					
					//flip x
					getToolButton(buttonIndex, false).setImageResource(getResources().getIdentifier("icon_flip_x", "drawable", getPackageName()));
					getToolButton(buttonIndex, false).setTag(AppState.OPTION_FLIP_VERTICAL);
					getToolButton(buttonIndex, false).setVisibility(View.VISIBLE);
					getToolButton(buttonIndex, false).setOnClickListener(flipClickListener);
					buttonIndex++;
				}
				
				return true;	
			}
			else{
				//Hide all menu buttons
				for(int i=1; i<=6; i++){
					getToolButton(i, false).setVisibility(View.GONE);
				}
				
				toolMenu.setVisibility(View.INVISIBLE);
				return false;
			}
	}
	
	/**
	 * Applies filter to the selected type-1 cell, always starting from the saved original, so
	 * filters don't stack: running filter A and then filter B leaves only B.
	 */
	@Override
	public void applyFilter(Context context, ImageFilter2 filter, int filterIndex){
		
		if(!currentCollageView.hasSelection() || currentCollageView.getSelectedImage().type!=1){
			return;
		}
		
		Cell selectedImage = currentCollageView.getSelectedImage();
		
		Bitmap sourceBitmap = null;
		
		// The first call also saves the original, matching what a first flip does.
		if(selectedImage.originalBitmap==null){
			sourceBitmap = 
					selectedImage.bitmap.copy(selectedImage.bitmap.getConfig(), true);
			selectedImage.originalBitmap = 
					selectedImage.bitmap.copy(selectedImage.bitmap.getConfig(), true);
		}
		else{
			sourceBitmap = 
					selectedImage.originalBitmap.copy(selectedImage.originalBitmap.getConfig(), true);
		}
		
		// The original is stored unflipped, so the cell's current flips are redone before
		// filtering.
		Matrix matrix = new Matrix();
		if(selectedImage.isFlippedHorizontally()){
			matrix.preScale(-1, 1);
			sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, 
					sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		}
		
		if(selectedImage.isFlippedVertically()){
			matrix = new Matrix();
			matrix.preScale(1, -1);
			sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, 
					sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		}
		
		WorkAreaView.useSavedPosition = true;
		
		GpuImageProcessor gpuImageProcessor = new GpuImageProcessor(context);		
		BitmapImageSource bitmapImageSource = new BitmapImageSource(context);		
				
		gpuImageProcessor.setImageSource(bitmapImageSource);
		gpuImageProcessor.setImage(sourceBitmap);	

		gpuImageProcessor.setFilter(filter);
		
		// process returns a new bitmap, and the working copy is recycled at the end once filtering
		// is done.
		selectedImage.bitmap = gpuImageProcessor.process();
		selectedImage.filterIndex = filterIndex;
		selectedImage.drawable = new BitmapDrawable(getResources(), selectedImage.bitmap);
		
		currentCollageView.invalidate();
		sourceBitmap.recycle();
	}
	
	/**
	 * Tiles input over a width by height bitmap. One extra column and row are added, then tiles
	 * shrink to fit: a 300 pixel tile over 1000 pixels gives 4 columns of 250. Integer division
	 * can leave a strip at the right or bottom edge transparent, and a zero-width or zero-height
	 * input throws ArithmeticException.
	 */
	public Bitmap tileBitmap(Bitmap input, float width, float height){
		
		int numColumns = ((int)width/input.getWidth())+1;
		int numRows = ((int)height/input.getHeight())+1;
		
		int cellWidth = (int)(width)/numColumns;
		int cellHeight = (int)(height)/numRows;
		
		Bitmap scaled = Bitmap.createScaledBitmap(input, cellWidth, cellHeight, false);
		
		// The output is always ARGB_8888, whatever config the input uses.
		Bitmap output = Bitmap.createBitmap((int)width, (int)height, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		//create tiled bitmap
		for(int i=0; i<numColumns; i++){
			for(int j=0; j<numRows; j++){
				canvas.drawBitmap(scaled, i*scaled.getWidth(), j*scaled.getHeight(), null);
			}
		}
		
		return output;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Guarded by destroyed, so the cell views are released and the frame bitmaps recycled only on
	 * the first call.
	 */
	@Override
	protected void releaseResources() {
		if(!destroyed){
			
			if(collageViews!=null){
		        for(int i=0; i<collageViews.size(); i++){
		        	if(collageViews.get(i)!=null)
		        		collageViews.get(i).release();
		        }
			}
	        
			
			if(frameBitmap!=null){
				frameBitmap.recycle();
				frameBitmap = null;
			}
			
			if(frameCompositeBitmap!=null){
				frameCompositeBitmap.recycle();
				frameCompositeBitmap = null;
			}
			
			destroyed = true;
		}
	}
	
	/**
	 * Reacts only to the cms_native group. backgroundItems always takes the fetched list, and
	 * AppState's list and an open dialog are updated only when it is non-null and the network is
	 * available. super is called for every group.
	 */
	@Override
	public void onNativeLoaded(String groupKey) {
		
		if(groupKey.equalsIgnoreCase(getString(R.string.cms_native))){
			
			backgroundItems = CmsConfig.getNativeAds(this, groupKey);
			
			if(backgroundItems!=null && UIApplication.isNetworkAvailable(getApplicationContext())){
				
				AppState.getInstance().cmsItems.clear();
			    
				AppState.getInstance().cmsItems.addAll(backgroundItems);
				
				if(backgroundDialog!=null && backgroundDialog.isShowing()){
					backgroundDialog.setItems(backgroundItems);
				}
			}
		}
		
		super.onNativeLoaded(groupKey);
	}
}
