/*
 * Draws one filled mask shape at a time. Each make call replaces bitmap and canvas with a new
 * ARGB_4444 bitmap of the given size and fills a rectangle, circle or triangle on it in opaque,
 * anti-aliased black, leaving the rest transparent. The finished shape is read from the bitmap
 * field, and release recycles it.
 */
package com.telmeLix.helpers.mirror;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class MaskShapeFactory 
{
	/**
	 * Every make call shares this paint, so all shapes get the same colour and fill style.
	 */
	Paint paint;
	Canvas canvas;
	Bitmap bitmap;

	Path path;
	
	public MaskShapeFactory ()
	{
	    paint = new Paint();
	    paint.setColor(Color.BLACK);
	    paint.setAlpha(255);
	    
	    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    paint.setStyle(Paint.Style.FILL);
	    
	    path = new Path();
	}
	
	public void makeRectangle( int width, int height)
	{
	    bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
	    canvas = new Canvas(bitmap);
		
		canvas.drawRect(0, 0, width, height, paint);
	}

	public void makeCircle( int width, int height)
	{
	    bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
	    canvas = new Canvas(bitmap);
		
		// The circle is centred, with a radius of half the shorter side: 200 by 100 gives centre
		// (100, 50) and radius 50. Integer division drops odd halves.
		canvas.drawCircle(width/2, height/2, Math.min(width,height)/2, paint);
	}

	public void makeTriangleBottomLeft ( int width, int height)
	{
	    bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
	    canvas = new Canvas(bitmap);
	    path = new Path();
	    // The corners are (0,h), (w,h) and (0,0), so the right angle sits at the bottom-left;
	    // filling closes the path back to its start.
	    path.moveTo(0, height);
	    path.lineTo(width, height);
	    path.lineTo(0, 0);
	    canvas.drawPath(path, paint);	
	}
	
	public void makeTriangleTopLeft ( int width, int height)
	{
	    bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
	    canvas = new Canvas(bitmap);
	    path = new Path();
	    // The right angle is at (0,0), with the hypotenuse running from bottom-left to top-right.
	    path.moveTo(0, height);
	    path.lineTo(width, 0);
	    path.lineTo(0, 0);
	    canvas.drawPath(path, paint);	
	}
	
	public void makeTriangleBottomRight ( int width, int height)
	{
	    bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
	    canvas = new Canvas(bitmap);
	    path = new Path();
	    // The right angle is at (w,h).
	    path.moveTo(0, height);
	    path.lineTo(width, height);
	    path.lineTo(width, 0);
	    canvas.drawPath(path, paint);	
	}
	
	public void makeTriangleTopRight ( int width, int height)
	{
	    bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
	    canvas = new Canvas(bitmap);
	    path = new Path();
	    // The right angle is at (w,0).
	    path.moveTo(0, 0);
	    path.lineTo(width, height);
	    path.lineTo(width, 0);
	    canvas.drawPath(path, paint);	
	}

	public void makeTriangleUp ( int width, int height)
	{
	    bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
	    canvas = new Canvas(bitmap);
	    path = new Path();
	    // The base runs the full width along the bottom, with the apex at top centre.
	    path.moveTo(0, height);
	    path.lineTo(width, height);
	    path.lineTo(width/2, 0);
	    canvas.drawPath(path, paint);	
	}
	
	public void makeTriangleDown ( int width, int height)
	{
	    bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
	    canvas = new Canvas(bitmap);
	    path = new Path();
	    // The base runs the full width along the top, with the apex at bottom centre.
	    path.moveTo(0, 0);
	    path.lineTo(width/2, height);
	    path.lineTo(width, 0);
	    canvas.drawPath(path, paint);	
	}
	
	public void release ()
	{
	    // The paint is cleared and never recreated, so release should be the last call on this
	    // instance.
	    paint = null;
	    if ( bitmap != null )
	    bitmap.recycle ();
	    
	    bitmap = null;
	    canvas = null;
	    path = null;
	}
}
