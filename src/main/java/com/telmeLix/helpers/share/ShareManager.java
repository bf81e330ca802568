/*
 * Shares one image through an ACTION_SEND intent. setContent stores the activity, bitmap and
 * texts; share writes the bitmap to the media store and starts either a named app or the chooser.
 * The sharing flag blocks repeated taps until reset is called when the screen returns. The
 * listener hears true as soon as the share app is started, while the share's own outcome comes
 * back to the activity's onActivityResult under the two request codes.
 */
package com.telmeLix.helpers.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Shares the finished image, with a message and link, to one of the given apps or through the
 * system chooser, and tells the activity (when it is a ShareListener) how it went.
 */
public class ShareManager {

    public interface ShareListener {
        void onShareFinished(boolean status, String link);
    }

    /** Request code when a named app is asked to share. */
    private static final int REQUEST_APP = 100;
    /** Request code when the user picks the app in the chooser. */
    private static final int REQUEST_CHOOSER = 8000;

    private static ShareManager instance;

    /**
     * Kept until the next setContent; share needs setContent to have been called first.
     */
    private Activity activity;
    private Bitmap bitmap;
    private String link;
    private String message;
    private String title;
    /** Set while a share app is opening, so further taps do nothing until reset(). */
    private boolean sharing;

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public void setContent(Activity activity, Bitmap bitmap, String link, String message, String title) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.link = link;
        this.message = message;
        this.title = title;
    }

    /**
     * Sends the image as a media store content uri in ACTION_SEND to the first of packages that is
     * installed; with no packages the user picks the app in a chooser. The listener hears false
     * when the image cannot be stored or none of the apps is installed.
     */
    public void share(String[] packages) {
        if (sharing) {
            return;
        }
        // Each call adds a new image to the media store; insertImage gives null when the image
        // cannot be stored.
        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, message);
        if (uri == null) {
            finished(false);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The message and the link go in one text, separated by a space.
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);

        if (packages.length == 0) {
            // Set before starting, so a second tap during the switch does nothing.
            sharing = true;
            activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CHOOSER);
            finished(true);
            return;
        }
        for (String packageName : packages) {
            // Tries each candidate in turn: with {"a", "b"} and only b installed, resolveActivity
            // is null for a, and the intent goes to b.
            intent.setPackage(packageName);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                sharing = true;
                activity.startActivityForResult(intent, REQUEST_APP);
                finished(true);
                return;
            }
        }
        // On failure sharing stays false, so the user can tap again at once.
        finished(false);
    }

    /**
     * Called when the screen is back in front: the next tap may share again.
     */
    public void reset() {
        sharing = false;
    }

    private void finished(boolean status) {
        // An activity that is not a ShareListener is told nothing.
        if (activity instanceof ShareListener) {
            ((ShareListener) activity).onShareFinished(status, link);
        }
    }
}
