/*
 * Turns MotionEvents into transforms measured from the start of the gesture. Each event is first
 * reduced to a TouchPoint from up to two pointers. A down, or any event while nothing is held,
 * asks the listener for an object, and on a hit reads its transform into start and keeps the
 * TouchPoint as anchor. Later moves apply the finger change since the anchor to start and send the
 * result through writeTransform. A change in finger count re-anchors, and up or cancel releases
 * the object.
 */
package com.telmeLix.helpers;

import android.view.MotionEvent;

/**
 * Multi-touch controller of the editing views. The finger that goes down picks an object through
 * the listener; one finger then drags it, two fingers scale it by the change of their distance
 * (or per axis by the change of their horizontal and vertical spans) and turn it by the change of
 * the angle between them. Each move hands the object its new transform through the listener.
 * Angles are in radians.
 */
public class GestureHandler<T>
{
	/** Spans below this many pixels count as this, so two close fingers do not blow up a scale. */
	private static final float MIN_SPAN = 30f;

	private GestureListener<T> listener;
	/**
	 * The object being moved, or null while no finger has hit one.
	 */
	private T selected;
	/**
	 * current is the fingers now and anchor the fingers when start was read; start is the object's
	 * transform at that moment, and event is reused for every move.
	 */
	private TouchPoint current = new TouchPoint();
	private TouchPoint anchor = new TouchPoint();
	private GestureEvent start = new GestureEvent();
	private GestureEvent event = new GestureEvent();

	public GestureHandler(GestureListener<T> listener)
	{
		this.listener = listener;
	}

	/**
	 * Always takes the event, so a touch that missed every object keeps trying to pick one for
	 * the rest of the gesture.
	 */
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		// On POINTER_UP the lifting finger is still in the event, so it is skipped and the
		// readings match the fingers that stay down.
		readPointers(ev, action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			// Release is reported only when an object was held, so a gesture that never picked
			// anything sends no null selection.
			if (selected != null)
			{
				selected = null;
				listener.selectObject(null, current);
			}
		}
		else if (selected == null || action == MotionEvent.ACTION_DOWN)
		{
			// A miss returns null, and the next event tries again with the fingers' new position.
			selected = listener.findObjectAt(current);
			if (selected != null)
			{
				listener.selectObject(selected, current);
				anchor();
			}
		}
		else if (current.count != anchor.count)
		{
			// a finger went down or up: go on from where the object is now
			anchor();
		}
		else
		{
			move();
		}
		return true;
	}

	private void anchor()
	{
		listener.readTransform(selected, start);
		anchor.set(current);
	}

	private void move()
	{
		// With one finger, scale, per-axis scale and angle keep their start values, so the object
		// only moves.
		float scale = start.scale, scaleX = start.scaleX, scaleY = start.scaleY, angle = start.angle;
		if (current.count > 1)
		{
			if (start.hasScale)
				scale *= current.span / anchor.span;
			if (start.hasScaleXY)
			{
				// Each axis uses its own span. Fingers side by side have a vertical span of 30
				// (MIN_SPAN); if they move to 60px apart vertically, scaleY doubles.
				scaleX *= current.spanX / anchor.spanX;
				scaleY *= current.spanY / anchor.spanY;
			}
			if (start.hasAngle)
				angle += current.angle - anchor.angle;
		}
		// The object moves by the midpoint's travel since the anchor; the flags pass through from
		// the start transform unchanged.
		event.set(start.x + current.x - anchor.x, start.y + current.y - anchor.y, start.hasScale, scale,
				start.hasScaleXY, scaleX, scaleY, start.hasAngle, angle);
		listener.writeTransform(selected, event, current);
	}

	/**
	 * Reads the first two pointers that stay down (skipping the one going up): their midpoint,
	 * distance, spans and angle.
	 */
	private void readPointers(MotionEvent ev, int skip)
	{
		float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
		int n = 0;
		// Pointers are read in index order and at most two are used, so a third finger does not
		// change the gesture.
		for (int i = 0; i < ev.getPointerCount() && n < 2; i++)
		{
			if (i == skip)
				continue;
			if (n++ == 0)
			{
				x0 = ev.getX(i);
				y0 = ev.getY(i);
			}
			else
			{
				x1 = ev.getX(i);
				y1 = ev.getY(i);
			}
		}
		current.count = n;
		// With a single finger the pair collapses onto it: the midpoint is that finger, the spans
		// fall to MIN_SPAN and the angle is 0.
		if (n < 2)
		{
			x1 = x0;
			y1 = y0;
		}
		current.x = (x0 + x1) / 2;
		current.y = (y0 + y1) / 2;
		float dx = x1 - x0, dy = y1 - y0;
		current.spanX = Math.max(MIN_SPAN, Math.abs(dx));
		current.spanY = Math.max(MIN_SPAN, Math.abs(dy));
		current.span = Math.max(MIN_SPAN, (float) Math.sqrt(dx * dx + dy * dy));
		// atan2 of the vector from the first pointer to the second, in radians between -π and π.
		current.angle = (float) Math.atan2(dy, dx);
	}

	/**
	 * The view that owns the objects. selectObject gets null when the last finger goes up.
	 */
	public interface GestureListener<T>
	{
		/**
		 * Returns the object under the point, or null when there is none.
		 */
		T findObjectAt(TouchPoint point);

		void selectObject(T object, TouchPoint point);

		/** Fills the event with the object's current position, scale and angle. */
		void readTransform(T object, GestureEvent event);

		/** Applies the event's transform; false when the object refused it. */
		boolean writeTransform(T object, GestureEvent event, TouchPoint point);
	}

	/**
	 * Position, scale and angle of an object. The flags tell which of uniform scale, per-axis
	 * scale and angle the object lets the fingers change.
	 */
	public static class GestureEvent
	{
		private float x, y, scale, scaleX, scaleY, angle;
		private boolean hasScale, hasScaleXY, hasAngle;

		public void set(float x, float y, boolean hasScale, float scale, boolean hasScaleXY, float scaleX, float scaleY,
				boolean hasAngle, float angle)
		{
			this.x = x;
			this.y = y;
			this.hasScale = hasScale;
			this.scale = scale;
			this.hasScaleXY = hasScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.hasAngle = hasAngle;
			this.angle = angle;
		}

		public float getX()
		{
			return x;
		}

		public float getY()
		{
			return y;
		}

		public float getScale()
		{
			return scale;
		}

		public float getScaleX()
		{
			return scaleX;
		}

		public float getScaleY()
		{
			return scaleY;
		}

		public float getAngle()
		{
			return angle;
		}
	}

	/**
	 * Where the fingers are: one finger's position, or the midpoint of two.
	 */
	public static class TouchPoint
	{
		/**
		 * count is the number of pointers read, from 0 to 2; the other values come from
		 * readPointers.
		 */
		private float x, y, span, spanX, spanY, angle;
		private int count;

		public void set(TouchPoint other)
		{
			x = other.x;
			y = other.y;
			span = other.span;
			spanX = other.spanX;
			spanY = other.spanY;
			angle = other.angle;
			count = other.count;
		}

		public float getX()
		{
			return x;
		}

		public float getY()
		{
			return y;
		}
	}
}
