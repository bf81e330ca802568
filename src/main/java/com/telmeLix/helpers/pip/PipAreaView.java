/*
 * Shows images inside a container area and lets touch gestures pan and scale them while keeping
 * the container covered. loadImages starts ImageLoadTask, which adds a PipImage per path on the UI
 * thread and decodes and fits each one in the background through reloadBitmap. finishLoading then
 * hides the editor's progress view and runs a filter on the first image through GpuImageProcessor.
 * Touches reach the GestureHandler only when EditorActivity's tool and PIP option match this
 * view's mode, and its callbacks select an image or pass gesture values to PipImage.setTransform,
 * which clamps them. The current transform lives in static fields shared by every instance.
 * setEditorActivity must be called before loadImages, because finishLoading dereferences it, and
 * the container size should be set first so the fit has a target.
 */
package com.telmeLix.helpers.pip;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telmeLix.EditorActivity;
import com.telmeLix.PipEditorActivity;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.gpuimage.ImageFilter;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapImageSource;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.GestureHandler;
import com.telmeLix.helpers.GestureHandler.GestureEvent;
import com.telmeLix.helpers.GestureHandler.GestureListener;
import com.telmeLix.helpers.GestureHandler.TouchPoint;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The list order matters: the most recently selected image is moved to the end, findImageAt tests
 * from the end, and onDraw paints only the entry at index 0.
 */
public class PipAreaView extends View implements GestureListener
{
	/**
	 * These are the area every image must cover, used by the fit loop and by the clamping in
	 * setTransform. If they are still 0 when an image loads, the fit loop never runs and the scale
	 * ends at 1.2.
	 */
	public float containerWidth, containerHeight;
	Context context;
	public ArrayList<PipImage> images = new ArrayList<PipImage>();
	public Paint paint;
	private Bitmap canvasBitmap;
	public Canvas canvas;
	/**
	 * This holds the id of the selected image. The start value -1 matches nothing, because the ids
	 * handed out by ImageLoadTask start at 1.
	 */
	int selectedId = -1;
	int nextId = 0;
	
	
	EditorActivity editorActivity;
	
	public boolean loading;
	
	/**
	 * selected image bounds
	 */
	public static boolean needsBitmap = true;
	public static boolean hasSelection = false;
	/**
	 * Being static, these are one transform for all instances. Selection copies an image's
	 * transform into them, setTransform writes each accepted transform back, and reloadBitmap or
	 * setImagePath reapply them when pendingRestore is set.
	 */
	public static float centerX, centerY, scaleX = 1.0f, scaleY = 1.0f, rotation = 0.0f;
	/**
	 * finishLoading raises this flag. The next reloadBitmap or setImagePath clears it, recentering
	 * the image if loading is still true, or else putting back the stored transform.
	 */
	public static boolean pendingRestore = false;
	
	
	public static interface SelectionListener
	{
		void onImageSelected(int id);
	}
	SelectionListener listener;
	
	/**
	 * touch
	 */
	private GestureHandler<PipImage> touchHandler = new GestureHandler<PipImage>(this);
	/**
	 * This keeps a copy of the last touch point passed to selectImage or moveImage.
	 */
	private TouchPoint touchPoint = new TouchPoint();
	// gesture flags, tested with the masks 1 and 2
	private int touchMode = 1; 
	
	/**
	 * painters
	 */
	private Paint borderPaint = new Paint();
	/**
	 * updateDisplayMetrics sets this to a tenth of the screen width minus 10.
	 */
	private static float thumbnailSize = 100f;

	
	/**
	 * The GestureHandler works with plain Objects, so each of these callbacks casts to PipImage
	 * and forwards to the matching method below.
	 */
	@Override
	public void selectObject(Object e, TouchPoint touchPoint)
	{
		selectImage((PipImage) e, touchPoint);
	}
	@Override
	public void readTransform(Object e, GestureEvent gestureEvent) 
	{
		reportTransform((PipImage) e, gestureEvent);
	}
	
	@Override
	public boolean writeTransform(Object e, GestureEvent gestureEvent, TouchPoint touchPoint) 
	{
		return moveImage((PipImage) e, gestureEvent, touchPoint);
	}
	
