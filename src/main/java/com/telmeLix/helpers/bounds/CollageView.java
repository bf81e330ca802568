/*
 * Holds the photos of one collage slot, draws them clipped by the slot's mask and turns touches
 * into selection and moves. The editor sets the size and mask, then loadImages lays the photos out
 * in a grid. GestureHandler calls back findObjectAt, selectObject, readTransform and
 * writeTransform, and each accepted change redraws. The order of cells is the stacking order: the
 * last one is drawn on top and hit first. clearCells and release free the bitmaps.
 */
package com.telmeLix.helpers.bounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.telmeLix.CollageEditorActivity;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.GestureHandler;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

/**
 * One slot of a collage: its photos, cut to the slot's shape by the slot mask. The user drags,
 * pinches and turns a photo with GestureHandler; touching a photo selects it and makes this slot
 * the one the editor's photo tools (filter, flip, replace) act on.
 */
public class CollageView extends View implements GestureHandler.GestureListener<CollageView.Cell>
{
	/**
	 * Set while photos are loaded into the slot: they are placed without the scale and edge
	 * limits. loadImages clears it when it is done.
	 */
	public boolean batchLoading;

	/**
	 * Must be set before loadImages, which hides its progress view, and before any selection,
	 * which marks this slot as the editor's current one.
	 */
	private CollageEditorActivity editor;
	private int slotWidth, slotHeight;
	private Bitmap finalMask;
	private Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Drawing order, bottom to top; select moves a cell to the end.
	 */
	private ArrayList<Cell> cells = new ArrayList<Cell>();
	/**
	 * Id of the selected cell, or -1 when there is none; ids start at 1, so -1 never matches a
	 * cell.
	 */
	private int selectedId = -1;
	/**
	 * Last id given out; only clearCells starts it over.
	 */
	private int cellCounter = 0;
	private GestureHandler<Cell> gestureHandler = new GestureHandler<Cell>(this);

	public CollageView(Context context)
	{
		super(context);
		// DST_IN keeps what is drawn only where the mask is opaque
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public void setEditorActivity(CollageEditorActivity editor)
	{
		this.editor = editor;
	}

	public void setWidth(int width)
	{
		slotWidth = width;
	}

	public void setHeight(int height)
	{
		slotHeight = height;
	}

	/**
	 * Keeps its own copy, as the caller recycles the mask after building all slots.
	 */
	public void setFinalMask(Bitmap mask)
	{
		finalMask = mask.copy(mask.getConfig(), true);
	}

	/**
	 * Adds one photo per path, each centred in its part of a grid of grid[0] columns and grid[1]
	 * rows (filled column by column) and scaled to cover that part. Paths beyond the grid are
	 * skipped. Cell ids go on from 1, so after clearCells the first photo is cell 1. Hides the
	 * editor's loading animation at the end.
	 */
	public void loadImages(ArrayList<String> paths, int[] grid)
	{
		// Example: a 600 by 900 slot with grid {2, 3} gives parts of 300 by 300.
		float partWidth = (float) slotWidth / grid[0], partHeight = (float) slotHeight / grid[1];
		for (int i = 0; i < paths.size() && i < grid[0] * grid[1]; i++)
		{
			Bitmap bitmap = BitmapLoader.decodeSampledBitmap(paths.get(i), (int) partWidth, (int) partHeight);
			// A photo that cannot be decoded leaves its part empty; the index still moves on, so
			// later photos keep their grid place.
			if (bitmap == null)
				continue;
			bitmap = BitmapEffects.applyOrientation(getContext(), paths.get(i), bitmap);
			Cell cell = new Cell(++cellCounter, paths.get(i), bitmap);
			// Column is i / grid[1] and row is i % grid[1]: with grid {2, 3}, photo 4 sits at
			// column 1, row 1, centre (450, 450). The larger ratio covers the part: a 200 by 400
			// bitmap gets max(1.5, 0.75) = 1.5, so it becomes 300 by 600 and overflows only in
			// height.
			cell.setTransform((i / grid[1] + 0.5f) * partWidth, (i % grid[1] + 0.5f) * partHeight,
					Math.max(partWidth / cell.width, partHeight / cell.height), 0f);
			cells.add(cell);
		}
		batchLoading = false;
		editor.progressView.setVisibility(View.GONE);
		editor.progressView.clearAnimation();
		invalidate();
	}

	public void clearCells()
	{
		// Recycles every bitmap, so cells taken earlier from getSelectedImage must not be drawn
		// afterwards.
		for (Cell cell : cells)
			cell.recycle();
		cells.clear();
		cellCounter = 0;
		selectedId = -1;
		invalidate();
	}

	public void selectCell(int id)
	{
		for (Cell cell : cells)
		{
			if (cell.id == id)
			{
				select(cell);
				return;
			}
		}
	}

	public boolean hasSelection()
	{
		return getSelectedImage() != null;
	}

	/**
	 * Linear search by id; null when nothing is selected or the selected cell has been cleared.
	 */
	public Cell getSelectedImage()
	{
		for (Cell cell : cells)
		{
			if (cell.id == selectedId)
				return cell;
		}
		return null;
	}

	public void release()
	{
		clearCells();
		if (finalMask != null)
		{
			finalMask.recycle();
			finalMask = null;
		}
	}

	/**
	 * Puts the cell on top and makes this slot the editor's current one; its photo becomes the
	 * one the filter picker previews.
	 */
	private void select(Cell cell)
	{
		selectedId = cell.id;
		AppState.selectedImagePath = cell.path;
		// Removing and then adding moves the cell to the end of the list, which is the top of
		// onDraw's order and the first one findObjectAt tries.
		cells.remove(cell);
		cells.add(cell);
		editor.currentCollageView = this;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Drawing into an offscreen layer makes the DST_IN mask cut only these photos, not
		// whatever lies under the view; restoreToCount composites the clipped layer back.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		for (Cell cell : cells)
			cell.draw(canvas);
		if (finalMask != null)
			canvas.drawBitmap(finalMask, 0, 0, maskPaint);
		canvas.restoreToCount(layer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch outside the slot's shape is left to the views below, where another slot may be.
		int x = (int) event.getX(), y = (int) event.getY();
		// Only ACTION_DOWN is tested. Returning false for it keeps the rest of that gesture from
		// this view, while a gesture begun inside the shape gets all its moves, even outside the
		// shape.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && finalMask != null && (x < 0 || y < 0
				|| x >= finalMask.getWidth() || y >= finalMask.getHeight() || Color.alpha(finalMask.getPixel(x, y)) == 0))
			return false;
		return gestureHandler.onTouchEvent(event);
	}

