/*
 * A FrameLayout with two roles. First, it masks its children: dispatchDraw draws them and then
 * draws maskBitmap over them with a DST_IN xfermode, so the children show only where the mask is
 * opaque. The mask is rendered from maskDrawable at the measured size and rebuilt after the first
 * layout, on size changes, on setMask and when an animated mask invalidates. Second,
 * renderMaskedImage draws the content bitmap, scaled and optionally flipped, into a new bitmap
 * shown by the first child, which must be an ImageView. computeTransform picks the scale, offsets,
 * flips and transformType from mirrorMode and the aspect ratios, and MirrorTransform builds the
 * translated canvas.
 */
package com.telmeLix.helpers.mirror;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MaskableFrameLayout extends FrameLayout 
{
 	/**
 	 * These hold the drag start (last) and current (target) points; renderMaskedImage shifts the
 	 * image by scale times target minus last, on top of panX and panY.
 	 */
 	public float lastX, lastY, targetX, targetY; 
 	Canvas canvas;
 	Matrix matrix;
 	MirrorTransform transform;
 	/**
 	 * Zero means not yet computed, since renderMaskedImage calls computeTransform only while this
 	 * is 0. Values 1 to 8 select a case in MirrorTransform.
 	 */
 	public int transformType;
 	public Bitmap content;
 	
 	/**
 	 * computeTransform reads this; values 1 to 4 choose a transform type, and any other value
 	 * leaves transformType at 0.
 	 */
 	public int mirrorMode;
 	
 	Bitmap outputBitmap;
 	
 	/**
 	 * Runs the Runnables that an animated mask schedules through scheduleDrawable.
 	 */
 	private Handler handler;
    private Drawable maskDrawable = null;
    /**
     * Holds the latest bitmap from createMaskBitmap; after setMaskBitmap it is the same object as
     * maskBitmap.
     */
    Bitmap drawnMask;
    private Bitmap maskBitmap = null;
    private Paint maskPaint = null;
    private PorterDuffXfermode xfermode = null;
    
    /**
     * computeTransform sets these: scale maps content pixels to view pixels, and each offset is
     * the overhang of the scaled content past the view on one axis.
     */
    float scale = 1f, offsetX, offsetY;
    /**
     * Each is 1 or -1, and renderMaskedImage multiplies the whole x or y translation by it.
     */
    int flipY = 1, flipX = 1;
    
    /**
     * Accumulated pan in view pixels; renderMaskedImage clamps it so the scaled content keeps
     * covering the view.
     */
    public float panX = 0, panY = 0;

	
   /* Contructors -------------------------------------------------------------------------------*/   
    public MaskableFrameLayout(Context context) 
    {
        super(context);
        init(context, null);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
        init(context, attrs);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs, int defStyle) 
    {
    	super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    /* Initializations ---------------------------------------------------------------------------*/    
    private void init(Context context, AttributeSet attrs) 
    {
    	transform = new MirrorTransform ();
    	
    	this.handler = new Handler();
    	this.setDrawingCacheEnabled( true );
        // Gives the view its own software layer, so the DST_IN blend in dispatchDraw cuts only
        // into this view's pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        // createPaint runs before xfermode is assigned, so the paint starts with no xfermode;
        // dispatchDraw sets it before each mask draw.
        this.maskPaint = createPaint();
        
        Resources.Theme theme = context.getTheme();
        if (theme != null) 
        {
          // createXfermode maps 5 to DST_IN.
          int mode = 5;
          this.xfermode = createXfermode(mode);
          
          // maskDrawable is still null at this point, so this call only logs.
          setMaskDrawable(this.maskDrawable);
        }
        
        // The mask needs measured sizes, which exist only after layout.
        addLayoutListener(); // Register for layout callbacks
    }
    
    private Paint createPaint() 
    {
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setXfermode(this.xfermode);
    	return paint;
    }
    /* Private methods ---------------------------------------------------------------------------*/
    private void setMaskDrawable(Drawable drawable) 
    {
    	// A null drawable keeps the current one and only logs. An AnimationDrawable gets this view
    	// as its callback, so its frame changes reach invalidateDrawable and scheduleDrawable
    	// below.
    	if (drawable != null) 
    	{
    		this.maskDrawable = drawable;
        
    		// Keep track of the callback for AnimationDrawables
    		if (this.maskDrawable instanceof AnimationDrawable) 
    		{
    			this.maskDrawable.setCallback(this);
    		}
    	} 
    	else
    	{      
    		logMessage("Are you sure you don't want to provide a mask ?");
    	}
    }
    
    public Drawable getDrawableMask ()
    {
    	return maskDrawable;
    }
    
    /**
     * Returns null when there is no drawable or the view has no measured size yet. Otherwise it
     * allocates a new ARGB_8888 bitmap of the measured size with the drawable stretched over it;
     * setMaskBitmap, not this method, recycles the old mask.
     */
    private Bitmap createMaskBitmap(Drawable drawable) 
    {
    	Bitmap result = null;
    	
    	if (drawable != null) 
    	{
    		if (this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0) 
    		{
    			// Draw the drawable into a bitmap of the measured size
    				drawnMask = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    				Canvas c = new Canvas(drawnMask);
    				drawable.setBounds(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
    				drawable.draw(c);
    				result = drawnMask;
    		}
    		else
    		{
    			logMessage("Can't create a mask with height 0 or width 0. Or the layout has no children and is wrap content");
    		}
    	}
    	else
    	{
    		logMessage("No bitmap mask loaded, view will NOT be masked !");
    	}
    	
    	return result;
    }
    
    /**
     * A resource id of 0 is refused and only logged.
     */
    public void setMask(int resourceId) 
    {
    	Resources res = this.getResources();
    	
    	if (res != null && resourceId != 0) 
    	{
    		Drawable drawable = res.getDrawable(resourceId);
    		setMask(drawable);
    	}
    	else
    	{
    		logMessage("Unable to load resources, mask will not be loaded as drawable");
    	}
    }
    
    public void setMask(Drawable drawable) 
    {
    	// The drawable is stored first because createMaskBitmap reads the field. Before
    	// measurement the new bitmap is null, setMaskBitmap ignores it, and the layout listener or
    	// onSizeChanged builds the mask later.
    	setMaskDrawable(drawable);
    	setMaskBitmap(createMaskBitmap(this.maskDrawable));
    	invalidate();
    }
    
    /**
     * Recycles and drops every bitmap this view holds; content must be set again before
     * renderMaskedImage, which reads its size.
     */
    public void recycleBitmaps ()
    {
    	if( content != null )
    		content.recycle ();
    	
    	content = null;
    	
    	if( drawnMask != null )
    		drawnMask.recycle ();
    	
    	drawnMask = null;
    	
    	if( outputBitmap != null )
    		outputBitmap.recycle ();
    	
    	outputBitmap = null;

    	if( maskBitmap != null )
    		maskBitmap.recycle ();
    	
    	maskBitmap = null;

    }
    
    /**
     * Picks a scale that makes the content cover the view, then a transformType from mirrorMode:
     * odd types when the view is relatively taller than the content, even types otherwise.
     * Example: 400 by 200 content in a 300 by 300 view gives ratios 0.75 and 1.5. That gives scale
     * = 300/200 = 1.5 and a scaled width of 600, and mode 3 sets offsetX = 600 - 300 = 300.
     */
    public void computeTransform (int width, int height)
    {
    	if ( content.getWidth () == content.getHeight() )
        {
        	// Square content is scaled by the larger view side. Example: 100 by 100 content in a
        	// 300 by 200 view gives scale 3 and a 300 by 300 image. The test 3 < 2 fails, so the
        	// even types apply, and mode 2 sets offsetY = 300 - 200 = 100.
        	scale = Math.max (width, height) / (float) content.getWidth ();
        	
    		if ( Math.abs(width / (float) content.getWidth ()) < Math.abs(height / (float) content.getHeight ()))
    		{
            	switch (mirrorMode)
            	{
            	case 1:

            		transformType = 1;
            		
            		break;
            	case 2:
        
            		transformType = 3;

            		break;
            	case 3:
            		transformType = 5;
            		// Max minus min is the absolute gap between the view width and the scaled
            		// content width.
            		offsetX = Math.max(width, scale * content.getWidth ()) - Math.min(width, scale * content.getWidth ());
            		break;
            	case 4:
            		transformType = 7;
            		offsetX = Math.max(width, scale * content.getWidth ()) - Math.min(width, scale * content.getWidth ());
            		flipX = -1;
            		break;
            	}
            }
            else
            {
             	switch (mirrorMode)
            	{
            	case 1:

            		transformType = 2;
            		
            		break;
            		
            	case 2:
            		
            		transformType = 4;
            		offsetY = Math.max(height, scale * content.getHeight ()) - Math.min(height, scale * content.getHeight ());

            		break;
            		
            	case 3:
            		
            		transformType = 6;
            		flipY = -1;
            		break;
            		
            	case 4:
            		transformType = 8;
            		offsetY = Math.max(height, scale * content.getHeight ()) - Math.min(height, scale * content.getHeight ());
            		flipY = -1;

            		break;
            	}
            }
        }
        else
        {
        	if ( Math.abs(width / (float) content.getWidth ()) < Math.abs(height / (float) content.getHeight ()))
    		{
            	scale = height / (float) content.getHeight ();
            	
            	switch (mirrorMode)
            	{
            	case 1:

            		transformType = 1;
            		
            		break;
            	case 2:
        
            		transformType = 3;

            		break;
            	case 3:
            		transformType = 5;
            		offsetX = Math.max(width, scale * content.getWidth ()) - Math.min(width, scale * content.getWidth ());
            		break;
            	case 4:
            		transformType = 7;
            		offsetX = Math.max(width, scale * content.getWidth ()) - Math.min(width, scale * content.getWidth ());
            		flipX = -1;
            		break;
            	}   }
            else
            {
            	scale = width / (float) content.getWidth ();

            	switch (mirrorMode)
            	{
            	case 1:

            		transformType = 2;
            		
            		break;
            		
            	case 2:
            		
            		transformType = 4;
            		offsetY = Math.max(height, scale * content.getHeight ()) - Math.min(height, scale * content.getHeight ());

            		break;
            		
            	case 3:
            		
            		transformType = 6;
            		flipY = -1;
            		break;
            		
            	case 4:
            		transformType = 8;
            		offsetY = Math.max(height, scale * content.getHeight ()) - Math.min(height, scale * content.getHeight ());
            		flipY = -1;

            		break;
            	}
            }
        }
    }
    
    /**
     * Uses the laid-out size when there is one, otherwise the explicit layout-param size, and does
     * nothing if neither is positive. Each call allocates a new output bitmap and a new matrix, so
     * a flip set on an earlier matrix does not carry over.
     */
    public void renderMaskedImage() 
    {	
    	if ( this.getWidth () > 0 )
    		{
    	     outputBitmap = Bitmap.createBitmap ( getWidth () , getHeight () , Config.ARGB_4444);
    	     
    	     if ( transformType == 0 )
    	     computeTransform ( getWidth (), getHeight () );
    		 
    	     matrix = new Matrix ();
        	
    		if( transformType == 3 )
    			transformType = 3;
    		
    		// Keep the panned content covering the view
    		panX = ( panX + (scale*(targetX-lastX)) > 0 )? -(scale*(targetX-lastX)) : panX;
    		panY = ( panY + (scale*(targetY-lastY)) > 0 )? -(scale*(targetY-lastY)) : panY;
    		
    		// The first pair stops the left and top edges from passing 0, and this pair stops the
    		// right and bottom edges from falling inside the view. Example: a scaled width of 600
    		// in a 300-wide view with no drag keeps panX between -300 and 0, so 50 becomes 0 and
    		// -400 becomes 300 - 600 = -300.
    		panX = ( panX + (scale*(targetX-lastX)) + (content.getWidth () * scale) < getWidth () ) 		 ? getWidth ()  - (content.getWidth () * scale) - (scale*(targetX-lastX)) : panX;
    		panY = ( panY + (scale*(targetY-lastY)) + (content.getHeight () * scale) < getHeight () ) 		 ? getHeight () - (content.getHeight () * scale) - (scale*(targetY-lastY)) : panY;
    		
    			// Each translation is offset plus pan plus drag, times the flip sign, in view
    			// pixels. canvas.scale comes after it, so the content is drawn in its own pixels
    			// through the flip matrix.
    			canvas = transform.createMirrorCanvas ( transformType, flipX * (offsetX + panX + (scale * (targetX - lastX))), flipY * (offsetY + panY + (scale * (targetY - lastY))), matrix, outputBitmap, scale * content.getWidth(), scale * content.getHeight() );
    		canvas.scale(scale, scale);
	    	canvas.drawBitmap (content, matrix, new Paint ());
        	
    		((ImageView) this.getChildAt(0)).setImageBitmap ( outputBitmap );
        	
    		}
    	
    	else if ( this.getLayoutParams().width > 0 )
    	{
    		 // MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit pixel width gets
    		 // here; the height is taken as given.
    		 int iWidth = this.getLayoutParams().width;
    		 int iHeight = this.getLayoutParams().height;
    		 
    	     outputBitmap = Bitmap.createBitmap ( iWidth, iHeight, Config.ARGB_4444);
    		 
    	     if ( transformType == 0 )
    	     computeTransform ( iWidth, iHeight );
    		 
    	     matrix = new Matrix ();
    		
    		// Keep the panned content covering the view
    		panX = ( panX + (scale*(targetX-lastX)) > 0 )? -(scale*(targetX-lastX)) : panX;
    		panY = ( panY + (scale*(targetY-lastY)) > 0 )? -(scale*(targetY-lastY)) : panY;
    		
    		panX = ( panX + (scale*(targetX-lastX)) + (content.getWidth () * scale) < iWidth ) 		 ? iWidth  - (content.getWidth () * scale) - (scale*(targetX-lastX)) : panX;
    		panY = ( panY + (scale*(targetY-lastY)) + (content.getHeight () * scale) < iHeight ) 		 ? iHeight - (content.getHeight () * scale) - (scale*(targetY-lastY)) : panY;
    		
    			// Repeats the steps above with the layout-param size in place of the view size.
    			canvas = transform.createMirrorCanvas ( transformType, flipX * (offsetX + panX + (scale * (targetX - lastX))), flipY * (offsetY + panY + (scale * (targetY - lastY))), matrix, outputBitmap, scale * content.getWidth(), scale * content.getHeight() );
    		canvas.scale(scale, scale);
	    	canvas.drawBitmap (content, matrix, new Paint ());
        	
    		((ImageView) this.getChildAt(0)).setImageBitmap ( outputBitmap );
        	
    		}
    	
    }
    /**
     * Adds the scaled displacement from the last point; lastX and lastY are left unchanged here,
     * and clamping waits for the next render.
     */
    public void panBy (float x , float y)
    {
    	panX += scale*(x - lastX);
		panY += scale*(y - lastY);
    }
    
    /* Overridden --------------------------------------------------------------------------------*/
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMaskForSize(w, h);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the mask drawn after them with DST_IN keeps their
        // pixels only where the mask has alpha.
        super.dispatchDraw(canvas);
        
        if (this.maskBitmap != null && this.maskPaint != null)
        {
			this.maskPaint.setXfermode(xfermode);
        	canvas.drawBitmap(this.maskBitmap, 0, 0, this.maskPaint);
			this.maskPaint.setXfermode(null); // reset paint
        }
        else
        {
        	logMessage("Mask or paint is null ...");
        }
    }
    
    /**
     * Updates the mask bitmap with the correct values for the width and the height
     * of the view and the drawable mask.
     * @param newWidth the new layout width
     * @param newHeight the new layout height
     */
    private void updateMaskForSize(int newWidth, int newHeight)
    {
    	// These sizes only gate the rebuild, because createMaskBitmap reads the measured size.
    	if (newWidth > 0 && newHeight > 0)
    	{
	        if(this.maskDrawable != null)
	        {
	        	setMaskBitmap(createMaskBitmap(this.maskDrawable));
	        }
    	}
    	else
    	{
    		logMessage("Width and height must be higher than 0");
    	}
    }
    
    /**
     * Adds a global layout listener. This is used to have the correct width and height
     * after layout has been made and thus have a correct drawn mask based on size
     * of childrens
     */
    private void addLayoutListener() 
    {
    	// The listener removes itself on its first call, so it builds the mask once after the
    	// first layout; later size changes go through onSizeChanged.
    	final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
    	
    	if (viewTreeObserver != null && viewTreeObserver.isAlive())
    	{
    		viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
    		{
    			@Override
    			public void onGlobalLayout() 
    			{
    				// Fall back to the current observer if the captured one is no longer alive
    				ViewTreeObserver currentObserver = viewTreeObserver;
    				if (!currentObserver.isAlive())
    				{
    					currentObserver = getViewTreeObserver();
    				}
    				
    				if(currentObserver != null)
    				{
	    				// Let's make sure that the current observer removes always its registered listener
				 		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						{
				 			// removeOnGlobalLayoutListener exists from API 16; older versions have
				 			// only the deprecated name.
				 			currentObserver.removeOnGlobalLayoutListener(this);
						}
						else 
						{
							@SuppressWarnings("deprecation")
							OnGlobalLayoutListener listenerTmp = this;
							currentObserver.removeGlobalOnLayoutListener(listenerTmp);
						}
    				}
    				else
    				{
    					logMessage("GlobalLayoutListener not removed as ViewTreeObserver is not valid");
    				}
					
			 		// This runs after the layout pass, when measured sizes are available.
			 		setMaskBitmap(MaskableFrameLayout.this.createMaskBitmap(MaskableFrameLayout.this.maskDrawable));
    			}
    		});
    	}
	}
    
    private void logMessage(String msg)
    {
    	Log.d("MaskableFrameLayout", msg);
    }
    
    /* Drawable callbacks ------------------------------------------------------------------------*/    
    
    /**
     *  Response to: android.graphics.drawable.Drawable.Callback.invalidateDrawable(Drawable)
     */
    @Override
    public void invalidateDrawable(Drawable drawable)
    {
    	// Only the mask is redrawn here; the background and foreground go to the view's own handling.
    	if (drawable != null && drawable == this.maskDrawable)
    	{
    		// An animated mask calls this on each frame, so the mask bitmap is rebuilt and the
    		// view redrawn each time.
    		setMaskDrawable(drawable);
    		setMaskBitmap(createMaskBitmap(drawable));
    		invalidate();
    	}
    	else
    	{
    		super.invalidateDrawable(drawable);
    	}
    }
    
    /**
     *  Response to: android.graphics.drawable.Drawable.Callback.scheduleDrawable(Drawable, Runnable, long)
     */
    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long when)
    {
        // Drawable schedule times are on the uptime clock, which is what Handler.postAtTime
        // expects.
        if(drawable != null && runnable != null) this.handler.postAtTime(runnable, when);
    }
    
    /**
     *  Response to: android.graphics.drawable.Drawable.Callback.unscheduleDrawable(Drawable, Runnable)
     */
    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable runnable)
    {
        if(drawable != null && runnable != null) this.handler.removeCallbacks(runnable);
    }
   
    private void setMaskBitmap(Bitmap newMask)
    {
    	// A null mask is ignored, so a failed build keeps the previous mask; a mask that is
    	// replaced is recycled first.
    	if (newMask != null)
    	{
    		if (this.maskBitmap != null && !this.maskBitmap.isRecycled())
        	{
        		this.maskBitmap.recycle();
        		this.maskBitmap = null;
        	}
	    	
	    	this.maskBitmap = newMask;
    	}
    }
    
    private PorterDuffXfermode createXfermode(int type)
    {
    	// Maps 0 to 17 to a PorterDuff mode, with DST_IN for any other value; init passes 5, which
    	// also gives DST_IN.
    	Mode mode = Mode.DST_IN; // Default value
    	
        switch (type) 
        {
			case 0: // API 11
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					Mode addMode = Mode.ADD;
					mode = Mode.CLEAR;
				}
				else
				{
					mode = Mode.CLEAR;
					logMessage("MODE_ADD is not supported on api lvl " + Build.VERSION.SDK_INT);
				}
				break;
			case 1:
				mode = Mode.CLEAR;
			break;
			case 2:
				mode = Mode.DARKEN;
			break;
			case 3:
				mode = Mode.DST;
			break;
			case 4:
				mode = Mode.DST_ATOP;
			break;
			case 5:
				mode = Mode.DST_IN;
			break;
			case 6:
				mode = Mode.DST_OUT;
			break;
			case 7:
				mode = Mode.DST_OVER;
			break;
			case 8:
				mode = Mode.LIGHTEN;
			break;
			case 9:
				mode = Mode.MULTIPLY;
			break;
			case 10: // API 11
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					Mode overlayMode = Mode.OVERLAY;
					mode = Mode.SCREEN;
				}
				else
				{
					mode = Mode.SCREEN;
					logMessage("MODE_OVERLAY is not supported on api lvl " + Build.VERSION.SDK_INT);
				}
				break;
			case 11:
				mode = Mode.SCREEN;
			break;
			case 12:
				mode = Mode.SRC;
			break;
			case 13:
				mode = Mode.SRC_ATOP;
			break;
			case 14:
				mode = Mode.SRC_IN;
			break;
			case 15:
				mode = Mode.SRC_OUT;
			break;
			case 16:
				mode = Mode.SRC_OVER;
			break;
			case 17:
				mode = Mode.XOR;
			break;
        	default:
				mode = Mode.DST_IN;
			break;
        }
        
        logMessage("Mode is " + mode.toString());
        
        return new PorterDuffXfermode(mode);
    }
}