	@Override
	public Object findObjectAt(TouchPoint touchPoint) 
	{
		return findImageAt(touchPoint);
	}
	
	
	
	
	public PipAreaView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		this.context = context;
		

		// check screen type and set thumbnail and padding sizes
		this.updateDisplayMetrics();
		
		// no selection
		this.selectedImage = null;
	}
	
	public void setEditorActivity(EditorActivity editorActivity){
		this.editorActivity=editorActivity;
	}

	public PipAreaView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		
		this.context = context;
		
		// check screen type and set thumbnail and padding sizes
		this.updateDisplayMetrics();
		
		// no selection
		this.selectedImage = null;
	}
	
	public PipAreaView(Context context)
	{
		this(context, null);
		this.context = context;
		
		// no selection
		this.selectedImage = null;
	}

	/**
	 * Interface setters
	 */
	public void setListener(SelectionListener listener)
	{
		this.listener = listener;
	}

	
	public void release()
	{
		// cleanup
		this.recycleImages();
		
		// cleanup
		if(this.canvasBitmap != null)
		{
			this.canvasBitmap.recycle();
			this.canvasBitmap = null;
		}
		
		this.images.clear();
	}
	
	/**
	 * On size changed creates the backing bitmap
	 * and canvas once
	 */
	@Override
	protected void onSizeChanged(int width, int height, int ow, int oh)
	{
		super.onSizeChanged(width, height, ow, oh);
		
		// needsBitmap is static, so once any instance has built its backing bitmap, later size
		// changes of this or any other instance skip this block.
		if(needsBitmap)
		{
			this.canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.canvas = new Canvas(canvasBitmap);
			needsBitmap = false;
		}
	}
