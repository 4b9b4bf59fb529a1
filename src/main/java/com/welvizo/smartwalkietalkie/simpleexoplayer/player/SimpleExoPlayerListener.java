/*
 * Callback interface through which a player reports view attachment, surface loss, loading,
 * playback start and finish, errors and playback position.
 */
package com.welvizo.smartwalkietalkie.simpleexoplayer.player;

public interface SimpleExoPlayerListener {
    public void playerViewAttached();
    public void playerSurfaceDestroyedShouldPause();
    public void playerStartPlaying();
    public void playerWillStartPlaying();
    public void playerIsLoaded();
    public void playerError(Exception e);
    public void playerFinishPlaying();
    public void playerPublishProgress(long position);
}
