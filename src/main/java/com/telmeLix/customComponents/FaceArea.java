/*
 * Shows a photo scaled to fit the view, runs face detection on it, and lays one movable overlay
 * over each detected face so the user can select, drag, pinch and rotate the overlays. setBitmap
 * stores the photo and the detections, and the first onDraw that has both turns each detection
 * into a FaceImage through addFace, mapping its box by the fit scale. Touches go first to a
 * GestureDetectorCompat for double taps, then to local pinch-axis and rotation bookkeeping, then
 * to the GestureHandler. The GestureHandler calls back into findObjectAt, selectObject,
 * readTransform and writeTransform. cropImage cuts a chosen face from a bitmap and passes it to
 * EditorState, and renderImageMask draws that face's mask.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.EditorActivity;
import com.telmeLix.SelectFacesActivity;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.editor.EditorState;
import com.telmeLix.helpers.GestureHandler;
import com.telmeLix.helpers.GestureHandler.TouchPoint;
import com.telmeLix.helpers.GestureHandler.GestureListener;
import com.telmeLix.helpers.GestureHandler.GestureEvent;

import java.util.ArrayList;
import java.util.Arrays;

public class FaceArea extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, GestureListener<FaceArea.FaceImage>
{
	private Bitmap sourceBitmap;
	/**
	 * Filled only by setBitmap; onDraw and drawFaceHighlights need it non-null and read it by
	 * position with valueAt.
	 */
	private SparseArray<com.google.android.gms.vision.face.Face> detectedFaces;

	Bitmap tempBitmap;
	Canvas tempCanvas;

	/**
	 * Static, so it is shared by every FaceArea; loadImages sets it to true once a face overlay is
	 * placed.
	 */
	public static boolean faceSelectEnabled;
	public Path path;
	public Paint paint;
	public float centerContainerWidth;
	public float centerContainerHeight;
	private GestureDetectorCompat gestureDetector;
	EditorActivity editorActivity;
	/**
	 * Set on each second pointer down. setTransform uses it to decide whether a pinch changes
	 * scaleX or scaleY.
	 */
	boolean scaleAlongX;
	/**
	 * Static like faceSelectEnabled; it follows selectImage and clearSelection.
	 */
	public static boolean hasSelection = false;
	Paint borderPaint;

	/**
	 * Kept in drawing order: the last entry is drawn on top and is hit-tested first, and
	 * selectImage moves the selected image to the end.
	 */
	public ArrayList<FaceImage> images = new ArrayList<FaceImage>();
	/**
	 * -1 means no selection; image ids start at 1 because idCounter is pre-incremented.
	 */
	public int selectedId = -1;
	int idCounter = 0;
	Context context;

	public FaceImage currentImage;

	Listener listener;

	/**
	 * Built during field initialisation with this view as its listener, so the four callbacks
	 * below are live before any constructor body runs.
	 */
	private GestureHandler<FaceImage> transformHelper = new GestureHandler<FaceImage>(this);
	/**
	 * The last touch the GestureHandler passed in, copied on select and on every transform write.
	 */
	private TouchPoint touchState = new TouchPoint();

	public interface Listener
	{
		/**
		 * Receives pan in image coordinates and the zoom factor; toggleZoom is the only caller
		 * shown.
		 */
		void onTransformChanged(float panX, float panY, float zoom);

		/**
		 * Receives the new id, or -1 from clearSelection.
		 */
		void onImageSelected(int selectedId);
	}

	/**
	 * Each of the four GestureListener callbacks forwards straight to the matching public method
	 * of this view.
	 */
	@Override
	public void selectObject(FaceImage obj, TouchPoint touchState)
	{
		selectImage(obj, touchState);
	}

	@Override
	public void readTransform(FaceImage obj, GestureEvent params)
	{
		readImageTransform(obj, params);
	}

	@Override
	public boolean writeTransform(FaceImage obj, GestureEvent params, TouchPoint touchState)
	{
		return applyTransformWithStateToImage(obj, params, touchState);
	}

	/**
	 * Between a touch down and its up or cancel, this returns the image hit first rather than
	 * hit-testing again (see hitTestPending).
	 */
	@Override
	public FaceImage findObjectAt(TouchPoint touchState)
	{
		return findTouchedImage(touchState);
	}

	/**
	 * Carries out the full setup. The other two constructors chain into it and then repeat most of
	 * its steps. context must be assigned before initDensity, which reads it.
	 */
	public FaceArea(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initDensity();
		currentImage = null;
		path = new Path();
		paint = new Paint();
		gestureDetector = new GestureDetectorCompat(context, this);
		gestureDetector.setOnDoubleTapListener(this);

		initPaint();
	}

	public void setEditorActivity(EditorActivity activity)
	{
		editorActivity = activity;
	}

	/**
	 * Chains through the two-argument constructor, then sets the static faceSelectEnabled back to
	 * false for every instance.
	 */
	public FaceArea(Context context)
	{
		this(context, null);
		this.context = context;
		currentImage = null;
		faceSelectEnabled = false;
		gestureDetector = new GestureDetectorCompat(context, this);
		gestureDetector.setOnDoubleTapListener(this);

		initPaint();
	}

	public void initPaint()
	{
		borderPaint = new Paint();
		borderPaint.setColor(0xFFFFFF00);
		borderPaint.setStrokeWidth(5.0f);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Display density, raised for large screens by initDensity; loadImages uses it to size the
	 * decoded overlay bitmaps.
	 */
	float density = 0.f;

	/**
	 * Screen diagonal in inches is the pixel diagonal divided by densityDpi. For 1080x1920 at 480
	 * dpi that is sqrt(1080²+1920²)=2203 px, or about 4.6 inches, so density stays unchanged;
	 * above 6 inches it is multiplied by 1.5, above 9 by 2.
	 */
	public void initDensity()
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		double screenInches = Math.sqrt(displayMetrics.widthPixels * displayMetrics.widthPixels + displayMetrics.heightPixels * displayMetrics.heightPixels) / displayMetrics.densityDpi;
		density = displayMetrics.density;
		if (screenInches > 9)
			density *= 2.f;
		else if (screenInches > 6)
			density *= 1.5;
		// Overwrites the static margin for all instances. For a width of 1080 px this gives
		// 1080/10-10 = 98 px.
		margin = displayMetrics.widthPixels / 10 - 10;
	}

	public FaceArea(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		this.context = context;
		initDensity();
		currentImage = null;
		path = new Path();
		paint = new Paint();
		gestureDetector = new GestureDetectorCompat(context, this);
		gestureDetector.setOnDoubleTapListener(this);

		initPaint();
	}

	/**
	 * Detection runs synchronously and only when detector.isOperational() is true. Otherwise detectedFaces
	 * keeps its previous value. While it is null, onDraw skips the source bitmap and the
	 * highlights.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		sourceBitmap = bitmap;
		// A new detector is built on every call and released just after, whether or not it was
		// operational.
		com.google.android.gms.vision.face.FaceDetector detector = new com.google.android.gms.vision.face.FaceDetector.Builder(getContext()).a(true).a(1).b(1).build();
		if (detector.isOperational())
		{
			com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(bitmap).build();
			detectedFaces = detector.detect(frame);
		}
		detector.release();
		invalidate();
	}

	/**
	 * True while the two-finger angle has moved more than 30 degrees from where the pinch began.
	 * It keeps the last computed value until a later two-finger move recomputes it.
	 */
	boolean rotating = false;
	/**
	 * Makes drawFaceHighlights add the face overlays only once, on the first draw after the faces
	 * are known.
	 */
	boolean facesPending = true;

	/**
	 * Turns each detection into a face overlay and sets the next button's alpha. The host context
	 * must be a SelectFacesActivity, or the casts below throw.
	 */
	private void drawFaceHighlights(Canvas canvas, double scale)
	{
		Paint pdetect = new Paint();
		pdetect.setColor(0xFF00FF00);
		pdetect.setStyle(Paint.Style.STROKE);
		pdetect.setStrokeWidth(5);

		if (facesPending)
		{
			for (int i = 0; i < detectedFaces.size(); i++)
			{
				int faceId = getResources().getIdentifier("face_select", "drawable", getContext().getPackageName());
				com.google.android.gms.vision.face.Face face = detectedFaces.valueAt(i);
				// The fit scale from drawSourceBitmap maps the detector's bitmap coordinates into
				// view coordinates for the overlay.
				addFace(faceId, (float) scale, face);
			}
			// The next button is fully opaque only when at least two faces were found, and half
			// transparent (127) otherwise.
			if (detectedFaces.size() >= 2)
				((SelectFacesActivity) context).nextButton.setAlpha(255);
			else
				((SelectFacesActivity) context).nextButton.setAlpha(127);
			facesPending = false;
		}
	}

	public void setCenterContainerWidth(float width)
	{
		this.centerContainerWidth = width;
	}

	public void setCenterContainerHeight(float height)
	{
		this.centerContainerHeight = height;
	}

	public int getNumOfImages()
	{
		return images.size();
	}

	public FaceImage getImage(int index)
	{
		return images.get(index);
	}

	/**
	 * Frees each image's bitmaps but leaves the entries in the list, so later draws find a null
	 * drawable and only log.
	 */
	public void releaseImages()
	{
		int imagesCount = images.size();
		for (int i = 0; i < imagesCount; i++)
		{
			FaceImage image = images.get(i);
			image.release();
		}
	}

	/**
	 * Fits the photo inside the canvas and anchors it at the top-left. For a 1080x1500 view and a
	 * 2000x3000 photo, min(0.54, 0.5) = 0.5, so the photo is drawn at 1000x1500. The scale is
	 * returned so face boxes can be mapped the same way.
	 */
	public double drawSourceBitmap(Canvas canvas)
	{
		double viewWidth = canvas.getWidth();
		double viewHeight = canvas.getHeight();
		double imageWidth = sourceBitmap.getWidth();
		double imageHeight = sourceBitmap.getHeight();
		double scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		Rect destBounds = new Rect(0, 0, (int) (imageWidth * scale), (int) (imageHeight * scale));
		canvas.drawBitmap(sourceBitmap, null, destBounds, null);
		return scale;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The photo and the first-time overlay creation need both the bitmap and the detections.
		// Existing overlays are drawn either way.
		if (sourceBitmap != null && detectedFaces != null)
		{
			double scale = drawSourceBitmap(canvas);
			drawFaceHighlights(canvas, scale);
		}
		// Drawn in list order with no pan or zoom applied here, so later images cover earlier
		// ones.
		int imagesCount = images.size();
		for (int i = 0; i < imagesCount; i++)
		{
			FaceImage im = images.get(i);
			im.draw(canvas);
		}
	}

	/**
	 * True until a touch lands on an image. It is reset on ACTION_UP and ACTION_CANCEL, so each
	 * gesture hit-tests once and then keeps its image.
	 */
	boolean hitTestPending = true;

	public FaceImage findTouchedImage(TouchPoint touchState)
	{
		float testX, testY;
		int imagesCount = images.size();
		if (hitTestPending)
		{
			// When zoomed, the touch is mapped with a fixed halving around the pan point. For a
			// view 800 wide, panX 300 and touch x 400, testX = 300 - 200 + 200 = 300.
			if (zoomed)
			{
				testX = panX - getWidth() / 4 + touchState.getX() / 2;
				testY = panY - getHeight() / 4 + touchState.getY() / 2;
			}
			else
			{
				testX = touchState.getX();
				testY = touchState.getY();
			}
			// Tested from the end of the list so the topmost image wins where images overlap. A
			// miss returns null and leaves the hit test pending.
			for (int i = imagesCount - 1; i >= 0; i--)
			{
				FaceImage image = images.get(i);
				if (image.hitTest(testX, testY))
				{
					hitTestPending = false;
					return image;
				}
			}
			return null;
		}

		else
		{
			return getSelectedImage();
		}
	}

	/**
	 * Returns the image whose id matches selectedId, falling back to the topmost image when none
	 * matches.
	 */
	public FaceImage getSelectedImage()
	{
		for (FaceImage image : images)
		{
			if (image.id == selectedId)
			{
				return image;
			}
		}
		if (images.size() > 0)
		{
			return images.get(images.size() - 1);
		}
		// Only an empty list gets here. Clearing the selection also notifies the listener with -1.
		clearSelection();
		return null;
	}

	/**
	 * touchState is copied even when image is null; a null image changes no selection but still
	 * redraws.
	 */
	public void selectImage(FaceImage image, TouchPoint touchState)
	{
		this.touchState.set(touchState);
		if (image != null)
		{
			this.selectedId = image.id;
			if (listener != null)
				listener.onImageSelected(selectedId);
			// Removing and re-adding puts the chosen image last, so it draws on top and is
			// hit-tested first.
			images.remove(image);
			images.add(image);
			hasSelection = true;
		}
		invalidate();
	}

	float initialAngle = 0.f;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		// The detector sees every event first so double taps reach toggleZoom; its result is
		// ignored.
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_POINTER_DOWN:
			if (images.size() > 0 && event.getPointerCount() >= 2)
			{
				// Baseline for the 30-degree rotation test in ACTION_MOVE.
				initialAngle = computeAngle(event);

				{
					float x1 = event.getX(0);
					float y1 = event.getY(0);

					float x2 = event.getX(1);
					float y2 = event.getY(1);
					// getSelectedImage cannot be null here because images is non-empty.
					// |tan(angle)| < 1 means the image is within 45 degrees of its unrotated
					// orientation, so a wider horizontal finger spread scales X; otherwise the
					// axes swap because the image is turned.
					if (Math.abs(Math.tan(getSelectedImage().angle)) < 1)
						scaleAlongX = Math.abs(x1 - x2) > Math.abs(y1 - y2);
					else
						scaleAlongX = Math.abs(x1 - x2) < Math.abs(y1 - y2);
					if (scaleAlongX)
						Log.i("FaceArea", "scale po X");
					else
						Log.i("FaceArea", "scale po Y");

				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (images.size() > 0)
			{
				if (event.getPointerCount() >= 2)
				{
					// For example, a pinch that started at 10 degrees and is now at 50 has turned
					// 40 degrees, so rotating becomes true.
					float angle = computeAngle(event);

					// The short way round, so 179 and -179 are 2 degrees apart.
					float turn = Math.abs(angle - initialAngle) % 360;
					if (getSelectedImage() != null)
						rotating = Math.min(turn, 360 - turn) > 30;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (event.getPointerCount() == 1)
				hitTestPending = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture ends as an up does, so the next touch hit-tests again.
			hitTestPending = true;
			break;
		default:
			break;
		}

		// Its result is returned as the event's handled flag.
		return transformHelper.onTouchEvent(event);
	}

	/**
	 * Angle in degrees, from -180 to 180, of the line from the second pointer to the first; the
	 * caller must ensure at least two pointers.
	 */
	private float computeAngle(MotionEvent event)
	{
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		double radians = Math.atan2(y, x);
		return (float) (Math.toDegrees(radians));
	}
	

	public FaceImage getLastImage()
	{
		if (images.size() > 0)
			return images.get(images.size() - 1);
		else
			return null;
	}

	/**
	 * The uniform scale is the mean of the two axis scales, so 1.2 and 0.8 give 1.0. With
	 * transformFlags at 1, all three boolean flags passed are true.
	 */
	public void readImageTransform(FaceImage image, GestureEvent params)
	{
		params.set(image.getCenterX(), image.getCenterY(), (transformFlags & 2) == 0, (image.getWidthScale() + image.getHeightScale()) / 2f, (transformFlags & 2) == 0, image.getWidthScale(),
				image.getHeightScale(), (transformFlags & 1) != 0, image.getRotation());
	}

	/**
	 * Redraws only when setTransform accepted the new values. The returned flag goes back to the
	 * GestureHandler.
	 */
	public boolean applyTransformWithStateToImage(FaceImage image, GestureEvent newParams, TouchPoint touchState)
	{
		this.touchState.set(touchState);
		boolean updated = image.applyTransform(newParams);
		if (updated)
		{
			invalidate();
		}
		return updated;
	}

	/**
	 * Bit 1 sets the rotation flag and bit 2 clears the two flags passed with position and scale
	 * in readImageTransform.
	 */
	private int transformFlags = 1;

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	/**
	 * Static, shared by all instances; initDensity replaces this default. setTransform keeps at
	 * least this many pixels of an image inside the view.
	 */
	private static float margin = 150.f;

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		toggleZoom();
		return false;
	}

	/**
	 * Switches between the normal view and one centred on the selected image. The result reaches
	 * other code only through the listener and the zoomed field, which findTouchedImage reads.
	 */
	public void toggleZoom()
	{
		if (getNumOfImages() > 0)
		{
			// With nothing selected an unzoomed view stays as it is; a zoomed one always zooms
			// out.
			if (selectedId != -1 || zoomed)
			{
				if (!zoomed)
				{
					if(getSelectedImage() == null)
					{
						return;
					}
					panX = getSelectedImage().centerX;
					panY = getSelectedImage().centerY;
					// Fits the selected image to 90 percent of the view. For a 1000x1600 view and
					// a 200x200 image at scale 1.5, min(1000/300*0.9, 1600/300*0.9) = min(3.0,
					// 4.8) = 3.0.
					zoom = Math.min((getWidth() / (getSelectedImage().getImageWidth() * getSelectedImage().widthScale)) * 0.9f, (getHeight() / (getSelectedImage().getImageHeight() * getSelectedImage().heightScale)) * 0.9f);
					// The second tutorial image is shown only on the first zoom-in, and tapping it
					// hides it.
					if (EditorState.getInstance().showTutorial)
					{
						EditorState.getInstance().showTutorial = false;
						((ImageView) ((SelectFacesActivity) context).findViewById(R.id.tutorial)).setImageResource(getResources().getIdentifier("tutorial_faces2", "drawable", context.getPackageName()));
						((SelectFacesActivity) context).findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
						((SelectFacesActivity) context).findViewById(R.id.tutorial).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								view.setVisibility(View.GONE);
							}
						});
					}
				}
				else
				{
					panX = 0;
					panY = 0;
					zoom = 1.f;
				}
				// Flipped only after pan and zoom are set, so the listener always gets values that
				// match the new state.
				zoomed = !zoomed;
				if (listener != null)
					listener.onTransformChanged(panX, panY, zoom);
			}
		}
		else
		{
			// With no images, an active zoom is switched off and pan and zoom are reset.
			if (zoomed)
			{
				zoomed = !zoomed;
				panX = 0;
				panY = 0;
				zoom = 1.f;
				if (listener != null)
					listener.onTransformChanged(panX, panY, zoom);
			}
		}
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	/**
	 * Creates and places one face overlay. loadImages must run straight after construction because
	 * it decodes the bitmap and fits the overlay to the face box.
	 */
	public void addFace(int drawableId, float scale, com.google.android.gms.vision.face.Face face)
	{
		idCounter++;
		images.add(new FaceImage(idCounter, "", drawableId, context.getResources(), face, scale));
		images.get(images.size() - 1).loadImages(context.getResources());
		invalidate();
	}

	/**
	 * Null bitmaps are ignored. setImage centres the image on its own midpoint at scale 1.
	 */
	public void addImage(Bitmap bitmap, Object source)
	{
		if (bitmap != null)
		{
			idCounter++;
			images.add(new FaceImage(idCounter, bitmap, 0, context.getResources(), source));
			images.get(images.size() - 1).setImage(bitmap);
			invalidate();
		}
	}

	/**
	 * Frees the top image's bitmaps before dropping it from the list.
	 */
	public void removeLastImage()
	{
		if (images.size() > 0)
		{
			FaceImage lastImage = images.get(images.size() - 1);
			lastImage.release();
			images.remove(images.size() - 1);
		}
	}

	/**
	 * Draws the radial mask for one image into a new view-sized ARGB_4444 bitmap. The box is 87
	 * percent of the image's scaled size: a width of 200 at scaleX 1.5 gives a half-width of
	 * 100*1.5*0.87 = 130.5. The box is rotated about the image's accepted box centre by its angle.
	 */
	public Bitmap renderImageMask(int imgIndex)
	{
		tempBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
		tempCanvas = new Canvas(tempBitmap);
		FaceImage image = images.get(imgIndex);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		float x = image.x - (image.width / 2) * image.scaleX * 0.87f;
		float y = image.y - (image.height / 2) * image.scaleY * 0.87f;
		float x1 = image.x + (image.width / 2) * image.scaleX * 0.87f;
		float y1 = image.y + (image.height / 2) * image.scaleY * 0.87f;
		RectF rect = new RectF(x, y, x1, y1);

		float pivotPx = (image.right + image.left) / 2;
		float pivotPy = (image.bottom + image.top) / 2;
		tempCanvas.translate(pivotPx, pivotPy);
		tempCanvas.rotate(180 * image.angle / (float) Math.PI);
		tempCanvas.translate(-pivotPx, -pivotPy);
		// Decoded again on every call.
		Bitmap mask = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("radial", "drawable", getContext().getPackageName()));
		tempCanvas.drawBitmap(mask, null, rect, paint);
		return tempBitmap;
	}

	/**
	 * Fields rather than locals. cropImage recycles croppedBitmap and clears it before returning.
	 */
	Bitmap croppedBitmap;
	Bitmap rotatedBitmap;

	/**
	 * Cuts a square around the image's centre from bitmap, turns it upright, then trims it to
	 * EditorState.faceBounds as left, top, right, bottom. The input bitmap is recycled, so the
	 * caller must not use it afterwards, and faceBounds must be set first.
	 */
	public Bitmap cropImage(Bitmap bitmap, int idx)
	{

		FaceImage image = images.get(idx);
		// A square wholly outside the photo crops nothing, so no face of an earlier call is kept.
		rotatedBitmap = null;


		Matrix rotateBack = new Matrix();
		rotateBack.postRotate(180 * -image.angle / (float) Math.PI);

		// Half the side of a square large enough for the larger scaled axis at 87 percent, so the
		// face still fits after turning.
		float maxRadius = (Math.max(image.width / 2 * image.scaleX * 0.87f, image.height / 2 * image.scaleY * 0.87f));
		float x = image.x - maxRadius;
		float y = image.y - maxRadius;
		float x1 = image.x + maxRadius;
		float y1 = image.y + maxRadius;

		float height = 0, width = 0;
		// Clamped to the bitmap. With x 369.5, maxRadius 130.5 and a 600 px wide bitmap, x1 is
		// 630.5, so width = 600 - 369.5 = 230.5 and xInt = 369.
		if (x1 > bitmap.getWidth())
		{
			width = bitmap.getWidth() - ((x > 0) ? x : 0);
		}
		else
			width = x1 - ((x > 0) ? x : 0);

		if (y1 > bitmap.getHeight())
		{
			height = bitmap.getHeight() - ((y > 0) ? y : 0);
		}
		else
			height = y1 - ((y > 0) ? y : 0);
		int xInt = (int) ((x > 0) ? x : 0);
		int yInt = (int) ((y > 0) ? y : 0);
		if (xInt + width <= bitmap.getWidth() && yInt + height <= bitmap.getHeight() && width > 0 && height > 0)
			croppedBitmap = Bitmap.createBitmap(bitmap, xInt, yInt, (int) (width), (int) (height));

		// Rotating by the negative angle makes a rotated overlay's face upright. A failed rotation
		// falls back to an unrotated copy.
		if (image.angle != 0)
		{
			try
			{
				if (croppedBitmap.getWidth() > 0 && croppedBitmap.getHeight() > 0)
					rotatedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), rotateBack, true);
				else if (croppedBitmap != null)
					rotatedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
			}
			catch (Exception e)
			{
				if (croppedBitmap != null)
					rotatedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
			}
		}
		else if (croppedBitmap != null)
		{
			rotatedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
		}

		// EditorState gets the upright, untrimmed square, or null when nothing was cropped.
		EditorState.getInstance().setFaceBitmap(rotatedBitmap);

		if (croppedBitmap != null)
		{
			croppedBitmap.recycle();
			croppedBitmap = null;
		}
		if (bitmap != null)
			bitmap.recycle();
		if (rotatedBitmap != null)
		{
			// Trims to faceBounds, clamping the right and bottom edges. For a 260 px wide square
			// with faceBounds[2] of 300, output_width becomes 260 - faceBounds[0].
			int faceX = EditorState.getInstance().faceBounds[0];
			int faceY = EditorState.getInstance().faceBounds[1];
			int output_width;
			if (EditorState.getInstance().faceBounds[2] > rotatedBitmap.getWidth())
				output_width = rotatedBitmap.getWidth() - EditorState.getInstance().faceBounds[0];
			else
				output_width = EditorState.getInstance().faceBounds[2] - EditorState.getInstance().faceBounds[0];
			int output_height;
			if (EditorState.getInstance().faceBounds[3] > rotatedBitmap.getHeight())
				output_height = rotatedBitmap.getHeight() - EditorState.getInstance().faceBounds[1];
			else
				output_height = EditorState.getInstance().faceBounds[3] - EditorState.getInstance().faceBounds[1];
			// When the trimmed rectangle would not fit, the whole upright square is returned
			// instead.
			if (faceY + output_height <= rotatedBitmap.getHeight() && faceX + output_width <= rotatedBitmap.getWidth() && output_height > 0 && output_width > 0)
			{
				return Bitmap.createBitmap(rotatedBitmap, faceX, faceY, output_width, output_height);
			}
			else
				return rotatedBitmap;
		}
		else
			return null;

	}

	/**
	 * Pan is in image coordinates: the selected image's centre while zoomed, and 0,0 otherwise.
	 */
	float panX, panY;
	public float zoom = 1.f;
	public boolean zoomed = false;

	/**
	 * Notifies the listener with -1 and redraws.
	 */
	public void clearSelection()
	{
		selectedId = -1;
		if (listener != null)
			listener.onImageSelected(selectedId);
		hasSelection = false;
		invalidate();
	}

	/**
	 * One overlay. x, y, scaleX, scaleY and angle hold the last requested transform; centerX,
	 * centerY, the scales, rotation and the left/top/right/bottom box hold the last accepted one,
	 * which drawing and hit-testing use.
	 */
	public  class FaceImage
	{
		private int resId;
		private Drawable drawable;
		public float x = 0, y = 0;
		public float scaleX = 1.f, scaleY = 1.f;
		public float angle = 0.f;
		public Bitmap image, thumbnail;
		public int height, width;
		public String resName;
		public int index;
		/**
		 * The detected face box in view coordinates, set by loadImages.
		 */
		float faceLeft;
		float faceTop;
		float faceRight;
		float faceBottom;
		public Object source;
		com.google.android.gms.vision.face.Face face;
		float faceScale;
		/**
		 * In landscape screenLongSide is the larger display dimension and screenShortSide the
		 * smaller; in any other orientation the two are swapped.
		 */
		public int screenLongSide;
		public int screenShortSide;
		public Bitmap maskBitmap;

		/**
		 * Face overlay: the face is kept both as source and for loadImages, which must be called
		 * before the overlay can be drawn.
		 */
		public FaceImage(int id, String resName, int resId, Resources resources, com.google.android.gms.vision.face.Face face, float faceScale)
		{
			this.id = id;
			this.resName = resName;
			this.resId = resId;
			this.source = face;
			this.maskBitmap = null;
			index = -1;
			this.face = face;
			this.faceScale = faceScale;

			initScreenSize(resources);

		}

		private void initScreenSize(Resources resources)
		{
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			screenLongSide = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) : Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
			screenShortSide = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) : Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		}

		/**
		 * needsResize is still true after this method runs, so each call decodes the bitmaps again
		 * and refits the overlay to the face.
		 */
		public void loadImages(Resources resources)
		{
			if (needsResize)
			{
				initScreenSize(resources);
				if (resId > 0)
				{
					// Decode targets are in pixels: 250 * density, rounded, so at density 3 this
					// is 750.
					image = BitmapLoader.decodeSampledResource(resources, resId, (int) (250.0f * density + 0.5f), (int) (250.0f * density + 0.5f));
				}
				else
				{
					image = BitmapLoader.decodeSampledBitmap(resName, (int) (125.0f * density + 0.5f), (int) (125.0f * density + 0.5f));
				}
				thumbnail = BitmapLoader.decodeSampledBitmap(resName, (int) (50.0f * density + 0.5f), (int) (50.0f * density + 0.5f));
				drawable = new BitmapDrawable(getResources(), image);

				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
				faceLeft = face.getPosition().x * faceScale;
				faceTop = face.getPosition().y * faceScale;
				faceRight = faceScale * (face.getPosition().x + face.getWidth());
				faceBottom = faceScale * (face.getPosition().y + face.getHeight());
				float centerX = (faceRight + faceLeft) / 2;
				float centerY = (faceBottom + faceTop) / 2;
				// Stretches the drawable over the face box on each axis: a 75 px wide box over a
				// 250 px drawable gives scaleX 0.3.
				float scaleX = (faceRight - faceLeft) / (float) width;
				float scaleY = (faceBottom - faceTop) / (float) height;
				// needsInit makes setTransform accept this first placement even near the edge.
				needsInit = true;
				needsResize = true;

				setTransform(centerX, centerY, scaleX, scaleY, 0.f);
				

				faceSelectEnabled = true;
			}
		}

		private int id;

		public FaceImage(int id, Bitmap image, int resId, Resources resources, Object source)
		{
			this.id = id;
			this.image = image;
			this.resId = resId;
			this.source = source;
			this.maskBitmap = null;
			index = -1;

			initScreenSize(resources);

		}
		/**
		 * While true, setTransform stores the values unchanged in clamping and skips the
		 * off-screen test; the next accepted call clears it.
		 */
		public boolean needsInit;

		/**
		 * setImage acts only while this is true and then clears it, so a bitmap is installed only
		 * once.
		 */
		private boolean needsResize = true;

		public void setImage(Bitmap image)
		{
			if (needsResize)
			{
				this.image = image;
				drawable = new BitmapDrawable(getResources(), this.image);

				width = this.image.getWidth();
				height = this.image.getHeight();

				float centerX = getImageWidth() / 2;
				float centerY = getImageHeight() / 2;
				needsInit = true;
				needsResize = false;
				setTransform(centerX, centerY, 1, 1, 0.f);
			}
		}

		/**
		 * Recycles and drops every bitmap; draw then does nothing but log until an image is set
		 * again.
		 */
		public void release()
		{
			drawable = null;
			if (image != null)
			{
				image.recycle();
				image = null;
			}
			if (maskBitmap != null)
			{
				maskBitmap.recycle();
				maskBitmap = null;
			}
			if (thumbnail != null)
			{
				thumbnail.recycle();
				thumbnail = null;
			}
			source = null;
		}

		public float left, top, right, bottom; /* screen coordinates */
		public float centerX, centerY;
		public float heightScale, widthScale;
		public float rotation;

		/**
		 * Pushes the GestureHandler's values through the same clamping and on-screen checks as any
		 * other placement.
		 */
		public boolean applyTransform(GestureEvent params)
		{
			return setTransform(params.getX(), params.getY(), params.getScaleX(), params.getScaleY(), params.getAngle());
		}

		/**
		 * Rotation is stored in radians and converted to degrees for the rotated-rectangle test.
		 */
		public boolean hitTest(float x, float y)
		{
			return containsRotatedPoint(new float[]
			{ x, y }, new RectF(left, top, right, bottom), (float) (rotation * 180f / Math.PI));
		}

		/**
		 * Rotates the canvas about the box centre. save and restore keep the rotation from
		 * affecting images drawn later.
		 */
		public void draw(Canvas canvas)
		{
			if (drawable != null)
			{
				canvas.save();
				float pivotPx = (right + left) / 2;
				float pivotPy = (bottom + top) / 2;
				drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
				canvas.translate(pivotPx, pivotPy);
				canvas.rotate(180 * rotation / (float) Math.PI);
				canvas.translate(-pivotPx, -pivotPy);
				if (id == selectedId)
				{

				}
				drawable.draw(canvas);
				canvas.restore();
			}
			else
			{
				Log.v("testLog", "drawable null");
			}
		}

		public int getImageWidth()
		{
			return this.width;
		}

		public int getImageHeight()
		{
			return this.height;

		}

		public float getCenterX()
		{
			return centerX;
		}

		public float getCenterY()
		{
			return centerY;
		}

		public float getWidthScale()
		{
			return widthScale;
		}

		public float getHeightScale()
		{
			return heightScale;
		}

		public float getRotation()
		{
			return rotation;
		}

		public float getLeft()
		{
			return left;
		}

		public float getRight()
		{
			return right;
		}

		public float getTop()
		{
			return top;
		}

		public float getBottom()
		{
			return bottom;
		}

		/**
		 * Edges count as inside.
		 */
		public boolean containsPoint(RectF rect, float x, float y)
		{
			if (x > rect.right)
				return false;
			if (x < rect.left)
				return false;
			if (y > rect.bottom)
				return false;
			if (y < rect.top)
				return false;
			return true;
		}

		/**
		 * Maps the point back through the inverse rotation about the rectangle's centre and tests
		 * it against the unrotated rectangle. The point array is copied first so the caller's
		 * array is not changed.
		 */
		public boolean containsRotatedPoint(float[] point, RectF rect, float degrees)
		{
			Matrix m = new Matrix();
			boolean res;
			float[] xy = Arrays.copyOf(point, 2);

			m.setRotate(degrees, rect.centerX(), rect.centerY());
			Matrix inverse = new Matrix();
			if (m.invert(inverse))
			{
				inverse.mapPoints(xy);
				res = containsPoint(rect, xy[0], xy[1]);
			}
			else
			{
				res = false;
			}
			return res;
		}

		/**
		 * Returns true only when the accepted fields were updated. The requested fields x, y,
		 * scaleX, scaleY and angle are written first, so after a refusal they still hold the new,
		 * clamped values.
		 */
		public boolean setTransform(float newX, float newY, float newScaleX, float newScaleY, float newRotation)
		{
			boolean updated = false;
			if (needsInit)
			{
				x = newX;
				y = newY;
				scaleX = newScaleX;
				scaleY = newScaleY;
				angle = newRotation;
			}
			else
			{
				// while rotating, or along the axis not being pinched, the previous scale is kept
				x = newX;
				y = newY;
				scaleX = scaleAlongX && !rotating ? newScaleX : scaleX;
				scaleY = scaleAlongX || rotating ? scaleY : newScaleY;
				angle = newRotation;
			}
			// Scales are limited to the range 0.15 to 3 and reset to 2.99 or 0.16. Outside the
			// first placement, a clamp refuses the whole call at once.
			if (scaleX > 3f)
			{
				scaleX = 2.99f;
				if (!needsInit)
					return updated;
			}
			if (scaleY > 3f)
			{
				scaleY = 2.99f;
				if (!needsInit)
					return updated;
			}
			if (scaleY < 0.15)
			{
				scaleY = 0.16f;
				if (!needsInit)
					return updated;
			}
			if (scaleX < 0.15)
			{
				scaleX = 0.16f;
				if (!needsInit)
					return updated;
			}
			// getImageWidth() / 2 is integer division done before the scale. A width of 201 at scaleX
			// 1.5 gives a half-width of 150, so the box is 300 wide around x.
			float halfWidth = (getImageWidth() / 2 * scaleX);
			float halfHeight = (getImageHeight() / 2 * scaleY);
			float left = x - halfWidth;
			float top = y - halfHeight;
			float right = x + halfWidth;
			float bottom = y + halfHeight;

			// A later move is refused when the box would leave less than margin pixels on screen.
			// With a 1080 px view and margin 98, any left edge beyond 982 is refused.
			if (!needsInit && ((left > (float) getWidth() - margin || right < margin || top > (float) getHeight() - margin || bottom < margin)))
			{

			}
			else
			{
				needsInit = false;
				this.centerX = x;
				this.centerY = y;
				this.widthScale = scaleX;
				this.heightScale = scaleY;
				this.rotation = newRotation;
				this.left = left;
				this.top = top;
				this.right = right;
				this.bottom = bottom;
				updated = true;
			}
			return updated;
		}
	}
}