public PipImage selectedImage;
	/**
	 * on draw only draws the first image
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		

		if(this.images.size() != 0)
		{
			if(images.get(0) != null)
			{
				images.get(0).draw(canvas);
			}
		}
	}
	
	public void setCenterContainerWidth(float width)
	{
		 this.containerWidth = width;
	}
	
	public void setCenterContainerHeight(float height){
		this.containerHeight=height;
	}
	

	public class ImageLoadTask extends AsyncTask<Boolean, Boolean, Boolean>
	{
		ArrayList<String> paths;
		int[] resources;
		
		
		public ImageLoadTask(ArrayList<String> paths, int[] resources)
		{
			this.paths = paths;
			this.resources = resources;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			finishLoading(result);
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			return prepareImages(params);
		}
		
		@Override
		protected void onPreExecute()
		{
			loading = true;
			
			// The images are added here, on the UI thread that draws and touches them; the
			// background work only loads their bitmaps.
			Resources rsc = context.getResources();
			
			// create drawables
			if(paths != null)
			{
				// nextId is bumped before the first image, so the first image gets id 1 when
				// nextId starts at 0. Every path gets its own id, even a repeated one.
				nextId++;
				for(int i = 0; i < paths.size(); i++)
				{
					// Each path becomes a type 1 image with resource id -1, so reloadBitmap takes
					// the file-decoding branch.
					images.add(new PipImage(nextId, paths.get(i), -1, rsc, 1, paths.get(i)));
					nextId++;
				}
				
				paint = new Paint(Paint.DITHER_FLAG);
			}
			
			super.onPreExecute();
		}
	
		
		/**
		 * This runs on the background thread. Each image decodes its bitmap and sets its first
		 * transform through reloadBitmap, and the method returns true in every case.
		 */
		protected Boolean prepareImages(Boolean... params)
		{
			Resources rsc = context.getResources();
			
			// refresh edited bitmaps
			int size = images.size();
			ArrayList<Bitmap> list = new ArrayList<Bitmap>();
			for( int i =0 ; i<size;i++){
				images.get(i).reloadBitmap(rsc);
			}
			
			return true;
		}
		
		protected void finishLoading(Boolean result)
		{
			invalidate();
			 editorActivity.progressView.setVisibility(View.GONE);
			 editorActivity.progressView.clearAnimation();
			
			if(!secondaryMode){
				// Outside secondary mode, a filter already chosen in PipEditorActivity is applied
				// to the first image, and only when that image is of type 1.
				if(PipEditorActivity.pendingFilter!=null && images!=null && images.size() >0  ){
					
					PipImage image=images.get(0);
					
					if(image.type == 1)
					{
						
						Bitmap originalRes=null;
						
						// originalBitmap keeps the unfiltered pixels, so each new filter starts
						// from them rather than from an already filtered result. The first time
						// through, it is copied from the decoded bitmap.
						if(image.originalBitmap == null){
							
							if(image.bitmap==null){
								
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							
							}
							if(image.bitmap!=null){
								originalRes=image.bitmap.copy(image.bitmap.getConfig(), true);
								image.originalBitmap=image.bitmap.copy(image.bitmap.getConfig(), true);
							}
						}else{
							originalRes=image.originalBitmap.copy(image.originalBitmap.getConfig(), true);
						}
						// The flag is raised before filtering, so the next reloadBitmap or
						// setImagePath restores the stored transform instead of refitting.
						pendingRestore = true;
						if(originalRes!=null){
						GpuImageProcessor processor = new GpuImageProcessor(context);
						processor.setImageSource(new BitmapImageSource(context));
						processor.setImage(originalRes);
						processor.setFilter(PipEditorActivity.pendingFilter);
						image.bitmap=processor.process();
						
						image.drawable = new BitmapDrawable(getResources(), image.bitmap);
						image.filterType=PipEditorActivity.lastFilterIndex;
						
						invalidate();
						// Only the working copy handed to the processor is recycled;
						// originalBitmap holds its own separate copy.
						originalRes.recycle();
						}
					}
				}
			}else if(images.get(0).bitmap != null){
				// Secondary mode assumes at least one image; one whose file could not be decoded
				// has no bitmap and is left unfiltered. The default filter's output also becomes
				// the new originalBitmap.
				PipImage image=images.get(0);
				Bitmap originalRes;
				if(image.originalBitmap == null){
					originalRes=image.bitmap.copy(image.bitmap.getConfig(), true);
				}else{
					originalRes=image.originalBitmap.copy(image.originalBitmap.getConfig(), true);
				}
				String path=image.path;
				pendingRestore = true;
				GpuImageProcessor processor = new GpuImageProcessor(context);
				processor.setImageSource(new BitmapImageSource(context));
				processor.setImage(originalRes);
				processor.setFilter(new ImageFilter());
				image.bitmap=processor.process();
				
				image.originalBitmap=image.bitmap.copy(image.bitmap.getConfig(), true);
				
				image.drawable = new BitmapDrawable(getResources(), image.bitmap);
				image.filterType=21;
				
				invalidate();
				originalRes.recycle();
			}
			loading = false;
		}
		
		@Override
		protected void onCancelled()
		{
			loading = false;
		}
	}

	/**
	 * On Honeycomb and later, THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks;
	 * older versions use plain execute.
	 */
	public void loadImages(ArrayList<String> path,int resources[])
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		  new ImageLoadTask(path, resources).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
	    else
	      new ImageLoadTask(path, resources).execute((Boolean[]) null);
	}
	public int getNumOfImages()
	{
		return this.images.size();
	}
	
	/**
	 * This frees each image's bitmaps but leaves the entries in the list; release clears the list
	 * afterwards.
	 */
	public void recycleImages()
	{
		int size = this.images.size();
		for(int i = 0; i < size; i++)
		{
			images.get(i).recycle();
		}
	}
	
	/**
	 * This is the screen density, raised on large screens; PipImage multiplies its decode targets
	 * by it.
	 */
	float density = 0.0f;
	
	
	/**
	 * set proper physical metrics and thumbnail size
	 * based on the screen size
	 */
	public void updateDisplayMetrics()
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// calculate the diagonal size
		double hyp = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels);

		// The diagonal is in inches. For example, a 1080 x 1920 screen at 480 dpi gives sqrt(1080²
		// + 1920²) ≈ 2203 px, which is about 4.6 inches, so density stays unchanged and
		// thumbnailSize is 1080 / 10 - 10 = 98.
		double diagonal = hyp / dm.densityDpi;

		// density adjust for larger screens
		density = dm.density;
		if(diagonal > 9.0)
			density *= 2.0;
		else if(diagonal > 6.0)
			density *= 1.5;
		
		thumbnailSize = (dm.widthPixels / 10) - 10;
	}
	

	/**
	 * Passes touch events to the gesture handler
	 * while the PIP tool is active for this view's mode
	 */
	public int offsetX = 0, offsetY = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = false;
		
		if(this.secondaryMode){
			// Touches are consumed only when EditorActivity.pipOptionMode matches this view's
			// PIP mode and the PIP tool is active; otherwise false is returned and the event
			// passes on.
			if(EditorActivity.pipOptionMode == AppState.pipImageMode  &&  EditorActivity.currentTool==AppState.pipTool){
				result = touchHandler.onTouchEvent(event);	
			}
		}else{
			if(EditorActivity.pipOptionMode == AppState.pipTextMode  &&  EditorActivity.currentTool==AppState.pipTool){
				result = touchHandler.onTouchEvent(event);
			}
		}
		
		
		
		return result;
	}
	
	public boolean isSelectionActive()
	{
		return hasSelection;
	}
	
	/**
	 * This does a linear search by id and returns null when nothing is selected, including at the
	 * start while selectedId is -1.
	 */
	public PipImage getSelectedImage()
	{
		Iterator<PipImage> it = this.images.iterator();
		while(it.hasNext())
		{
			PipImage image = it.next();
			if(image.id == this.selectedId)
			{
				return image;
			}
		}
		
		return null;
	}
	
	/**
	 * Searches from the end, so the last image of that type wins.
	 */
	public PipImage selectImageByType(int type)
	{
		int i = this.images.size() - 1;
		
		while(i >= 0)
		{
			PipImage image = images.get(i);
			
			if(image.type == type)
			{
				this.selectedId = image.id;
				
				if(this.listener != null)
				{
					this.listener.onImageSelected(this.selectedId);
				}
				
				
                // Moving the match to the end makes it the first image findImageAt tests and the
                // one getLastImage returns. The loop returns at once, so the change to the list
                // does not disturb the index.
                images.remove(image);
				images.add(image);
				
				// start selection
				if(image.path != null)
				{
					AppState.selectedImagePath=image.path;
				}
				
				centerX = image.getCenterX();
				centerY = image.getCenterY();
				scaleX = image.getScaleX();
				scaleY = image.getScaleY();
				rotation = image.getRotation();
				hasSelection = true;
				
				return image;
			}
			
			i--;
		}
		
		return null;
	}
	
	/**
	 * Only type 1 images can be hit, and where images overlap, the one later in the list wins.
	 */
	public PipImage findImageAt(TouchPoint touchPoint)
	{
		int i = this.images.size() - 1;
		float x = touchPoint.getX();
		float y = touchPoint.getY();
		
		while(i >= 0)
		{
			// test images in reverse, from last to first
			if(this.images.get(i).type == 1)
			{
				PipImage image = this.images.get(i);
				if(image.hitTest(x, y))
					return image;
			}
			
			i--;
		}
		
		return null;
	}
	
	
	public void selectImage(PipImage image, TouchPoint touchPoint)
	{
		// store touch point
		this.touchPoint.set(touchPoint);

		if(image != null)
		{
			// select image
			this.selectedId = image.id;
			
			if(this.listener != null)
			{
				this.listener.onImageSelected(this.selectedId);
			}
			
            images.remove(image);
            images.add(image);

			if(image.path != null)
			{
				AppState.selectedImagePath = image.path;
			}
		
			
			// The image's transform is copied into the shared statics, which setTransform later
			// starts from when it clamps.
			centerX = image.getCenterX();
			centerY = image.getCenterY();
			scaleX = image.getScaleX();
			scaleY = image.getScaleY();
			rotation = image.getRotation();
			

			// start selection
			hasSelection = true;
			
			// refresh editor
			if(image.type == 1)
			{
				AppState.selectedImagePath = image.path;
				// Unlike selectImageByType, a touch selection of a type 1 image also flags the
				// editor for a refresh and redraws the view.
				EditorActivity.pendingRefresh = true;
			}
		}
		
		// update visual
		this.invalidate();
	}
	
	public PipImage getLastImage()
	{
		PipImage image = null;
		if(this.images.size() > 0)
		{
			image = this.images.get(this.images.size() - 1);
		}
		
		return image;
	}
	
	
	/**
	 * 
	 * Touch
	 *
	 */
	public void reportTransform(PipImage image, GestureEvent gestureEvent)
	{
		// The flags come from touchMode. When bit 2 is clear the averaged scale is offered, when
		// it is set the separate x and y scales are offered, and bit 1 offers the rotation. With
		// the default of 1, uniform scale and rotation are enabled.
		gestureEvent.set(image.getCenterX(), image.getCenterY(), (this.touchMode & 2) == 0, 
				(image.getScaleX() + image.getScaleY()) / 2, 
				(this.touchMode & 2) != 0, image.getScaleX(), image.getScaleY(), 
				(this.touchMode & 1) != 0, image.getRotation());
	}
	
	/**
	 * setTransform returns true in every case, so each gesture step also invalidates the view.
	 */
	public boolean moveImage(PipImage image, GestureEvent gestureEvent, TouchPoint touchPoint)
	{
		// store touch point
		this.touchPoint.set(touchPoint);
		boolean changed = image.handleTouch(gestureEvent);
		
		if(changed)
		{
			this.invalidate();
		}
		
		return changed;
	}
	
