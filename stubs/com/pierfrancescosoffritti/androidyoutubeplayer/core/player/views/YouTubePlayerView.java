// Stand-in for the YouTube player library's view (its real view needs the library's own resources, which this build does not package); it plays nothing and never reports ready.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout {
    public YouTubePlayerView(Context context) { super(context); }

    public YouTubePlayerView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Adds a player listener. */
    public boolean j(u3.a_2 listener) { return false; }

    /** Initializes the player with a listener and player options. */
    public void k(u3.a_2 listener, boolean handleNetworkEvents, v3.a_2 options) {}

    public void setEnableAutomaticInitialization(boolean enable) {}

    public void release() {}
}
