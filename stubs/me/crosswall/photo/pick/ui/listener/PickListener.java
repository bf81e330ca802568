// Stand-in for me.crosswall.photo.pick.ui.listener.PickListener of the app maker's customised photo
// picker (no public artifact). The picker (views.CustomPickPhotoView) calls it on the Activity it
// lives in. Each method gets the path of the photo concerned. The stand-in picker calls the
// selection ones; the pick-start/finish/empty/error ones are kept because the galleries implement
// them.
package me.crosswall.photo.pick.ui.listener;

public interface PickListener {

    void onPickStart(String path);

    void onPickFinished();

    void onPickEmpty(String path);

    void onPickError(String path);

    /** A photo was selected. */
    void onSelectionChanged(String path);

    /** A photo was deselected. */
    void onSelectionCleared(String path);

    /** A photo was tapped while the maximum was already selected; it stays unselected. */
    void onMaxSelectionReached(String path);

    /** The selection has just reached the maximum. */
    void onAllSelected(String path);
}