/**
 * PipImage is one image in the area. Every setTransform recomputes its left, top, right and bottom
 * from the shared statics, and draw and hitTest read those bounds.
 */
public class PipImage
{
	public float centerX, centerY, scaleX, scaleY, rotation;
	public float left, right, top, bottom;
	/**
	 * reloadBitmap decodes and lays out only while this flag is true and then clears it, so a
	 * later reload keeps the existing bitmap and transform.
	 */
	private boolean needsLayout = true;
	public int width, height, screenWidth, screenHeight;
	public Drawable drawable;
	public Bitmap bitmap;
	public int filterType=-1;
	public int type;
	private int id;
	public Object source;
	public String path;
	public boolean loaded,modified;
	public Bitmap originalBitmap;
	private int resourceId;
	
	
	/**
	 * The constructor only records values and the screen size; the bitmap is decoded later by
	 * reloadBitmap.
	 */
	public PipImage(int id, String url, int resource, Resources rsc, int type, Object source)
	{
		/**
		 * store resource values
		 */
		this.id = id;
		this.path = url;
		this.resourceId = resource;
		this.type = type;
		this.source = source;
		this.loaded=false;
		this.modified=false;
		this.originalBitmap=null;
		this.filterType=-1;
		/**
		 * load and calculate sizes
		 */
		updateSizes(rsc);
	}

	
	/**
	 * Width and height are ordered by orientation, so screenWidth is the longer side in landscape
	 * and the shorter side in portrait.
	 */
	private void updateSizes(Resources rsc)
	{
        DisplayMetrics metrics = rsc.getDisplayMetrics();
    	if(rsc.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
            this.screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
            this.screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
    	}
    	else
    	{
    		this.screenWidth =  Math.min(metrics.widthPixels, metrics.heightPixels);
            this.screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    	}
	}
	
public void reloadBitmap(Resources resources){
	if(needsLayout)
	{
		updateSizes(resources);
		
		/**
		 * load and process drawable
		 */
		int defaultSize = 250;
		
	if(this.resourceId > 0)
		{
			// Resources decode to 250 × density px, rounded; at density 3.0 that is 750 px.
			// Orientation correction runs whenever a path is set.
			bitmap = BitmapLoader.decodeSampledResource(resources, this.resourceId, (int) ((defaultSize * density) + 0.5f), (int) ((defaultSize * density) + 0.5f));	
		
			if(this.path != null)
			{
				bitmap = BitmapEffects.applyOrientation(PipAreaView.this.getContext(), this.path, bitmap);
			}
		}
		else
		{
			// Files decode to 125 × density px, rounded; at density 3.0 that is 375 px.
			bitmap = BitmapLoader.decodeSampledBitmap(this.path, (int) ((125 * density) + 0.5f), (int) ((125 * density) + 0.5f));
			if(this.path != null)
			{
				bitmap = BitmapEffects.applyOrientation(PipAreaView.this.getContext(), this.path, bitmap);
			}	
		}

		drawable = new BitmapDrawable(PipAreaView.this.getResources(), bitmap);

		this.width = drawable.getIntrinsicWidth();
		this.height = drawable.getIntrinsicHeight();
		
		
		
		// grow scale until the image covers the container
		float r = 0f;
				
		// These locals shadow the image's own fields and hold the container center used for the
		// fitted placement.
		float centerX=PipAreaView.this.containerWidth/2;
		float centerY=PipAreaView.this.containerHeight/2;
		float scale =1;
		Log.e("centriram sliku na : ", String.valueOf(centerX) + ", " + String.valueOf(centerY));
		// Scale grows in 0.05 steps until both sides cover the container, then gets a 0.2 margin.
		// A 375 x 500 image in a 1080 x 1080 container stops near 2.90 and ends near 3.10. An
		// image with no size (a file that could not be decoded) keeps scale 1.
		while(this.width > 0 && this.height > 0 && (PipAreaView.this.containerWidth  > this.width*scale || PipAreaView.this.containerHeight > this.height*scale)){
			scale+=0.05;
		}
		scale+=0.2;
		
		this.needsLayout = false;

		// There are three cases. While loading with pendingRestore set, the image is centered at
		// the fitted scale. With pendingRestore set alone, the stored transform is reapplied.
		// Otherwise the image is centered at the fitted scale with rotation 0.
		if( PipAreaView.this.loading  && pendingRestore){
			this.setTransform(centerX, centerY, scale, scale, 0f);
			pendingRestore = false;
		}else 	 
		if( pendingRestore){
			this.setTransform(PipAreaView.centerX, PipAreaView.centerY, PipAreaView.scaleX, PipAreaView.scaleY, PipAreaView.rotation);
			pendingRestore = false;
		}else
			this.setTransform(centerX, centerY, scale, scale, r);
	
	}
	
}
	
