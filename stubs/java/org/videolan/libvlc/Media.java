package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for libVLC's Media: keeps the stream's address and the options it was given. */
public class Media {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private boolean hwDecoder;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoder = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** The native media would be freed here; the player keeps what it was handed. */
    public void release() {
    }

    public Uri getUri() {
        return uri;
    }

    public List<String> getOptions() {
        return options;
    }
}
