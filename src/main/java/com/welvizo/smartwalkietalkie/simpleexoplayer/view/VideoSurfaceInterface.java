package com.welvizo.smartwalkietalkie.simpleexoplayer.view;

/** Interface defining video view used by the player. */
public interface VideoSurfaceInterface {
    /**
     * Sets the aspect ratio.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    void setVideoWidthHeightRatio(float widthHeightRatio);
}
