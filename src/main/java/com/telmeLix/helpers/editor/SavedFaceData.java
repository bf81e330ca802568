/*
 * Records the centre, rotation and face index of one cut face, taken from a FaceImage's geometry
 * when the selection ends. EditorState keeps these records in swapped order, and the swap screen
 * draws faceBitmaps[i] at savedFaces[i] with that record's rotation.
 */
package com.telmeLix.helpers.editor;

/**
 * Where one face sat on the photo when it was cut out in SelectFacesActivity, in the face area's
 * pixels. The swap screen puts another face there, turned like this one and scaled to its size.
 */
public class SavedFaceData
{
	/** Centre of the face. */
	public float x, y;
	/** Turn of the face, in radians. */
	public float rotation;
	/** Which face this was: its index in EditorState.faceBitmaps. */
	public int faceIndex;

	/**
	 * Takes the geometry of a FaceArea.FaceImage: its size, centre, scales, rotation and box. The
	 * swap screen needs only the centre, the rotation and the index; the size comes from the cut
	 * face itself.
	 */
	public SavedFaceData(int width, int height, float centerX, float centerY, float widthScale, float heightScale, float rotation,
			float left, float right, float top, float bottom, int faceIndex)
	{
		this.x = centerX;
		this.y = centerY;
		this.rotation = rotation;
		this.faceIndex = faceIndex;
	}
}
