/*
 * Pinch handler for ZoomImageView. It multiplies the current scale by each step's scale factor and
 * zooms around the fingers' focus point. Pinches are ignored while no bitmap is loaded.
 */
package com.seltera.sentinel;

import android.view.ScaleGestureDetector;

class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ZoomImageView state;
    final ManualViewerActivity activity;
    ZoomScaleListener(ZoomImageView s, ManualViewerActivity a) { this.state = s; this.activity = a; }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        if (state.bitmap == null) return false;
        state.zoomTo(state.scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
        return true;
    }
}
