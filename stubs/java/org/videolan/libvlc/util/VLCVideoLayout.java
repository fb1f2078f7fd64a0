package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.videolan.libvlc.MediaPlayer;

/** Stand-in for libVLC's video surface layout: a plain FrameLayout that knows its player. */
public class VLCVideoLayout extends FrameLayout {
    public MediaPlayer player;

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
