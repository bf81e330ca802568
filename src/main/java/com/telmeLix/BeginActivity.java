/*
 * Serves as the launch screen. It chooses between two start activities based on a string resource,
 * passes along the path of an image shared to the app, and then finishes itself.
 */
package com.telmeLix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.ImageColumns;

import com.Love.Text.Photo.Booth.Studio.R;
import com.facebook.ads.AdSettings;

public class BeginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_begin);

        // Registers two fixed identifiers as test devices with the ad SDK before any ads load.
        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");
        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
		
		Intent recIntent = getIntent();
		String action = recIntent.getAction();
		String type = recIntent.getType();
		Intent intent;
		
		// The comparison with "YES" is exact and case-sensitive, so any other resource value opens
		// OldStartActivity.
		if (getString(R.string.newStartActivity).equals("YES")) {
			intent = new Intent(BeginActivity.this, NewStartActivity.class);
		} else {
			intent = new Intent(BeginActivity.this, OldStartActivity.class);
		}
		
		// Only ACTION_SEND with an image MIME type and a non-null stream extra adds the
		// "path_share" extra.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				Uri uri = recIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) { 
					intent.putExtra("path_share", resolvePath(uri));
				}
			}
		}

		startActivity(intent);
		finish();
	}
	
	/**
	 * A null cursor falls back to the Uri's path. If the DATA column is missing, the whole Uri
	 * string is used instead. An exception leaves the empty string as the result.
	 */
	private String resolvePath(Uri imageUri) {
	    String imagePath = "";
	    Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);        
	    if (cursor == null) {
	    	imagePath = imageUri.getPath();
	    } else {
	        cursor.moveToFirst();
	        int idx = cursor.getColumnIndex(ImageColumns.DATA);
	        if (idx!=-1) {
	            try {
	            	imagePath = cursor.getString(idx);
				} catch (Exception e) { }
	        } else {
	            try {
	            	imagePath = imageUri.toString();
				} catch (Exception e) { }
	        }
	    }
	    // The cursor is closed on every branch that opened it, before returning.
	    if(cursor != null) cursor.close();
	    
	    return imagePath;
	}

}
