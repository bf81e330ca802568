/*
 * Lets the user arrange the cut-out faces on the photo before the editor opens. onCreate sizes the
 * zoomable container to the selection screen's face area and puts the photo behind SwapFaceArea.
 * It then calls placeFaces, which adds faceBitmaps[i] at savedFaces[i] while shuffling is set.
 * Shuffle has the selection activity deal new places and then places the faces again. Next renders
 * the area into EditorState.currentBitmap, records this activity in AppState and opens
 * FaceSwapEditorActivity.
 */
package com.telmeLix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.CmsBaseActivity;
import com.telmeLix.customComponents.DoubleTapRelativeLayout;
import com.telmeLix.customComponents.FaceArea;
import com.telmeLix.customComponents.SwapFaceArea;
import com.telmeLix.helpers.editor.EditorState;
import com.telmeLix.helpers.session.AppState;

/**
 * Second face swap screen. SelectFacesActivity has cut the faces out and already swapped their
 * places in EditorState.savedFaces; here each face is put onto the place of another one, turned and
 * scaled like the face it covers. The user moves, scales and turns them, double taps to zoom (the
 * zoom tutorial shows once), and can shuffle them again. Next hands the swapped photo to
 * FaceSwapEditorActivity.
 */
public class SwapFacesActivity extends CmsBaseActivity
{
	/**
	 * Set while the faces are put in place, so SwapFaceArea places a face even at a scale past its
	 * limits.
	 */
	public boolean shuffling;

	/**
	 * Draws swapFaceArea zoomed; it is registered as the area's listener in onCreate, so zoom
	 * changes from the area reach it.
	 */
	DoubleTapRelativeLayout container;
	SwapFaceArea swapFaceArea;

	/**
	 * Shared by the three footer buttons and dispatched by view id; an id not listed here does
	 * nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.back:
					finish();
					break;

				case R.id.shuffle:
					shuffleFaces();
					break;

				case R.id.next:
					// Runs before the editor starts, so currentBitmap holds the arrangement as it
					// is at the moment Next is pressed.
					saveResult();
					AppState.getInstance().swapFacesActivity = SwapFacesActivity.this;
					startActivity(new Intent(SwapFacesActivity.this, FaceSwapEditorActivity.class));
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swap_faces);

		container = (DoubleTapRelativeLayout) findViewById(R.id.container);
		swapFaceArea = (SwapFaceArea) findViewById(R.id.swapFaceArea);
		swapFaceArea.setEditorActivity(this);
		// The container becomes the area's SwapFaceListener, so each transform the area reports
		// redraws it through onTransformChanged.
		swapFaceArea.setListener(container);

		// Drawables are looked up by name at run time; getIdentifier returns 0 for a name that
		// does not exist.
		findViewById(R.id.footer).setBackgroundResource(getResources().getIdentifier("main_footer", "drawable", getPackageName()));
		bindButton(R.id.back, "back_btn");
		bindButton(R.id.shuffle, "face_shuffle");
		bindButton(R.id.next, "save_and_continue");

		// The saved places are in the face area of the selection screen, so this area takes its
		// size and the same photo behind it.
		FaceArea faceArea = EditorState.getInstance().activity.faceArea;
		// Needs the selection screen's activity still alive and its face area already laid out;
		// otherwise the size taken here is zero.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(faceArea.getWidth(), faceArea.getHeight());
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(params);
		swapFaceArea.setBackground(new BitmapDrawable(getResources(), EditorState.getInstance().photoBitmap));

		placeFaces();
	}

	/**
	 * Gives a footer button its image, looked up by drawable name, and the shared click listener.
	 */
	private void bindButton(int id, String drawableName)
	{
		ImageView button = (ImageView) findViewById(id);
		button.setImageResource(getResources().getIdentifier(drawableName, "drawable", getPackageName()));
		button.setOnClickListener(clickListener);
	}

	/**
	 * Puts face i onto the place savedFaces[i] describes.
	 */
	private void placeFaces()
	{
		shuffling = true;
		// Old faces are removed first, so calling this again after a shuffle does not stack a
		// second set on the area.
		swapFaceArea.clearImages();
		// The same index reads both lists, so faceBitmaps must hold at least as many entries as
		// savedFaces.
		for (int i = 0; i < EditorState.getInstance().savedFaces.size(); i++)
		{
			swapFaceArea.addImage(EditorState.getInstance().faceBitmaps.get(i), EditorState.getInstance().savedFaces.get(i));
		}
		shuffling = false;
	}

	/**
	 * Deals the places out anew as the selection screen does, so that no face is on its own place
	 * (with two faces that is the swap they already have), and puts the faces there again.
	 */
	private void shuffleFaces()
	{
		// New places must be dealt before placeFaces reads savedFaces, or the faces would land on
		// their old places.
		EditorState.getInstance().activity.shuffleFaces();
		placeFaces();
	}

	/**
	 * Draws the photo with the faces on it, at the area's size and unzoomed, into
	 * EditorState.currentBitmap, where FaceSwapEditorActivity and the filter picker take it from.
	 */
	private void saveResult()
	{
		// Requires the area to be laid out: Bitmap.createBitmap throws for a zero width or height.
		Bitmap result = Bitmap.createBitmap(swapFaceArea.getWidth(), swapFaceArea.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the area itself, not the container, keeps the container's zoom out of the
		// result; draw paints the photo background and then the faces.
		swapFaceArea.draw(new Canvas(result));
		EditorState.getInstance().currentBitmap = result;
	}
}
