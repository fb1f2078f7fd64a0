package org.videolan.libvlc;

import android.content.Context;

/**
 * Stand-in for libVLC's LibVLC: the served AAR is a native video player that can't load in
 * Robolectric. Nothing native is loaded, so it holds nothing.
 */
public class LibVLC {

    public LibVLC(Context context) {
    }

    /** The native instance would be freed here. */
    public void release() {
    }
}
