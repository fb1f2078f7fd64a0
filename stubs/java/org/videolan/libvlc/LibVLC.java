package org.videolan.libvlc;

import android.content.Context;

/**
 * Stand-in for libVLC's LibVLC: the served AAR is a native video player that can't load in
 * Robolectric. It only holds the context that players and media are made with.
 */
public class LibVLC {
    final Context context;

    public LibVLC(Context context) {
        this.context = context;
    }
}
