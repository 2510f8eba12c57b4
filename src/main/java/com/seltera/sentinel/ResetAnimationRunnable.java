/*
 * Runnable that returns its owner's target view to no horizontal offset and full opacity, then
 * detaches the owner's anchor view from its parent through UiFactory.
 */
package com.seltera.sentinel;

class ResetAnimationRunnable implements Runnable {
    final SlideInRunnable owner;

    ResetAnimationRunnable(SlideInRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.target.setTranslationX(0.0f);
        this.owner.target.setAlpha(1.0f);
        UiFactory.detachFromParent(this.owner.anchor);
    }
}
