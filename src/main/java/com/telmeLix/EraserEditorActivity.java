/*
 * Runs the eraser editing screen. On start it rebuilds the background and the image stack of an
 * EraserArea from static EraseState fields, then shows a sub menu with back eraser, front eraser,
 * filter and edit buttons. EraseState.bufferLeft picks the background: 0 is a color from
 * bufferRight, 1 is the resource bufferBottom tiled over the container, 2 is an empty drawable,
 * and 3 is an empty drawable plus a photo loaded from a path. bufferTop records the selected
 * eraser mode (0 back, 1 front). The edit button starts another activity for a result, and
 * onActivityResult and onResume then read the new background or pixels back from EraseState and
 * reapply the last filter.
 */
package com.telmeLix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsConfig;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.galleries.NewGalleryEraserActivity;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.helpers.BitmapImageSource;
import com.telmeLix.helpers.eraser.EraseState;
import com.telmeLix.helpers.eraser.EraserArea;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;

public class EraserEditorActivity extends EditorActivity 
{
	/**
	 * Assigned in bindViews, so it is null before that; releaseResources checks for null before
	 * using it.
	 */
	public EraserArea eraserArea;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Assigned before super.onCreate so the value is already set for anything the base class
		// does while it is being created.
		layoutId = R.layout.activity_eraser_editor;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void bindViews() 
	{
		super.bindViews();

		eraserArea = (EraserArea)findViewById(R.id.eraserArea);
		eraserArea.setEditorActivity(this);
	}

