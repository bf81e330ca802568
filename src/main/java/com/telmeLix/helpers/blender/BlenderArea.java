/*
 * A View that keeps an ordered list of BlenderImage layers, draws the type 1 layers in list order,
 * and then cuts the result to an optional mask bitmap with a DST_IN pass in dispatchDraw. Touches
 * reach a GestureHandler only while editMode equals BlenderEditorActivity.currentMode. The view
 * implements that handler's listener methods to find the topmost image under a point, select it,
 * report its transform and write a new one. Each new transform goes through
 * BlenderImage.tryTransform, which checks edge and scale limits and records accepted values in
 * static saved fields that every view and image shares. For that reason, selecting an image first
 * copies its transform into those fields. The bitmaps of the images and the back buffer are freed
 * through release.
 */
package com.telmeLix.helpers.blender;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telmeLix.BlenderEditorActivity;
import com.telmeLix.EditorActivity;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.GestureHandler;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;
import java.util.Arrays;

public class BlenderArea extends View implements GestureHandler.GestureListener
{
	
	SelectionListener listener;
	
	public int editMode;
	public float width;
	public float height;

	/**
	 * Static, so every BlenderArea shares it: once onSizeChanged clears it, no later view or
	 * resize makes a back buffer until something sets it true again.
	 */
	public static boolean needsBitmap = true;
	
	/**
	 * Static and rewritten by initScale in every constructor, so the last view built sets the
	 * margin that tryTransform uses for all images.
	 */
	private static float edgeMargin = 100.0f;
	
	private Bitmap backBitmap;
	public Canvas backCanvas;
	private Paint fillPaint;
	
	public ArrayList<BlenderImage> images;
	EditorActivity editorActivity;
	int selectedId;
	int imageCounter;
	public static boolean imageSelected = false;
	/**
	 * These hold the last accepted transform, written by tryTransform and selectImage. A rejected
	 * transform resets the image to these values, and loadBitmap applies them when restorePending
	 * is set.
	 */
	public static float savedScaleX = 1.0f;
	public static float savedScaleY = 1.0f;
	public static float savedRotation = 0.0f;
	public static float savedX = 0.0f;
	public static float savedY = 0.0f;
	public static boolean restorePending = false;
	Context context;
	
	public int originX = 0;
	public int originY = 0;
	
	boolean active = true;
	boolean ready = true;
	
	private GestureHandler<BlenderImage> touchHandler = new GestureHandler<BlenderImage>(this);
	private GestureHandler.TouchPoint touchState = new GestureHandler.TouchPoint();

	public boolean locked;
	/**
	 * Bit value 1 enables rotation in reportTransform, and bit value 2 switches from one uniform
	 * scale to separate X and Y scales; the value 1 gives rotation with uniform scale.
	 */
	private int touchFlags = 1;
	
	Drawable maskDrawable;
	Bitmap maskBitmap;
	Bitmap finalMask;
	Paint paint;
	
	public void setEditorActivity(EditorActivity ea)
	{
		editorActivity = ea;
	}
	
	public BlenderArea(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		images = new ArrayList<BlenderImage>();
		selectedId = -1;
		imageCounter = 0;
		fillPaint = new Paint();
		
		this.context = context;
		initScale();
		paint = createPaint(false);
	}
	
	public void setListener(SelectionListener l)
	{
		listener = l;
	}
	
	/**
	 * Display density, raised by initScale on larger screens; loadBitmap uses it to size the
	 * decoded bitmap.
	 */
	float density = 0.0f;
	
	public void initScale()
	{
		double diagonal;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Diagonal in inches is the pixel diagonal over dots per inch. A 1600x2560 screen at 320
		// dpi gives about 3019 / 320 = 9.4, so density doubles; 1080x1920 at 480 dpi gives about
		// 4.6 and density stays as it is.
		diagonal = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / dm.densityDpi;
		density = dm.density;
		
		if(diagonal > 9.0)
			density = density * 2.0f;
		else if (diagonal > 6.0)
			density = (float)(density * 1.5);
		
		// Integer division comes first: a screen 1080 pixels wide gives 108 - 10 = 98 pixels.
		edgeMargin = (dm.widthPixels / 10) - 10;
	}
	
