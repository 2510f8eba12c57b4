/*
 * Gesture callbacks for ZoomImageView. Scrolling pans the image, a double tap toggles between the
 * fitted scale and twice that, and a clear horizontal fling at the fitted scale reports a page
 * step to the view's IndexCallback. Throughout, a scale within 2% of fitScale counts as not
 * zoomed.
 */
package com.seltera.sentinel;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ZoomImageView zoomView;
    final ManualViewerActivity activity;

    ZoomGestureListener(final ZoomImageView zoomView, final ManualViewerActivity activity) {
        this.zoomView = zoomView;
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent event) { return true; }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Skipped while a pinch is running, so pinch and pan do not both move the image.
        if (zoomView.bitmap == null || zoomView.scaleDetector.isInProgress()) return false;
        if (zoomView.scale <= zoomView.fitScale * 1.02f) {
            // 未放大：横向为主时不拦截；纵向拖动照常平移
            if (Math.abs(distanceX) > Math.abs(distanceY)) return false;
        }
        // distanceX and distanceY are the previous position minus the current one, so they are
        // negated to move the image with the finger.
        zoomView.panBy(-distanceX, -distanceY);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (zoomView.bitmap == null) return false;
        if (zoomView.scale > zoomView.fitScale * 1.02f) {
            zoomView.zoomTo(zoomView.fitScale, 0, 0);
        } else {
            // A focus of 0,0 makes zoomTo scale the offsets proportionally instead of around a
            // point.
            zoomView.zoomTo(zoomView.fitScale * 2f, 0, 0);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (zoomView.bitmap == null || e1 == null) return false;
        if (zoomView.scale > zoomView.fitScale * 1.02f) return false;  // 放大时靠平移，不翻页
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Example: dx of -100 dp and dy of 40 dp passes, since 100 is at least 60 and at least 1.5
        // times 40. A leftward swipe reports +1.
        if (Math.abs(dx) < UiFactory.dp(60) || Math.abs(dx) < Math.abs(dy) * 1.5f) return false;
        if (zoomView.listener != null) zoomView.listener.onIndexChanged(dx < 0 ? +1 : -1);
        return true;
    }
}
