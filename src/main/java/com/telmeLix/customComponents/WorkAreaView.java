/*
 * Implements a touch-driven editing canvas that holds photo, sticker, text and background items,
 * and a freehand brush and eraser layer above them. Item bitmaps are loaded either on a background
 * task (loadImages) or directly (addItem, addText, setBackground); each item keeps its bounds and
 * saved transform, and onDraw paints the items in fixed type groups before the drawing layer.
 * Touches go to the stroke methods when the static drawing flag is set; otherwise they go to the
 * shared GestureHandler, which calls back findObjectAt, selectObject, readTransform and
 * writeTransform to pick and move items. The static selected* fields carry the last accepted
 * transform between items, gestures and later loads. Finished strokes are kept as parallel path
 * and paint lists, which undo and redo move between stacks before replaying them onto a fresh
 * offscreen bitmap.
 */
package com.telmeLix.customComponents;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.BlenderEditorActivity;
import com.telmeLix.CollageEditorActivity;
import com.telmeLix.ColorSplashActivity;
import com.telmeLix.EditorActivity;
import com.telmeLix.MirrorEditorActivity;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.FrameData;
import com.telmeLix.helpers.GestureHandler;
import com.telmeLix.helpers.GestureHandler.GestureEvent;
import com.telmeLix.helpers.GestureHandler.GestureListener;
import com.telmeLix.helpers.GestureHandler.TouchPoint;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.text.TextStyle;
import com.telmeLix.settings.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;

public class WorkAreaView extends View implements GestureListener<WorkAreaView.WorkItem>
{
	/**
	 * When true, touches draw strokes and findObjectAt and selectObject ignore items; setBrushMode
	 * and setEraserMode set it.
	 */
	public static boolean drawing = false;
	/**
	 * Static, so the offscreen drawing bitmap is created only by the first onSizeChanged that sees
	 * it true; later size changes keep the existing bitmap.
	 */
	public static boolean needsBitmap = true;
	public static boolean hasSelectedItem = false;
	/**
	 * The last transform accepted by any item's setTransform, or the one copied in when an item is
	 * selected. setTransform falls back to these when it rejects a move, and loadBitmap and
	 * setBitmap place a new item with them when useSavedPosition is set.
	 */
	public static float selectedX;
	public static float selectedY;
	public static float selectedScaleX = 1f;
	public static float selectedScaleY = 1f;
	public static float selectedRotation = 0f;
	/**
	 * Recomputed by updateDensity as one tenth of the screen width less 10 pixels; setTransform
	 * keeps at least this much of an item inside the container.
	 */
	private static float edgeMargin = 100;
	/**
	 * One-shot flag: the next loadBitmap or setBitmap that places an item uses the selected*
	 * statics and then clears it.
	 */
	public static boolean useSavedPosition = false;
	/**
	 * True while the next addText call should add a new text item rather than re-render the
	 * existing one.
	 */
	public static boolean firstTextPending = true;
	/**
	 * itemId of the selected item; getSelectedImage and removeSelected match on it.
	 */
	int selectedId = -1;
	public static int noSelectionId = -1;
	/**
	 * Set by LoadImagesTask while a grid is being laid out; while true, loadBitmap fits images to
	 * the cell size and setTransform skips its scale limits. The task clears it when it finishes.
	 */
	public static boolean gridLayout;
	// Text display and animation flags; AppState resets them with the text state.
	public static boolean showText = true, animationRunning, animate, secondAnim;
	EditorActivity editor;
	/**
	 * Stacking order: later entries count as higher for hit testing and selection. Selecting an
	 * item moves it to the end, but onDraw still paints by type group, so order only matters
	 * within a group.
	 */
	public ArrayList<WorkItem> items = new ArrayList<WorkItem>();
	/**
	 * The type 3 item made by setBackground; onDraw paints it between the photos and the stickers.
	 */
	public WorkItem backgroundItem;

	Bitmap textBitmap;
	public Canvas offscreenCanvas;
	/**
	 * Holds the rasterised strokes; created in onSizeChanged and replaced with a blank bitmap of
	 * the same size by undo and redo before a replay.
	 */
	private Bitmap offscreenBitmap;
	public Paint bitmapPaint;
	Context context;

	OnItemSelectedListener listener;
	/**
	 * Incremented before each new item is created, so each item gets a new id.
	 */
	int itemIdCounter = 0;

	private GestureHandler<WorkItem> gestureHandler = new GestureHandler<WorkItem>(this);
	private TouchPoint touchInfo = new TouchPoint();
	/**
	 * Bit value 1 passes rotation through gestures; bit value 2 selects separate x and y scaling
	 * instead of one uniform scale. The value 1 gives uniform scale with rotation.
	 */
	private int gestureMode = 1;

	// Drawing
	public Path currentPath;

	public Paint brushPaint;
	public boolean eraserMode;

	//Last point of the current stroke
	public float lastX, lastY;
	
	//Checks to see when a new stroke is drawn
	public boolean pathFinished;
	
	//Stacks to keep track of what was drawn on screen
	public ArrayList<Paint>completedPaints;
	/**
	 * Kept index-aligned with completedPaints: entry i of one list is drawn with entry i of the
	 * other, so both are always pushed and popped together.
	 */
	public ArrayList<Path>completedPaths;
	
	//Stacks to keep track of what was last undone 
	public ArrayList<Paint>undonePaints;
	/**
	 * Same pairing as the completed lists; startStroke empties both, so a new stroke ends any redo
	 * history.
	 */
	public ArrayList<Path>undonePaths;
	
	private Paint placeholderPaint = new Paint();
	
	/**
	 * Size of one collage cell in pixels, set in loadInBackground from the container size and
	 * grid, and read by loadBitmap when fitting an image.
	 */
	static float cellWidth, cellHeight;
	
	public float centerContainerWidth, centerContainerHeight;
	
	/**
	 * Display density, scaled up for large screens by updateDensity; loadBitmap multiplies decode
	 * sizes by it.
	 */
	float density = 0;
	
	/**
	 * Size taken from the current frame; when non-zero, setTransform stretches type 3 items to
	 * exactly this size instead of the container size.
	 */
	public int backgroundWidth=0;
	public int backgroundHeight=0;
	
	/**
	 * Set by undo and redo so the next onDraw replays every completed stroke onto the new
	 * offscreen bitmap instead of drawing only the latest one.
	 */
	boolean redrawFromHistory=false;

	/**
	 * Limits the "too many" toast to one per run of refused additions; a successful addItem sets
	 * it back to true.
	 */
	boolean tooManyWarned = true;
	