	public void setImagePath(String path){
		this.path = path;
		// Unlike reloadBitmap, this decodes every time, ignores needsLayout and refreshes
		// originalBitmap from the new file, then fits and places the image by the same three
		// cases.
		bitmap = BitmapLoader.decodeSampledBitmap(this.path, (int) ((125 * density) + 0.5f), (int) ((125 * density) + 0.5f));
		if(this.path != null)
		{
			bitmap = BitmapEffects.applyOrientation(PipAreaView.this.getContext(), this.path, bitmap);
		}	
		originalBitmap=bitmap.copy(bitmap.getConfig(), true);
		drawable = new BitmapDrawable(PipAreaView.this.getResources(), bitmap);

		this.width = drawable.getIntrinsicWidth();
		this.height = drawable.getIntrinsicHeight();
		
		
		
		// grow scale until the image covers the container
		float centerX=PipAreaView.this.containerWidth/2;
		float centerY=PipAreaView.this.containerHeight/2;
		float scale =1;
		Log.e("centriram sliku na : ", String.valueOf(centerX) + ", " + String.valueOf(centerY));
		while(PipAreaView.this.containerWidth  > this.width*scale || PipAreaView.this.containerHeight > this.height*scale){
			scale+=0.05;
		}
		scale+=0.2;
		
		if( PipAreaView.this.loading  && pendingRestore){
			this.setTransform(centerX, centerY, scale, scale, 0f);
			pendingRestore = false;
		}else 	 
		if( pendingRestore){
			this.setTransform(PipAreaView.centerX, PipAreaView.centerY, PipAreaView.scaleX, PipAreaView.scaleY, PipAreaView.rotation);
			pendingRestore = false;
		}else
			this.setTransform(centerX, centerY, scale, scale, 0f);
		
		
	}
	
