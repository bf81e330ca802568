/*
 * Prepares a canvas for drawing content into an output bitmap. Types 1 and 2 only translate, by x
 * or by y. Types 3 to 8 also set the caller's matrix to a vertical, horizontal or double flip, and
 * any other type leaves the canvas untouched. A flip about the origin moves the image to negative
 * coordinates, so those cases add the content width or height to the translation to bring it back.
 */
package com.telmeLix.helpers.mirror;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class MirrorTransform 
{	
	// Creates a canvas on the output bitmap, translated (and the matrix flipped) for the given transform type
	public Canvas createMirrorCanvas ( int transformType, float x, float y, Matrix matrix, Bitmap output, float contentWidth, float contentHeight )
	{
	    Canvas canvas = new Canvas(output);
	    
		switch ( transformType )
		{
			default:
				
			break;
		
			case 1:
	
				canvas.translate(x,0);
				
			break;
			
			case 2:
			
				canvas.translate(0,y);

			break;
		
			case 3:
			
			matrix.setScale ( 1 ,-1 );
			// Example: a scaled height of 300 flips the image to span -300 to 0, so translating by
			// y + 300 puts it at y to y + 300.
			canvas.translate( x, y + contentHeight );
			
			break;
		
			case 4:
			
			matrix.setScale ( 1 , -1);
			canvas.translate(0,-y+contentHeight);

			break;
		
			case 5:

			matrix.setScale ( -1 , 1);
			canvas.translate(-x + contentWidth,0);

			break;

			case 6:
			
			matrix.setScale ( -1 , 1);
			canvas.translate(contentWidth, -y);

			break;
			
			case 7:
			
			matrix.setScale ( -1 , -1);
			canvas.translate( x + contentWidth,contentHeight);

			break;
			
			case 8:
			
			matrix.setScale (-1, -1);
			canvas.translate(contentWidth,y+contentHeight);

			break;
		}
		
		return canvas;
	}
}
