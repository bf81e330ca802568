/*
 * Draws a mask bitmap in one of twenty patterns (modes 0 to 19) filled with AppState.blendColor,
 * and turns a pointer or animation position into a translation that slides that mask over the
 * view. setMode recycles the previous mask, calls the draw method for the chosen mode, then stores
 * the clamp bounds that applyMatrix uses for that mode. applyMatrix clamps x and y to those
 * bounds, builds the translation and records whether a bound was reached in outOfBounds. Several
 * draw methods, and computeExtent, set finished once their progress reaches lowerThreshold or
 * upperThreshold. release frees the mask bitmap and drops the paints and path.
 */
package com.telmeLix.helpers.blender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.telmeLix.UIApplication;
import com.telmeLix.helpers.session.AppState;

public class WipeTransition {

	/**
	 * paint is used only by prepareGradient (modes 0 and 1); shapePaint is rebuilt by each of the
	 * other draw methods.
	 */
	Paint paint, shapePaint;
	LinearGradient linearGradient;
	Path path;
	RadialGradient radialGradient;
	/**
	 * amount is the value last passed to setMode; the two thresholds are set per mode by setMode
	 * and compared against progress to raise finished.
	 */
	public float amount, lowerThreshold, upperThreshold;
	/**
	 * The current mask. Its size depends on the mode, from width x height up to three widths by
	 * three heights, and applyMatrix offsets assume that size.
	 */
	public Bitmap bitmap;
	/**
	 * Last progress recorded. setMode resets it to 1, and only prepareGradient and the two
	 * diagonal slides write it afterwards.
	 */
	public float progress;
	public int originalWidth, originalHeight;
	public int width, height;
	/**
	 * Clamp bounds for applyMatrix. Each case of setMode assigns only the axes that applyMatrix
	 * reads for that mode, so the other pair keeps its earlier value.
	 */
	public float minX, minY, maxX, maxY;
	/**
	 * Fade length in pixels from computeExtent; 0 means the mode 0 to 3 masks are drawn without a
	 * gradient.
	 */
	public float gradientExtent;
	public boolean outOfBounds;
	/**
	 * computeExtent and the draw methods only ever set finished to true; among the shown methods
	 * only the constructor assigns false.
	 */
	public boolean finished;
	public int mode;
	Canvas canvas;
	Context context;
	/**
	 * Side of one pattern tile in pixels, derived from the clamped progress; lastTileSize is
	 * written only by drawDiamondGrid.
	 */
	int tileSize, lastTileSize;
	/**
	 * Tile counts along each axis, computed with int division and then stored as floats.
	 */
	float rows, cols;
	float fullWidth;

	/**
	 * w and h fix both the original and the working size. paint must exist before prepareGradient
	 * runs, because that method sets its colour and shader.
	 */
	public WipeTransition(final int w, final int h, final Context context) {
		outOfBounds = false;
		finished = false;
		mode = 0;
		gradientExtent = 0;
		progress = 1;
		this.originalWidth = w;
		this.width = originalWidth;
		this.originalHeight = h;
		this.height = originalHeight;
		this.context = context;
		paint = new Paint();
		paint.setColor(AppState.blendColor);
		paint.setAlpha(255);
		fullWidth = originalWidth;
		// progress -1 is clamped to 1 inside computeExtent, so this first mask is a plain fill;
		// setMode below recycles it and builds mode 0 again.
		prepareGradient(-1f);
		amount = 1;
		setMode(0, 1);
	}

