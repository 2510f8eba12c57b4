/*
 * Slides a view in from the left: it runs an optional end action first, then jumps the target to
 * -offset on the X axis. It then animates the target back to 0 over 200 ms with a decelerating
 * curve.
 */
package com.seltera.sentinel;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

class SlideInRunnable implements Runnable {

    final Runnable endAction;

    final View target;

    final float offset;

    final View anchor;

    SlideInRunnable(Runnable endAction, View target, float offset, View anchor) {
        this.endAction = endAction;
        this.target = target;
        this.offset = offset;
        this.anchor = anchor;
    }

    @Override
    public void run() {
        if (endAction != null) endAction.run();
        // 滑入：从屏幕外移回
        target.setTranslationX(-offset);
        // When the slide finishes, a ResetAnimationRunnable built around this instance runs.
        target.animate().translationX(0).setDuration(200)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .withEndAction(new ResetAnimationRunnable(this)).start();
    }
}