	public BlenderArea(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		
		this.context = context;
		initScale();
		paint = createPaint(false);
	}
	
	public BlenderArea(Context context)
	{
		this(context, null);
		
		this.context = context;
		paint = createPaint(false);
	}
	
	/**
	 * Recycles the bitmaps of every image and the back buffer, then drops the list. The list is
	 * left null, so the view must not be given images or counted afterwards.
	 */
	public void release()
	{
		releaseImages();
		if( this.backBitmap != null )
		{
			this.backBitmap.recycle();
			this.backBitmap = null;
		}
		
		images.clear();
		images = null;
	}
	
	public void setWidth(float w)
	{
		width = w;
	}
	
	public void setHeight(float h)
	{
		height = h;
	}
	
	public int getNumOfImages()
	{
		return this.images.size();
	}
	
	public void releaseImages()
	{
		if( this.images != null ) 
		{
			int i;
			int max;
			
			max = this.images.size();
			for( i = 0; i < max; i++ ) {
				this.images.get( i ).recycle();
			}
			
		}
	}
	
	public void setFinalMask(Bitmap b){
		// Keeps a mutable copy, so the caller's bitmap can be recycled without affecting the mask.
		finalMask = b.copy(b.getConfig(), true);
	}
	
	/**
	 * Renders the drawable at the view's current width and height into a new bitmap that becomes
	 * finalMask. A null drawable keeps the earlier mask drawable, which is rendered again, or
	 * finalMask becomes null if none was ever set.
	 */
	public void setMask(Drawable drawable)
	{
		//
		// Use the custom-defined mask
		//
		setMaskDrawable(drawable);
		finalMask = renderMask(maskDrawable);
		invalidate();
	}
	
	private void setMaskDrawable(Drawable drawable) 
    {
        if (drawable != null) {
            maskDrawable = drawable;
            if (maskDrawable instanceof AnimationDrawable) {
            	maskDrawable.setCallback(this);
            }
        }
    }
	
	private Bitmap renderMask(Drawable maskDrawable) 
    {
		Bitmap finalMask = null;
		
        if( maskDrawable != null ) 
        {
        	// width and height must already be positive through setWidth and setHeight, since
        	// createBitmap rejects a zero size. The mask is made at that size so it lines up pixel
        	// for pixel in dispatchDraw.
        	maskBitmap = Bitmap.createBitmap((int)this.width, (int)this.height, Bitmap.Config.ARGB_8888);
        	Canvas maskCanvas = new Canvas(maskBitmap);
        
        	maskDrawable.setBounds(0, 0, (int)this.width, (int)this.height);
            maskDrawable.draw(maskCanvas);
            
            finalMask = maskBitmap;
        }
		return finalMask;
    }
	
	/**
	 * Both branches keep filtering on and dithering off; they differ only in anti-aliasing, and
	 * the shown code only ever passes false.
	 */
	private Paint createPaint(boolean drawingCache) 
    {
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	if (drawingCache) 
    	{
    		paint.setAntiAlias(true);
    		paint.setFilterBitmap(true);
    		paint.setDither(false);
    	} 
    	else 
    	{
    		paint.setAntiAlias(false);
    		paint.setFilterBitmap(true);
    		paint.setDither(false);
    	}
		return paint;
    }
	
	@Override
	protected void onDraw(Canvas canvas)
	{	
		super.onDraw(canvas);
		
		if( this.images != null ) 
		{
			// Images are drawn in list order, so later ones cover earlier ones. Only type 1 images
			// are drawn; the others stay in the list and still take part in hit tests.
			int max = this.images.size();
			
			for( int i = 0; i < max; i++ ) 
			{	
				if(this.images.get(i).type == 1)
					this.images.get(i).draw(canvas);
			}
		}
	}
	
	
	
	
	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		
		this.setBackgroundColor(Color.TRANSPARENT);
        
        // The offscreen layer lets DST_IN below cut the view's own pixels to transparency.
        int layerType = View.LAYER_TYPE_HARDWARE;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        	this.setLayerType(layerType, paint);
        else
        	this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        
        // For a plain View, draw has already run onDraw before this method, so the images are on
        // the canvas when the mask is applied below.
        super.dispatchDraw(canvas);
        
