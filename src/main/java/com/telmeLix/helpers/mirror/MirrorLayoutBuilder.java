/*
 * Builds and drives a set of masked image tiles inside a RelativeLayout. addMirrors clears the
 * layout and picks a split by mirrorMode. For each tile it has MaskShapeFactory make a shape, then
 * createMirrorLayout wraps that mask, a copy of the content bitmap and a per-tile mode into a
 * positioned MaskableFrameLayout. Pan offsets are kept per mirror index in mirrorXs/mirrorYs: they
 * are saved from the outgoing layout and loaded into new tiles using the AppState counts. The
 * touch listener clamps each event to the view and passes the same down, move and up positions to
 * every tile.
 */
package com.telmeLix.helpers.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.helpers.session.AppState;

public class MirrorLayoutBuilder {
	/**
	 * Static, so one flag is shared by all instances; addMirrors sets it true before clearing the
	 * layout and false after the switch.
	 */
	public static boolean isBuilding = false;
	Context context;
	/**
	 * Last touch position, clamped to the touched view. The listener writes it before dispatching
	 * and the apply methods read it, so calling them directly uses whatever position was stored
	 * last.
	 */
	float touchX, touchY;
	/**
	 * Saved pan offsets, one slot per mirror index (an AppState count minus one). They are
	 * allocated lazily in addMirrors, with length taken from the numOfMirrors string resource, and
	 * set back to null by release().
	 */
	float[] mirrorXs;
	float[] mirrorYs;
	/**
	 * Must be set on a RelativeLayout whose children are all MaskableFrameLayout tiles, because
	 * both v and each child are cast without checks.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Clamps to [0, width]: on a 500-pixel-wide view an x of -12 becomes 0 and 530 becomes
			// 500, so tiles never get points outside the view.
			touchX = event.getX() < 0 ? 0 : event.getX() > v.getWidth() ? v.getWidth() : event.getX();
			touchY = event.getY() < 0 ? 0 : event.getY() > v.getHeight() ? v.getHeight() : event.getY();

		    // Only down, move and up are handled; cancel and extra-pointer actions still update
		    // touchX/touchY but reach no tile.
		    switch (event.getActionMasked()) {
		    case MotionEvent.ACTION_MOVE:
		    	applyTouchMove((RelativeLayout)v);
		        break;
		    case MotionEvent.ACTION_DOWN:
		    	applyTouchDown((RelativeLayout)v);
		        break;
		    case MotionEvent.ACTION_UP:
		    	applyTouchUp((RelativeLayout)v);
		        break;
		    }
			// Returning true consumes the down event, which Android requires before it sends the
			// following move and up events to this listener.
			return true;
		}
	};
	/**
	 * createMirrorLayout wraps whatever this factory's bitmap field holds at call time, so each
	 * switch case calls a make method before adding the tiles meant to use that shape.
	 */
	MaskShapeFactory maskGenerator;

	public MirrorLayoutBuilder(Context context){
		this.context = context;
		maskGenerator = new MaskShapeFactory();
	}

	/**
	 * Recursively frees bitmaps under view, children first, and then empties each ViewGroup. An
	 * ImageView's drawable is cast to BitmapDrawable without a check, so any other drawable type
	 * there throws ClassCastException. Clearing the background callback stops the drawable from
	 * holding a reference to the view.
	 */
	protected void clearView(View view){
		if(view instanceof MaskableFrameLayout){
			((MaskableFrameLayout)view).recycleBitmaps();
		}
		if(view instanceof ImageView && ((ImageView)view).getDrawable()!=null)
			((BitmapDrawable)((ImageView)view).getDrawable()).getBitmap().recycle();
		if(view.getBackground()!=null)
			view.getBackground().setCallback(null);
		if(view instanceof ViewGroup){
			for(int i=0; i<((ViewGroup)view).getChildCount(); i++)
				clearView(((ViewGroup)view).getChildAt(i));
			// AdapterView throws UnsupportedOperationException from removeAllViews, so its
			// children are freed but not removed.
			if(!(view instanceof AdapterView))
				((ViewGroup)view).removeAllViews();
		}
		
	}