	/**
	 * cleanup
	 */
	public void recycle()
	{
		// After this call draw finds no drawable and only logs. The bitmap and originalBitmap are
		// both recycled, so neither can be drawn or copied again.
		this.drawable = null;
		if(this.bitmap != null)
		{
			this.bitmap.recycle();
			this.bitmap = null;
		}
		if(this.originalBitmap!=null){
			
			this.originalBitmap.recycle();
			this.originalBitmap=null;
		}
		
		this.source = null;
	}
	
	/**
	 * touch
	 */
	public boolean handleTouch(GestureEvent event)
	{
		// When touchMode bit 2 is clear, both axes take the gesture's single scale and the aspect
		// ratio is kept. The angle is passed on, but setTransform discards it.
		return this.setTransform(event.getX(), event.getY(), 
				(((touchMode & 2)  != 0) ? event.getScaleX() : event.getScale()), 
				(((touchMode & 2)  != 0) ? event.getScaleY() : event.getScale()), 
				event.getAngle());
	}

	public boolean setTransform(float x, float y, float scx, float scy, float ang)
	{
		// half extents at the requested scale
		float halfWidth = width / 2 * scx;
		float halfHeight = height / 2 * scy;
		
		// check position
		float tleft = x - halfWidth, ttop = y - halfHeight, tright = x + halfWidth, tbottom = y + halfHeight;
		// This is the smallest scale at which the image covers the container. A 375 x 500 image in
		// a 1080 x 1080 container gives max(2.88, 2.16) = 2.88.
		float minScale=Math.max(PipAreaView.this.containerWidth / this.width, PipAreaView.this.containerHeight / this.height);
		
		// x is accepted only when the image would span the whole width (left at or before 0 and
		// right at or past containerWidth) and both requested scales lie between minScale and 5.
		// While loading, x is accepted regardless.
		if( ((!(tleft > 0.0f) && !(tright < PipAreaView.this.containerWidth)) || loading)
				&& (!(scx > 5.0f) || loading) && (!(scy > 5.0f) || loading)
				&& (!(scx < minScale) || loading) && (!(scy < minScale) || loading) ){
			
			PipAreaView.centerX = x;
			
		}else{
			
			// When x is refused, the shared scaleX is first raised to minScale if it is below it,
			// and then the center is moved so the image still covers the container.
			PipAreaView.scaleX = minScale > PipAreaView.scaleX ? minScale : PipAreaView.scaleX;
			
			// For example, take a 375 px wide image already at scale 3.1 in a 1080 wide container.
			// halfWidth is 187 × 3.1 = 579.7, so a drag to x = 400 leaves the right edge at 979.7,
			// and the center snaps to 1080 - 579.7 = 500.3.
			if(halfWidth < PipAreaView.this.containerWidth/2){
				halfWidth=PipAreaView.this.containerWidth/2;
			}else{
				halfWidth=this.width/2*this.scaleX;
			}
			
			// keep the image edge on the container edge
			if(tleft > 0.0f ){
				centerX = halfWidth;
				PipAreaView.centerX = halfWidth;
			}else if( tright < PipAreaView.this.containerWidth){
				centerX=PipAreaView.this.containerWidth-halfWidth;
				PipAreaView.centerX=PipAreaView.this.containerWidth-halfWidth;
			}else{
				centerX=PipAreaView.centerX;
			}
			
			halfHeight=this.height/2*this.scaleY;
		}
		
		
		// The vertical axis follows the same rule, using ttop, tbottom and containerHeight.
		if( ((!(ttop > 0.0f) && !(tbottom < PipAreaView.this.containerHeight)) || loading)
				&& (!(scx > 5.0f) || loading) && (!(scy > 5.0f) || loading)
				&& (!(scx < minScale) || loading) && (!(scy < minScale) || loading) ){
			
			PipAreaView.centerY = y;
			
		}else{
			
			PipAreaView.scaleY = minScale > PipAreaView.scaleY ? minScale : PipAreaView.scaleY;
			
			if(halfHeight < PipAreaView.this.containerHeight/2){
				halfHeight=PipAreaView.this.containerHeight/2;
			}else{
				halfHeight=this.height/2*this.scaleY;
			}
			
			if(ttop > 0.0f ){
				centerY=halfHeight;
				PipAreaView.centerY=halfHeight;
			}else if(tbottom<PipAreaView.this.containerHeight ){
				centerY=PipAreaView.this.containerHeight-halfHeight;
				PipAreaView.centerY=PipAreaView.this.containerHeight-halfHeight;
			}else{
				centerY=PipAreaView.centerY;
			}
			
			halfWidth=this.width/2*this.scaleX;
		}
		
		
		// check scale factors
		if( scx > 5.0f && !loading || scy > 5.0f && !loading || scx < minScale && !loading || scy < minScale && !loading ){
			
			// Outside loading, a scale above 5 or below minScale raises both shared scales to at
			// least minScale, written here as a maximum and as an inverted conditional. The
			// image's fields are then synced from the statics.
			PipAreaView.scaleX = minScale > PipAreaView.scaleX ? minScale : PipAreaView.scaleX;
			PipAreaView.scaleY = !(minScale > PipAreaView.scaleY) ? PipAreaView.scaleY : minScale;
			this.centerX = PipAreaView.centerX;
			this.centerY = PipAreaView.centerY;
			this.scaleX = PipAreaView.scaleX;
			this.scaleY = PipAreaView.scaleY;
			this.rotation = PipAreaView.rotation;
		}else{
			
			PipAreaView.scaleX = scx;
			PipAreaView.scaleY = scy;
		}


		// rotation is always reset
		PipAreaView.rotation = 0.0f;
		
		
		// set
		this.centerX = PipAreaView.centerX;
		this.centerY = PipAreaView.centerY;
		// The shared scale may stay above 5, but the image's own scale is capped at 5.
		this.scaleX = PipAreaView.scaleX > 5.0f ? 5.0f : PipAreaView.scaleX;
		this.scaleY = PipAreaView.scaleY > 5.0f ? 5.0f : PipAreaView.scaleY;
		this.rotation = 0.0f;
		
		/**
		 * bounds
		 */
		this.left = this.centerX - halfWidth;
		this.top = this.centerY - halfHeight;
		this.right = this.centerX + halfWidth;
		this.bottom = this.centerY + halfHeight;

		return true;
	}
	