	// A mode of -1 rebuilds the mask for the current mode without resetting its state.
	public void setMode(int mode, final float amount) {
		// The old mask is recycled before a new one is created, so any Bitmap reference a caller
		// took from the field must not be drawn after setMode.
		if (bitmap != null)
			if (bitmap.isRecycled() == false) {
				bitmap.recycle();
				bitmap = null;
			}
		if (mode == -1)
			mode = this.mode;
		else {
			this.mode = mode;
			progress = 1;
			gradientExtent = 0;
			this.amount = 1;
			outOfBounds = false;
		}

		switch (mode) {
		// Modes 0 and 1 share prepareGradient, which picks a horizontal or vertical fade from
		// this.mode. Only x or only y bounds are set, because applyMatrix clamps only that axis
		// for these modes.
		case 0:
			prepareGradient(amount);
			minX = 0;
			maxX = width;
			lowerThreshold = 1;
			upperThreshold = 2;
			break;
		case 1:
			prepareGradient(amount);
			minY = 0;
			maxY = height;
			lowerThreshold = 1;
			upperThreshold = 2;
			break;
		// The diagonal masks are two widths wide, so the bounds let x run half a width past either
		// edge. With width 400 that gives minX -200 and maxX 600, and int division floors odd
		// widths (401 gives -200 and 601).
		case 2:
			drawSlideDiagonalUp(amount);
			minX = -width / 2;
			maxX = width * 3 / 2;
			lowerThreshold = 1;
			upperThreshold = 2;
			break;
		case 3:
			drawSlideDiagonalDown(amount);
			minX = -width / 2;
			maxX = width * 3 / 2;
			lowerThreshold = 1;
			upperThreshold = 2;
			break;
		// The grid masks are three times the view in each direction; bounds of plus or minus one
		// size keep the view inside the bitmap for any clamped position.
		case 4:
			drawDiamondGrid(amount);
			minX = -width;
			maxX = width;
			minY = -height;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 5:
			drawCheckerboard(amount);
			minX = -width;
			maxX = width;
			minY = -height;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 6:
			drawTriangleGrid(amount);
			minX = -width;
			maxX = width;
			minY = -height;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		// The rings bitmap is two sizes wide with its centre at (width, height). Bounds of 0 to
		// width and 0 to height keep the ring centre inside the view, and the lower threshold of
		// 1.8 matches the cap used in drawCircleRings.
		case 7:
			drawCircleRings(amount);
			minX = 0;
			maxX = width;
			minY = 0;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 1.8f;
			break;
		case 8:
			drawForwardStripes(amount);
			minX = -width;
			maxX = width;
			minY = -height;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 9:
			drawBackwardStripes(amount);
			minX = -width;
			maxX = width;
			minY = -height;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 10:
			drawHorizontalBars(amount);
			minX = -width;
			maxX = width;
			minY = -height;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 11:
			drawVerticalBars(amount);
			minX = -width;
			maxX = width;
			minY = -height;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		// Columns are staggered only vertically by one height, so y runs from 0 to height while x
		// spans plus or minus one width.
		case 12:
			drawStaggeredColumns(amount);
			minX = -width;
			maxX = width;
			minY = 0;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		// Mirror of mode 12: rows are staggered horizontally by one width, so x runs from 0 to
		// width.
		case 13:
			drawStaggeredRows(amount);
			minX = 0;
			maxX = width;
			minY = -height;
			maxY = height;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		// The split masks are view-sized and centred on the middle, so the seam can move half a
		// width (mode 14) or half a height (mode 15) past either edge.
		case 14:
			drawSplitVertical(amount);
			minX = -width / 2;
			maxX = width * 3 / 2;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 15:
			drawSplitHorizontal(amount);
			minY = -height / 2;
			maxY = height * 3 / 2;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		// Modes 16 to 19 draw view-sized masks centred on the middle; applyMatrix moves that
		// centre to the clamped (x, y).
		case 16:
			drawDiamondBurst(amount);
			minX = -width / 2;
			maxX = width * 3 / 2;
			minY = -height / 2;
			maxY = height * 3 / 2;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 17:
			drawRadialFade(amount);
			minX = -width / 2;
			maxX = width * 3 / 2;
			minY = -height / 2;
			maxY = height * 3 / 2;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 18:
			drawFourTriangles(amount);
			minX = -width / 2;
			maxX = width * 3 / 2;
			minY = -height / 2;
			maxY = height * 3 / 2;
			lowerThreshold = 0.4f;
			upperThreshold = 2;
			break;
		case 19:
			drawAlphaFade(amount);
			minX = -width / 2;
			maxX = width * 3 / 2;
			minY = -height / 2;
			maxY = height * 3 / 2;
			lowerThreshold = 0.5f;
			upperThreshold = 1.5f;
			break;
		default:
			break;
		}
		// The caller's amount is stored only after drawing; the reset to 1 above happens only on a
		// real mode change.
		this.amount = amount;
	}

