/*
 * A plain holder of a frame's drawable id, name parts, fill settings and size. The full
 * constructor fills everything except width and height, which stay 0 until the frame's size in the
 * work area is set. The empty constructor leaves every field zero, false or null.
 */
package com.telmeLix.helpers;

/**
 * A frame or background: its drawable, and for a patterned frame whether the frame image is
 * filled with a tiled pattern (maskId) or a plain colour (fillColor, when maskId is 0). The
 * drawable name is prefix + aspect "W_H_" + index; the size is the frame's in the work area.
 */
public class FrameData {

    /**
     * resourceId, prefix and index have getters only, so only the constructor sets them; name and
     * aspect have setters only.
     */
    private int resourceId;
    private String name;
    private String prefix;
    /**
     * For prefix "frame_", aspect "3_4_" and index 2, the drawable name is "frame_3_4_2".
     */
    private String aspect;
    private int index;
    private boolean hasImage;
    /**
     * 0 selects the plain colour fill instead of a tiled pattern.
     */
    private int maskId;
    /**
     * Read only when maskId is 0.
     */
    private int fillColor;
    /**
     * 0 until setWidth and setHeight store the frame's size in the work area.
     */
    private int width;
    private int height;

    public FrameData() {
    }

    public FrameData(int resourceId, String name, String prefix, String aspect, int index, boolean hasImage, int maskId, int fillColor) {
        this.resourceId = resourceId;
        this.name = name;
        this.prefix = prefix;
        this.aspect = aspect;
        this.index = index;
        this.hasImage = hasImage;
        this.maskId = maskId;
        this.fillColor = fillColor;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setAspect(String aspect) {
        this.aspect = aspect;
    }

    public int getIndex() {
        return index;
    }

    /**
     * True when the frame image is drawn filled with the pattern or colour; false shows the
     * drawable as it is.
     */
    public boolean hasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public int getMaskId() {
        return maskId;
    }

    public void setMaskId(int maskId) {
        this.maskId = maskId;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
