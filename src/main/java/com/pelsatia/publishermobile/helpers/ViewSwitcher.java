/*
 * Plays flip-style 3D rotations about a view's centre, turning it from facing to edge-on when
 * hiding it and from edge-on to facing when showing it. With the same left flag, out and in keep
 * turning the same way (left: 0 to 90, then -90 to 0), so one view appears to turn into the next.
 * The shared DIPDEPTH is recomputed from the view's density on each call, before the animation is
 * built.
 */
package com.pelsatia.publishermobile.helpers;

import android.view.View;
import android.view.animation.Animation;

public class ViewSwitcher {
    private	static final int DEPTH = 500;
    /**
     * Overwritten on every animationIn or animationOut call; it holds DEPTH converted to pixels
     * for the most recent view's display.
     */
    private static int DIPDEPTH;
    private static final int DURATION = 350;

    /**
     * Callback notified when a rotation starts and when it finishes.
     */
    public interface AnimationFinishedListener {
        void onAnimationStart();
        void onAnimationFinished();
    }

    /**
     * Rotates from ±90 degrees (edge-on) to 0 degrees (facing). left starts at -90 and then turns
     * the same way animationOut does for left.
     */
    public static void animationIn(View view, int width, int height, boolean left, AnimationFinishedListener listener) {
        DIPDEPTH = ResHelper.dipToPx(view.getResources(), DEPTH);
        if (left)
            apply3DRotation(-90, 0, false, view, width, height, listener);
        else
            apply3DRotation(90, 0, false, view, width, height, listener);
    }

    public static void animationOut(View view, int width, int height, boolean left, AnimationFinishedListener listener) {
        DIPDEPTH = ResHelper.dipToPx(view.getResources(), DEPTH);
        if (left)
            apply3DRotation(0, 90, true, view, width, height, listener);
        else
            apply3DRotation(0, -90, true, view, width, height, listener);
    }

    private static void apply3DRotation(float fromDegree, float toDegree, boolean reverse, View target, int width, int height, final AnimationFinishedListener listener) {
        // Integer division before the float conversion: a width of 101 gives a centre of 50.0, not
        // 50.5.
        final float centerX = width / 2;
        final float centerY = height / 2;
        Rotate3dAnimation rotation =
                new Rotate3dAnimation(fromDegree, toDegree, centerX, centerY, DIPDEPTH, reverse);

        rotation.reset();
        rotation.setDuration(DURATION);
        // Keeps the end transform after the animation, so a view turned out stays edge-on instead
        // of snapping back to facing.
        rotation.setFillAfter(true);
        // Without a listener no AnimationListener is attached; repeat events are never forwarded.
        if(listener != null)
            rotation.setAnimationListener(new Animation.AnimationListener() {
                                              @Override
                                              public void onAnimationStart(Animation animation) {
                                                  listener.onAnimationStart();
                                              }

                                              @Override
                                              public void onAnimationEnd(Animation animation) {
                                                  listener.onAnimationFinished();
                                              }

                                              @Override
                                              public void onAnimationRepeat(Animation animation) {
                                              }
                                          });

        // Stops any rotation still running on the view so that the new one starts from its own
        // first frame.
        target.clearAnimation();
        target.startAnimation(rotation);
    }
}
