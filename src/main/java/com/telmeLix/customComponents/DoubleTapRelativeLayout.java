/*
 * Applies a pan-and-zoom transform only to the drawing of its children. onTransformChanged stores
 * the centre point and the factor sent by the face area and redraws. dispatchDraw then moves that
 * point to the middle of the layout and scales around it. Selection events are ignored.
 */
package com.telmeLix.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the face area of a face swap screen (FaceArea or SwapFaceArea) and shows it zoomed when
 * the user double taps a face. Only the drawing is zoomed: touches still arrive in unzoomed
 * coordinates, which the face areas map back themselves while zoomed.
 */
public class DoubleTapRelativeLayout extends RelativeLayout implements FaceArea.Listener, SwapFaceArea.SwapFaceListener
{
	/**
	 * With zoom at 1 the children are drawn as they are and the pan values are not used.
	 */
	private float panX, panY, zoom = 1f;

	public DoubleTapRelativeLayout(Context context)
	{
		super(context);
	}

	public DoubleTapRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The face area sends the point to centre and the zoom factor, or 0, 0 and 1 to zoom out.
	 */
	@Override
	public void onTransformChanged(float panX, float panY, float zoom)
	{
		this.panX = panX;
		this.panY = panY;
		this.zoom = zoom;
		invalidate();
	}

	/**
	 * Nothing to do: only the transform affects this layout.
	 */
	@Override
	public void onImageSelected(int selectedId)
	{
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// save and restore keep the zoom from leaking into anything the layout draws after its
		// children.
		canvas.save();
		if (zoom != 1f)
		{
			// The canvas steps act on points in reverse order. For a 400x600 layout, a pan of
			// (100,150) and a zoom of 2, the point (100,150) goes to (0,0), stays there when
			// scaled, then lands at (200,300), the centre.
			canvas.translate(getWidth() / 2f, getHeight() / 2f);
			canvas.scale(zoom, zoom);
			canvas.translate(-panX, -panY);
		}
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