	/**
	 * The point is rotated back around the rectangle's center by the inverse matrix, so a rotated
	 * image can be tested against its unrotated bounds. If the matrix cannot be inverted, the
	 * point counts as outside.
	 */
	public boolean containsRotatedPoint(float[] point, RectF rect, float degrees)
	{
		Matrix m = new Matrix();
		float[] point2 = Arrays.copyOf(point, 2);

		m.setRotate(degrees, rect.centerX(), rect.centerY());
		Matrix inverse = new Matrix();
		if(m.invert(inverse))
		{
			inverse.mapPoints(point2);
			return containsPoint(rect, point2[0], point2[1]);
		}
		
		return false;
	}
	
	public boolean containsPoint(RectF rect, float x, float y)
	  {
	    // Edges count as inside.
	    return !(x > rect.right) && !(x < rect.left) && !(y > rect.bottom) && !(y < rect.top);
	  }
	
	// hit test
	public boolean hitTest(float touchX, float touchY)
	{
		// rotation is stored in radians, and Matrix expects degrees.
		return containsRotatedPoint(new float[] {touchX, touchY}, new RectF(left, top, right, bottom), (float) (rotation * 180.0f / Math.PI));
	}
	
	// draw
			public void draw(Canvas canvas)
			{
				if(drawable != null)
				{
					canvas.save();
					
					float cenx = (right + left) / 2.0f,
						ceny = (bottom + top) / 2.0f;
					// The bounds are truncated to ints; the rotation is applied around the center
					// of the bounds.
					drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
					canvas.translate(cenx, ceny);
					canvas.rotate(rotation * 180.0f / (float) Math.PI);
					canvas.translate(-cenx, -ceny);
					drawable.draw(canvas);
					
					canvas.restore();
				}
				else
				{
					Log.v("testLog", "drawable null");
				}
			}

	/**
	 * getters
	 */
		public float getCenterX(){
			return centerX;
	}

	public float getCenterY() {
			return centerY;
	}

	public float getScaleX() {
			return scaleX;
	}

	public float getScaleY() {
			return scaleY;
	}

	public float getRotation() {
			return rotation;
	 }
	}
	/**
	 * This selects the PIP option under which touches are handled, pipImageMode when true and
	 * pipTextMode when false. It also selects the filter run after loading: the default
	 * ImageFilter, whose result replaces originalBitmap, when true, and PipEditorActivity's
	 * pending filter when false.
	 */
	public boolean secondaryMode=false;
	
}
