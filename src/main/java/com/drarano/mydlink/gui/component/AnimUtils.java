/*
 * Static helpers that show or hide a view with a 500 ms alpha animation, doing nothing if the view
 * already has the target visibility.
 */
package com.drarano.mydlink.gui.component;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class AnimUtils {

    static public void fadeIn(View view) {
        fade(view, View.VISIBLE, 0.0f, 3.0f);
    }

    static public void fadeOut(View view) {
        fade(view, View.INVISIBLE, 3.0f, 0.0f);
    }

    static private void fade(View view, int visibility, float fromAlpha,
            float toAlpha) {
        if (view.getVisibility() != visibility) {
            final AlphaAnimation animation = new AlphaAnimation(fromAlpha,
                    toAlpha);
            animation.setDuration(500);
            view.startAnimation(animation);
            // Visibility changes at once while the started animation still plays.
            view.setVisibility(visibility);
        }
    }
}