	/**
	 * Clamps x and y to the bounds of the current mode, writes a translation into the caller's
	 * matrix with setTranslate, which replaces any earlier transform, and returns that same
	 * matrix. outOfBounds is true when a clamped coordinate sits on a bound, which covers any
	 * input at or past it. Mode 19 leaves outOfBounds as it was.
	 */
	public Matrix applyMatrix(float x, float y, final Matrix matrix) {
		switch (mode) {
		case 0:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			// The mode 0 mask is exactly view-sized, so x is the distance it is pushed right: x 0
			// covers the view and x equal to width moves it fully off.
			matrix.setTranslate(x, 0);
			outOfBounds = x <= minX || x >= maxX;
			break;
		case 1:
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			matrix.setTranslate(0, y);
			outOfBounds = y <= minY || y >= maxY;
			break;
		case 2:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			// The subtraction maps the clamped range onto offsets of minus one width to plus one
			// width for the double-width mask. With width 400, x -300 clamps to -200, translates
			// by -400 and sets outOfBounds.
			matrix.setTranslate(x - width / 2, 0);
			outOfBounds = x <= minX || x >= maxX;
			break;
		case 3:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			matrix.setTranslate(x - width / 2, 0);
			outOfBounds = x <= minX || x >= maxX;
			break;
		case 4:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			// Subtracting one size puts the middle third of the 3x grid over the view when x and y
			// are 0; the full ranges give offsets from -2 times the size to 0.
			matrix.setTranslate(x - width, -height + y);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 5:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			matrix.setTranslate(x - width, -height + y);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 6:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			matrix.setTranslate(x - width, -height + y);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 7:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			// The rings bitmap is centred at (width, height), so this offset places the ring
			// centre exactly at the clamped (x, y).
			matrix.setTranslate(x - width, -height + y);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 8:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			matrix.setTranslate(x - width, 0);
			outOfBounds = x <= minX || x >= maxX;
			break;
		case 9:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			matrix.setTranslate(x - width, 0);
			outOfBounds = x <= minX || x >= maxX;
			break;
		case 10:
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			matrix.setTranslate(0, -height + y);
			outOfBounds = y <= minY || y >= maxY;
			break;
		case 11:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			matrix.setTranslate(x - width, 0);
			outOfBounds = x <= minX || x >= maxX;
			break;
		case 12:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			// The staggered-column bitmap is two heights tall; y from 0 to height gives offsets
			// from -height, where the lower half shows, to 0, where the upper half shows.
			matrix.setTranslate(x - width, -height + y);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 13:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			// The staggered-row bitmap is two widths wide, so x from 0 to width gives horizontal
			// offsets from -width to 0.
			matrix.setTranslate(x - width, -height + y);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 14:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			// The split mask's seam is at width / 2, so this offset puts the seam at the clamped
			// x.
			matrix.setTranslate(x - width / 2, 0);
			outOfBounds = x <= minX || x >= maxX;
			break;
		case 15:
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			matrix.setTranslate(0, y - height / 2);
			outOfBounds = y <= minY || y >= maxY;
			break;
		case 16:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			// The shape is drawn around (width / 2, height / 2), so this offset puts its centre at
			// the clamped (x, y).
			matrix.setTranslate(x - width / 2, y - height / 2);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 17:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			matrix.setTranslate(x - width / 2, y - height / 2);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 18:
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
			matrix.setTranslate(x - width / 2, y - height / 2);
			outOfBounds = x <= minX || x >= maxX || y <= minY || y >= maxY;
			break;
		case 19:
			// The alpha fade covers the view, so it is never moved and outOfBounds is not updated.
			matrix.setTranslate(0, 0);
			break;
		default:
			break;
		}
		return matrix;
	}

	/**
	 * Clamps progress to the range 1 to 2 and returns (progress - 1) times half the width in
	 * pixels. With width 400, progress 1.5 gives 100, progress 3 gives 200, and progress 0.7 gives
	 * 0. width / 2 is int division, so width 401 uses 200.
	 */
	public float computeExtent(float progress) {
		if (progress <= 1)
			progress = 1;
		else if (progress >= 2)
			progress = 2;
		// The threshold test runs on the clamped value, not on the argument.
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		return ((progress - 1) * (width / 2));
	}

	/**
	 * Fills a view-sized mask for modes 0 and 1. A zero width or height is replaced by half the
	 * screen size when the bitmap is created. When either size is negative and neither is zero, no
	 * branch matches and the previous bitmap stays.
	 */
	public void prepareGradient(final float progress) {
		if (width > 0 && height > 0)
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		else if (width == 0 && height == 0)
			bitmap = Bitmap.createBitmap((int) (UIApplication.screenWidth / 2f), (int) (UIApplication.screenHeight / 2f), Bitmap.Config.ARGB_4444);
		else if (width == 0)
			bitmap = Bitmap.createBitmap((int) (UIApplication.screenWidth / 2f), height, Bitmap.Config.ARGB_4444);
		else if (height == 0)
			bitmap = Bitmap.createBitmap(width, (int) (UIApplication.screenHeight / 2f), Bitmap.Config.ARGB_4444);
		if (bitmap != null) {
			canvas = new Canvas(bitmap);
			gradientExtent = computeExtent(progress);
			paint.setColor(AppState.blendColor);
			paint.setAlpha(255);
			// Gradient runs from the fully transparent to the fully opaque blend color
			if (mode == 0 && progress != 1 && gradientExtent != 0) {
				// Horizontal fade from x 0 to gradientExtent. Masking the alpha off gives the
				// transparent end, and subtracting 0x01000000 wraps the alpha byte to 0xFF for the
				// opaque end. CLAMP keeps the rest of the row opaque. Both tests only pass for
				// progress above 1, since computeExtent returns 0 for anything clamped to 1.
				linearGradient = new LinearGradient(0, height / 2, gradientExtent, height / 2, (AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF)
						- 0x01000000, Shader.TileMode.CLAMP);
				paint.setShader(linearGradient);
			} else if (mode == 1 && progress != 1 && gradientExtent != 0) {
				// Same fade turned vertical, running from y 0 down to gradientExtent.
				linearGradient = new LinearGradient(width / 2, 0, width / 2, gradientExtent, (0xFFFFFF & AppState.blendColor), -0x01000000
						+ (AppState.blendColor & 0xFFFFFF), Shader.TileMode.CLAMP);
				paint.setShader(linearGradient);
			}
			// The whole mask is filled in one call; without a shader the fill is solid blendColor.
			canvas.drawRect(0, 0, width, height, paint);
			// A fresh Paint drops the shader set above, so the next call starts from a solid fill
			// unless it sets a new gradient.
			paint = new Paint();
			paint.setColor(AppState.blendColor);
			paint.setAlpha(255);
			this.progress = progress;
		}
	}

