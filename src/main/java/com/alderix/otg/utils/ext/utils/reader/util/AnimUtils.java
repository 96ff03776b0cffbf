/*
 * Static helpers that animate visibility changes of a view and install an entrance animation for
 * the children of a view group. The four fade methods all go through one private helper, and the
 * 'IfVisible' and 'IfNotVisible' variants first check the current visibility so that a view
 * already shown or hidden is not animated again.
 */
package com.alderix.otg.utils.ext.utils.reader.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class AnimUtils {

    public static void fadeIn(View v) {
        fade(v, View.VISIBLE, 0.0f, 3.0f);
    }

    public static void fadeInIfNotVisible(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            fade(v, View.VISIBLE, 0.0f, 3.0f);
        }
    }

    public static void fadeOut(View v) {
        fade(v, View.INVISIBLE, 3.0f, 0.0f);
    }

    public static void fadeOutIfVisible(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            fade(v, View.INVISIBLE, 3.0f, 0.0f);
        }
    }

    /**
     * Starts a 500 ms alpha animation and then sets the target visibility at once, not when the
     * animation ends.
     */
    private static void fade(View v, int visibility, float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(500);
        v.startAnimation(animation);
        v.setVisibility(visibility);
    }

    public static void setAlphaLayoutAnimation(ViewGroup group) {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        // Each child starts one full child height above its final position and slides down into
        // place over 100 ms while fading in over 50 ms.
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(100);

        set.addAnimation(animation);
        
        // A delay of 0.5 makes each child start half an animation length after the one before it,
        // so the children appear one after another.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);

        group.setLayoutAnimation(controller);
    }
}