	@Override
	public void onPostInit()
	{
		super.onPostInit();

		// The layout params sizes are passed here, not measured sizes; tileBitmap below receives
		// the same values.
		eraserArea.setCenterContainerHeight(centerContainer.getLayoutParams().height);
		eraserArea.setCenterContainerWidth(centerContainer.getLayoutParams().width);
		
		// Both 2 and 3 start from the empty drawable; the 3 branch below sets it again and also
		// adds its extra photo.
		if(EraseState.bufferLeft == 2) 
		{
			centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));	
		}
		
		// Only the color case also copies the color into AppState.backgroundColor;
		// onActivityResult does not do that copy.
		if(EraseState.bufferLeft == 0)
		{
			centerContainer.setBackgroundColor(EraseState.bufferRight);
			AppState.backgroundColor = EraseState.bufferRight;
		}
		else if(EraseState.bufferLeft == 1)
		{
			// The resource bitmap is tiled to exactly the container's layout width and height
			// rather than stretched.
			centerContainer.setBackgroundDrawable(new BitmapDrawable(tileBitmap(BitmapFactory.decodeResource(getResources(), EraseState.bufferBottom), 
																				centerContainer.getLayoutParams().width, 
																				centerContainer.getLayoutParams().height)));
		}
		
		if(EraseState.bufferLeft == 3)
		{
			// Scale is locked and pendingRestore is cleared before the images are added.
			EraserArea.scaleLocked = true;
			centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));
			EraserArea.pendingRestore = false;
			
			// The path photo is added only when the first selected path is non-null and non-empty;
			// otherwise the list holds just the source bitmap.
			if(AppState.selectedPaths[0] != null && !AppState.selectedPaths[0].equals(""))
				eraserArea.addStringImage(AppState.selectedPaths[0], 1, null);
			
			eraserArea.addBitmapImage(EraseState.getInstance().sourceBitmap, 1, null);
			
			try
			{
				// The first entry is selected, and its center, scale and rotation are copied into
				// EraserArea's static saved fields. Any exception, such as get(0) on an empty
				// list, is swallowed, and selectionActive then stays as it was.
				eraserArea.selectedId = eraserArea.images.get(0).id;
				
				if(eraserArea.images.get(0).path != null)
					AppState.selectedImagePath = eraserArea.images.get(0).path;
				
				EraserArea.savedCenterX = eraserArea.images.get(0).getCenterX();
				EraserArea.savedCenterY = eraserArea.images.get(0).getCenterY();
				EraserArea.savedScaleX = eraserArea.images.get(0).getScaleX();
				EraserArea.savedScaleY = eraserArea.images.get(0).getScaleY();
				EraserArea.savedRotation = eraserArea.images.get(0).getRotation();
				
				EraserArea.selectionActive = true;
			}
			catch(Exception ex) { }
		}
		else if(EraseState.getInstance().sourceBitmap != null)     
		{
			EraserArea.pendingRestore = false;
			eraserArea.addBitmapImage(EraseState.getInstance().sourceBitmap, 1, null);
		}
		
		// The progress view is hidden only after the images are in place, and then the photo sub
		// menu is built.
		progressView.setVisibility(View.GONE);
		progressView.clearAnimation();
		showPhotoMenu();
	}
	
	@Override
	public void setupToolbar()
	{
		// currentPosition is the next toolbar slot to fill and buttonCount feeds the weight sum,
		// so both advance whenever a button is shown.
		int buttonCount = 0;
		int currentPosition = 0;
		
		// The background eraser button, when enabled, always takes slot 0.
		if(AppSettings.getInstance(getApplicationContext()).isBackgroundEraser())
		{
			getToolButton(currentPosition, true).setImageResource(getResources().getIdentifier("icon_background_eraser", "drawable", getPackageName()));
			getToolButton(currentPosition, true).setTag(AppState.TOOL_PHOTO);
			getToolButton(currentPosition, true).setVisibility(View.VISIBLE);
			
			++buttonCount;
			++currentPosition;
		}
		
		// When stickers, text and draw are all shown, and at least two of background, frame and
		// aspects are enabled, those options collapse into one format button. Otherwise each
		// background icon gets its own button.
		// The background buttons start after the eraser button, when there is one.
		int firstBackground = currentPosition;
		if(AppSettings.getInstance(getApplicationContext()).isStickers() && AppSettings.getInstance(getApplicationContext()).isText() && AppSettings.getInstance(getApplicationContext()).isDraw()) 
		{
			int showAspects = 0;
			
			if(AppSettings.getInstance(getApplicationContext()).isBackground())
				++showAspects;
		
			if(AppSettings.getInstance(getApplicationContext()).isFrame())
				++showAspects;
		
			if(AppSettings.getInstance(getApplicationContext()).getAspects() != null && AppSettings.getInstance(getApplicationContext()).getAspects().size() > 0) 
				++showAspects;
		
			if(showAspects >= 2) 
			{
				getToolButton(currentPosition, true).setImageResource(getResources().getIdentifier("icon_format", "drawable", getPackageName()));
				getToolButton(currentPosition, true).setTag(AppState.TOOL_FORMAT);
				getToolButton(currentPosition, true).setVisibility(View.VISIBLE);
				
				++buttonCount;
				++currentPosition;
			}
			else
			{
				// Each background button shows the next backgroundIcons entry, backgroundCount in
				// all.
				while(currentPosition - firstBackground < AppSettings.getInstance(getApplicationContext()).backgroundCount)
				{
					++buttonCount;
				
					if(AppSettings.backgroundIcons.get(currentPosition - firstBackground).second == AppState.OPTION_ASPECT)
					{
						// aspectRatio must hold a colon. For example, "16:9" looks up
						// icon_aspect_16_9_small, then icon_aspect_16_9 if the small one is
						// missing.
						String[] parts = AppState.aspectRatio.split(":");
						String ratioStr = parts[0] + "_" + parts[1];
						
						int smallIconResId = getResources().getIdentifier( "icon_aspect_" + ratioStr + "_small", "drawable", getPackageName());
						
						if(smallIconResId == 0)
							smallIconResId = getResources().getIdentifier( "icon_aspect_" + ratioStr, "drawable", getPackageName());

						getToolButton(currentPosition, true).setImageResource(smallIconResId);
					}
					else
						getToolButton(currentPosition, true).setImageResource(AppSettings.backgroundIcons.get(currentPosition - firstBackground).first);
				
					getToolButton(currentPosition, true).setTag(AppSettings.backgroundIcons.get(currentPosition - firstBackground).second);
					getToolButton(currentPosition, true).setVisibility(View.VISIBLE);
					getToolButton(currentPosition, true).setAlpha(1.0f);
				
					++currentPosition;
				}
			}
		}
		else
		{
			//setup aspect (if needed)
			while(currentPosition - firstBackground < AppSettings.getInstance(getApplicationContext()).backgroundCount)
			{
				++buttonCount;
				
				// Same lookup as the branch above: aspectRatio must contain a colon, and the small
				// icon is tried before the regular one.
				if(AppSettings.backgroundIcons.get(currentPosition - firstBackground).second == AppState.OPTION_ASPECT)
				{
					String[] parts = AppState.aspectRatio.split(":");
					String ratioStr = parts[0] + "_" + parts[1];
					
					int smallIconResId = getResources().getIdentifier( "icon_aspect_" + ratioStr + "_small", "drawable", getPackageName());
					
					if(smallIconResId == 0) //fall back to regular icon
						smallIconResId = getResources().getIdentifier( "icon_aspect_" + ratioStr, "drawable", getPackageName());
					
					getToolButton(currentPosition, true).setImageResource(smallIconResId);
				}
				else
					getToolButton(currentPosition, true).setImageResource(AppSettings.backgroundIcons.get(currentPosition - firstBackground).first);
				
				getToolButton(currentPosition, true).setTag(AppSettings.backgroundIcons.get(currentPosition - firstBackground).second);
				getToolButton(currentPosition, true).setVisibility(View.VISIBLE);
				getToolButton(currentPosition, true).setAlpha(1.0f);
				
				++currentPosition;
			}
		}
		
		//setup for stickers
		if(AppSettings.getInstance(getApplicationContext()).isStickers())
		{
			++buttonCount;
			
			getToolButton(currentPosition, true).setImageResource(getResources().getIdentifier("icon_sticker", "drawable", getPackageName()));
			getToolButton(currentPosition, true).setTag(AppState.TOOL_STICKER);
			getToolButton(currentPosition, true).setVisibility(View.VISIBLE);
			
			++currentPosition;
		}
		
		//setup for texts
		if(AppSettings.getInstance(getApplicationContext()).isText())
		{
			++buttonCount;
			
			getToolButton(currentPosition, true).setImageResource(getResources().getIdentifier("icon_text", "drawable", getPackageName()));
			getToolButton(currentPosition, true).setTag(AppState.TOOL_TEXT);
			getToolButton(currentPosition, true).setVisibility(View.VISIBLE);
			
			++currentPosition;
		}
		
		//setup for draw
		if(AppSettings.getInstance(getApplicationContext()).isDraw())
		{
			++buttonCount;
			
			getToolButton(currentPosition, true).setImageResource(getResources().getIdentifier("icon_draw", "drawable", getPackageName()));
			getToolButton(currentPosition, true).setTag(AppState.TOOL_DRAW);
			getToolButton(currentPosition, true).setVisibility(View.VISIBLE);
			
			++currentPosition;
		}
		
		// buttonCount counts every button made visible above, so each visible button gets an equal
		// share of the menu width.
		mainMenu.setWeightSum(buttonCount);
	}
	
	@Override
	public boolean showPhotoMenu()
	{
		boolean success = true;
		
		// The outgoing tool is saved before exitTextMode and the switch to TOOL_PHOTO.
		previousTool = currentTool;
		
		exitTextMode();
		
		toolMenu.setVisibility(View.VISIBLE);
		
		// If selectToolByTag returns false, every sub button is hidden, the tool menu is made
		// invisible, and false is returned.
		if(selectToolByTag(AppState.TOOL_PHOTO))
		{
			// All of slots 1 to 6 are hidden first, and only slots 1 to 4 are shown again below,
			// so 5 and 6 stay gone.
			for(int i = 1; i <= 6; ++i)
				getToolButton(i, false).setVisibility(View.GONE);
			
			currentTool = AppState.TOOL_PHOTO;
			notifyTool(currentTool);
			
			toolMenu.setWeightSum(6.0f);

			// bufferTop 0 means the back eraser is selected, so its icon uses the selected
			// variant; slot 2 follows the same rule for value 1.
			if(EraseState.bufferTop == 0)
				getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_eraser_back_sel", "drawable", getPackageName())); //backEraser (selected)
			else
				getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_eraser_back", "drawable", getPackageName()));
			
			getToolButton(1, false).setTag(AppState.backEraserTag);
			getToolButton(1, false).setVisibility(View.VISIBLE);
			getToolButton(1, false).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					selectBackEraser();
				}
			});
			
			if(EraseState.bufferTop == 1)
				getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_eraser_front_sel", "drawable", getPackageName())); //frontEraser (selected)
			else
				getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_eraser_front", "drawable", getPackageName()));
			
			getToolButton(2, false).setTag(AppState.frontEraserTag);
			getToolButton(2, false).setVisibility(View.VISIBLE);
			getToolButton(2, false).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					selectFrontEraser();
				}
			});
			
			getToolButton(3, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName())); //filter
			getToolButton(3, false).setTag(AppState.TAG_FILTER);
			getToolButton(3, false).setVisibility(View.VISIBLE);
			getToolButton(3, false).setOnClickListener(filterClickListener);
			
			// Alpha also acts as the filter button's enabled flag, because filterClickListener
			// only responds above 0.5. In back eraser mode, filtering is enabled only for
			// background 3; in front mode it is always enabled.
			if(EraseState.bufferTop == 0)
			{
				if(EraseState.bufferLeft == 3)
					getToolButton(3, false).setAlpha(1.0f);
				else
					getToolButton(3, false).setAlpha(0.5f);
			}
			else
				getToolButton(3, false).setAlpha(1.0f);

			// The edit button's target depends on bufferTop at click time, not at the time this
			// menu was built.
			getToolButton(4, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
			getToolButton(4, false).setTag(AppState.editTag);
			getToolButton(4, false).setVisibility(View.VISIBLE);
			getToolButton(4, false).setOnClickListener(editClickListener);
		}
		else
		{
			for(int i = 1; i <= 6; ++i)
				getToolButton(i, false).setVisibility(View.GONE);
			
			toolMenu.setVisibility(View.INVISIBLE);
			success = false;
		}
		
		return success;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only successful back eraser results change anything; front eraser results and cancels
		// fall through to the flag reset.
		if(requestCode == AppState.backEraserTag && resultCode == Activity.RESULT_OK)
		{	
			// With two images, the entry at index 0 is dropped first, so the list is back to one
			// image before case 3 may add another.
			if(eraserArea.images.size() == 2)
				eraserArea.removeImage(eraserArea.images.get(0));
			
			switch(EraseState.bufferLeft)
			{
				// The color case leaves bgRemoved as it is; cases 1 to 3 clear it, so onResume
				// re-sets the empty drawable for 2 and 3.
				case 0: centerContainer.setBackgroundColor(EraseState.bufferRight); 
						break;
				case 1:	bgRemoved = false;
						centerContainer.setBackgroundDrawable(new BitmapDrawable(tileBitmap(BitmapFactory.decodeResource(getResources(), EraseState.bufferBottom), centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height)));
					   	break;
				case 2: bgRemoved = false;
						centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));
					   	break;
				case 3: bgRemoved = false;
						// Only the first entry of the all_path extra is used. When the extra is
						// missing or empty, the background and the images stay unchanged.
						String[] allPaths = data.getStringArrayExtra("all_path");
						
						if(allPaths != null && allPaths.length > 0)
						{
							centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));
							EraserArea.pendingRestore = false;
							eraserArea.addStringImage(allPaths[0], 1, null);
						
							// The entry at index 0 is moved to the end of the list; for example,
							// with [A, B] the list becomes [B, A].
							EraserArea.EraserImage temp = eraserArea.images.get(0);
							eraserArea.images.remove(0);
							eraserArea.images.add(temp); //move to top of stack
						}
					
						break;
			}
		}
		else if(requestCode == AppState.frontEraserTag && resultCode == Activity.RESULT_OK)
		{
		}
		
		// pixelsLoaded is cleared for every result, including cancels and unknown request codes.
		EraseState.pixelsLoaded = false;
	}
	
	/**
	 * pixelsLoaded is set before launching, and onActivityResult clears it when any result comes
	 * back.
	 */
	View.OnClickListener editClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			EraseState.pixelsLoaded = true;
			
			if(EraseState.bufferTop == 0)
			{
				// In back mode a gallery is opened under backEraserTag, whose result
				// onActivityResult handles.
				Intent intent = new Intent(EraserEditorActivity.this, NewGalleryEraserActivity.class);
				startActivityForResult(intent, AppState.backEraserTag);
			}
			else
			{
				Intent intent = new Intent(EraserEditorActivity.this, EraseBackgroundActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the erase activity forward
				// instead of starting a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, AppState.frontEraserTag);
			}
		}
	};
	
	View.OnClickListener filterClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// A dimmed button (alpha 0.5) counts as disabled, so the click does nothing.
			if(v.getAlpha() > 0.5f)
			{
				// The filter dialog opens only while an image is selected.
				if(eraserArea.isSelectionActive())
					openStickerDialog(AppState.TAG_FILTER, false);
			}
		}
	};
	
	/**
	 * Applies the same filter enable rule as showPhotoMenu, so the button state matches after a
	 * mode switch.
	 */
	public void selectBackEraser() //backEraser (selected)
	{
		getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_eraser_back_sel", "drawable", getPackageName())); 
		getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_eraser_front", "drawable", getPackageName()));
		
		EraseState.bufferTop = 0;
		
		if(EraseState.bufferLeft == 3)
			getToolButton(3, false).setAlpha(1.0f);
		else
			getToolButton(3, false).setAlpha(0.5f);
	}
	
	public void selectFrontEraser() //frontEraser (selected)
	{
		// Front mode always enables the filter and selects the last image, so a later filter or
		// edit targets that image.
		getToolButton(2, false).setImageResource(getResources().getIdentifier("icon_eraser_front_sel", "drawable", getPackageName())); 
		getToolButton(1, false).setImageResource(getResources().getIdentifier("icon_eraser_back", "drawable", getPackageName()));
		
		EraseState.bufferTop = 1;
		getToolButton(3, false).setAlpha(1.0f);
		
		eraserArea.selectLastImage();
	}
	
	@Override
	public void createDialogListener() 
	{
		// A positive answer runs the action held in pendingAction; a negative answer only checks
		// for an ad.
		confirmListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) 
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						switch(pendingAction)
						{
							case 0:
							{
								// Action 0 resets the shared app state, removes the top work area
								// item, and closes the editor.
								AppState.editorOpen = false;
								AppState.reset();
								
								workArea.removeTopItem();
								onCleared();
								
								EraserEditorActivity.this.finish();
								break;
							}
							case 1:
							{
								// Action 1 wipes the drawing layer and all four undo and redo
								// lists, then disables the undo and redo icons.
								workArea.offscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
								workArea.completedPaths.clear();
								workArea.completedPaints.clear();
								workArea.undonePaints.clear();
								workArea.undonePaths.clear();
								
								toolOption4.setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()));
								toolOption5.setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()));
								
								workArea.setBrushMode();
								workArea.invalidate();
								
		 						// Both lists were just cleared, so this always disables the trash
		 						// icon in the slot numbered drawIcons.size().
		 						if(workArea.undonePaths.size() == 0 && workArea.completedPaths.size() == 0)
		 							getToolButton(AppSettings.drawIcons.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
		 
		 						if(CmsConfig.shouldShowAd(EraserEditorActivity.this, getString(R.string.cms_click)))
								{
									CmsConfig.showAd(EraserEditorActivity.this, getString(R.string.cms_click));
								}
								
		 						workArea.setBrushMode();
		 
		 						// The highlight moves to slot 1 when the work area is not in
		 						// eraser mode and to slot 3 when it is.
		 						if(!workArea.eraserMode) 
		 						{
		 							getToolButton(3, false).setBackgroundColor(Color.TRANSPARENT);
		 							getToolButton(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
		 						}
		 						else 
		 						{
		 							getToolButton(1, false).setBackgroundColor(Color.TRANSPARENT);
		 							getToolButton(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
		 						}
								
		 						break;
							}
						}
						
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						if(CmsConfig.shouldShowAd(EraserEditorActivity.this, getString(R.string.cms_click)))
						{
							CmsConfig.showAd(EraserEditorActivity.this, getString(R.string.cms_click));
						}
						
						break;
					}
				}
			}
		};
	}

	/**
	 * Scales the bitmap down so a whole number of tiles fills x by y. h and v are one more than
	 * the number of full tiles that fit. For example, x = 1080 with a 500 px wide bitmap gives h =
	 * 3 and a tile width of 360, and 3 x 360 = 1080. When x is not divisible by h, for example x =
	 * 1001 with h = 4 and a 250 px tile, a right strip of x mod h pixels stays transparent. The
	 * same holds for y and v.
	 */
	public Bitmap tileBitmap(Bitmap bitmap, float x, float y) 
	{
	    int bitmapWidth = bitmap.getWidth();
	    int bitmapHeight = bitmap.getHeight();

	    // The cast applies to x before the integer division, so the fraction is dropped.
	    int h = (int) x / bitmapWidth + 1;
	    int v = (int) y / bitmapHeight + 1;

	    bitmap = Bitmap.createScaledBitmap(bitmap, (int) x / h, (int) y / v, false);
	    Bitmap tileBitmap = Bitmap.createBitmap((int)x, (int)y, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(tileBitmap);

	    for (int i = 0; i < h; i++) {
	        for (int j = 0; j < v; j++) {
	            canvas.drawBitmap(bitmap, bitmap.getWidth() * i, bitmap.getHeight() * j, null);
	        }
	    }

	    return tileBitmap;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Backgrounds 2 and 3 get the empty drawable again on every resume unless bgRemoved is
		// set.
		if(!bgRemoved && (EraseState.bufferLeft == 2 || EraseState.bufferLeft == 3))
			centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));
		
		if(EraseState.maskReady)
		{
			// maskReady means EraseState holds new pixels for the last image. originalBitmap is
			// refreshed as a mutable copy so later filters start from the new pixels. The flag is
			// cleared so this block runs only once per load.
			EraserArea.EraserImage img = eraserArea.getLastImage();
			
			img.bitmap = EraseState.getInstance().sourceBitmap;
			img.originalBitmap = img.bitmap.copy(img.bitmap.getConfig(), true);
			img.drawable = new BitmapDrawable(getResources(), img.bitmap);
			
			EraseState.maskReady = false;
			
			// A filter previously applied to the last image is reapplied to its new pixels with
			// the same option.
			if(pendingFilter != null)
			{
				eraserArea.selectLastImage();
				applyFilter(getApplicationContext(), pendingFilter, savedIndex);
			}
			
			// The window is switched back to fullscreen and the soft keyboard is hidden, in case
			// the returning activity changed either.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			View view = this.getCurrentFocus();
			if (view != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			
			if(handler != null)
			{
				// The cursor blink callbacks are stopped before items of type 4 are removed from
				// the work area.
				handler.removeCallbacks(cursorBlinker);
				workArea.removeItemOfType(4);
			}
		}
	}
	
	/**
	 * Set only when a filter is applied to the last image; non-null makes onResume reapply it
	 * after new pixels arrive.
	 */
	ImageFilter2 pendingFilter = null;
	/**
	 * The option value passed with pendingFilter, reused when the filter is reapplied.
	 */
	int savedIndex;
	
	@Override
	public void applyFilter(Context context, ImageFilter2 filter, int option) 
	{
		// Only images of kind 1 are filtered, and only while one is selected; other calls do
		// nothing.
		if(eraserArea.isSelectionActive() && eraserArea.getSelectedImage() != null && eraserArea.getSelectedImage().kind == 1)
		{
			EraserArea.EraserImage selectedImage = eraserArea.getSelectedImage();
			Bitmap sourceBitmap = null;
			
			// On the first filter the unfiltered pixels are kept in originalBitmap. Every later
			// filter starts from a copy of them, so filters replace each other instead of
			// stacking.
			if(selectedImage.originalBitmap == null)
			{
				sourceBitmap = selectedImage.bitmap.copy(selectedImage.bitmap.getConfig(), true);
				selectedImage.originalBitmap = selectedImage.bitmap.copy(selectedImage.bitmap.getConfig(), true);
			}
			else
				sourceBitmap = selectedImage.originalBitmap.copy(selectedImage.originalBitmap.getConfig(), true);
		
			Matrix flip = new Matrix();
			
			// Flips are applied to the copy before processing, so the filtered bitmap already has
			// the image's flip in its pixels.
			if(selectedImage.isFlippedHorizontally())
			{
				flip.preScale(-1, 1);
				sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), flip, true);
			}
		
			if(selectedImage.isFlippedVertically())
			{
				flip = new Matrix();
				flip.preScale(1, -1);
				sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), flip, true);
			}
		
			// Static flag, set before the image is replaced.
			WorkAreaView.useSavedPosition = true;
		
			GpuImageProcessor imageProcessor = new GpuImageProcessor(context);
			imageProcessor.setImageSource(new BitmapImageSource(context));
			imageProcessor.setImage(sourceBitmap);
			imageProcessor.setFilter(filter);
	
			// The processor's output replaces the displayed bitmap, and option is stored in
			// handleSize.
			selectedImage.bitmap = imageProcessor.process();
			selectedImage.handleSize = option;
		
			selectedImage.drawable = new BitmapDrawable(getResources(), selectedImage.bitmap);
			
			// remember the filter so it can be reapplied after the last image is re-edited
			if(selectedImage == eraserArea.getLastImage())
			{
				pendingFilter = filter;
				savedIndex = option;
			}
		
			eraserArea.invalidate();
			// The working copy is recycled once it has been processed; originalBitmap is a
			// separate copy and stays intact.
			sourceBitmap.recycle(); 
		}
	}
	
	@Override
	protected void releaseResources()
	{
		// The destroyed flag makes removeLastImage run at most once, however many times this
		// method is called.
		if(!destroyed)
		{
			if(eraserArea != null)
				eraserArea.removeLastImage();
			
			destroyed = true;
		}
	}
}
