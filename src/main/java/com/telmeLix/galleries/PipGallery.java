/*
 * Reuses the picker for PipEditorActivity: it hides the info text, removes the grid's bottom
 * padding, sends selections to that editor, and turns off the base screen's auto-submit and
 * OK-button handling on selection changes.
 */
package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.PipEditorActivity;

public class PipGallery extends NewMainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView infoView = (TextView)this.findViewById(R.id.infoTextView);
		infoView.setVisibility(View.GONE);
		pickView.setPadding(0, 0, 0, 0);	
	}
	
	@Override
	protected void returnSelectedImages()
	{
		resultIntent = new Intent(this, PipEditorActivity.class);
		super.returnSelectedImages();
	}

	@Override
	public void onSelectionChanged(String id) 
	{
	}

	@Override
	public void onSelectionCleared(String id) 
	{
		super.onSelectionCleared(id);		
	}

	
	
}
