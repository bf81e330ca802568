package com.telmeLix.customComponents;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.SwapFacesActivity;
import com.telmeLix.helpers.GestureHandler;
import com.telmeLix.helpers.editor.EditorState;
import com.telmeLix.helpers.editor.SavedFaceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * View that holds face images and lets the user move, scale and rotate them through
 * GestureHandler. The last image in the list is drawn on top and is hit-tested first.
 */
public class SwapFaceArea extends View implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, GestureHandler.GestureListener<SwapFaceArea.FaceImage> {

	public static boolean initialized = false;
	/**
	 * Listener for area view.
	 */
	SwapFaceListener listener;

	/**
	 * Holds list of images.
	 */
	public ArrayList<FaceImage> images = new ArrayList<FaceImage>();

	/**
	 * Holds droid context.
	 */
	Context context;

	/**
	 * Holds current selected image id.
	 */
	public int selectedId = -1;

	/**
	 * Holds information whether any selection were made.
	 */
	public static boolean selectionMade = false;

	/**
	 * Holds counter for image Ids, used to generate image Ids.
	 */
	public int imageCounter = 0;

	public FaceImage pendingImage;

	/**
	 * Static, so it is shared by every instance, and each call to updateDisplayMetrics overwrites
	 * it.
	 */
	private static float handleMargin = 150;
	private GestureHandler<SwapFaceArea.FaceImage> touchRouter = new GestureHandler<SwapFaceArea.FaceImage>(this);
	private GestureHandler.TouchPoint transformState = new GestureHandler.TouchPoint();
	/**
	 * Bit 0x1 set enables rotation in readTransform. Bit 0x2 clear enables scaling.
	 */
	private int reportFlags = 1;
	private Paint overlayPaint = new Paint();
	float density = 0.0f;
	public String label = "";
	SwapFacesActivity editorActivity;

	public void setEditorActivity(SwapFacesActivity activity) {
		editorActivity = activity;
	}

	/**
	 * Creates new area view.
	 * 
	 * @param c
	 *            context
	 */
	public SwapFaceArea(Context c) {
		this(c, null);
		context = c;
		pendingImage = null;
		initialized = false;
		gestureDetector = new GestureDetectorCompat(c, this);
		gestureDetector.setOnDoubleTapListener(this);
	}

	public void setListener(SwapFaceListener l) {
		this.listener = l;
	}

	/**
	 * Reads display density, scaled up on large screens, and derives the
	 * margin an image must keep inside the view.
	 */
	public void updateDisplayMetrics() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Diagonal in inches, e.g. 1920x1080 at 480 dpi gives about 4.6, so density is left
		// unscaled.
		double displayInches = Math.sqrt((metrics.widthPixels * metrics.widthPixels)
				+ (metrics.heightPixels * metrics.heightPixels))
				/ metrics.densityDpi;
		density = metrics.density;

		if (displayInches > 9) {
			density *= 2;
		} else if (displayInches > 6) {
			density *= 1.5;
		}

