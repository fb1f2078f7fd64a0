package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Stand-in for libVLC's MediaPlayer: decodes nothing, but keeps the media it was asked to play,
 * the layout it draws into and whether it is playing (from play until release), so a run can see
 * what was played.
 */
public class MediaPlayer {
    private Media media;
    private boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void attachViews(VLCVideoLayout layout, Object subtitles, boolean enableSubtitles, boolean textureView) {
        layout.player = this;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void play() {
        playing = media != null;
    }

    /** The native player would be freed here, which ends the playback. */
    public void release() {
        playing = false;
    }

    public Media getMedia() {
        return media;
    }

    public boolean isPlaying() {
        return playing;
    }
}