       /**
        * Rebuilds layout for a mirrorMode from 1 to 28, using w by h as the total area. Any other
        * mode, or a w or h of zero or less, leaves the layout cleared and empty. Each tile gets
        * its own copy of content, so the bitmap passed in stays with the caller; a null content
        * gives tiles with no content.
        */
       public void addMirrors(RelativeLayout layout, int mirrorMode, Bitmap content, int w, int h){
           if (mirrorXs == null) {
               // Integer.valueOf throws NumberFormatException if the resource is not a decimal
               // integer; once created, the arrays are reused across rebuilds until release().
               mirrorXs = new float[Integer.valueOf(context.getString(R.string.numOfMirrors))];
               mirrorYs = new float[Integer.valueOf(context.getString(R.string.numOfMirrors))];
           }
		isBuilding = true;
                // keep the pan offset of the layout that is about to be replaced
                try {
                    // Only the first child is read, so the first tile's pan stands for the whole
                    // outgoing set. An empty layout, a first child that is not a tile, or a
                    // previousMirrorCount outside 1..numOfMirrors throws here and is caught, so
                    // the rebuild still goes ahead. Example: previousMirrorCount 3 and mirrorCount
                    // 5 store into slot 2 and load the new tiles from slot 4, which stays zero
                    // until a set at that index has been saved.
                    mirrorXs[AppState.previousMirrorCount - 1] = ((MaskableFrameLayout)layout.getChildAt(0)).panX;
                    mirrorYs[AppState.previousMirrorCount - 1] = ((MaskableFrameLayout)layout.getChildAt(0)).panY;
                } catch (Exception e) {
                    e.printStackTrace();
                }

		// Must come after the pan is read above, because it removes the tiles that hold it.
		clearView(layout);
		if(w>0&&h>0)
        switch(mirrorMode){
			// The last argument, from 1 to 4, is passed unchanged to each tile's mirrorMode. Sizes
			// and offsets use integer division, so they can fall short of w or h by a pixel or
			// two.
			case 1:
				 maskGenerator.makeRectangle(w/2, h);
				layout.addView(createMirrorLayout(w/2, h, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h, new int[]{w/2, 0, 0, 0}, content, 3));
				break;

			case 2:
				maskGenerator.makeRectangle(w, h/2);
				layout.addView(createMirrorLayout(w, h/2, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/2, new int[]{0, h/2, 0, 0}, content, 2));
				break;

			// With w=1081, w/3 is 360, so the three columns sit at 0, 360 and 720 and end at 1080,
			// leaving the last pixel column uncovered.
			case 3:
				maskGenerator.makeRectangle(w/3, h);
				layout.addView(createMirrorLayout(w/3, h, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h, new int[]{w/3, 0, 0, 0}, content, 3));
				layout.addView(createMirrorLayout(w/3, h, new int[]{w*2/3, 0, 0, 0}, content, 1));
				break;

			case 4:
       			maskGenerator.makeRectangle(w/3, h);
				layout.addView(createMirrorLayout(w/3, h, new int[]{0, 0, 0, 0}, content, 3));
				layout.addView(createMirrorLayout(w/3, h, new int[]{w/3, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h, new int[]{w*2/3, 0, 0, 0}, content, 3));
				break;

			case 5:
			maskGenerator.makeRectangle(w, h/3);
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, h/3, 0, 0}, content, 2));
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, h*2/3, 0, 0}, content, 1));
				break;

			case 6:
    			maskGenerator.makeRectangle(w, h/3);
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, 0, 0, 0}, content, 2));
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, h/3, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, h*2/3, 0, 0}, content, 2));
				break;

			case 7:
				maskGenerator.makeRectangle(w/4, h);
				layout.addView(createMirrorLayout(w/4, h, new int[]{0, 0, 0, 0}, content, 1));
				// The extra pixel closes a rounding gap. For w=1002, w/4 is 250 and w/2 is 501, so
				// this tile spans 250 to 501 and meets the next one. The fourth tile starts at
				// w*3/4=751 and ends at 1001.
				layout.addView(createMirrorLayout(w/4+1, h, new int[]{w/4, 0, 0, 0}, content, 3));
				layout.addView(createMirrorLayout(w/4, h, new int[]{w/2, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/4, h, new int[]{w*3/4, 0, 0, 0}, content, 3));
				break;

			case 8:
				 maskGenerator.makeRectangle(w/4, h);
				layout.addView(createMirrorLayout(w/4, h, new int[]{0, 0, 0, 0}, content, 3));
				layout.addView(createMirrorLayout(w/4+1, h, new int[]{w/4, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/4, h, new int[]{w/2, 0, 0, 0}, content, 3));
				layout.addView(createMirrorLayout(w/4, h, new int[]{w*3/4, 0, 0, 0}, content, 1));
				break;

			case 9:
				maskGenerator.makeRectangle(w, h/4);
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, 0, 0, 0}, content, 2));
				// The same one-pixel widening as the column cases, applied here to the second
				// row's height.
				layout.addView(createMirrorLayout(w, h/4+1, new int[]{0, h/4, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, h/2, 0, 0}, content, 2));
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, h*3/4, 0, 0}, content, 1));
				break;

			case 10:
				maskGenerator.makeRectangle(w, h/4);
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/4+1, new int[]{0, h/4, 0, 0}, content, 2));
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, h/2, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, h*3/4, 0, 0}, content, 2));
				break;

			case 11:
				maskGenerator.makeRectangle(w/2, h/2);
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/2, 0, 0, 0}, content, 3));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{0, h/2, 0, 0}, content, 2));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/2, h/2, 0, 0}, content, 4));
				break;

			case 12:
				// All nine tiles share one mask, since no make call occurs between them; only
				// their modes and offsets differ.
				maskGenerator.makeRectangle(w/3, h/3);
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{0, 0, 0, 0}, content, 2));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w/3, 0, 0, 0}, content, 4));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w*2/3, 0, 0, 0}, content, 2));

				layout.addView(createMirrorLayout(w/3, h/3, new int[]{0, h/3, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w/3, h/3, 0, 0}, content, 3));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w*2/3, h/3, 0, 0}, content, 1));

				layout.addView(createMirrorLayout(w/3, h/3, new int[]{0, h*2/3, 0, 0}, content, 2));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w/3, h*2/3, 0, 0}, content, 4));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w*2/3, h*2/3, 0, 0}, content, 2));
				break;

			case 13:
				// The full-size tile is added first, so it is drawn beneath the two quarter tiles
				// added later. The second make call must come between them so that only the
				// quarter tiles get the smaller shape.
				maskGenerator.makeRectangle(w, h);
				layout.addView(createMirrorLayout(w, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeRectangle(w/2, h/2);
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{0, h/2, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/2, 0, 0, 0}, content, 1));
				break;
			
			case 14:
				maskGenerator.makeRectangle(w, h);
				layout.addView(createMirrorLayout(w, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeRectangle(w/2, h/2);
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/2, h/2, 0, 0}, content, 1));
				break;

			case 15:
				maskGenerator.makeRectangle(w, h);
				layout.addView(createMirrorLayout(w, h, new int[]{0, 0, 0, 0}, content, 1));
				// Same placement as case 13, but the two quarter tiles use a circle mask.
				maskGenerator.makeCircle(w/2, h/2);
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{0, h/2, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/2, 0, 0, 0}, content, 1));
				break;
			
			case 16:
				maskGenerator.makeRectangle(w, h);
				layout.addView(createMirrorLayout(w, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeCircle(w/2, h/2);
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/2, h/2, 0, 0}, content, 1));
				break;
			
			case 17:
				// Three masks, each made just before its own tile: a full-size tile, then left and
				// right half-width tiles.
				maskGenerator.makeTriangleUp(w, h);
				layout.addView(createMirrorLayout(w, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeTriangleTopLeft(w/2, h);
				layout.addView(createMirrorLayout(w/2, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeTriangleTopRight(w/2, h);
				layout.addView(createMirrorLayout(w/2, h, new int[]{w/2, 0, 0, 0}, content, 3));
				break;
			
			case 18:
				maskGenerator.makeTriangleDown(w, h);
				layout.addView(createMirrorLayout(w, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeTriangleBottomLeft(w/2, h);
				layout.addView(createMirrorLayout(w/2, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeTriangleBottomRight(w/2, h);
				layout.addView(createMirrorLayout(w/2, h, new int[]{w/2, 0, 0, 0}, content, 3));
				break;

			case 19:
				maskGenerator.makeRectangle(w/2, h);
				layout.addView(createMirrorLayout(w/2, h, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h, new int[]{w/2, 0, 0, 0}, content, 1));
				break;

			case 20:
				maskGenerator.makeRectangle(w, h/2);
				layout.addView(createMirrorLayout(w, h/2, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/2, new int[]{0, h/2, 0, 0}, content, 1));
				break;

			case 21:
				maskGenerator.makeRectangle(w/3, h);
				layout.addView(createMirrorLayout(w/3, h, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h, new int[]{w/3, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h, new int[]{w*2/3, 0, 0, 0}, content, 1));
				break;	

			case 22:
				maskGenerator.makeRectangle(w, h/3);
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, h/3, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/3, new int[]{0, h*2/3, 0, 0}, content, 1));
				break;

			case 23:
				maskGenerator.makeRectangle(w/4, h);
				layout.addView(createMirrorLayout(w/4, h, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/4+1, h, new int[]{w/4, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/4, h, new int[]{w/2, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/4, h, new int[]{w*3/4, 0, 0, 0}, content, 1));
				break;

			case 24:
				maskGenerator.makeRectangle(w, h/4);
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, h/4, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, h/2, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w, h/4, new int[]{0, h*3/4, 0, 0}, content, 1));
				break;

			case 25:
				maskGenerator.makeRectangle(w/2, h/2);
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/2, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{0, h/2, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/2, h/2, 0, 0}, content, 1));
				break;

			case 26:
				maskGenerator.makeRectangle(w/3, h/3);
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{0, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w/3, 0, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w*2/3, 0, 0, 0}, content, 1));

				layout.addView(createMirrorLayout(w/3, h/3, new int[]{0, h/3, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w/3, h/3, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w*2/3, h/3, 0, 0}, content, 1));

				layout.addView(createMirrorLayout(w/3, h/3, new int[]{0, h*2/3, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w/3, h*2/3, 0, 0}, content, 1));
				layout.addView(createMirrorLayout(w/3, h/3, new int[]{w*2/3, h*2/3, 0, 0}, content, 1));
				break;

			case 27:
				maskGenerator.makeRectangle(w, h);
				layout.addView(createMirrorLayout(w, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeCircle(w/2, h/2);
				// The offset w/4, h/4 centres the half-size tile: with w=800 and h=600 it sits at
				// 200,150 and spans 400 by 300.
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/4, h/4, 0, 0}, content, 1));
				break;

			case 28:
				maskGenerator.makeRectangle(w, h);
				layout.addView(createMirrorLayout(w, h, new int[]{0, 0, 0, 0}, content, 1));
				maskGenerator.makeTriangleUp(w/2, h/2);
				layout.addView(createMirrorLayout(w/2, h/2, new int[]{w/4, h/4, 0, 0}, content, 1));
				break;
			default:break;
		}
		isBuilding = false;
	}

	/**
	 * Builds one tile of w by h, placed inside a RelativeLayout by the four margins (every case in
	 * addMirrors passes 0 for right and bottom). The mask is a BitmapDrawable over the factory's
	 * current bitmap, and a MATCH_PARENT ImageView child is added. The tile's pan is loaded from
	 * the slot for AppState.mirrorCount.
	 */
	public MaskableFrameLayout createMirrorLayout( int w, int h, int[] margins, Bitmap content, int mode){
		MaskableFrameLayout layout = new MaskableFrameLayout(context);
		layout.setMask(new BitmapDrawable(context.getResources(), maskGenerator.bitmap));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.setMargins(margins[0], margins[1], margins[2], margins[3]);
		layout.setLayoutParams(params);
		ImageView view = new ImageView(context);
		view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(view);
		layout.mirrorMode = mode;
		// The copy is mutable and keeps the source's config; when content is null, the tile's
		// content field is not set.
		if(content!=null)
			layout.content = content.copy(content.getConfig(), true);
		// Indexes are 1-based from AppState, so mirrorCount must be between 1 and numOfMirrors.
		// The arrays must already exist, which addMirrors ensures and release() undoes.
		layout.panX = mirrorXs[AppState.mirrorCount - 1];
		layout.panY = mirrorYs[AppState.mirrorCount - 1];
		return layout;
	}

	/**
	 * Asks every tile to lay out again and then re-render its masked image; every child must be a
	 * MaskableFrameLayout.
	 */
	public void relayoutMirrors(RelativeLayout layout){
		for(int i=0; i<layout.getChildCount(); i++){
			((MaskableFrameLayout)layout.getChildAt(i)).requestLayout();
			((MaskableFrameLayout)layout.getChildAt(i)).renderMaskedImage();
		}
	}

	/**
	 * Stores the same clamped down position as every tile's lastX/lastY.
	 */
	public void applyTouchDown(RelativeLayout layout){
		for(int i=0; i<layout.getChildCount(); i++){
			((MaskableFrameLayout)layout.getChildAt(i)).lastX = touchX;
			((MaskableFrameLayout)layout.getChildAt(i)).lastY = touchY;
		}
	}

	/**
	 * Each move sets every tile's target, re-renders it and invalidates it so it is redrawn; the
	 * work grows with the tile count, up to nine tiles in cases 12 and 26.
	 */
	public void applyTouchMove(RelativeLayout layout){
		for(int i=0; i<layout.getChildCount(); i++){
			((MaskableFrameLayout)layout.getChildAt(i)).targetX = touchX;
			((MaskableFrameLayout)layout.getChildAt(i)).targetY = touchY;
			((MaskableFrameLayout)layout.getChildAt(i)).renderMaskedImage();
			((MaskableFrameLayout)layout.getChildAt(i)).invalidate();
		}
	}
	
	/**
	 * On release, each tile receives the final clamped position through panBy.
	 */
	public void applyTouchUp(RelativeLayout layout){
		for(int i=0; i<layout.getChildCount(); i++){
			((MaskableFrameLayout)layout.getChildAt(i)).panBy(touchX, touchY);
		}
	}
	
	/**
	 * After this, the next addMirrors allocates fresh arrays, so all saved pan offsets start again
	 * at zero.
	 */
	public void release(){
            if(maskGenerator!=null)
                    maskGenerator.release();
            mirrorXs = null;
            mirrorYs = null;
        }

}