		// Integer division, e.g. width 1080 gives 1080/10 - 10 = 98 px.
		handleMargin = metrics.widthPixels / 10 - 10;

	}

	/**
	 * Creates new area view.
	 * 
	 * @param c
	 *            context
	 * @param attrs
	 *            attributes
	 * @param defStyle
	 *            default style
	 */
	public SwapFaceArea(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);

		context = c;
		updateDisplayMetrics();
		pendingImage = null;
		path = new Path();
		paint = new Paint();
		gestureDetector = new GestureDetectorCompat(c, this);
		gestureDetector.setOnDoubleTapListener(this);
	}

	public SwapFaceArea(Context c, AttributeSet attrs) {
		this(c, attrs, 0);

		context = c;
		updateDisplayMetrics();
		pendingImage = null;
		path = new Path();
		paint = new Paint();
		gestureDetector = new GestureDetectorCompat(c, this);
		gestureDetector.setOnDoubleTapListener(this);
	}

	public float centerContainerWidth;
	public float centerContainerHeight;

	/**
	 * Sets center container width.
	 * 
	 * @param width
	 *            container width
	 */
	public void setCenterContainerWidth(float width) {
		this.centerContainerWidth = width;
	}

	/**
	 * Sets center container height.
	 * 
	 * @param height
	 *            container height
	 */
	public void setCenterContainerHeight(float height) {
		this.centerContainerHeight = height;
	}

	/**
	 * Returns list's image number.
	 * 
	 * @return images count
	 */
	public int getNumOfImages() {
		return images.size();
	}

	/**
	 * Return list's image by specified index.
	 * 
	 * @param i
	 *            image index
	 * @return image
	 */
	public FaceImage getImage(int i) {
		return images.get(i);
	}

	/**
	 * Releases the bitmaps of all images.
	 */
	public void releaseImages() {
		int len = images.size();
		for (int i = 0; i < len; i++) {
			images.get(i).release();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int len = images.size();
		for (int i = 0; i < len; i++) {
			images.get(i).draw(canvas);
		}
	}

	@Override
	public FaceImage findObjectAt(GestureHandler.TouchPoint state) {
		int len = images.size();
		if (hitTestPending) {

			float px, py;

			if (zoomed) {
				// map the touch point back into unzoomed view coordinates
				px = offsetX - getWidth() / 4 + state.getX() / 2.0f;
				py = offsetY - getHeight() / 4 + state.getY() / 2.0f;
			} else {
				px = state.getX();
				py = state.getY();

			}

			// Walk from the end so the topmost drawn image wins.
			for (int i = len - 1; i >= 0; i--) {
				FaceImage img = images.get(i);
				if (img.hitTest(px, py)) {
					// The rest of the gesture stays on this image until the last pointer lifts and
					// resets the flag.
					hitTestPending = false;
					return img;
				}

			}
			return null;
		} else {
			// May return null when selectedId matches no image.
			return getSelectedImage();
		}
	}

	boolean hitTestPending = true;

	public boolean hasSelection() {
		return selectionMade;
	}

	public SwapFaceArea.FaceImage getSelectedImage() {
		FaceImage img;
		Iterator<FaceImage> iter = images.iterator();
		while (iter.hasNext()) {
			img = iter.next();
			if (img.id == selectedId) {
				return img;
			}
		}
		return null;
	}

	@Override
	public void selectObject(FaceImage img, GestureHandler.TouchPoint state) {
		transformState.set(state);
		if (img != null) {
			selectedId = img.id;
			if (listener != null) {
				listener.onImageSelected(selectedId);
			}
			// Moving the image to the end draws it on top and makes it the first one hit-tested.
			images.remove(img);
			images.add(img);
			selectionMade = true;
		}
		invalidate();
	}

	float lastAngle = 0;
	boolean scaleOnX;
	boolean rotating = false;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees every event first, so double-tap zoom works alongside the router.
		this.gestureDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if (ev.getPointerCount() == 1) {

				// Reset only when the last finger lifts, so the next touch hit-tests again.
				hitTestPending = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture ends as an up does, so the next touch hit-tests again.
			hitTestPending = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() >= 2) {
				float angle = pointerAngle(ev);
				if (getSelectedImage() != null) {
					// Compares against the angle taken at the second finger down, the short way
					// round, so 179 and -179 are 2 degrees apart. It is recomputed on every move, so
					// it drops back to false when the fingers return within 30 degrees.
					float turn = Math.abs(angle - lastAngle) % 360;
					rotating = Math.min(turn, 360 - turn) > 30;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (ev.getPointerCount() >= 2) {
				lastAngle = pointerAngle(ev);
				float x1 = ev.getX(0);
				float y1 = ev.getY(0);
				float x2 = ev.getX(1);
				float y2 = ev.getY(1);
				if (getSelectedImage() != null) {
					// pick the scale axis from the finger direction relative to the image rotation
					if (Math.abs(Math.cos(getSelectedImage().targetRotation)) >= 0.7071059942245483) {
						scaleOnX = Math.abs(x1 - x2) > Math.abs(y1 - y2);
					} else {
						scaleOnX = Math.abs(x1 - x2) < Math.abs(y1 - y2);
					}
					Log.i("FaceArea", (scaleOnX) ? "scale po X" : "scale po Y");
				}
			}

			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		default:
			break;
		}
		return this.touchRouter.onTouchEvent(ev);
	}

	private float pointerAngle(MotionEvent ev) {
		// atan2 gives degrees in the range -180 to 180.
		double dx = ev.getX(0) - ev.getX(1);
		double dy = ev.getY(0) - ev.getY(1);
		return (float) Math.toDegrees(Math.atan2(dy, dx));
	}

	/**
	 * Returns last image in list.
	 * 
	 * @return latest added image
	 */
	public SwapFaceArea.FaceImage getLastImage() {
		if (images.size() > 0)
			return images.get(images.size() - 1);
		return null;
	}

	/**
	 * Selects last added image.
	 */
	public void selectLastImage() {
		if (images.size() > 0) {
			FaceImage img = images.get(images.size() - 1);
			selectedId = img.id;

			if (listener != null) {
				listener.onImageSelected(selectedId);
			}
			images.remove(img);
			images.add(img);
			selectionMade = true;

		}
	}

	/**
	 * Releases and removes all images.
	 */
	public void clearImages() {
		// Backwards, so removing by index never shifts an entry not yet visited.
		for (int i = images.size() - 1; i >= 0; i--) {
			images.get(i).release();
			images.remove(i);
			invalidate();
		}
	}

	public void removeImage(FaceImage img) {
		// Matches by reference and removes only the last match; does nothing if the image is
		// absent.
		for (int i = images.size() - 1; i >= 0; i--) {
			if (images.get(i) == img) {
				images.get(i).release();
				images.remove(i);
				break;
			}
		}
	}

	@Override
	public void readTransform(SwapFaceArea.FaceImage img, GestureHandler.GestureEvent params) {
		// Reports the placed values, so a rejected transform leaves the router working from the
		// last accepted state.
		params.set(img.getCenterX(), img.getCenterY(),
				(this.reportFlags & 0x2) == 0, (img.getScaleX() + img.getScaleY()) / 2,
				(this.reportFlags & 0x2) == 0, img.getScaleX(), img.getScaleY(),
				(this.reportFlags & 0x1) != 0, img.getRotation());
	}

	@Override
	public boolean writeTransform(FaceImage img, GestureHandler.GestureEvent params,
			GestureHandler.TouchPoint state) {
		transformState.set(state);
		boolean accepted = img.applyTransform(params);
		if (accepted) {
			this.invalidate();
		}
		return accepted;
	}

	/**
	 * Inner class that reads the outer view's selectedId, scaleOnX, rotating, size and
	 * editorActivity.
	 */
	public class FaceImage {

		private int flags;

		/**
		 * Image pivot.
		 */
		public float centerX, centerY;

		/**
		 * Denotes image lock flag.
		 */
		public boolean locked;

		/**
		 * Width and Height
		 */
		public int intrinsicWidth, intrinsicHeight;
		public int orientedWidth, orientedHeight;
		public float x, y;

		public float placedScaleX, placedScaleY;
		/**
		 * The image bitmap.
		 */
		public Bitmap bitmap;

		/**
		 * The thumbnail bitmap.
		 */
		public Bitmap thumbnail;

		/**
		 * The edited bitmap.
		 */
		public Bitmap editedBitmap;

		/**
		 * The bitmap drawable image.
		 */
		private Drawable drawable;

		/**
		 * Flag which if set denotes image to be mirrored.
		 */
		public boolean mirrored;

		public int sourceIndex;

		/**
		 * Flag which denotes that image hasn't been initialized yet.
		 */
		private boolean bitmapPending = true;

		public float rotation = 0f;
		public float scaleX = 1f;
		public float scaleY = 1f;
		public float targetRotation = 0f;
		public float left, top, right, bottom;
		public String tag;
		public Object tagObject;
		private int id;
		public boolean pendingLayout;

		/**
		 * Creates new image.
		 * 
		 * @param id
		 *            denotes image id
		 * @param bitmap
		 *            the bitmap
		 * @param flags
		 *            denotes image flags
		 * 
		 */
		public FaceImage(int id, Bitmap bitmap, int flags, Resources res,
				Object tag) {
			this.id = id;
			this.bitmap = bitmap;
			this.flags = flags;
			locked = false;
			mirrored = false;
			this.tagObject = tag;
			editedBitmap = null;
			sourceIndex = -1;		
			readScreenSize(res);
		}

		private void readScreenSize(Resources res) {
			DisplayMetrics metrics = res.getDisplayMetrics();
			// In landscape the longer screen side counts as width; otherwise the shorter one.
			orientedWidth = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math
					.max(metrics.widthPixels, metrics.heightPixels) : Math
					.min(metrics.widthPixels, metrics.heightPixels);
			orientedHeight = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math
					.min(metrics.widthPixels, metrics.heightPixels) : Math
					.max(metrics.widthPixels, metrics.heightPixels);
		}

		public void loadBitmap(Bitmap bitmap) {
			// Runs only once per image; later calls are ignored. A mutable copy is kept, so
			// release recycles the copy and not the caller's bitmap.
			if (bitmapPending) {
				this.bitmap = bitmap.copy(bitmap.getConfig(), true);
				drawable = new BitmapDrawable(getResources(), this.bitmap);
				intrinsicWidth = drawable.getIntrinsicWidth();
				intrinsicHeight = drawable.getIntrinsicHeight();

				float halfWidth = getIntrinsicWidth() / 2;
				float halfHeight = getIntrinsicHeight() / 2;
				// With pendingLayout set, setTransform takes both scales as given and skips the
				// margin check.
				pendingLayout = true;
				bitmapPending = false;
				if (tagObject instanceof SavedFaceData) {
					float posX = ((SavedFaceData) tagObject).x;
					float posY = ((SavedFaceData) tagObject).y;
					float scaleX = 1, scaleY = 1;
					try {
						// Scale is the saved face size over this bitmap's size, e.g. 300 / 150 =
						// 2.0. Any exception leaves both scales at 1.
						scaleX = (float) EditorState.getInstance().faceBitmaps
								.get(((SavedFaceData) tagObject).faceIndex).getWidth()
								/ (float) this.intrinsicWidth;
						scaleY = (float) EditorState.getInstance().faceBitmaps
								.get(((SavedFaceData) tagObject).faceIndex).getHeight()
								/ (float) this.intrinsicHeight;
					} catch (Exception e) {
					}
					float rot = ((SavedFaceData) tagObject).rotation;
					rotation = rot;
					this.setTransform(posX, posY, scaleX, scaleY, rot);
				} else {
					// Uses the current fields: x and y start at 0 and the scales start at 1 unless
					// set beforehand.
					this.setTransform(x, y, scaleX, scaleY, rotation);
				}

			}
		}

		/**
		 * After this the drawable is null, so draw only logs.
		 */
		public void release() {
			drawable = null;
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (editedBitmap != null) {
				editedBitmap.recycle();
				editedBitmap = null;
			}
			if (thumbnail != null) {
				thumbnail.recycle();
				thumbnail = null;
			}
			tagObject = null;
		}

		public boolean applyTransform(GestureHandler.GestureEvent params) {
			return setTransform(params.getX(), params.getY(), params.getScaleX(),
					params.getScaleY(), params.getAngle());
		}

		/**
		 * Applies position, scale and rotation; the placement is kept only
		 * while the image stays within the view's margins.
		 */
		public boolean setTransform(float x, float y, float sx, float sy,
				float rotation) {
			if (!pendingLayout) {
				this.x = x;
				this.y = y;
				// During a gesture only one axis follows the fingers: X when scaleOnX, Y
				// otherwise, and neither while rotating.
				this.scaleX = scaleOnX&&!rotating ? sx : this.scaleX;
				this.scaleY = scaleOnX||rotating ? this.scaleY : sy;
				targetRotation = rotation;
			} else {
				this.x = x;
				this.y = y;
				this.scaleX = sx;
				this.scaleY = sy;
				targetRotation = rotation;
			}
			// Scales are clamped to about 0.16 to 2.99. Unless the activity is shuffling, false is
			// returned; x, y and the scales are already changed, but the placed values and bounds
			// are not.
			if (scaleX > 3) {
				scaleX = 2.99f;
				if (editorActivity != null && !editorActivity.shuffling)
					return false;
			}
			if (scaleY > 3) {
				scaleY = 2.99f;
				if (editorActivity != null && !editorActivity.shuffling)
					return false;
			}
			if (scaleY < 0.15) {
				scaleY = 0.16f;
				if (editorActivity != null && !editorActivity.shuffling)
					return false;
			}

			if (scaleX < 0.15) {
				scaleX = 0.16f;
				if (editorActivity != null && !editorActivity.shuffling)
					return false;
			}

			// intrinsicWidth / 2 is integer division, e.g. 201 wide at scale 1.5 gives 150 px.
			float halfWidth = intrinsicWidth / 2 * this.scaleX;
			float halfHeight = intrinsicHeight / 2 * this.scaleY;
			float left = this.x - halfWidth;
			float top = this.y - halfHeight;
			float right = this.x + halfWidth;
			float bottom = this.y + halfHeight;

			// Rejects a placement in which the image would overlap the view by less than
			// handleMargin on any side, e.g. left above 982 in a 1080 px view with a 98 px margin.
			if (!pendingLayout) {
				if (left > getWidth() - SwapFaceArea.handleMargin
						|| right < SwapFaceArea.handleMargin
						|| top > getHeight() - SwapFaceArea.handleMargin
						|| bottom < SwapFaceArea.handleMargin)
					return false;

			}

			// Commit point; the getters and draw use only these values.
			this.pendingLayout = false;
			this.centerX = this.x;
			this.centerY = this.y;
			this.placedScaleX = this.scaleX;
			this.placedScaleY = this.scaleY;
			this.rotation = rotation;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			return true;
		}

		public boolean hitTestRotated(float points[], RectF region,
				float degrees) {

			float hit[] = Arrays.copyOf(points, 2);
			Matrix rotate = new Matrix();
			// Turns the point back by the image rotation around the box centre, so a plain
			// rectangle test works.
			rotate.setRotate(degrees, region.centerX(), region.centerY());
			Matrix inverse = new Matrix();
			if (rotate.invert(inverse)) {
				inverse.mapPoints(hit);

				return containsPoint(region, hit[0], hit[1]);
			} else {

				return false;
			}
		}

		public boolean containsPoint(RectF r, float x, float y) {
			// Edges count as inside.
			return !(x > r.right || x < r.left || y > r.bottom || y < r.top);
		}

		public boolean hitTest(float x, float y) {
			float points[] = { x, y };
			RectF r = new RectF(left, top, right, bottom);

			return hitTestRotated(points, r, (float) (rotation * 180f / Math.PI));
		}

		/**
		 * Draws image on specified canvas.
		 * 
		 * @param canvas
		 *            canvas to be drawn on
		 */
		public void draw(Canvas canvas) {
			if (drawable != null) {
				canvas.save();

				// Rotation pivots on the box centre; rotation is stored in radians and canvas
				// takes degrees.
				float diffX = ((right + left) / 2);
				float diffY = ((bottom + top) / 2);

				drawable.setBounds((int) left, (int) top, (int) right,
						(int) bottom);

				canvas.translate(diffX, diffY);

				canvas.rotate(rotation * 180f / (float) Math.PI);
				canvas.translate(-diffX, -diffY);

				if (id == selectedId) {
				}
				drawable.draw(canvas);
				canvas.restore();
			} else {

				Log.v("testLog", "drawable null");
			}
		}

		/** Returns bitmap drawable intrinsic width. */
		public int getIntrinsicWidth() {
			return intrinsicWidth;
		}

		/** Returns bitmap drawable intrinsic height. */
		public int getIntrinsicHeight() {
			return intrinsicHeight;
		}

		/** Returns centerX. */
		public float getCenterX() {
			return centerX;
		}

		/** Returns centerY. */
		public float getCenterY() {
			return centerY;
		}

		/** Returns scaleX. */
		public float getScaleX() {
			return placedScaleX;
		}

		/** Returns scaleY. */
		public float getScaleY() {
			return placedScaleY;
		}

		/** Returns rotation in radians. */
		public float getRotation() {
			return rotation;
		}
	}

	public interface SwapFaceListener {

		/**
		 * Called when the view's zoom transform changes.
		 * 
		 * @param offsetX
		 *            zoom center x
		 * @param offsetY
		 *            zoom center y
		 * @param zoom
		 *            zoom factor
		 */
		public void onTransformChanged(float offsetX, float offsetY, float zoom);

		/**
		 * Fired when image is selected.
		 * 
		 * @param id
		 *            image id
		 */
		public void onImageSelected(int id);
	}

	/**
	 * Both offsets start at 0.
	 */
	float offsetX, offsetY = 0;
	public float zoom = 1;

	public boolean zoomed = false;

	private GestureDetectorCompat gestureDetector;

	public Paint paint;
	public Path path;

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		toggleFit();

		return false;
	}

	/**
	 * Zooms onto the selected image, or back to the whole view.
	 */
	public void toggleFit() {
		// With no image selected (or the selected one gone) there is nothing to zoom onto, so an
		// unzoomed view stays as it is; a zoomed one always zooms out.
		if (!zoomed && getSelectedImage() == null)
			return;
		if (!zoomed) {
			offsetX = getSelectedImage().centerX;
			offsetY = getSelectedImage().centerY;
			// Fits the placed image at 90%, e.g. view 1080x1920 with image 450x400 gives min(2.16,
			// 4.32) = 2.16.
			zoom = Math.min(getWidth() / (getSelectedImage().getIntrinsicWidth() * getSelectedImage().placedScaleX) * 0.9f,
					getHeight() / (getSelectedImage().getIntrinsicHeight() * getSelectedImage()
							.placedScaleY) * 0.9f);

			// Shown once; the flag is cleared first. Needs context to be a SwapFacesActivity.
			if (EditorState.getInstance().showTutorial) {
				EditorState.getInstance().showTutorial = false;
				ImageView tutorial = (ImageView) ((SwapFacesActivity) context)
						.findViewById(R.id.tutorial);
				tutorial.setImageResource(getResources().getIdentifier("tutorial_faces2",
						"drawable", context.getPackageName()));
				((SwapFacesActivity) context).findViewById(R.id.tutorial)
						.setVisibility(View.VISIBLE);
				((SwapFacesActivity) context).findViewById(R.id.tutorial)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								v.setVisibility(View.GONE);
							}
						});
			}
		} else {
			offsetX = 0;
			offsetY = 0;
			zoom = 1;
		}
		zoomed = !zoomed;
		listener.onTransformChanged(offsetX, offsetY, zoom);

	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	/**
	 * Adds image to image list.
	 * 
	 * @param bitmap
	 *            bitmap to be drawn
	 * @param tagObject
	 *            object attached to the image
	 */
	public void addImage(Bitmap bitmap, Object tagObject) {
		// Ids start at 1, so -1 never matches an image.
		imageCounter++;
		images.add(new FaceImage(imageCounter, bitmap, 0, context
				.getResources(), tagObject));
		images.get(images.size() - 1).loadBitmap(bitmap);
		invalidate();
	}

	/**
	 * Adds image copying the state of an existing one, with its rotation
	 * negated.
	 */
	public void addImageFrom(Bitmap bmp, FaceImage src, Object tagObject) {
		imageCounter++;
		images.add(new FaceImage(imageCounter, bmp, 0, context.getResources(),
				null));
		// src.editedBitmap must be non-null; it is copied, not shared.
		getImage(getNumOfImages() - 1).editedBitmap = src.editedBitmap.copy(
				src.editedBitmap.getConfig(), true);
		getImage(getNumOfImages() - 1).mirrored = src.mirrored;

		getImage(getNumOfImages() - 1).locked = src.locked;
		// Both target and current rotation are negated from the source.
		getImage(getNumOfImages() - 1).targetRotation = -src.rotation;
		getImage(getNumOfImages() - 1).rotation = -src.rotation;
		getImage(getNumOfImages() - 1).tag = src.tag;
		getImage(getNumOfImages() - 1).x = src.x;
		getImage(getNumOfImages() - 1).centerX = src.centerX;
		getImage(getNumOfImages() - 1).y = src.y;
		getImage(getNumOfImages() - 1).centerY = src.centerY;

		getImage(getNumOfImages() - 1).placedScaleX = src.placedScaleX;
		getImage(getNumOfImages() - 1).scaleX = src.scaleX;
		getImage(getNumOfImages() - 1).placedScaleY = src.placedScaleY;
		getImage(getNumOfImages() - 1).scaleY = src.scaleY;

		// The tag is null and layout is pending, so the copied position, scale and rotation are
		// applied without the margin check.
		images.get(images.size() - 1).loadBitmap(bmp);
		invalidate();
	}
}
