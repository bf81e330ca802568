// Stand-in for me.crosswall.photo.pick.a.b.b_2 (obfuscated name kept as the galleries use it) of the
// app maker's customised photo picker (no public artifact): told which built-in cell was tapped.
// The picker (views.CustomPickPhotoView) calls it on the Activity it lives in.
package me.crosswall.photo.pick.a.b;

public interface b_2 {

    /** The built-in cell at this index (in the order given to CustomPickPhotoView.a(list)) was tapped. */
    void c(int index);
}
