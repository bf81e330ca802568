/*
 * Finds the box around a bitmap's mostly opaque pixels (alpha above 127) by scanning it column by
 * column. Each new BoundsFinder replaces the static rects list with an empty one.
 */
package com.telmeLix.helpers.bounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;

public class BoundsFinder {
	
	Context context;
	static public ArrayList<Rect> rects;
	
	public BoundsFinder(Context c)
	{
		context = c;
		rects = new ArrayList<Rect>();
	}
	
	public Rect findBounds(Bitmap bmp)
	{
		int [] area = new int[4];
		
		// The whole bitmap is copied row by row into one int array of width times height.
		int[] pix = new int[bmp.getWidth() * bmp.getHeight()];
	    bmp.getPixels(pix, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

	    int w = bmp.getWidth();
	    int h = bmp.getHeight();
	    
	    boolean empty = true;
	    boolean emptyLine = true;
	    int lastEmptyLine = 1;
	    int top = 0, bottom = 0;
	    int newTop = h, newBottom = 0;
	    
	    //  trovo il left positivo e aggiorno i boundries
	    // The pass runs one column past the last, which counts as empty, so content that reaches
	    // the last column is committed too.
	    for(int i = 0; i <= w; i++){
	    	for(int j = 0; i < w && j < h; j++){
	    		int pixel = pix[j*w+i];
                
	    		int alpha = Color.alpha(pixel);
	    		if(alpha > 127)
	    		{
	    			emptyLine = false;
	    			if(empty)
	    			{
	    				empty = false;
	    				area[0] = i;
	    			}
	    			
	    			if(j < newTop)
	    				newTop = j;
	    			if(j > newBottom)
	    				newBottom = j;
	    		}
	    	}
	    	
	    	// An edge is committed at each empty column that follows content. right is that
	    	// column, exclusive; top and bottom span every opaque pixel seen so far. For example,
	    	// opaque columns 3 to 5 with rows 2 to 7 give Rect(3, 2, 6, 7), and a transparent
	    	// bitmap gives Rect(0, 0, 0, 0).
	    	if(emptyLine && !empty)
	    	{
	    		top = newTop;
	    		bottom = newBottom;
	    		area[1] = top;
	    		
	    		if(lastEmptyLine == 0)
	    			area[2] = i;
	    		
	    		area[3] = bottom;
	    	}
	    	
	    	lastEmptyLine = emptyLine ? 1 : 0;
	    	emptyLine = true;
	    }

		return new Rect(area[0], area[1], area[2], area[3]);
	}
}
