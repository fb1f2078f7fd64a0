package org.videolan.libvlc;

import android.net.Uri;

/** Stand-in for libVLC's Media: keeps the stream's address; decoder and options do nothing here. */
public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    /** The native media would be freed here; the player keeps what it was handed. */
    public void release() {
    }

    public Uri getUri() {
        return uri;
    }
}