        if (finalMask != null && paint != null) 
        {	
            // DST_IN keeps each drawn pixel only as far as the mask pixel at the same spot is
            // opaque. The mask is drawn unscaled at 0,0, so it must match the view size. The
            // xfermode is cleared because the same paint goes to setLayerType on the next pass.
            paint.setXfermode(dstInMode);
            canvas.drawBitmap(finalMask, 0f, 0f, paint);
            paint.setXfermode(null);
        }
        
    }
	
	private PorterDuffXfermode dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning false when this view's mode is not the active one leaves the touch for other
		// views.
		if( this.editMode != BlenderEditorActivity.currentMode )
			return false;
		
		return this.touchHandler.onTouchEvent(ev);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Create the back buffer only once
		if( needsBitmap )
		{
			// The buffer takes the first size seen, and a later resize does not replace it.
			this.backBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			this.backCanvas = new Canvas(this.backBitmap);
			needsBitmap = false;
		}
	}
	
	/**
	 * One layer: a bitmap drawable placed by its center x, y, its scales and its rotation in
	 * radians. left to bottom hold the unrotated box that draw and hitTest use.
	 */
	public class BlenderImage 
	{
		private int id = 0;
		public String name = null;
		private int resourceId = -1;
		public Drawable drawable = null;
		public Bitmap bitmap = null;
		public Bitmap cache = null;
		public int type = 0;
		public Object tag;
		
		public float x;
		public float y;
		public float scaleX;
		public float scaleY;
		public float rotation;
		
		public float left;
		public float top;
		public float right;
		public float bottom;
		public int intrinsicWidth;
		public int intrinsicHeight;
		
		public int screenLong;
		public int screenShort;
		
		public int zIndex = 38;
		
		public boolean locked;
		public boolean visible;
		
		private boolean needsLoad = true;
		
		public BlenderImage(int id, String name, int resourceId, Resources resources, int type, Object obj)
		{
			
			this.id = id;
			this.name = name;
			this.resourceId = resourceId;
			this.type = type;
			this.tag = obj;
			
			locked = false;
			visible = false;
			cache = null;
			
			zIndex = 38;
			
			loadScreenSize(resources);
		}
		
		private void loadScreenSize(Resources res)
		{
			DisplayMetrics dm = res.getDisplayMetrics();
			
			// In landscape screenLong is the larger display side; in portrait it is the smaller
			// side and screenShort is the larger.
			this.screenLong = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(dm.widthPixels, dm.heightPixels) : Math.min(dm.widthPixels, dm.heightPixels));
			this.screenShort = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels));
		}
		
		public void loadBitmap(String fileName)
		{
			
			// Only the first call decodes; later calls do nothing, even with a different file
			// name.
			if( needsLoad ) 
			{
				// The requested size is 180 dp scaled by density and rounded: at density 3.0 that
				// is 540 pixels per side.
				this.bitmap = BitmapLoader.decodeSampledBitmap(fileName, (int)(180f * density + 0.5f), (int)(180f * density + 0.5f));
				
				if( fileName != null)
					this.bitmap = BitmapEffects.applyOrientation(BlenderArea.this.context, fileName, this.bitmap);
				
				this.drawable = new BitmapDrawable(BlenderArea.this.getResources(), this.bitmap);
				
				this.intrinsicWidth = this.drawable.getIntrinsicWidth();
				this.intrinsicHeight = this.drawable.getIntrinsicHeight();
				
				float iX = BlenderArea.this.width / 2;
				float iY = BlenderArea.this.height / 2;
				
				float scaleRatio = 1.0f;
				
				// Cover scale: the larger ratio fills the view. For a 1080x1500 view and a 540x540
				// bitmap, max(2.0, 2.78) = 2.78. It is held at 3.0, the largest scale tryTransform
				// takes, so a small bitmap is placed at 3.0 without covering the view.
				if(bitmap != null)
					scaleRatio = Math.min(3.0f, Math.max(BlenderArea.this.width / bitmap.getWidth(), BlenderArea.this.height / bitmap.getHeight()));
				
				needsLoad = false;
				
				// Apply the previously saved transform if a restore is pending
				if(restorePending) {
					
					// The saved transform is used once and the flag is cleared, so the next image
					// loaded is centered again.
					tryTransform(savedX, savedY, savedScaleX, savedScaleY, savedRotation);
					restorePending = false;
				}
				else 
				{
					tryTransform(iX, iY, scaleRatio, scaleRatio, 0.0f);
				}
			}
		}
		
		public void recycle()
		{
			this.drawable = null;
			if( this.bitmap != null ) {
				this.bitmap.recycle();
				this.bitmap = null;	
			}
			if(this.cache != null) 
			{
				this.cache.recycle();
				this.cache = null;	
			}
			this.tag = null;
		}
		
		public boolean applyTouch(GestureHandler.GestureEvent event)
		{
			// With touchFlags at 1, both scales take the event's uniform scale. The angle goes
			// into rotation, which draw and hitTest treat as radians.
			return tryTransform(event.getX(),
					event.getY(),
					(touchFlags & 2) != 0 ? event.getScaleX() : event.getScale(),
					(touchFlags & 2) != 0 ? event.getScaleY() : event.getScale(),
					event.getAngle());
		}
		
		/**
		 * Unless the view is locked, this rejects any transform that leaves less than edgeMargin
		 * of the box on screen, or any scale outside 0.1 to 3.0. allowOffscreen skips only the edge
		 * test. Rotation is in radians and is not part of the box.
		 */
		public boolean tryTransform(float newX, float newY, float newScaleX, float newScaleY, float newRotation)
		{
			// adjusted X for newScaleX
			float aX = (this.intrinsicWidth / 2) * newScaleX;
			// adjusted Y for newScaleY
			float aY = (this.intrinsicHeight / 2) * newScaleY;
			
			// constrain out-of-screen
			float newLeft = newX - aX;
			float newTop = newY - aY;
			float newRight = newX + aX;
			float newBottom = newY + aY;
			
			float screenWidth = BlenderArea.this.width;
			float screenHeight = BlenderArea.this.height;
			
			if(!BlenderArea.this.locked)
			{
				// Take a view 1080 wide with margin 98 and an image 540 wide at scale 1. A center
				// x of 1200 gives left 930, which is under 982, so it is accepted; a center x of
				// 1260 gives left 990, which is rejected.
				if( ((newLeft > screenWidth - BlenderArea.edgeMargin) || (newRight < BlenderArea.edgeMargin) || (newTop > screenHeight - BlenderArea.edgeMargin) || (newBottom < BlenderArea.edgeMargin)) && (!AppState.allowOffscreen) )
				{
					// A rejection sets the position, scales and rotation back to the shared saved
					// values but leaves left to bottom unchanged.
					this.x = BlenderArea.savedX;
					this.y = BlenderArea.savedY;
					this.scaleX = BlenderArea.savedScaleX;
					this.scaleY = BlenderArea.savedScaleY;
					this.rotation = BlenderArea.savedRotation;
					return false;
				}
			}
			
			// constrain scales, if !locked
			if( ((newScaleX > 3.0f) && !BlenderArea.this.locked) || ((newScaleY > 3.0f) && !BlenderArea.this.locked) )
			{
				this.x = BlenderArea.savedX;
				this.y = BlenderArea.savedY;
				this.scaleX = BlenderArea.savedScaleX;
				this.scaleY = BlenderArea.savedScaleY;
				this.rotation = BlenderArea.savedRotation;
				return false;
			}
			
			if( ((newScaleX < 0.1) && !BlenderArea.this.locked) || ((newScaleY < 0.1) && !BlenderArea.this.locked) )
			{
				this.x = BlenderArea.savedX;
				this.y = BlenderArea.savedY;
				this.scaleX = BlenderArea.savedScaleX;
				this.scaleY = BlenderArea.savedScaleY;
				this.rotation = BlenderArea.savedRotation;
				return false;
			}
			
			// If all ok, update values
			BlenderArea.savedX = newX;
			BlenderArea.savedY = newY;
			BlenderArea.savedScaleX = newScaleX;
			BlenderArea.savedScaleY = newScaleY;
			BlenderArea.savedRotation = newRotation;
			this.x = newX;
			this.y = newY;
			// Only a locked view reaches this point with a scale above 3.0. In that case scaleX
			// and scaleY are held at 3.0, while left to bottom still come from the requested
			// scale.
			this.scaleX = newScaleX > 3.0f ? 3.0f : newScaleX;
			this.scaleY = newScaleY > 3.0f ? 3.0f : newScaleY;
			this.rotation = newRotation;
			
			
			this.left = newLeft;
			this.top = newTop;
			this.right = newRight;
			this.bottom = newBottom;
			
			return true;
		}

		public boolean hitTestRotated(float[] pts, RectF bounds, float rotation) {

			boolean result = false;
			// Get rotation matrix
		    Matrix matrix = new Matrix();
		    // Only the first two values are tested, as one x,y point.
		    float[] originalPts = Arrays.copyOf(pts, 2);
		    matrix.setRotate(rotation,
		            bounds.centerX(),
		            bounds.centerY());

		    // Get the inverse rotation matrix
		    Matrix inverse = new Matrix();
		    // Mapping the point through the inverse puts it in the box's unrotated frame. For
		    // example, take box 0,0 to 100,20 rotated 90 degrees about 50,10: point 50,50 maps
		    // back to 90,10 and hits, though it lies outside the unrotated box. If inversion
		    // fails, the point counts as a miss.
		    if (matrix.invert(inverse)) {

		        // Transform point to match with unrotated frame
		        inverse.mapPoints(originalPts);
		        result = containsPoint(bounds, originalPts[0], originalPts[1]);
		    }
		    return result;
		}


		public boolean containsPoint(RectF bounds, float x, float y) 
		{
			// Edges count as inside. Because the comparisons are negated, a NaN coordinate also
			// counts as inside.
			return !(x > bounds.right) && !(x < bounds.left) && !(y > bounds.bottom) && !(y < bounds.top);
		}

		public boolean hitTest(float x, float y)
		{
			float[] ptsIn = new float[2];
			// rotation is stored in radians, but the matrix needs degrees, so PI/2 becomes 90.
			float rotation = (float)((this.rotation * 180)/Math.PI);
			ptsIn[0] = x; ptsIn[1] = y;
			
			RectF bounds = new RectF(this.left, this.top, this.right, this.bottom); 
			
		    return hitTestRotated(ptsIn, bounds, rotation);
		    
		}
				
		public void draw(Canvas canvas)
		{
			if( this.drawable != null ) {
				canvas.save();
				
				float iX = (this.right + this.left) / 2;
				float iY = (this.bottom + this.top) / 2;
				
				// The bounds are truncated to whole pixels, and the drawable is stretched to fill
				// the box, which is how the scales take effect.
				this.drawable.setBounds((int)this.left, (int)this.top, (int)this.right, (int)this.bottom);
				
				// Rotate around the image center
				canvas.translate(iX, iY);
				canvas.rotate(this.rotation * 180 / (float) Math.PI);
				canvas.translate(-iX ,-iY);
				
				this.drawable.draw(canvas);
				canvas.restore();
			} 
			else
				Log.v("testLog", "drawable null");
		}
		public float getX(){
			return this.x;
		}
		public float getY(){
			return this.y;
		}
		public float getScaleX(){
			return this.scaleX;
		}
		public float getScaleY(){
			return this.scaleY;
		}
		public float getRotation(){
			return this.rotation;
		}
		
	}
	
	public BlenderImage findImageAt(GestureHandler.TouchPoint tp)
	{
		BlenderImage image = null;
        
		int i;
		int max;
		float x;
		float y;
		
		max = this.images.size();
		x = tp.getX();
		y = tp.getY();
		// Searching from the end returns the topmost drawn image when several overlap, or null
		// when none is hit.
		for( i = max-1; i >= 0; i-- ) 
		{
			image = this.images.get( i );
			if( image.hitTest( x, y ) ) {
				return image;
			}
		}
		
		return null;
	}
		
	@Override
	public Object findObjectAt(GestureHandler.TouchPoint tp) 
	{
		return findImageAt( tp );
	}
	
	public BlenderImage getSelectedImage()
	{
		BlenderImage image = null;
		for( BlenderImage each : this.images ) 
		{
			// This is a linear search by id. It yields null before any selection, since selectedId
			// starts at -1 and ids start at 1.
			if( each.id == this.selectedId ) 
			{
				image = each;
				break;
			}
		}
		
		return image;
	}
	
	public void selectImage(BlenderImage image, GestureHandler.TouchPoint tp) 
	{
		// The touch point is recorded even when no image was hit, and the view is redrawn in both
		// cases.
		this.touchState.set( tp );
		
		if( image != null ) 
		{
			this.selectedId = image.id;
			if( this.listener != null)
				this.listener.onSelected( this.selectedId );
			
			//
			// Put selected image as last one (z-index)
			//
			this.images.remove( image );
			// Moving the image to the end draws it last and makes findImageAt try it first.
			this.images.add( image );
			
			if(image.name != null)
				AppState.selectedImagePath = image.name;
		//
		// Save its transform and mark it selected
		//
		savedX = image.getX();
		savedY = image.getY();
		savedScaleX = image.getScaleX();
		savedScaleY = image.getScaleY();
		savedRotation = image.getRotation();
		imageSelected = true;
		
		if(image.type == 1) {
			AppState.selectedImagePath = image.name;
			EditorActivity.pendingRefresh = true;
		}
		}
		
		invalidate();
	}
	
	public BlenderImage getLastImage()
	{
		if( this.images.size() > 0 )
			return this.images.get((this.images.size() - 1));
		return null;
	}
	
	public void removeLastImage()
	{
		if( this.images != null ) 
		{
			int i = this.images.size() - 1;
			
			if( i >= 0 ) {
				
				// The image's bitmaps are recycled before it leaves the list.
				this.images.get(i).recycle();
				this.images.remove(i);
			} 
			else 
			{
				this.images.clear();
			}
		}
	}
	
	public interface SelectionListener
	{
		void onSelected(int id);
	}

	@Override
	public void selectObject(Object obj, GestureHandler.TouchPoint point) 
	{
		this.selectImage( (BlenderImage)obj, point );
	}

	@Override
	public void readTransform(Object obj, GestureHandler.GestureEvent event) 
	{
		reportTransform( (BlenderImage)obj, event );
	}
	
	public void reportTransform(BlenderImage image, GestureHandler.GestureEvent event)
	{
		// The uniform scale reported is the mean of the two scales, so 2.0 and 1.0 give 1.5. With
		// touchFlags at 1, the three flag arguments come out true, false and true.
		event.set(image.getX(), image.getY(),
			(touchFlags & 2) == 0,
			(image.getScaleX() + image.getScaleY()) / 2.0f,
			(touchFlags & 2) != 0,
			image.getScaleX(),
			image.getScaleY(),
			(touchFlags & 1) != 0,
			image.getRotation());
	}
	
	@Override
	public boolean writeTransform(Object obj, GestureHandler.GestureEvent event, GestureHandler.TouchPoint point) 
	{
		return applyTransform( (BlenderImage)obj, event, point );
	}
	
	public boolean applyTransform(BlenderImage image, GestureHandler.GestureEvent ge, GestureHandler.TouchPoint point) 
	{
		boolean result;
		
			// The point is stored whether or not the transform is accepted; only an accepted
			// transform triggers a redraw.
			this.touchState.set( point );
			
			result = image.applyTouch( ge );
			
			if( result )
				invalidate();
	    return result;
	}
	
	public void addImage(String path, int type, Object data) {
		this.imageCounter++;
		// The id comes from the counter, starting at 1. loadBitmap reads width and height, so they
		// must be set first.
		this.images.add(new BlenderImage(this.imageCounter, path, -1, this.context.getResources(), type, data));
		this.images.get(this.images.size() - 1).loadBitmap(path);
		// Only type 1 images added while the view is unlocked are counted. The new image goes to
		// the end, so it draws on top but is not selected.
		if(type == 1 && !locked)
			AppState.addedImageCount++;
		invalidate();
		
	} 
}
