// Stand-in for the listener of the app maker's customised photo picker (no public artifact) that
// is told which pre-installed cell was tapped. The picker (views.CustomPickPhotoView) calls it on
// the Activity it lives in.
package me.crosswall.photo.pick.ui.listener;

public interface PreInstalledItemListener {

    /** The pre-installed cell at this index (in the order given to CustomPickPhotoView.setPreInstalledItems) was tapped. */
    void onPreInstalledItemClick(int index);
}