	@Override
	public Cell findObjectAt(GestureHandler.TouchPoint point)
	{
		// Scans from the end, so where photos overlap the one drawn on top wins.
		for (int i = cells.size() - 1; i >= 0; i--)
		{
			if (cells.get(i).hitTest(point.getX(), point.getY()))
				return cells.get(i);
		}
		return null;
	}

	@Override
	public void selectObject(Cell cell, GestureHandler.TouchPoint point)
	{
		if (cell != null)
			select(cell);
	}

	@Override
	public void readTransform(Cell cell, GestureHandler.GestureEvent event)
	{
		// Gives GestureHandler the cell's current centre, scale and rotation as the starting point
		// of the gesture.
		event.set(cell.x, cell.y, true, cell.scale, false, cell.scale, cell.scale, true, cell.rotation);
	}

	@Override
	public boolean writeTransform(Cell cell, GestureHandler.GestureEvent event, GestureHandler.TouchPoint point)
	{
		// A refused transform leaves the cell where it was and skips the redraw; the result goes
		// back to GestureHandler.
		boolean accepted = cell.setTransform(event.getX(), event.getY(), event.getScale(), event.getAngle());
		if (accepted)
			invalidate();
		return accepted;
	}

	/**
	 * One photo in the slot, drawn centred on (x, y) at a uniform scale and turned by rotation
	 * (radians). The editor swaps bitmap and drawable when it flips or filters the photo, keeping
	 * the unedited pixels in originalBitmap.
	 */
	public class Cell
	{
		public Bitmap bitmap;
		public Bitmap originalBitmap;
		public Drawable drawable;
		public int filterIndex;
		/** 1: a photo, as the work area's photo items. */
		public int type = 1;
		/** flipX: mirrored left to right; flipY: mirrored top to bottom. */
		public boolean flipX, flipY;
		public String path;
		public float rotation;

		/**
		 * Unique within this view until clearCells; selectedId refers to it.
		 */
		private int id;
		/**
		 * Size of the bitmap as loaded, set only here; setTransform, hitTest and draw measure with
		 * it even after the editor swaps in another bitmap.
		 */
		private int width, height;
		private float x, y, scale = 1f;

		Cell(int id, String path, Bitmap bitmap)
		{
			this.id = id;
			this.path = path;
			this.bitmap = bitmap;
			drawable = new BitmapDrawable(getResources(), bitmap);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}

		public boolean isFlippedHorizontally()
		{
			return flipX;
		}

		public boolean isFlippedVertically()
		{
			return flipY;
		}

		/**
		 * Refuses, outside batch loading, a scale outside 0.1 to 3 or a place that leaves less
		 * than a tenth of the slot's smaller side of the photo inside the slot.
		 */
		boolean setTransform(float x, float y, float scale, float rotation)
		{
			// Example: a 600 by 900 slot gives a margin of 60. A 200 by 200 photo at scale 1 has
			// halfWidth 100, so x = 650 is refused (550 > 540) while x = 640 is accepted.
			float halfWidth = width * scale / 2, halfHeight = height * scale / 2;
			float margin = Math.min(slotWidth, slotHeight) / 10f;
			if (!batchLoading && (scale < 0.1f || scale > 3f || x - halfWidth > slotWidth - margin || x + halfWidth < margin
					|| y - halfHeight > slotHeight - margin || y + halfHeight < margin))
				return false;
			this.x = x;
			this.y = y;
			this.scale = scale;
			this.rotation = rotation;
			return true;
		}

		boolean hitTest(float px, float py)
		{
			// turn the point back around the centre, then test the unturned box
			double cos = Math.cos(-rotation), sin = Math.sin(-rotation);
			float dx = px - x, dy = py - y;
			// Example: with rotation pi/2, a point 50 below the centre (dx 0, dy 50) maps to 50
			// along the photo's width and 0 along its height.
			return Math.abs(dx * cos - dy * sin) <= width * scale / 2 && Math.abs(dx * sin + dy * cos) <= height * scale / 2;
		}

		void draw(Canvas canvas)
		{
			// A recycled cell has no drawable and draws nothing.
			if (drawable == null)
				return;
			canvas.save();
			// The canvas is turned about the centre, in degrees, so the bounds can stay axis
			// aligned; the int casts may move edges by less than a pixel.
			canvas.rotate((float) Math.toDegrees(rotation), x, y);
			drawable.setBounds((int) (x - width * scale / 2), (int) (y - height * scale / 2), (int) (x + width * scale / 2),
					(int) (y + height * scale / 2));
			drawable.draw(canvas);
			canvas.restore();
		}

		void recycle()
		{
			// Dropping the drawable first keeps draw from touching the recycled bitmap.
			drawable = null;
			if (bitmap != null)
				bitmap.recycle();
			if (originalBitmap != null)
				originalBitmap.recycle();
			bitmap = null;
			originalBitmap = null;
		}
	}
}