	/**
	 * Called with the itemId whenever an item is selected, and by notifyListener after removal.
	 */
	public interface OnItemSelectedListener
	{
		void onItemSelected(int itemId);
	}

	
	/**
	 * The other two constructors end up here through chained this(...) calls, so density, paths,
	 * paint and stroke lists are ready however the view is inflated.
	 */
	public WorkAreaView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		updateDensity();
		backgroundItem = null;
		currentPath = new Path();
		brushPaint = new Paint();
		completedPaths = new ArrayList<Path>();
		undonePaths = new ArrayList<Path>();
		completedPaints = new ArrayList<Paint>();
		undonePaints = new ArrayList<Paint>();
	}

	public void setEditorActivity(EditorActivity activity)
	{
		this.editor = activity;
	}

	public WorkAreaView(Context context)
	{
		this(context, null);
		this.context = context;
		backgroundItem = null;
		completedPaths = new ArrayList<Path>();
		undonePaths = new ArrayList<Path>();
		completedPaints = new ArrayList<Paint>();
		undonePaints = new ArrayList<Paint>();
	}

	public void setListener(OnItemSelectedListener selectionListener)
	{
		this.listener = selectionListener;
	}

	
	/**
	 * Takes the display diagonal in inches and uses it to scale the density value: above 9 inches
	 * it is doubled, above 6 inches multiplied by 1.5, otherwise it stays the platform density.
	 */
	public void updateDensity()
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		//Calculate screen diagonal
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		int densityDpi = metrics.densityDpi;
		// For example 1080 x 1920 at 420 dpi gives sqrt(1166400 + 3686400) / 420, about 5.2
		// inches, so no extra scaling is applied.
		double screenInches = Math.sqrt(screenWidth*screenWidth+screenHeight*screenHeight)/densityDpi;
		
		density = metrics.density;
		if (screenInches>9)
		{
			density = density*2;
		}
		else if (screenInches>6)
		{
			density = (float) (density*1.5);
		}

		
		// Integer division comes first: 1080 pixels wide gives 108 - 10 = 98.
		edgeMargin = metrics.widthPixels / 10 - 10;
	}

	
	public WorkAreaView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		this.context = context;
		updateDensity();
		backgroundItem = null;
		currentPath = new Path();
		brushPaint = new Paint();

		completedPaths = new ArrayList<Path>();
		undonePaths = new ArrayList<Path>();
		completedPaints = new ArrayList<Paint>();
		undonePaints = new ArrayList<Paint>();
	}
	
	/**
	 * Frees every item bitmap and the offscreen bitmap, empties the stroke stacks and drops the
	 * item list. After this items is null, which onDraw, onTouchEvent and recycleAll check for.
	 */
	public void release()
	{
		recycleAll();
		if (offscreenBitmap != null)
		{
			offscreenBitmap.recycle();
			offscreenBitmap = null;
		}
		
		if (currentPath != null)
		{
			completedPaths.clear();
		}
		
		if (completedPaints!= null)
		{
			completedPaints.clear();
		}
		
		if (undonePaths != null)
		{
			undonePaths.clear();
		}
		
		if (undonePaints!= null)
		{
			undonePaints.clear();
		}
		
		if (items != null)
		{
			items.clear();
		}
		
		items = null;
	}

	/**
	 * One placed element on the canvas. The int type selects how it is loaded, drawn and
	 * hit-tested: 0 is counted as a sticker, 1 as a photo, 2 carries a TextStyle, 3 is the
	 * background that fills the frame, 4 is drawn only as the topmost of its kind, and 5 is used
	 * for images loaded in blender mode. Its bounds and saved transform are written only by
	 * setTransform.
	 */
	public class WorkItem
	{
		public int type;
		private int itemId;
		public Bitmap bitmap;
		public String path;
		private int resourceId;
		public Object data;
		public int width;
		public int height;
		public int filterIndex = 38;
		private Drawable drawable;

		/**
		 * Horizontal and vertical screen extents for the current orientation, filled in by
		 * updateScreenSize; setBitmap uses them to centre text items.
		 */
		public int screenLong;
		public int screenShort;
		
		public boolean flippedVertically;
		public boolean flippedHorizontally;
		
		public Bitmap thumbnail;
		public Bitmap originalBitmap; // unfiltered, unflipped pixels that filters start from
		
		 /**
		  * True until loadBitmap or setBitmap has built the drawable and placed the item; both
		  * return at once when it is false, so each item is placed only once this way.
		  */
		 private boolean needsLoad=true;
		
		/**
		 * Axis-aligned bounds before rotation, centred on the saved position and sized by width,
		 * height and scale.
		 */
		public float left, top, right, bottom;
		/**
		 * Transform that readTransform hands to gestures and that selection copies into the
		 * statics; savedRotation is in radians, as hitTest and drawItem convert it to degrees.
		 */
		public float savedX, savedY, savedScaleX, savedScaleY, savedRotation;

		public boolean isFlippedVertically()
		{
			return flippedVertically;
		}
		
		public boolean isFlippedHorizontally()
		{
			return flippedHorizontally;
		}
		
		/**
		 * In landscape screenLong takes the larger side and in portrait the smaller, so with pixel
		 * sizes reported for the current orientation it is the horizontal extent and screenShort
		 * the vertical one.
		 */
		private void updateScreenSize(Resources res)
		{
			DisplayMetrics metrics = res.getDisplayMetrics();

			screenLong = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels,
					metrics.heightPixels);
			screenShort = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(
					metrics.widthPixels, metrics.heightPixels);
		}

		/**
		 * Builds an item around a bitmap already in memory; the caller must then call setBitmap to
		 * create the drawable and place it.
		 */
		public WorkItem(int itemId, Bitmap bitmap, int resourceId,
				Resources res, int type, Object data)
		{
			this.itemId = itemId;
			this.bitmap = bitmap;
			this.resourceId = resourceId;
			this.type = type;
			needsLoad = true;
			this.data = data;
			flippedVertically = false;
			flippedHorizontally = false;
			thumbnail = null;
			filterIndex = 38;
			updateScreenSize(res);
		}
		
		/**
		 * Builds an item from a file path or resource id; loadBitmap must be called later to
		 * decode and place it.
		 */
		public WorkItem(int itemId, String path, int resourceId, Resources res, int type, Object data)
		{
			this.itemId=itemId;
			this.path=path;
			this.resourceId = resourceId;
			this.type = type;
			this.data = data;
			flippedVertically = false;
			flippedHorizontally = false;
			thumbnail = null;
			filterIndex = 38;
			updateScreenSize(res);
		}

		/**
		 * Decodes the image, makes a drawable from it, then places the item. A positive resourceId
		 * decodes a sampled resource and otherwise the path is decoded; when a path is set,
		 * applyOrientation is applied. The placement is the collage cell (with the grid-fit
		 * scale), the saved selection transform, or the container centre at scale 1, depending on
		 * gridLayout and useSavedPosition.
		 */
		public void loadBitmap(Resources res)
		{				
			if (needsLoad)
			{
				updateScreenSize(res);
				if (resourceId>0)
				{
				    // Requested size is 250 pixels times density, rounded, for resources and 125
				    // times density for files; with density 2 that is 500 and 250.
				    bitmap = BitmapLoader.decodeSampledResource(res, resourceId, (int)(250f*density+0.5f), (int)(250f*density+0.5f));
					
					if(this.path!=null)
					{
						bitmap = BitmapEffects.applyOrientation(context, this.path, bitmap);
					}
				}
				else
				{
					bitmap = BitmapLoader.decodeSampledBitmap(path, (int)(125f*density+0.5f), (int)(125f*density+0.5f));
					if(this.path!=null)
					{
						bitmap = BitmapEffects.applyOrientation(context, this.path, bitmap);
					}
				}
				
				drawable = new BitmapDrawable(getResources(), bitmap);
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
				float x = EditorActivity.centerContainer.getLayoutParams().width/2;
				float y = EditorActivity.centerContainer.getLayoutParams().height/2;
				
				float scaleX = 1f;
				float rotation = 0f;
				// Grows the scale by 10% steps until both sides reach the cell, then shrinks it by
				// 0.5% steps while both still exceed it. A 100 x 200 image in a 300 x 300 cell
				// grows to about 3.14, then shrinks to about 3.0, so the narrow side fits the cell
				// and the other overflows it.
				if(gridLayout)
				{
					while(width*scaleX<cellWidth || height*scaleX<cellHeight)
					{
						scaleX=(float) (scaleX*1.1);
					}
					while(width*scaleX>cellWidth && height*scaleX>cellHeight)
					{
						scaleX=(float) (scaleX-.005*scaleX);
					}
				}
				
				needsLoad = false;
				// In grid mode the cell centre from the statics is used with the computed fit
				// scale and no rotation, not the saved scale.
				if(gridLayout && useSavedPosition)
				{
					setTransform(selectedX, selectedY, scaleX, scaleX, 0f);
					useSavedPosition = false;
				}
				else if(useSavedPosition)
				{
					setTransform(selectedX, selectedY, selectedScaleX, selectedScaleY, selectedRotation);
					useSavedPosition = false;
				}
				else
				{
					setTransform(x, y, scaleX, scaleX, rotation);
				}
			}
		}
		
		/**
		 * Builds the drawable for a bitmap supplied in memory and places the item, only on the
		 * first call. Text items are centred on the screen with up to 10 pixels of random
		 * horizontal offset, so repeated additions do not stack exactly; other types go to the
		 * container centre at scale 1 unless useSavedPosition is set.
		 */
		public void setBitmap(Bitmap bitmap)
		{				
			if (needsLoad)
			{
				this.bitmap = bitmap;
				
				drawable = new BitmapDrawable(getResources(), this.bitmap);
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
				float x, y;
				if (type == 2)
				{
					float randomNum = (float) Math.random();
					x = screenLong / 2 + randomNum * 10;
					y = screenShort / 2;
				}
				else
				{
					x = EditorActivity.centerContainer.getLayoutParams().width/2;
					y = EditorActivity.centerContainer.getLayoutParams().height/2;
				}
				needsLoad = false;
				if(useSavedPosition)
				{
					setTransform(selectedX, selectedY, selectedScaleX, selectedScaleY, selectedRotation);
					useSavedPosition = false;
				}
				else
				setTransform(x, y, 1f, 1f, 0f);
			}
		}

		/**
		 * Recycles the bitmap and thumbnail and drops the drawable and data; after this drawItem
		 * only logs, because the drawable is null.
		 */
		public void recycle()
		{
			drawable = null;
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			if (thumbnail != null)
			{
				thumbnail.recycle();
				thumbnail = null;
			}
			data = null;
		}

		/**
		 * Maps a gesture onto this item, using the separate x and y scales when bit value 2 of
		 * gestureMode is set and the uniform scale otherwise.
		 */
		public boolean applyTransform(GestureEvent e)
		{
			return setTransform(e.getX(), e.getY(), (gestureMode & 2) != 0 ? e.getScaleX() : e.getScale(),
					(gestureMode & 2) != 0 ? e.getScaleY() : e.getScale(), e.getAngle());
		}

		/**
		 * Computes new bounds from a centre, scale and rotation and either stores them or rejects
		 * the move. Type 3 items ignore the request and are pinned to fill the frame or container
		 * without rotation. Other items are rejected when they would come within edgeMargin of an
		 * edge or leave the allowed scale range. Returns true only when the bounds were stored.
		 */
		public boolean setTransform(float x, float y, float scaleX, float scaleY, float degs)
		{
			// Half sizes use integer halving of width and height: a 200 x 100 item at scale 0.5
			// centred at (300, 400) gets bounds 250..350 by 375..425.
			float dx = (width / 2) * scaleX, dy = (height / 2) * scaleY;
			float left = x - dx, top = y - dy, right = x + dx, bottom = y + dy;

			// stop the movement beyond the screen size
			if(type == 3)
			{
				// With no frame size recorded, the container's measured size is used as the
				// background area.
				if (backgroundWidth==0)
				{
					x = EditorActivity.centerContainer.getWidth()/2;
					y = EditorActivity.centerContainer.getHeight()/2;
					degs = 0f;
					left=0f;
					top=0;
					right=EditorActivity.centerContainer.getWidth();
					bottom=EditorActivity.centerContainer.getHeight();
				}
				else
				{
					x = backgroundWidth/2;
					y = backgroundHeight/2;
					degs = 0f;
					left=0f;
					top=0;
					right=backgroundWidth;
					bottom=backgroundHeight;
				}
			}
			else
			{
				// A move that would push the item to within edgeMargin of any container edge, or
				// off it, is rejected unless AppState.allowOffscreen is set. The saved values fall
				// back to the last accepted transform held in the statics, and false tells
				// writeTransform not to invalidate.
				if ((left > EditorActivity.centerContainer.getLayoutParams().width-edgeMargin || right < edgeMargin || top > EditorActivity.centerContainer
						.getLayoutParams().height - edgeMargin || bottom < edgeMargin) && !AppState.allowOffscreen)
				{
					savedX=selectedX;				 
				    savedY=selectedY;
				    savedScaleX=selectedScaleX;
				    savedScaleY=selectedScaleY;				 
				    savedRotation=selectedRotation;
					return false;
				}
				
				// Scale must stay within 0.1 to 3, or 0.1 to 1.5 for text (type 2); grid layout
				// lifts both limits.
				float maxScale = 3;
				if(type == 2)
				{
					maxScale = 1.5f;
				}
				// Each comparison is paired with its own !gridLayout, so grid mode allows any
				// scale here.
				if(scaleX > maxScale  && !gridLayout || scaleY > maxScale && !gridLayout || scaleX <.1 && !gridLayout || scaleY< .1 && !gridLayout)
				{
					savedX=selectedX;				 
				    savedY=selectedY;
				    savedScaleX=selectedScaleX;
				    savedScaleY=selectedScaleY;				 
				    savedRotation=selectedRotation;
					return false;
				}
			}
			
			

			// The statics receive the unclamped scale, while the saved scale below is capped at 3;
			// that cap only has effect when grid mode bypassed the check above.
			selectedX = x;
			selectedY = y;
			selectedScaleX = scaleX;
			selectedScaleY = scaleY;
			selectedRotation = degs;
			savedX=x;
			savedY=y;
			if (scaleX>3)
			{
				scaleX = 3;
			}
			if(scaleY>3)
			{
				scaleY =3;
			}
			savedScaleX=scaleX;
			savedScaleY=scaleY;
			savedRotation=degs;

			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			return true;
		}
		
		/**
		 * Tests a point against a rectangle rotated about its own centre by rotating the point the
		 * opposite way and doing an axis-aligned check. For a 0..100 by 0..20 rectangle at 90
		 * degrees, the point (50, 50) maps to (90, 10), which lies inside. Returns false when the
		 * matrix cannot be inverted.
		 */
		public boolean hitTestRotated(float[] pos, RectF rect, float angleInDegrees)
		{
		      boolean isInside = false;
		  	  Matrix transformMatrix = new Matrix();
		      float[] point = Arrays.copyOf(pos, 2);
		      
		      // Apply the rotation to the matrix
		      transformMatrix.setRotate(angleInDegrees, rect.centerX(), rect.centerY());
		      
		      Matrix inverse = new Matrix();
		      if(transformMatrix.invert(inverse))      {
		          inverse.mapPoints(point);
		          isInside = containsPoint(rect, point[0], point[1]);
		      }
		      return isInside;
		    }
		  
		    public boolean containsPoint(RectF rect, float xPos, float yPos)      {
		        if (xPos > rect.right) { return false; }
		        if (xPos < rect.left) { return false; }
		        if (yPos > rect.bottom) { return false; }
		        if (yPos < rect.top) { return false; }
		        return true;
		    }

		/**
		 * Hit-tests against the stored bounds and rotation, converting the radian rotation to the
		 * degrees that Matrix expects.
		 */
		public boolean hitTest(float x, float y) {
			
			float[] point = { x, y };
			RectF rect = new RectF(left, top, right, bottom);
			float angleInDegrees = (float)(savedRotation*180f/Math.PI);
			
			return hitTestRotated(point, rect, angleInDegrees);
		}

		/**
		 * Draws the drawable into its bounds, truncated to whole pixels, rotated about the bounds
		 * centre; save and restore keep the rotation from affecting later items.
		 */
		public void drawItem(Canvas canvas) {
		    if (drawable != null) {
			canvas.save();

			float CenterX = (right + left) / 2;
			float CenterY = (bottom + top) / 2;

			drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
			canvas.translate(CenterX, CenterY); 
			canvas.rotate(savedRotation * 180/(float)(Math.PI));  
			canvas.translate(-CenterX, -CenterY);    
			drawable.draw(canvas);
			canvas.restore();
		    }
		    else
		    {
		    	Log.v("testLog","drawable null");
		    }
		}

		public float getSavedX() {
			return savedX;
		}

		public float getSavedY() {
			return savedY;
		}

		public float getSavedScaleX() {
			return savedScaleX;
		}

		public float getSavedScaleY() {
			return savedScaleY;
		}

		public float getSavedRotation() {
			return savedRotation;
		}
	}

	public void setCenterContainerWidth(float width)
	{
		centerContainerWidth=width;
	}
	
	public void setCenterContainerHeight(float height)
	{
		centerContainerHeight=height;
	}
	
	/**
	 * Starts LoadImagesTask; from Honeycomb on it uses the thread pool, so the load does not wait
	 * behind other AsyncTasks on the serial executor.
	 */
	public void loadImages(ArrayList<String> filenames, int[] collageLayout)
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			new LoadImagesTask(filenames, collageLayout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[])null);
		}
		else
		{
			new LoadImagesTask(filenames, collageLayout).execute((Boolean[])null);
		}
	}
	
	/**
	 * Creates items for the given file paths, decodes and places them off the UI thread, then
	 * selects the top photo and hides the editor's progress view on the UI thread. A non-null grid
	 * array switches placement to collage cells.
	 */
	public class LoadImagesTask extends AsyncTask<Boolean, Integer, Boolean>
	{
		ArrayList<String> paths;
		int[] grid;
		
		public LoadImagesTask(ArrayList<String> paths, int[] grid)
		{
			this.paths = paths;
			this.grid = grid;
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params)
		{
			return loadInBackground(params);
		}
		
		/**
		 * Returns true in every path; onLoaded runs whatever the outcome.
		 */
		protected Boolean loadInBackground(Boolean... params)
		{
			Resources res = context.getResources();
			
			if (paths!=null)
			{
				// The counter is also increased once before the loop, so the first path gets an id
				// one higher than the previous value plus one.
				itemIdCounter++;
				if (grid!= null)
				{
					gridLayout=true;
				}
				for ( int i = 0; i < paths.size(); i++)
				{

					// In blender mode every path but the last becomes a type 5 item; with one
					// path, no item is added.
					if(AppSettings.getInstance(context).isBlender())
					{
						// the last path is not added as an item in blender mode
						if(i < paths.size()-1)
						{
							items.add(new WorkItem(itemIdCounter, paths.get(i), -1, res, 5, paths.get(i)));
						}
					}
					else
					{
						items.add(new WorkItem(itemIdCounter, paths.get(i), -1, res, 1, paths.get(i)));
					}
					itemIdCounter++;
				}
								

				
				// Fresh brush, path and dithering bitmap paint are made only when paths were
				// supplied.
				brushPaint = new Paint();
				currentPath = new Path();
			
				bitmapPaint = new Paint(Paint.DITHER_FLAG);
			}
			int numImages = items.size();
			ArrayList<Pair<Integer, Integer>> coords = new ArrayList<Pair<Integer, Integer>>();
			
			// Cell centres are collected column by column. A {2, 3} grid in a 600 x 900 container
			// gives 300 x 300 cells and centres (150,150), (150,450), (150,750), (450,150) and so
			// on. A grid value of 0 or less counts as one cell on that axis.
			if(gridLayout && grid!=null)
			{				
				cellWidth=grid[0]>0?centerContainerWidth/grid[0]:centerContainerWidth;
				cellHeight=grid[1]>0?centerContainerHeight/grid[1]:centerContainerHeight;

				for(int i = 0;i<(grid[0]>0?grid[0]:1);i++)
				{
					for(int j = 0;j<(grid[1]>0?grid[1]:1);j++)
					{
						coords.add(new Pair<Integer, Integer>((int)(i*cellWidth+cellWidth/2), (int)(j*cellHeight+cellHeight/2)));
					}
				}
				useSavedPosition = true;
				// In collage mode the item at index i is placed at centre i; items beyond the
				// number of cells are left unloaded. Outside collage mode, nothing is loaded in
				// this branch.
				if(AppSettings.getInstance(context).isCollage())
				{
					for(int i = 0;i<numImages;i++)
					{
						if (coords.size()>i)
						{
					
								useSavedPosition = true;
								selectedX = coords.get(i).first;
								selectedY = coords.get(i).second;
								
								items.get(i).loadBitmap(res);
	
						}
					}
				}
			}
			else
			{
				for(int i = 0;i<numImages;i++)
				{
					items.get(i).loadBitmap(res);
				}
			}  
			// Clears the grid flag so later loads and gestures use the normal scale limits again.
			gridLayout=false;
			return true;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			onLoaded(result);
		}
		
		@Override
		protected void onCancelled()
		{
			
		}
		
		/**
		 * Runs on the UI thread after loading; selecting the top photo copies its saved transform
		 * into the statics before the first redraw.
		 */
		protected void onLoaded(Boolean success)
		{
			if(items.size()>0)
			{
				selectTopmostOfType(1);
			}
			invalidate();
			editor.progressView.setVisibility(View.GONE);
			editor.progressView.clearAnimation();
			
		}
	}
	
	public void onGridSet(int[] canvasGrid)
	{
		
	}
	
	
	public int getNumOfImages()
	{
		return items.size();
	}

	public WorkItem getItem(int index)
	{
		return items.get(index);
	}

	public WorkItem setItem(int index, WorkItem item)
	{
		WorkItem old = items.get(index);
		items.set(index, item);
		return old;
	}

	public void recycleAll()
	{
		if(items != null)
		{
		    for (int i = 0, c = items.size(); i < c; ++i)
		    {
			items.get(i).recycle();
		    }
		}
	}

	/**
	 * Paints items by type group in this order: photos (1), the background item, stickers (0),
	 * text (2), then only the last type 4 item. The drawing layer goes above all of them. Other
	 * types are not painted here, and the background's own list entry is not painted twice.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(items!=null)
		{
			int size = items.size();
			for (int i = 0; i < size; i++)
			{
				if (items.get(i).type == 1)
				{
					items.get(i).drawItem(canvas);
				}
			}
	
			if (backgroundItem != null)
				backgroundItem.drawItem(canvas);
	
			for (int i = 0; i < size; i++)
			{
				if (items.get(i).type == 0)
				{
					items.get(i).drawItem(canvas);
				}
			}
	
			for (int i = 0; i < size; i++)
			{
				if (items.get(i).type == 2)
				{
					items.get(i).drawItem(canvas);
				}
			}
			
			// Searches from the end so the most recently added type 4 item is the one drawn.
			for (int i = size - 1; i >= 0; --i)
			{
				if (items.get(i).type == 4)
				{
					items.get(i).drawItem(canvas);
					break;
				}
			}
		}
			// After undo or redo the blank offscreen bitmap is refilled by replaying every
			// completed stroke with its paired paint, in order.
			if(redrawFromHistory)
			{
				for(int i = 0; i<completedPaths.size();i++)
				{
					offscreenCanvas.drawPath(completedPaths.get(i), completedPaints.get(i));
				}
				canvas.drawBitmap(offscreenBitmap, 0, 0, bitmapPaint);
				redrawFromHistory=false;
			}
			else
			{
			    //Checks to see if a path has been completed and if it has, it is drawn to the offscreen canvas.
				if(pathFinished)
				{	
					// pathFinished stays true until startStroke clears it, so the newest completed
					// stroke is drawn onto the offscreen canvas on each redraw in between.
					if(completedPaths.size()>0)
						offscreenCanvas.drawPath(completedPaths.get(completedPaths.size()-1), completedPaints.get(completedPaints.size()-1));	
				}
				
				//Draws the offscreen canvas as the background of the panel each time onDraw is called
				if (offscreenBitmap != null)
					canvas.drawBitmap(offscreenBitmap, 0, 0, bitmapPaint);
				// The live brush stroke is drawn on the view canvas only; eraser strokes are
				// applied directly to the offscreen bitmap in the stroke methods.
				if(!eraserMode)
					canvas.drawPath(currentPath, brushPaint);
			}
		
	}

	/**
	 * In drawing mode the first pointer's events build strokes, and the event is still passed to
	 * the gesture handler. Otherwise a press on any non-overlay item goes straight to the gesture
	 * handler. Certain app mode and tool pairs return false so the touch is not consumed here, and
	 * the idle tool switches the editor to its main tool for the mode. Any remaining case goes to
	 * the gesture handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = true;
		float x = event.getX();
		float y = event.getY();
		

		if (drawing)
		{
			
			float touchX = event.getX(0);
			float touchY = event.getY(0);
	
			

			// getAction() is not masked, so events from a second pointer carry index bits and
			// match none of these cases.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				startStroke(touchX,touchY);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				continueStroke(touchX, touchY);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				endStroke(); 
				invalidate();
				break;
			}

			result = gestureHandler.onTouchEvent(event);
		}
		else
		{
			// Checked from the top of the stack; the first non-overlay item hit takes the press
			// and skips the tool checks below.
			if (event.getAction() == MotionEvent.ACTION_DOWN && items != null)
			{
				int index = items.size() - 1;
				while (index >= 0)
				{
					if (items.get(index).type != 3/*overlay*/)
					{
						if (items.get(index).hitTest(x, y))
						{
							return gestureHandler.onTouchEvent(event);
						}
					}
					--index;
				}
			}
			
			if((AppSettings.getInstance(context).isBlender() && EditorActivity.currentTool == AppState.TOOL_BLENDER)
			   ||(AppSettings.getInstance(context).isMirror() && EditorActivity.currentTool == AppState.TOOL_MIRROR)
			   ||(AppSettings.getInstance(context).isPip() && EditorActivity.currentTool == AppState.pipTool && (EditorActivity.pipOptionMode == AppState.pipImageMode || EditorActivity.pipOptionMode == AppState.pipTextMode))
			   ||(AppSettings.getInstance(context).isSplash() && EditorActivity.currentTool == AppState.mainTool))
			{
				result=false;
			}
			else if(AppSettings.getInstance(context).isCollageNew() && EditorActivity.currentTool == AppState.TOOL_PHOTO)
			{
				result = false;
			}
			else if(AppSettings.getInstance(context).isBackgroundEraser() && EditorActivity.currentTool == AppState.TOOL_PHOTO)
			{
				result=false;
			}
			else
			{
				// Each editor mode needs its own activity subclass here, because editor is cast to
				// it without a check.
				if(EditorActivity.currentTool == AppState.idleTool)
				{
					if(AppSettings.getInstance(context).isSplash())
					{
						((ColorSplashActivity) editor).setupFooter();
						((ColorSplashActivity) editor).selectToolByTag(AppState.mainTool);
						return false;
					}
					if(AppSettings.getInstance(context).isMirror())
					{
						((MirrorEditorActivity) editor).setupFooterButtons();
						((MirrorEditorActivity) editor).selectToolByTag(AppState.TOOL_MIRROR);
						return false;
					}
					if(AppSettings.getInstance(context).isBlender())
					{
						((BlenderEditorActivity) editor).resetBlenderView();
						((BlenderEditorActivity) editor).selectToolByTag(AppState.TOOL_BLENDER);
						return false;
					}
					if(AppSettings.getInstance(context).isCollageNew())
					{
						((CollageEditorActivity) editor).showPhotoMenu();
						((CollageEditorActivity) editor).selectToolByTag(AppState.TOOL_PHOTO);
						return false;
					}
				}
				result = gestureHandler.onTouchEvent(event);
			}
		}
		return result;
	}

	/**
	 * Starts a stroke at the touch point. It switches the toolbar icons so undo is enabled and
	 * redo disabled, clears the redo stacks, and begins the path with a one-pixel curve so a tap
	 * still leaves a dot. In eraser mode a disc of the eraser size is cleared at once.
	 */
	private void startStroke(float x, float y)
	{
		editor.getToolButton(AppSettings.drawIcons.size(), false).setImageResource(getResources().getIdentifier("icon_trash", "drawable", editor.getPackageName()));
		pathFinished=false;
		undonePaths.clear();
		undonePaints.clear();
		editor.toolOption4.setImageResource(context.getResources().getIdentifier("icon_undo_button", "drawable", context.getPackageName()));
		editor.toolOption5.setImageResource(context.getResources().getIdentifier("icon_redo_button_disabled", "drawable", context.getPackageName()));
		currentPath.reset();
		currentPath.moveTo(x, y);
		currentPath.quadTo(x, y, x + 1.00f, y + 1.00f);
		
		if(eraserMode)
		{
			// The style is switched to fill only for the disc and back to stroke, so later line
			// segments still erase as lines.
			brushPaint.setStyle(Paint.Style.FILL);
			offscreenCanvas.drawCircle(x, y, AppState.eraserSize/2f, brushPaint);
			brushPaint.setStyle(Paint.Style.STROKE);
		}

		lastX = x;
		lastY = y;
	}

	/**
	 * Adds the next point only once the finger has moved far enough: 2 pixels for the eraser and 8
	 * for the brush. Segments are smoothed with a quadratic curve that uses the previous point as
	 * control and the midpoint as end. In eraser mode each straight segment is also cleared
	 * directly in the offscreen bitmap.
	 */
	private void continueStroke(float x, float y)
	{
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);

		if(eraserMode)
		{
			if (dx >= 2f || dy >= 2f)
			{
				offscreenCanvas.drawLine(lastX, lastY, x, y, brushPaint);
				currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				
				
				lastX = x;
				lastY = y;
			}
		}
		else
		{
			if (dx >= 8f || dy >= 8f)
			{
				// For example, from (100, 100) to (110, 104): dx 10 is at least 8, so the curve
				// goes to (105, 102) and the last point becomes (110, 104).
				currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				
				lastX = x;
				lastY = y;
			}
		}
	}

	/**
	 * Closes the path to the last point, draws it into the offscreen bitmap and records it. A new
	 * path object is started so the recorded one is not reset by the next stroke.
	 */
	private void endStroke()
	{
		pathFinished = true;
		currentPath.lineTo(lastX, lastY);
		offscreenCanvas.drawPath(currentPath, brushPaint);
		completedPaths.add(currentPath);
		
		// A separate copy of the paint is stored because setEraserMode changes brushPaint in place
		// and setBrushMode replaces it, and replay must use the settings the stroke was drawn
		// with.
		Paint addPaint = new Paint();

		addPaint.setStyle(brushPaint.getStyle());
		addPaint.setAntiAlias(true);
		addPaint.setDither(true);
		addPaint.setStrokeJoin(Paint.Join.ROUND);
		addPaint.setStrokeCap(Paint.Cap.ROUND);
		addPaint.setXfermode(brushPaint.getXfermode());
		addPaint.setAlpha(brushPaint.getAlpha());
		addPaint.setColor(brushPaint.getColor());
		addPaint.setStrokeWidth(brushPaint.getStrokeWidth());

		completedPaints.add(addPaint);
		
		currentPath = new Path();
		
		// Rebuilding the paint here restores the current size and colour settings from AppState
		// for the next stroke.
		if (eraserMode)
		{
			setEraserMode();
		}
		else
		{
			setBrushMode();
		}
	}
	
	/**
	 * Moves the most recently undone stroke back onto the completed list and triggers a full
	 * replay onto a blank bitmap. Requires the offscreen bitmap to exist; with nothing to redo,
	 * only the paint mode is refreshed.
	 */
	public void redo()
	{
		if(!eraserMode)
		{
			setBrushMode();
		}
		else
		{
			setEraserMode();
		}
		if(undonePaths.size()>0)
		{
			// The replay starts from a blank bitmap of the same size; strokes are redrawn from the
			// history and nothing is carried over from the old pixels.
			offscreenBitmap = Bitmap.createBitmap(offscreenBitmap.getWidth(), offscreenBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			offscreenCanvas = new Canvas(offscreenBitmap);
			completedPaths.add(undonePaths.remove(undonePaths.size()-1));
			completedPaints.add(undonePaints.remove(undonePaints.size()-1));
			
			if(undonePaths.size()==0)
			{
				editor.toolOption5.setImageResource(context.getResources().getIdentifier("icon_redo_button_disabled", "drawable", context.getPackageName()));
			}
			editor.toolOption4.setImageResource(context.getResources().getIdentifier("icon_undo_button", "drawable", context.getPackageName()));
			
			redrawFromHistory = true;
			invalidate();
		}
	}
	
	/**
	 * Moves the newest stroke to the undone lists, blanks the offscreen bitmap and asks onDraw to
	 * replay what remains; undo is shown disabled once the history is empty.
	 */
	public void undo()
	{   
		if(completedPaths.size()>0)
		{
			offscreenBitmap = Bitmap.createBitmap(offscreenBitmap.getWidth(), offscreenBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			offscreenCanvas = new Canvas(offscreenBitmap);
			undonePaths.add(completedPaths.remove(completedPaths.size()-1));
			undonePaints.add(completedPaints.remove(completedPaints.size()-1));
			
			if(completedPaths.size()==0)
			{
				editor.toolOption4.setImageResource(context.getResources().getIdentifier("icon_undo_button_disabled", "drawable", context.getPackageName()));
			}
			editor.toolOption5.setImageResource(context.getResources().getIdentifier("icon_redo_button", "drawable", context.getPackageName()));
			
			redrawFromHistory = true;
			invalidate();
		}
				
		// The paint is rebuilt even when there was nothing to undo.
		if(!eraserMode)
		{
			setBrushMode();
		}
		else
		{
			setEraserMode();
		}

	}
	
	/**
	 * Creates the offscreen drawing bitmap at the view size the first time only, as controlled by
	 * the static needsBitmap.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (needsBitmap)
		{
			offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			offscreenCanvas = new Canvas(offscreenBitmap);
			needsBitmap = false;
		}
	}

	/**
	 * Enters drawing mode with a new round-capped, anti-aliased stroke paint in the current
	 * AppState colour and size, and no transfer mode.
	 */
	public void setBrushMode()
	{
		WorkAreaView.drawing = true;
		eraserMode = false;

		brushPaint = new Paint();
		brushPaint.setAntiAlias(true);
		brushPaint.setDither(true);
		brushPaint.setColor(AppState.brushColor);
		brushPaint.setStyle(Paint.Style.STROKE); 
		brushPaint.setStrokeJoin(Paint.Join.ROUND);
		brushPaint.setStrokeCap(Paint.Cap.ROUND);
		brushPaint.setStrokeWidth(AppState.brushSize);
		brushPaint.setXfermode(null);

	}

	/**
	 * Enters drawing mode and turns the existing paint into an eraser: CLEAR mode makes stroked
	 * pixels fully transparent in the offscreen bitmap, at the eraser size.
	 */
	public void setEraserMode()
	{	
		WorkAreaView.drawing = true;
		eraserMode = true;

		brushPaint.setXfermode(null);
		brushPaint.setAlpha(0x00);
		brushPaint.setColor(Color.TRANSPARENT);
		brushPaint.setStrokeWidth(AppState.eraserSize);
		brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	/**
	 * Gesture handler callback that picks the item under a touch, trying text first, then
	 * stickers, then any other non-overlay type, each from the top of the stack down. Returns null
	 * in drawing mode so gestures cannot move items while drawing.
	 */
	@Override
	public WorkItem findObjectAt(TouchPoint point)
	{
		int last = items.size();
		if (!drawing)
		{
			float x = point.getX();
			float y = point.getY();
			
			for (int i = last-1; i >= 0 ; i--)
			{
				if (items.get(i).type == 2)
				{
					WorkItem it = items.get(i);
					if (it.hitTest(x, y))
					{
						// A hit text item is moved to the end of the list and its text is loaded
						// into the editor's input, with the cursor placed after the last
						// character.
						items.remove(it);
						items.add(it);
						EditorActivity.textEditMode=true;
						editor.textInput.setText(((TextStyle)it.data).fontName);
						editor.textInput.setSelection(editor.textInput.getText().toString().length());
						return it;
					}
				}
			}
			
			for (int i = last-1; i >= 0 ; i--)
			{
				if (items.get(i).type == 0)
				{
					WorkItem it = items.get(i);
					if (it.hitTest(x, y))
					{
						return it;
					}
				}
			}
			
			// Covers photos, text, type 4 and type 5 items; type 2 items can match again here only
			// if they were not already hit above, which the first loop rules out.
			for (int i = last-1; i >= 0 ; i--)
			{
				if (items.get(i).type != 0 && items.get(i).type != 3)
				{
					WorkItem it = items.get(i);
					if (it.hitTest(x, y))
					{
						return it;
					}
				}
			}
			return null;		
		}
		else
		{
			return null;
		}
	}
	
	public int countItemsOfType(int type)
	{
		int sum=0;
		for (int i = items.size()-1; i>= 0; --i)
		{
			if (items.get(i).type == type)
			{
				sum++;
			}
		}
		return sum;
	}

	public boolean isItemSelected()
	{
		return hasSelectedItem;
	}
	
		
	/**
	 * Looks the selected item up by id rather than by position, since selection reorders the list.
	 */
	public WorkItem getSelectedImage()
	{
		for (WorkItem item : items)
		{
			if (item.itemId == selectedId)
				return item;
		}
		return null;
	}

	/**
	 * Selects the highest non-overlay item. It notifies the listener, moves the item to the end,
	 * records its path, and copies its saved transform into the statics so the next gesture or
	 * placement starts from it. Returns null when only overlays or nothing remain.
	 */
	public WorkItem selectTopmost()
	{
		for (int i = items.size()-1; i >= 0; --i)
		{
			WorkItem item = items.get(i);
			
			if (item.type == 3/*overlay*/)
			{
				continue;
			}
			
			selectedId = item.itemId;
			if (listener != null)
				listener.onItemSelected(selectedId);

			items.remove(item);
			items.add(item);
			if(item.path!=null)
				AppState.selectedImagePath = item.path;
			
			WorkAreaView.selectedX = item.getSavedX();
			selectedY = item.getSavedY();
			selectedScaleX = item.getSavedScaleX();
			selectedScaleY = item.getSavedScaleY();
			selectedRotation = item.getSavedRotation();
						
			hasSelectedItem = true;
						
			return item;
		}		
		return null;
	}
	
	/**
	 * Same as selectTopmost but limited to one type; onLoaded uses it with 1 to select the top
	 * photo after loading.
	 */
	public WorkItem selectTopmostOfType(int type)
	{
		for (int i = items.size()-1; i >= 0; --i)
		{
			WorkItem item = items.get(i);

			if(item.type != type)
			{
				continue;
			}
			
			selectedId = item.itemId;
			if (listener != null)
				listener.onItemSelected(selectedId);

			items.remove(item);
			items.add(item);
			if(item.path!=null)
				AppState.selectedImagePath = item.path;
			
			WorkAreaView.selectedX = item.getSavedX();
			selectedY = item.getSavedY();
			selectedScaleX = item.getSavedScaleX();
			selectedScaleY = item.getSavedScaleY();
			selectedRotation = item.getSavedRotation();
						
			hasSelectedItem = true;
						
			return item;
		}		
		return null;
	}
	
	/**
	 * Gesture handler callback run when a touch lands. It records the touch and, for a non-null
	 * item, performs the same selection steps as selectTopmost, then opens the editor menu for
	 * that item's type. Does nothing in drawing mode.
	 */
	@Override
	public void selectObject(WorkItem item, TouchPoint touch)
	{
		if (!drawing)
		{
			touchInfo.set(touch);
			if (item != null)
			{
				selectedId = item.itemId;
				if (listener != null)
					listener.onItemSelected(selectedId);
	
				items.remove(item);
				items.add(item);
				if(item.path!=null)
					AppState.selectedImagePath = item.path;
				
				WorkAreaView.selectedX = item.getSavedX();
				WorkAreaView.selectedY = item.getSavedY();
				selectedScaleX = item.getSavedScaleX();
				selectedScaleY = item.getSavedScaleY();
				selectedRotation = item.getSavedRotation();
				
				hasSelectedItem = true;
							
				if(item.type == 1)
				{
					AppState.selectedImagePath = item.path;
					EditorActivity.pendingRefresh=true;
					editor.showPhotoMenu();
				}
				else if(item.type == 0)
				{
					EditorActivity.pendingRefresh=true;
					editor.showStickerMenu();	
					if(item.data!=null)
						AppState.lastSticker = ((String)item.data);
				}
				else if(item.type == 2)
				{
					// The text menu is opened only while the keyboard is hidden; the text settings
					// are loaded either way.
					if(!EditorActivity.keyboardVisible)
					{
						EditorActivity.textChanged = true;
						AppState.textContent = ((TextStyle)item.data).fontName;
						editor.showTextMenu();
					}
					editor.loadTextSettings();
				}
			}
			invalidate();
		}
	}

	public WorkItem getLastImage()
	{
		return items.size() > 0 ? items.get(items.size() - 1) : null;
	}
	
	/**
	 * Returns the highest item of the given type, or null when there is none or the list has been
	 * released.
	 */
	public WorkItem getLastItemOfType(int type)
	{
		WorkItem item = null;
		if (items != null)
		{
			for (int i = items.size() - 1; i >= 0; i--)
			{
				item = items.get(i);
				if (item.type == type)
					return item;
			}
		}

		return null;
	}

	/**
	 * Removes the highest item; type 4 items are removed without recycling their bitmaps.
	 */
	public void removeLastItem()
	{
		if (items != null && items.size() > 0)
		{
			if (items.get(items.size() - 1).type != 4)
			{
				items.get(items.size() - 1).recycle();
			}
			items.remove(items.size() - 1);
			invalidate();
		}

	}
	
	/**
	 * Matches by identity and removes only the highest matching entry, after recycling it.
	 */
	public void removeItem(WorkItem item)
	{
		for (int i = items.size() - 1; i >= 0; i--)
		{
			if (items.get(i) == item)
			{
				items.get(i).recycle();
				items.remove(i);
				break;
			}
		}

	}

	/**
	 * Recycles and removes the highest item; with an empty list nothing changes.
	 */
	public void removeTopItem()
	{
	    if (items != null)
	    {
		int index = items.size() - 1;
		if (index >= 0)
		{
		    WorkItem itm = items.get(index);
		    itm.recycle();
		    items.remove(index);
		}
		else
		{
		    items.clear();
		}
	    }
	}

	/**
	 * Removes only the highest item of the type, and type 4 bitmaps are not recycled.
	 */
	public void removeItemOfType(int type)
	{
		for (int i = items.size() - 1; i >= 0; i--)
		{
			if (items.get(i).type == type)
			{
				if (type != 4)
				{
					items.get(i).recycle();
				}
				items.remove(i);
				invalidate();
				break;
			}
		}
	}	
	
	/**
	 * Seeds a gesture with the item's saved transform. With gestureMode 1, bit value 2 is clear,
	 * so the uniform scale is the average of the saved scales (1.2 and 0.8 give 1.0), and the flag
	 * beside the rotation is true.
	 */
	@Override
	public void readTransform(WorkItem item, GestureEvent event)
	{
		event.set(item.getSavedX(), item.getSavedY(), (gestureMode & 2) == 0,
				(item.getSavedScaleX() + item.getSavedScaleY()) / 2, (gestureMode & 2) != 0, item.getSavedScaleX(), item.getSavedScaleY(),
				(gestureMode & 1) != 0, item.getSavedRotation());
	}

	/**
	 * Applies the gesture to the item and redraws only when setTransform accepted it; a rejected
	 * move leaves the item where it was.
	 */
	@Override
	public boolean writeTransform(WorkItem item, GestureEvent event, TouchPoint touch)
	{
		touchInfo.set(touch);
		boolean success = item.applyTransform(event);
		if (success)
		{
			invalidate();
		}
		return success;
	}

	/**
	 * Adds a bitmap-backed item of the given type unless its per-type count has reached
	 * AppState.MAX_ITEMS. On success it bumps the photo or sticker count, places the item through
	 * setBitmap and returns true. Text counts are kept by addText instead.
	 */
	public boolean addItem(Bitmap bitmap, int type, Object data)
	{
		boolean rv = false;
		
		// && binds before ||, so firstTextPending affects only the text condition: a photo or
		// sticker at the limit is always refused, and text only while a first text is pending.
		if((AppState.photoCount >= AppState.MAX_ITEMS && type==1) || (AppState.stickerCount >= AppState.MAX_ITEMS && type==0) || (AppState.textCount >= AppState.MAX_ITEMS && type==2)&& firstTextPending)
    	{
    		if(tooManyWarned)
    		{
    			tooManyWarned=false;
	    		try
	    		{
	    			if(type==1)
	    			{
	    				Toast.makeText(context, context.getString(R.string.too_many_photos), Toast.LENGTH_SHORT).show();
	    			}
	    			else if (type==0)
	    			{
	    				Toast.makeText(context, context.getString(R.string.TooManyStickersMessage), Toast.LENGTH_SHORT).show();
	    			}
	    			else if (type==2)
	    			{
	    				Toast.makeText(context, context.getString(R.string.TooManyTextMessage), Toast.LENGTH_SHORT).show();
	    			}
	
	        	}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    			Toast.makeText(context, "You have too many photos on your work area", Toast.LENGTH_SHORT).show();
	    		}
    		}
    	}
    	else
    	{
    		tooManyWarned=true;
			itemIdCounter++;
			if(type == 2 && data != null)
			{
				items.add(new WorkItem(itemIdCounter, bitmap, 0, context.getResources(), type, ((TextStyle)data).copy()));
			}
			else
			{
				items.add(new WorkItem(itemIdCounter, bitmap, 0, context.getResources(), type, data));
			}
			// The constructor leaves needsLoad set, so this call builds the drawable and places
			// the item.
			items.get(items.size() - 1).setBitmap(bitmap);
			if(type == 0)
			{
				AppState.stickerCount++;
			}
			else if(type == 1)
			{
				AppState.photoCount++;
			}
			invalidate();
			rv = true;
    	}
		
		return rv;
	}
	
	public void removeBackground()
	{
		if(backgroundItem!=null)
		{
			removeItem(backgroundItem);
			AppState.backgroundCount--;
			invalidate();
		}
	}

	/**
	 * Replaces the background item. A frame with an image is drawn and then masked with its mask
	 * resource (tiled to size) or its fill colour. A frame without one is loaded from its resource
	 * through loadBitmap. The frame's width and height are recorded so setTransform can stretch
	 * the background to them, and the top non-overlay item is selected afterwards.
	 */
	public void setBackground(FrameData frameData)
	{
		// The previous background is only taken off the list here; its bitmaps are not recycled.
		if(AppState.backgroundCount>0)
		{
			items.remove(backgroundItem);
			AppState.backgroundCount--;
		}
		if (frameData.hasImage())
		{
			Bitmap background = BitmapFactory.decodeResource(context.getResources(), frameData.getResourceId());
			if (background == null)
				return;
						
			// A mutable ARGB copy is needed because the mask is drawn onto it.
			Bitmap backgroundBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
		
			Canvas backgroundCanvas = new Canvas(backgroundBitmap);		
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(false);		
			backgroundCanvas.drawBitmap(background, new Matrix(), p);
					
			Matrix m = new Matrix();
			Bitmap mask;
			int maskResource = frameData.getMaskId();
			if (maskResource != 0)
			{
				mask = BitmapFactory.decodeResource(context.getResources(), frameData.getMaskId());
				mask = tileBitmap(mask, background.getWidth(), background.getHeight());				
			}
			else
			{
				mask = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
				try
				{
					mask.eraseColor(frameData.getFillColor());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
					
			// Stretches the mask to the frame size; the tiled and fill-colour masks already have
			// that size, so the scale there is 1.
			m.postScale((float)background.getWidth() / mask.getWidth(), (float)background.getHeight() / mask.getHeight());
			// SRC_IN keeps the mask's colour only where the frame image has alpha, so the frame
			// image acts as a stencil for the pattern or fill colour.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			backgroundCanvas.drawBitmap(mask, m, p);
					
			backgroundWidth=frameData.getWidth();
			backgroundHeight=frameData.getHeight();
	
			itemIdCounter++;
			// The item receives copies, so the working bitmap can be recycled below while the item
			// keeps its own pixels.
			items.add(new WorkItem(itemIdCounter, backgroundBitmap.copy(backgroundBitmap.getConfig(), true), 0, context.getResources(), 3, frameData));
			items.get(items.size() - 1).setBitmap(backgroundBitmap.copy(backgroundBitmap.getConfig(), true));
			backgroundItem = items.get(items.size()-1);
			AppState.backgroundCount++;
			invalidate();
			
			//cleanup
			mask.recycle();
			background.recycle();
			if (backgroundBitmap != null)
			{
				backgroundBitmap.recycle();				
			}
		}
		else
		{
			backgroundWidth=frameData.getWidth();
			backgroundHeight=frameData.getHeight();
	
			itemIdCounter++;
			items.add(new WorkItem(itemIdCounter, "", frameData.getResourceId(), context.getResources(), 3, frameData));
			items.get(items.size() - 1).loadBitmap(context.getResources());
			backgroundItem = items.get(items.size()-1);
			AppState.backgroundCount++;
			invalidate();
		}
		// The new background is type 3, which selection skips, so this selects the highest other
		// item.
		selectTopmost();
	}
	
	/**
	 * Covers a width x height bitmap with a grid of scaled copies of the source. The tile count
	 * per axis is the number of whole tiles that fit plus one, and each tile is shrunk so the
	 * count fits. Integer division can leave a strip of up to tilesX - 1 pixels uncovered at the
	 * right and bottom edges.
	 */
	public Bitmap tileBitmap(Bitmap bitmap, float width, float height)
	{
		// For example, width 1000 and a 300-pixel tile give 3 + 1 = 4 tiles of 250 pixels,
		// covering exactly 1000.
		int tilesX = (int) width / bitmap.getWidth() + 1;
		int tilesY = (int) height / bitmap.getHeight() + 1;
		
		Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, (int) width / tilesX, (int) height / tilesY, false);		
		Bitmap tiledBitmap = Bitmap.createBitmap((int) width, (int)height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tiledBitmap);
			
		for (int i = 0; i < tilesX; ++i)
		{
			for (int j = 0; j < tilesY; ++j)
			{
				c.drawBitmap(smallerBitmap, i * smallerBitmap.getWidth(), j * smallerBitmap.getHeight(), null);
			}
		}
				
		return tiledBitmap;
	}

	/**
	 * Removes the item whose id is selected, decreasing the matching AppState count and resetting
	 * the text content for text items. The listener then receives the removed item's id and the
	 * selection flag is cleared.
	 */
	public void removeSelected()
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if (selectedId == items.get(i).itemId)
			{
				if(items.get(i).type == 0)
				{
					AppState.stickerCount--;
				}
				else if(items.get(i).type == 1)
				{
					AppState.photoCount--;
				}
				else if(items.get(i).type == 2)
				{
					AppState.textCount--;
				}
				if (items.get(i).type ==2)
				{
					AppState.textContent= "Sample text";
				}
				items.get(i).recycle();
				items.remove(i);
				notifyListener();
				break;
			}
		}
	}

	/**
	 * Renders text into a bitmap with a stroke pass and then a fill pass, and either replaces the
	 * bitmap of the existing text item or adds a new one. The font size comes from a string
	 * resource, doubled, and doubled again on screens of 9 inches or more. A colour value of 0
	 * picks black for the stroke and cyan for the fill.
	 */
	public void addText(String text, int colorAlpha, int colorValue, String fontName, int strokeAlpha, int strokeValue, float strokeWidth, boolean inheritPosition)
	{	
		// Text is accepted only while the text field is not being cleared by the editor and the
		// text has at most 30 characters.
		if (!AppState.suppressTextWatcher && (text==null || text.length() <= 30))
		{		
			//Calculate screen diagonal
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
		
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			int densityDpi = metrics.densityDpi;
			double widthInches = Math.pow((double)screenWidth/densityDpi,2);
			double heightInches = Math.pow((double)screenHeight/densityDpi,2);
			// The diagonal is truncated to whole inches, so 9.8 counts as 9 and 8.9 as 8.
			int screenInches =(int) Math.sqrt(heightInches+widthInches);
			
			int fontSize = Integer.parseInt(context.getString(R.string.DefaultFontSize))*2;
			if (screenInches>=9)
			{
				fontSize = fontSize*2;
			}
			
			Paint aPaint = new Paint();
			aPaint.setFlags(Paint.ANTI_ALIAS_FLAG);		
			
			if (strokeValue == 0)
				aPaint.setColor(Color.BLACK);
			else
			{
				aPaint.setColor(strokeValue);
				aPaint.setAlpha(strokeAlpha);
			}
				
			Typeface newTypeface = null;
			if (fontName != null)
			{
				if (fontName.equals("normal"))
				{
					newTypeface = Typeface.create((Typeface) null, Typeface.NORMAL);
					
				}
				else if (fontName.equals("bold"))
				{
					newTypeface = Typeface.create((Typeface) null, Typeface.BOLD);
				}
				else if (fontName.equals("italic"))
				{
					newTypeface = Typeface.create((Typeface) null, Typeface.ITALIC);
				}
				else
				{			
					// Other font names are loaded from the assets fonts folder; a missing or bad
					// file falls back to the normal default typeface.
					try
					{
						newTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName); 
					}
					catch (Exception e)
					{
						newTypeface = Typeface.create((Typeface) null, Typeface.NORMAL);
					}
				}			
			}
			
			aPaint.setTypeface(newTypeface);		
			aPaint.setStyle(Paint.Style.STROKE); 
			aPaint.setStrokeWidth(strokeWidth); 
			aPaint.setStrokeJoin(Paint.Join.ROUND);
			aPaint.setStrokeCap(Paint.Cap.ROUND);
			// cap the text size on API 19 and 20
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && fontSize > 256)
			{
				// Only API levels 19 and 20 match this range.
				fontSize=256;
			}
			
				aPaint.setTextSize(fontSize);
		
				Rect textRect = new Rect();
				aPaint.getTextBounds(text, 0, text.length(), textRect);
				
				// The bitmap width comes from the bounds of the longest line, counted in
				// characters. The height is one line's bounds height times the number of lines,
				// plus fontSize/2 of padding.
				String[] lines = text.split("\n");
				int maxLength = 0;
				String longestLine = "";
				for (int i = 0; i < lines.length; ++i)
					if (maxLength < lines[i].length())
					{
						maxLength = lines[i].length();
						longestLine = lines[i];
					}
				
				Rect widthRect = new Rect();
				aPaint.getTextBounds(longestLine, 0, maxLength, widthRect);
				
				// Text whose longest line has zero-width bounds gets a 1 x 1 bitmap, and the same
				// happens if the sized bitmap cannot be created.
				if (widthRect.width() == 0)
					textBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
				else
				{
					try
					{
						textBitmap = Bitmap.createBitmap(widthRect.width()+ fontSize / 2, textRect.height() * (text.split("\n")).length + fontSize / 2, Bitmap.Config.ARGB_4444);
					}
					catch (Exception e)
					{
						textBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
					}
					
				}
					
				Canvas textCanvas = new Canvas(textBitmap);
						
				// The first two terms cancel, so x is just -widthRect.left, shifting the glyphs so
				// their left edge starts at 0.
				double x = widthRect.width() / 2f - widthRect.width() / 2f - widthRect.left;
				double y = textRect.height() / 2f + textRect.height() / 2f - textRect.bottom;
				
				int i = 0;
				String[] tmpStr = text.split("\n");
				for (String line : tmpStr)
				{
					// Each line sits fontSize lower than the previous one, with fontSize/4 of
					// padding on the left and top. With fontSize 80, the bitmap gains 40 pixels
					// and the text is inset by 20.
					textCanvas.drawText(line, (int)x + fontSize / 4, i * fontSize + (int)y + fontSize / 4, aPaint);
					++i;
				}
						
				// The fill pass draws at the same positions with zero stroke width, so the outline
				// from the first pass shows only around the edges.
				aPaint.setStrokeWidth(0f);
				aPaint.setStyle(Paint.Style.FILL);
			
				if (colorValue == 0)
					aPaint.setColor(Color.CYAN);
				else
				{
					aPaint.setColor(colorValue);
					aPaint.setAlpha(colorAlpha);
				}
				aPaint.setTextSize(fontSize);
				aPaint.setFlags(Paint.ANTI_ALIAS_FLAG);  
				i = 0;

				tmpStr = text.split("\n");
				for(String line: tmpStr)
				{
					textCanvas.drawText(line, (int)x + fontSize / 4, i * fontSize + (int)y + fontSize / 4, aPaint);
					++i;
				}			
				
				// Once a text item exists, it is re-rendered in place instead of adding another
				// item. With no text item left (it was deleted, or the first add was refused),
				// the text is added as a first text again.
				if(getLastItemOfType(2) == null)
					firstTextPending = true;
				// The existing text item keeps its own saved transform; setTransform is run again
				// only so the bounds match the new bitmap size.
				if(!firstTextPending)
				{
					// replace the bitmap of the existing text item
				    useSavedPosition = true;
				    if(!inheritPosition)
				    {
						selectedY=EditorActivity.centerContainer.getHeight()/2;
						selectedX=EditorActivity.centerContainer.getWidth()/2;
						selectedScaleX=0.5f;
						selectedScaleY=0.5f;
				    }	
					WorkItem item = getLastItemOfType(2);
					// The matrix keeps every scale applied to it, and each createBitmap starts
					// from a fresh unflipped copy, so with both flags set the last bitmap has both
					// flips.
					Matrix mtx = new Matrix();
					Bitmap tmpBitmap = textBitmap.copy(textBitmap.getConfig(), true);
			    	if(item.flippedHorizontally)
	    			{
	    				mtx.preScale(-1.0f, 1.0f);
	    				tmpBitmap = Bitmap.createBitmap(textBitmap.copy(textBitmap.getConfig(), true), 0, 0, textBitmap.getWidth(), textBitmap.getHeight(), mtx, true);
	    			}
	    			if(item.flippedVertically)
	    			{
	    				mtx.preScale(1.0f,-1.0f);
	    				tmpBitmap = Bitmap.createBitmap(textBitmap.copy(textBitmap.getConfig(), true), 0, 0, textBitmap.getWidth(), textBitmap.getHeight(), mtx, true);
	    			}
	    			// The drawable, width and height are rebuilt here directly, because setBitmap
	    			// would do nothing for an item that is already placed.
	    			item.bitmap = tmpBitmap;
	    			
	    			item.drawable = new BitmapDrawable(getResources(), item.bitmap);
	    			item.width = item.drawable.getIntrinsicWidth();
	    			item.height = item.drawable.getIntrinsicHeight();
	    			item.data = new TextStyle(text, fontName, colorValue, colorAlpha, strokeValue, strokeAlpha, strokeWidth);
	    			item.setTransform(item.savedX, item.savedY, item.savedScaleX, item.savedScaleY, item.savedRotation);
	    			invalidate();
				}
				else
				{
					// For a new item, setBitmap consumes useSavedPosition, so the text appears at
					// the selected* values: centred at half scale unless inheritPosition keeps the
					// previous ones.
					useSavedPosition = true;
				    if(!inheritPosition)
				    {
						selectedY=EditorActivity.centerContainer.getHeight()/2;
						selectedX=EditorActivity.centerContainer.getWidth()/2;
						selectedScaleX=0.5f;
						selectedScaleY=0.5f;
				    }	
		    		TextStyle style = new TextStyle(text, fontName, colorValue, colorAlpha, strokeValue, strokeAlpha, strokeWidth);
		    		// The text count goes up only when a first text was pending and addItem
		    		// accepted the item; either way the next call takes the replace branch, unless
		    		// no text item exists by then.
		    		boolean success = addItem(textBitmap.copy(textBitmap.getConfig(), true), 2, style);
		    		if(firstTextPending && success)
		    		{
		    			AppState.textCount++;
		    		}
		    		firstTextPending = false;
				}
				// The items hold copies, so the working bitmap is recycled and dropped here.
				textBitmap.recycle();
				textBitmap = null;
			AppState.textContent = text;
		}
	}

	/**
	 * Reports the current selectedId to the listener and clears the selection flag; selectedId
	 * itself is left unchanged.
	 */
	public void notifyListener()
	{
		if (listener != null)
			listener.onItemSelected(selectedId);
		hasSelectedItem = false;
		invalidate();
	}
}
