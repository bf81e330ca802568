// Stand-in for me.crosswall.photo.pick.PickMode of the app maker's customised photo picker (no
// public artifact): whether the picker keeps one photo or several.
package me.crosswall.photo.pick;

public enum PickMode {
    SINGLE, MULTIPLE
}
