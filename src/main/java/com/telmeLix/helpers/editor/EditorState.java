/*
 * Keeps one shared face swap session in memory, as a single instance whose public fields the face
 * screens read and write directly. The selection screen fills in the photo, the cut faces and
 * their places; the swap screen reads them and stores its result in currentBitmap. reset drops the
 * session but leaves the tutorial flags and faceBounds as they are.
 */
package com.telmeLix.helpers.editor;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telmeLix.SelectFacesActivity;

import java.util.ArrayList;

/**
 * The face swap session, shared by SelectFacesActivity (which cuts the faces out), SwapFacesActivity
 * (which swaps them on the photo) and FaceSwapEditorActivity (which edits the result).
 */
public class EditorState
{
	private static EditorState instance;

	/** Cleared when the zoom tutorial has been shown once, on either face screen. */
	public boolean showTutorial = true;
	/** Set once the face selection tutorial has been put up. */
	public boolean tutorialShown;
	/** Cleared when FinishActivity gets the result of a share back (requests 8000 and 100). */
	public boolean waitingForResult;

	/** The photo the faces were cut from. */
	public Bitmap photoBitmap;
	/** The cut-out faces, in the order the user placed them; SavedFaceData.faceIndex points here. */
	public ArrayList<Bitmap> faceBitmaps = new ArrayList<Bitmap>();
	/** Where each face sat, in swapped order: savedFaces[i] is the place faceBitmaps[i] moves to. */
	public ArrayList<SavedFaceData> savedFaces = new ArrayList<SavedFaceData>();
	/** The swapped photo that FaceSwapEditorActivity starts from. */
	public Bitmap currentBitmap;
	/** The face selection screen, which sized the area the faces were placed in. */
	public SelectFacesActivity activity;

	/** The box of the visible pixels of the last rotated face crop (left, top, right, bottom). */
	public int[] faceBounds = new int[4];

	public static EditorState getInstance()
	{
		if (instance == null)
		{
			instance = new EditorState();
		}
		return instance;
	}

	/**
	 * Finds the box around the face crop's pixels that are not fully transparent, so the
	 * transparent corners left by the rotation can be cut off. An empty crop gives an empty box.
	 */
	public void setFaceBitmap(Bitmap bitmap)
	{
		// A fresh array on each call, so an earlier box never carries over; null input leaves all
		// zeros.
		faceBounds = new int[4];
		if (bitmap == null)
			return;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Starts inverted (left at w, right at 0) so the first visible pixel sets all four sides.
		int left = w, top = h, right = 0, bottom = 0;
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				if (Color.alpha(pixels[y * w + x]) != 0)
				{
					left = Math.min(left, x);
					top = Math.min(top, y);
					// right and bottom are exclusive: visible pixels only from (1, 1) to (2, 2) in
					// a 4 by 4 crop give {1, 1, 3, 3}.
					right = Math.max(right, x + 1);
					bottom = Math.max(bottom, y + 1);
				}
			}
		}
		// With no visible pixel right stays 0, which is not above left, so the box stays all
		// zeros.
		if (right > left)
			faceBounds = new int[] { left, top, right, bottom };
	}

	/**
	 * Ends the session: the faces, the photo and the result are dropped. The tutorial flags stay,
	 * so each tutorial is shown once per run of the app.
	 */
	public void reset()
	{
		faceBitmaps.clear();
		savedFaces.clear();
		photoBitmap = null;
		currentBitmap = null;
		activity = null;
	}
}
