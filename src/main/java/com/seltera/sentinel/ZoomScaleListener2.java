/*
 * Converts a pinch into a new chart window: the new size is windowSize divided by the scale
 * factor, centred on the focus x. For example, 60000 with a factor of 2 zooms in to 30000.
 */
package com.seltera.sentinel;

import android.view.ScaleGestureDetector;

class ZoomScaleListener2 extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    final ZoomChart chart;

    ZoomScaleListener2(ZoomChart zoomChart) {
        this.chart = zoomChart;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        // A non-positive factor would divide by zero or flip the sign, so it is skipped while the
        // event is still reported as handled.
        if (scaleFactor <= 0.0f) {
            return true;
        }
        this.chart.zoomAround((long) (this.chart.windowSize / scaleFactor), scaleGestureDetector.getFocusX());
        return true;
    }
}