	/**
	 * Builds a mask two widths wide whose left edge runs diagonally from the top-left corner to
	 * (width, height); everything right of that edge is filled. When computeExtent returns more
	 * than 0, a fade runs from transparent at (width / 2, height / 2) towards up-right, scaled by
	 * width / height. For example, width 400, height 200 and progress 1.5 give an extent of 100
	 * and an opaque end at (300, -100).
	 */
	public void drawSlideDiagonalUp(final float progress) {
		bitmap = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		gradientExtent = computeExtent(progress);
		if (gradientExtent != 0) {
			linearGradient = new LinearGradient(width / 2, height / 2, width / 2 + gradientExtent, height / 2 - gradientExtent * width / height,
					(AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
			shapePaint.setShader(linearGradient);
		}
		path = new Path();
		// The four lineTo calls trace the filled trapezoid; the last point returns to the start.
		path.moveTo(0, 0);
		path.lineTo(width, height);
		path.lineTo(width * 2, height);
		path.lineTo(width * 2, 0);
		path.lineTo(0, 0);
		canvas.drawPath(path, shapePaint);
		this.progress = progress;
	}

	/**
	 * Mirror of drawSlideDiagonalUp: the edge runs from the bottom-left corner up to (width, 0),
	 * and the fade heads down-right.
	 */
	public void drawSlideDiagonalDown(final float progress) {
		bitmap = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		gradientExtent = computeExtent(progress);
		if (gradientExtent != 0) {
			linearGradient = new LinearGradient(width / 2, height / 2, width / 2 + gradientExtent, height / 2 + gradientExtent * width / height,
					(AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
			shapePaint.setShader(linearGradient);
		}
		path = new Path();
		path.moveTo(0, height);
		path.lineTo(width, 0);
		path.lineTo(2 * width, 0);
		path.lineTo(2 * width, height);
		path.lineTo(0, height);
		canvas.drawPath(path, shapePaint);
		this.progress = progress;
	}

	/**
	 * Fills a bitmap three view-sizes square with one diamond per tile. The diamond's corners are
	 * the midpoints of the tile's edges. Tile size is originalWidth times progress clamped to the
	 * range 0.4 to 2, divided by 3. For example, originalWidth 300 at progress 1 gives tileSize
	 * 100, a 900 by 900 bitmap and 9 x 9 diamonds. The first diamond has corners (50,0), (0,50),
	 * (50,100) and (100,50).
	 */
	public void drawDiamondGrid(float progress) {
		double d = originalWidth;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		bitmap = Bitmap.createBitmap(width * 3, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The int division into cols and rows needs tileSize of at least 1. At the 0.4 floor that
		// requires originalWidth of at least 8, otherwise the division throws ArithmeticException.
		tileSize = (int) (d / 3);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		path = new Path();
		cols = width * 3 / tileSize;
		rows = height * 3 / tileSize;
		int i, j;
		for (i = 0; i < cols; ++i)
			for (j = 0; j < rows; ++j) {
				path.moveTo(tileSize * i + tileSize / 2, tileSize * j);
				path.lineTo(tileSize * i, tileSize * j + tileSize / 2);
				path.lineTo(tileSize * i + tileSize / 2, tileSize * j + tileSize);
				path.lineTo(tileSize * i + tileSize, tileSize * j + tileSize / 2);
				path.lineTo(tileSize * i + tileSize / 2, tileSize * j);
				canvas.drawPath(path, shapePaint);
				// reset after each draw makes the next diamond start a new path, so no diamond is
				// drawn again.
				path.reset();
			}
		// Only this mode records the tile size it used.
		lastTileSize = tileSize;
	}

	/**
	 * Same tile sizing as drawDiamondGrid, but fills alternate square tiles, those where column
	 * plus row is odd. For example, tile (1,0) is filled and (0,0) is left clear.
	 */
	public void drawCheckerboard(float progress) {
		double d = originalWidth;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		bitmap = Bitmap.createBitmap(width * 3, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		tileSize = (int) (d / 3);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		path = new Path();
		cols = width * 3 / tileSize;
		rows = height * 3 / tileSize;
		boolean b;
		int i, j;
		for (i = 0; i < cols; ++i) {
			// b starts true on odd columns and flips on every row, which produces the checker
			// alternation.
			b = i % 2 == 1;
			for (j = 0; j < rows; ++j)
				if (b == true) {
					path.moveTo(tileSize * i, tileSize * j);
					path.lineTo(tileSize * i, tileSize * j + tileSize);
					path.lineTo(tileSize * i + tileSize, tileSize * j + tileSize);
					path.lineTo(tileSize * i + tileSize, tileSize * j);
					path.lineTo(tileSize * i, tileSize * j);
					canvas.drawPath(path, shapePaint);
					path.reset();
					b = false;
				} else
					b = true;
		}
	}

	/**
	 * Fills rows of upward-pointing triangles, each one tile high with its base one tile wide,
	 * using the same tile sizing as drawDiamondGrid. Row 0 starts shifted by half a tile.
	 */
	public void drawTriangleGrid(float progress) {
		double d = originalWidth;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		bitmap = Bitmap.createBitmap(width * 3, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		tileSize = (int) (d / 3);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		int x, i, j;
		x = tileSize / 2;
		path = new Path();
		cols = width * 3 / tileSize;
		rows = height * 3 / tileSize;
		for (j = 0; j < rows; ++j) {
			// One extra column is drawn so that half-tile-shifted rows still reach the right edge.
			for (i = 0; i < cols + 1; ++i) {
				path.moveTo(tileSize * i + x, tileSize * j);
				path.lineTo(tileSize * i - tileSize / 2 + x, tileSize * j + tileSize);
				path.lineTo(tileSize * i + tileSize / 2 + x, tileSize * j + tileSize);
				path.lineTo(tileSize * i + x, tileSize * j);
				canvas.drawPath(path, shapePaint);
				path.reset();
			}
			// every other row is shifted by half a tile
			if (x == 0)
				x = tileSize / 2;
			else
				x = 0;
		}
	}

	/**
	 * Draws concentric rings around (width, height) on a bitmap two view-sizes across. Tile size
	 * is originalWidth times progress clamped to the range 0.4 to 1.8, divided by 5. The bitmap is
	 * also returned, though setMode ignores the return value.
	 */
	public Bitmap drawCircleRings(float progress) {
		double d = originalWidth;
		if (progress > 1.8f)
			d *= 1.8f;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		bitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStrokeJoin(Paint.Join.ROUND);
		shapePaint.setStrokeCap(Paint.Cap.ROUND);
		tileSize = (int) (d / 5);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		// Each ring is stroked half a tile thick at a spacing of one tile, so bands and gaps
		// alternate at equal widths; tileSize / 2 is int division.
		shapePaint.setStrokeWidth(tileSize / 2);
		cols = width * 2 / tileSize;
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Solid centre dot. With FILL_AND_STROKE the half-tile stroke widens it past the tileSize
		// / 2 radius.
		canvas.drawCircle(width, height, tileSize / 2, shapePaint);
		shapePaint.setStyle(Paint.Style.STROKE);
		// Ring i has radius tileSize * i + tileSize / 2, so ring 0 lies on the dot's edge. The
		// count width * 2 / tileSize lets the outer ring reach about two widths from the centre.
		for (int i = 0; i < cols; ++i)
			canvas.drawCircle(width, height, tileSize * i + tileSize / 2, shapePaint);
		return bitmap;
	}

	/**
	 * Draws parallelograms half a tile wide that slant from (tileSize * i, 0) down to (tileSize *
	 * i + width, height), on a bitmap three widths wide.
	 */
	public void drawForwardStripes(float progress) {
		double d = originalWidth;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		bitmap = Bitmap.createBitmap(width * 3, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		tileSize = (int) (d / 3);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		path = new Path();
		cols = width * 3 / tileSize;
		// Starting at minus a third of cols includes stripes whose top lies left of the bitmap but
		// whose foot is inside. With width 300 and tileSize 100, cols is 9 and i runs from -3,
		// whose stripe goes from top x -300 to foot x 0.
		for (int i = (int) (-cols / 3f); i < cols; ++i) {
			path.moveTo(tileSize * i, 0);
			path.lineTo(tileSize * i + width, height);
			path.lineTo(tileSize * i + width + tileSize / 2, height);
			path.lineTo(tileSize * i + tileSize / 2, 0);
			canvas.drawPath(path, shapePaint);
			path.reset();
		}
	}

	/**
	 * Slants the other way: each stripe's foot is one width left of its top.
	 */
	public void drawBackwardStripes(float progress) {
		double d = originalWidth;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		bitmap = Bitmap.createBitmap(width * 3, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		tileSize = (int) (d / 3);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		path = new Path();
		cols = width * 3 / tileSize;
		// Running an extra third of cols past the end includes stripes whose top lies past the
		// right edge but whose foot is still inside. With cols 9, i reaches 11, whose top is at
		// 1100 and foot at 800.
		for (int i = 0; i < cols + cols / 3f; ++i) {
			path.moveTo(tileSize * i, 0);
			path.lineTo(tileSize * i - width, height);
			path.lineTo(tileSize * i - width + tileSize / 2, height);
			path.lineTo(tileSize * i + tileSize / 2, 0);
			canvas.drawPath(path, shapePaint);
			path.reset();
		}
	}

	/**
	 * Fills horizontal bars half a tile tall, spaced one tile apart, across a bitmap three heights
	 * tall. Tile size comes from originalWidth as in the other grid modes.
	 */
	public void drawHorizontalBars(float progress) {
		double d = originalWidth;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		bitmap = Bitmap.createBitmap(width, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		tileSize = (int) (d / 3);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		path = new Path();
		// The bars run down the three-heights bitmap, so their count comes from its height.
		cols = height * 3 / tileSize;
		for (int i = 0; i < cols; ++i) {
			path.moveTo(0, tileSize * i);
			path.lineTo(0, tileSize * i + tileSize / 2);
			path.lineTo(width, tileSize * i + tileSize / 2);
			path.lineTo(width, tileSize * i);
			path.lineTo(0, tileSize * i);
			canvas.drawPath(path, shapePaint);
			path.reset();
		}
	}

	/**
	 * Vertical counterpart of drawHorizontalBars: bars half a tile wide, one tile apart, across
	 * three widths.
	 */
	public void drawVerticalBars(float progress) {
		double d = originalWidth;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		bitmap = Bitmap.createBitmap(width * 3, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		tileSize = (int) (d / 3);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		path = new Path();
		cols = width * 3 / tileSize;
		for (int i = 0; i < cols; ++i) {
			path.moveTo(tileSize * i, 0);
			path.lineTo(tileSize * i, height);
			path.lineTo(tileSize * i + tileSize / 2, height);
			path.lineTo(tileSize * i + tileSize / 2, 0);
			path.lineTo(tileSize * i, 0);
			canvas.drawPath(path, shapePaint);
			path.reset();
		}
	}

	/**
	 * Draws full-height columns one tile wide on a bitmap three widths by two heights. Even
	 * columns sit in the lower half and odd columns in the upper half, so the mask's vertical
	 * offset reveals one set or the other. Tile size is originalHeight times progress clamped to
	 * the range 0.4 to 2, divided by 6.
	 */
	public void drawStaggeredColumns(float progress) {
		double d;
		bitmap = Bitmap.createBitmap(width * 3, height * 2, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		path = new Path();
		d = originalHeight;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		tileSize = (int) (d / 6);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		cols = width * 3 / tileSize;
		int i;
		float offH;
		boolean b = true;
		for (i = 0; i < cols; ++i) {
			if (b == true) {
				offH = height;
				b = false;
			} else {
				offH = 0;
				b = true;
			}
			// With tileSize 50, column 0 covers x 0 to 50 and y from height to 2 * height, and
			// column 1 covers x 50 to 100 and y 0 to height.
			path.moveTo(tileSize * i, offH);
			path.lineTo(tileSize * i, height + offH);
			path.lineTo(tileSize * i + tileSize, height + offH);
			path.lineTo(tileSize * i + tileSize, offH);
			path.lineTo(tileSize * i, offH);
			canvas.drawPath(path, shapePaint);
			path.reset();
		}
	}

	/**
	 * Transposed version of drawStaggeredColumns: rows one tile tall, with even rows offset one
	 * width right on a bitmap two widths by three heights.
	 */
	public void drawStaggeredRows(float progress) {
		double d;
		bitmap = Bitmap.createBitmap(width * 2, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		path = new Path();
		d = originalHeight;
		if (progress > 2)
			d *= 2;
		else if (progress < 0.4)
			d *= 0.4;
		else
			d *= progress;
		tileSize = (int) (d / 6);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		// As in drawHorizontalBars, the rows fill the bitmap's three heights.
		cols = height * 3 / tileSize;
		int j;
		float offW;
		boolean b = true;
		for (j = 0; j < cols; ++j) {
			if (b == true) {
				offW = width;
				b = false;
			} else {
				offW = 0;
				b = true;
			}
			path.moveTo(offW, tileSize * j);
			path.lineTo(offW, tileSize * j + tileSize);
			path.lineTo(width + offW, tileSize * j + tileSize);
			path.lineTo(width + offW, tileSize * j);
			path.lineTo(offW, tileSize * j);
			canvas.drawPath(path, shapePaint);
			path.reset();
		}
	}

	/**
	 * Draws two bands that open outward from the vertical centre line, each (width / 4) * progress
	 * wide. Each band fades from transparent at its outer edge to opaque an eighth of the width
	 * times progress from that edge. With width 400 and progress 1, the left band spans 100 to 200
	 * and turns opaque at 150. progress is not clamped here.
	 */
	public void drawSplitVertical(float progress) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		linearGradient = new LinearGradient((width / 2 - (width / 4) * progress), height / 2, (width / 2 - (width / 8) * progress), height / 2,
				(AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		path = new Path();
		path.moveTo(width / 2 - (width / 4) * progress, 0);
		path.lineTo(width / 2 - (width / 4) * progress, height);
		path.lineTo(width / 2, height);
		path.lineTo(width / 2, 0);
		canvas.drawPath(path, shapePaint);
		// Right band: the gradient runs the opposite way, from transparent at 300 to opaque at 250
		// for the same example.
		linearGradient = new LinearGradient((width / 2 + (width / 4) * progress), height / 2, (width / 2 + (width / 8) * progress), height / 2,
				(AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path.reset();
		path.moveTo(width / 2, 0);
		path.lineTo(width / 2, height);
		path.lineTo(width / 2 + (width / 4) * progress, height);
		path.lineTo(width / 2 + (width / 4) * progress, 0);
		canvas.drawPath(path, shapePaint);
	}

	/**
	 * Horizontal counterpart of drawSplitVertical: bands open up and down from the middle row,
	 * each fading toward its outer edge.
	 */
	public void drawSplitHorizontal(float progress) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		linearGradient = new LinearGradient(width / 2, (height / 2 - (height / 4) * progress), width / 2,
				(height / 2 - (height / 8) * progress), (AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		path = new Path();
		path.moveTo(0, height / 2 - (height / 4) * progress);
		path.lineTo(width, height / 2 - (height / 4) * progress);
		path.lineTo(width, height / 2);
		path.lineTo(0, height / 2);
		canvas.drawPath(path, shapePaint);
		linearGradient = new LinearGradient(width / 2, (height / 2 + ((height / 4) * progress)), width / 2,
				(height / 2 + (height / 8) * progress), (AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path.reset();
		path.moveTo(0, height / 2);
		path.lineTo(width, height / 2);
		path.lineTo(width, height / 2 + (height / 4) * progress);
		path.lineTo(0, height / 2 + (height / 4) * progress);
		canvas.drawPath(path, shapePaint);
	}

	/**
	 * Clamps progress to the range 0 to 2 and builds a diamond from four triangles that meet at
	 * the centre. Its corners lie (width / 4) * progress and (height / 4) * progress from the
	 * middle. Each triangle gets a diagonal fade that is transparent toward its outer edge. With a
	 * 400 by 400 view at progress 1, the corners are at (200,100), (100,200), (200,300) and
	 * (300,200).
	 */
	public void drawDiamondBurst(float progress) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		shapePaint.setAlpha(255);
		if (progress > 2)
			progress = 2;
		else if (progress < 0)
			progress = 0;
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		// Top-left fade: transparent at (150,150) and opaque from (175,175) inward, for the 400 by
		// 400 example.
		linearGradient = new LinearGradient((width / 2 - (width / 8) * progress), (height / 2 - (height / 8) * progress),
				(width / 2 - (width / 16) * progress), (height / 2 - (height / 16) * progress), (AppState.blendColor & 0xFFFFFF),
				(AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path = new Path();
		path.moveTo(width / 2, height / 2 - (height / 4) * progress);
		path.lineTo(width / 2 - (width / 4) * progress, height / 2);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, shapePaint);
		path.reset();
		linearGradient = new LinearGradient((width / 2 - (width / 8) * progress), (height / 2 + (height / 8) * progress),
				(width / 2 - (width / 16) * progress), (height / 2 + (height / 16) * progress), (AppState.blendColor & 0xFFFFFF),
				(AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path.moveTo(width / 2 - (width / 4) * progress, height / 2);
		path.lineTo(width / 2, height / 2 + (height / 4) * progress);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, shapePaint);
		path.reset();
		linearGradient = new LinearGradient((width / 2 + (width / 8) * progress), (height / 2 + (height / 8) * progress),
				(width / 2 + (width / 16) * progress), (height / 2 + (height / 16) * progress), (AppState.blendColor & 0xFFFFFF),
				(AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path.moveTo(width / 2, height / 2 + (height / 4) * progress);
		path.lineTo(width / 2 + (width / 4) * progress, height / 2);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, shapePaint);
		path.reset();
		linearGradient = new LinearGradient((width / 2 + (width / 8) * progress), (height / 2 - (height / 8) * progress),
				(width / 2 + (width / 16) * progress), (height / 2 - (height / 16) * progress), (AppState.blendColor & 0xFFFFFF),
				(AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path.moveTo(width / 2 + (width / 4) * progress, height / 2);
		path.lineTo(width / 2, height / 2 - (height / 4) * progress);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, shapePaint);
		path.reset();
	}

	/**
	 * Clamps progress to the range 0 to 2 and draws a disc of radius (width / 4) * progress,
	 * shaded by a radial gradient. The gradient is opaque out to half of min(width, height) / 2 *
	 * progress and fades to transparent at its full radius. MIRROR reflects the gradient beyond
	 * that radius.
	 */
	public void drawRadialFade(float progress) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		if (progress > 2)
			progress = 2;
		else if (progress < 0)
			progress = 0;
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		radialGradient = new RadialGradient(width / 2, height / 2, (float) (Math.min(width, height) / 2) * progress, new int[] { (AppState.blendColor & 0xFFFFFF)
				- 0x01000000, (AppState.blendColor & 0xFFFFFF) - 0x01000000, (AppState.blendColor & 0xFFFFFF) }, new float[] { 0, 0.5f, 1 }, Shader.TileMode.MIRROR);
		shapePaint.setShader(radialGradient);
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// With width 400, height 300 and progress 1, the gradient radius is 150 and the disc
		// radius 100. The disc edge therefore lies a third of the way into the fade band, which
		// runs from 75 to 150.
		canvas.drawCircle(width / 2, height / 2, width / 4 * progress, shapePaint);
	}

	/**
	 * Clamps progress to the range 0 to 2 and fills a centred rectangle of half-size (width / 4) *
	 * progress by (height / 4) * progress. The rectangle is split into left, bottom, right and top
	 * triangles meeting at the centre. Each triangle fades from transparent at its outer side to
	 * opaque an eighth of the size times progress inward.
	 */
	public void drawFourTriangles(float progress) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		shapePaint.setAlpha(255);
		if (progress > 2)
			progress = 2;
		else if (progress < 0)
			progress = 0;
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		linearGradient = new LinearGradient((width / 2 - (width / 4) * progress), height / 2, (width / 2 - (width / 8) * progress), height / 2,
				(AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path = new Path();
		path.moveTo(width / 2 - (width / 4) * progress, height / 2 - (height / 4) * progress);
		path.lineTo(width / 2 - (width / 4) * progress, height / 2 + (height / 4) * progress);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, shapePaint);
		path.reset();
		linearGradient = new LinearGradient(width / 2, (height / 2 + (height / 4) * progress), width / 2,
				(height / 2 + (height / 8) * progress), (AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path.moveTo(width / 2 - (width / 4) * progress, height / 2 + (height / 4) * progress);
		path.lineTo(width / 2 + (width / 4) * progress, height / 2 + (height / 4) * progress);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, shapePaint);
		path.reset();
		linearGradient = new LinearGradient((width / 2 + (width / 4) * progress), height / 2, (width / 2 + (width / 8) * progress), height / 2,
				(AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path.moveTo(width / 2 + (width / 4) * progress, height / 2 + (height / 4) * progress);
		path.lineTo(width / 2 + (width / 4) * progress, height / 2 - (height / 4) * progress);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, shapePaint);
		path.reset();
		linearGradient = new LinearGradient(width / 2, (height / 2 - (height / 4) * progress), width / 2,
				(height / 2 - (height / 8) * progress), (AppState.blendColor & 0xFFFFFF), (AppState.blendColor & 0xFFFFFF) - 0x01000000, Shader.TileMode.CLAMP);
		shapePaint.setShader(linearGradient);
		path.moveTo(width / 2 + (width / 4) * progress, height / 2 - (height / 4) * progress);
		path.lineTo(width / 2 - (width / 4) * progress, height / 2 - (height / 4) * progress);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, shapePaint);
		path.reset();
	}

	/**
	 * Fills the whole view with blendColor at an alpha set by progress, with no pattern or
	 * movement.
	 */
	public void drawAlphaFade(float progress) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		shapePaint = new Paint();
		shapePaint.setColor(AppState.blendColor);
		// alpha follows progress clamped to [0.5, 1.5]
		double clamped = progress;
		if (progress > 1.5)
			clamped = 1.5;
		else if (progress < 0.5)
			clamped = 0.5;
		// With clamping, progress 1 gives alpha 127 (int cast of 127.5), 1.5 or above gives 255,
		// and 0.5 or below gives 0.
		shapePaint.setAlpha((int) (255 * (clamped - 0.5)));
		if (progress <= lowerThreshold || progress >= upperThreshold)
			finished = true;
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(0, 0, width, height, shapePaint);
	}

	/**
	 * Recycles the mask and drops both paints and the path. prepareGradient and applyMatrix do not
	 * rebuild paint, so prepareGradient must not run after this call.
	 */
	public void release() {

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		paint = null;
		path = null;
		shapePaint = null;
	}
}
