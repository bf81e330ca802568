package com.telmeLix.helpers.pip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.telmeLix.helpers.BitmapLoader;

public class PipImageBounds
{
	public int[] bounds = new int[4];
	public Bitmap bitmap;

	public int padding;
	public int thumbSize;
	Context context;
	float density;

	public PipImageBounds(Context context, int thumbSize, int padding,float density)
	{
		this.context = context;
		this.thumbSize = thumbSize;
		this.padding = padding;
		this.density=density;
	}
	
	public int[] detectBounds(int thumb)
	{
		// load image
			
		bitmap = BitmapLoader.decodeSampledResource(context.getResources(), thumb, (int) ((125 * density) + 0.5f), (int) ((125 * density) + 0.5f));
		
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		// The top bound starts at padding, so it can only be lowered, never raised above padding.
		int minY = padding;
		// grab all pixels in one go
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		
		int maxY = 0;
		boolean emptyColumn = true, lastEmptyColumn = true, contentFound = false;
		bounds = new int[4];
		
		// The pass runs one column past the last, which counts as empty, so content that reaches
		// the last column is written too.
		for(int x = 0; x <= w; x++)	
		{
			emptyColumn = true;
			
			for(int y = 0; x < w && y < h; y++)	
			{
				// A pixel counts as content only when its alpha is above 127, more than half
				// opaque.
				if(Color.alpha(pixels[(y + x * h)]) > 0x7f)
				{
					// column is not empty
					emptyColumn = false;

					// left bound
					if(contentFound == false)
					{
						bounds[0] = x;
						contentFound = true;
					}
					
					// top bound
					if(y < minY)
					{
						minY = y;
					}
					
					// bottom bound
					if(y > maxY)
					{
						maxY = y;
						emptyColumn = false;
					}
				}
			}
			
			// Bounds are written at each empty column after content starts; the right bound is
			// taken only at the first empty column after content. Each call starts from a new
			// array, so an image with no content gives all zeros.
			if(emptyColumn == true && contentFound == true)
			{
				// final line reached
				bounds[1] = minY;
				
				// right bound
				if(lastEmptyColumn == false)
				{
					bounds[2] = x;
				}
				
				// bottom bound
				bounds[3] = maxY;
			}
			
			lastEmptyColumn = emptyColumn;
		}
		
		return bounds;
	}
}
