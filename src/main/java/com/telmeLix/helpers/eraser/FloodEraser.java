/*
 * Erases a connected region around a seed point with a scanline flood fill. fillSpan paints a
 * horizontal run of matching pixels with fillColor and queues it as a Span. floodFill then starts
 * a new run at every pixel directly above or below a queued span that is unvisited and close to
 * the seed colour. Colour tests read EraseState.originalPixels while writes go to the caller's
 * pixels buffer. The shared EraseState.visitedMask keeps a pixel from being filled twice, and the
 * buffer is copied into result once the queue is empty.
 */
package com.telmeLix.helpers.eraser;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

public class FloodEraser 
{
	 
	protected Bitmap source = null;					// points to original image
	/**
	 * The test in isWithinTolerance uses strict inequalities, so with this default of zero no
	 * neighbour matches and only the seed pixel is erased.
	 */
	protected int [] tolerance = {0, 0, 0};			// how much deviation will we allow?
	protected int width = 0;						// bitmap width
	protected int height = 0;						// bitmap height
	public Bitmap result;
	int[] pixels;
	protected int fillColor = 0;
	protected int[]  seedColor = { 0, 0, 0 };
	boolean semiTransparent = false;
	protected Queue<Span> queue;

	/**
	 * pixs is the working buffer, written in place.
	 */
	public FloodEraser(Bitmap src, Bitmap res, int seedPixel, int fillPixel, int [] pixs){
		setBitmap( src );
		result = res;
		setFillColor( fillPixel );
		setSeedColor( seedPixel );
		pixels = pixs;
	}

	public void setSeedColor(int pixel) {
		seedColor[0] = Color.red(pixel);
		seedColor[1] = Color.green(pixel);
		seedColor[2] = Color.blue(pixel);
	}

	public void setFillColor(int pixel) {
		fillColor = pixel;
	}

    public void setTolerance(int t) 
    {
    	tolerance = new int [] { t, t, t };
    }
    
	public void setBitmap(Bitmap bmp) {
	  // The dimensions come from EraseState, not from bmp; pixels and visitedMask are indexed as
	  // y*width+x on this grid.
	  width = EraseState.bufferWidth;
	  height = EraseState.bufferHeight;
	  source = bmp;
	}
	
	protected void initQueue() {
		queue = new LinkedList<Span>();
	}
	
	public void floodFill(int x, int y) 
	{
		initQueue();
	    fillSpan( x, y );
	    while ( queue.size() > 0) {
	      Span span = queue.remove();
	      // These are the flat indices of the pixels directly above and below span.left, and they
	      // advance with i. For row 0 the above index is negative, and the span.row > 0 check
	      // keeps it from being read.
	      int rowAboveStart = width*(span.row-1) + span.left, rowBelowStart = width*(span.row+1) + span.left, right = span.right, left = span.left;
	      int rowAbove = span.row - 1, rowBelow = span.row + 1;
	      for ( int i = left; i <= right; i++, rowAboveStart++, rowBelowStart++) {
	    	if( span.row > 0 ) 
	        if( !EraseState.visitedMask[rowAboveStart] && isWithinTolerance(rowAboveStart) ) {
	          fillSpan( i, rowAbove );
	        }
	    	if( span.row < height - 1)
	        if( !EraseState.visitedMask[rowBelowStart] && isWithinTolerance(rowBelowStart) ) {
	          fillSpan( i, rowBelow );
	        }
	      }
	    }
		
		result.setPixels(pixels,0, width, 0, 0, width, height);
	}

	protected void fillSpan(int x, int y) {
	   int start = y*width + x;
	   int left = x;

	   // extend the span to the left
	   do 
	   {
		 // The do-while fills x before any test, so the seed pixel is erased whatever its colour.
		 pixels[start] = fillColor;
		 EraseState.visitedMask[start] = true;
		 left--;
		 start--;
	   } 
	   while ( left >= 0 && !EraseState.visitedMask[start] && isWithinTolerance( start ));

	   // Here start is the pixel that stopped the run. If it lies in the row and is unvisited, it
	   // failed the colour test, and markPixel tags it as a border pixel. The left >= 0 check also
	   // keeps start = y*width-1 from reaching into the previous row.
	   if( left >= 0 && EraseState.visitedMask.length > (start) )
	   if( !EraseState.visitedMask[start] )
	   markPixel(start);

	   // Example: x=5, columns 3 to 5 match and column 2 does not. The loop fills 5, 4 and 3 and
	   // stops with left=2, so this step gives 3. If columns 6 and 7 also match, right ends at 8
	   // and the span runs from 3 to 7.
	   left++;
	   int right = x;
	   start = y*width + x;
	   
	   // extend the span to the right
	   do 
	   {
		 pixels[start] = fillColor;
		 EraseState.visitedMask[start] = true;
		 right++;
		 start++;
	   } 
	   while ( right < width && !EraseState.visitedMask[start] && isWithinTolerance( start ));
	   
	   if( right < width && EraseState.visitedMask.length > (start) )
	   if( !EraseState.visitedMask[start] )
	   markPixel(start);
	   
	   Span s = new Span(left, right-1, y);
	   queue.offer( s );
	}
	
	protected void markPixel(int index) {
		// This is off by default. When it is set, a border pixel gets its original colour at alpha
		// 127 instead of keeping its buffer value.
		if(semiTransparent)
		{
		   int originalColor = EraseState.originalPixels [index];
		   int r = (pixels [index] >>> 16) & 0xFF;
		   int g = (pixels [index] >>> 8) & 0xFF;
		   int b = (pixels [index]) & 0xFF;
		   // original color at half opacity
		   int newColor = Color.argb(127, (originalColor >>> 16) & 0xFF , (originalColor >>> 8) & 0xFF, originalColor & 0xFF);
		   pixels [index] = newColor;
	   } 
	   
	   EraseState.visitedMask[index] = true;
	
	}
	
	/**
	 * Example: a seed red of 100 with tolerance 10 accepts red values 91 to 109, and green and
	 * blue follow the same rule.
	 */
	protected boolean isWithinTolerance(int index) 
	{
		int r = (EraseState.originalPixels[index] >>> 16) & 0xFF;
		int a = (EraseState.originalPixels[index] >>> 24) & 0xFF;
		int g = (EraseState.originalPixels[index] >>> 8) & 0xFF;
		int b = (EraseState.originalPixels[index]) & 0xFF;
		
		// ignores opacity
		return r > seedColor[0] - tolerance[0] && r < seedColor[0] + tolerance[0]
			&& g > seedColor[1] - tolerance[1] && g < seedColor[1] + tolerance[1]
			&& b > seedColor[2] - tolerance[2] && b < seedColor[2] + tolerance[2];
  }

  /**
   * Holds a filled run on one row, with both ends inclusive, whose rows above and below are still
   * to be scanned.
   */
  protected class Span {
    public int left;
    public int right;
    public int row;

    public Span(int leftVal, int rightVal, int rowVal) {
      left = leftVal;
      right = rightVal;
      row = rowVal;
    }
  }
}
