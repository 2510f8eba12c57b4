/*
 * Draws one bitmap scaled by scale and shifted by offsetX and offsetY, with the scale held between
 * fitScale, where the image width fills the view, and twice that. Touches go to a
 * ScaleGestureDetector and a GestureDetector, whose listeners call zoomTo and panBy. Every change
 * passes through clampOffsets, which centres the image on any axis where it is smaller than the
 * view and leaves no gap at an edge where it overflows.
 */
package com.seltera.sentinel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

class ZoomImageView extends View {
    Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** 图片宽度刚好铺满视图时的缩放 */
    float fitScale = 1f;
    /**
     * Current drawing scale in view pixels per bitmap pixel. The value 1 also marks the
     * not-yet-fitted state, which onSizeChanged replaces with fitScale.
     */
    float scale = 1f;
    /**
     * Top-left of the drawn bitmap in view pixels, applied after scaling.
     */
    private float offsetX, offsetY;

    ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    IndexCallback listener;
    final ManualViewerActivity activity;

    ZoomImageView(final ManualViewerActivity activity) {
        super(activity);
        this.activity = activity;
        scaleDetector = new ScaleGestureDetector(activity, new ZoomScaleListener(this, activity));
        gestureDetector = new GestureDetector(activity, new ZoomGestureListener(this, activity));
    }

    /** 以点 (fx,fy) 为中心缩放到目标缩放（夹在 [fit, 2*fit]）；fx 或 fy 不为正时按比例缩放偏移。 */
    final void zoomTo(float target, float fx, float fy) {
        float min = fitScale, max = fitScale * 2f;
        float s = Math.max(min, Math.min(max, target));
        if (s == scale) { clampOffsets(); invalidate(); return; }
        // Example: going from scale 1 to 2 around fx 100 with offsetX 0 gives offsetX = 100 -
        // 100*2 = -100, so the bitmap point under x 100 stays there.
        float k = s / scale;
        if (fx <= 0 || fy <= 0) { offsetX *= k; offsetY *= k; }
        else { offsetX = fx - (fx - offsetX) * k; offsetY = fy - (fy - offsetY) * k; }
        scale = s; clampOffsets(); invalidate();
    }

    private void clampOffsets() {
        if (bitmap == null) return;
        float dispW = bitmap.getWidth() * scale;
        float dispH = bitmap.getHeight() * scale;
        float vw = getWidth(), vh = getHeight();
        if (dispW <= vw) offsetX = (vw - dispW) / 2f;
        else offsetX = Math.max(vw - dispW, Math.min(0, offsetX));
        if (dispH <= vh) offsetY = (vh - dispH) / 2f;
        else offsetY = Math.max(vh - dispH, Math.min(0, offsetY));
    }

    final void panBy(float dx, float dy) {
        offsetX += dx; offsetY += dy; clampOffsets(); invalidate();
    }

    private void updateFitScale() {
        // Does nothing without a bitmap or before layout, when the width is still 0.
        if (bitmap == null || getWidth() <= 0) return;
        fitScale = (float) getWidth() / bitmap.getWidth();
        // 当前 scale 超出合理范围就重置为新的 fit
        if (scale < fitScale * 0.5f || scale > fitScale * 2f * 1.001f) scale = fitScale;
    }

    void resetZoom() {
        // Scale goes back to 1, so onSizeChanged can fit the image if the view is not laid out
        // yet. If it is laid out, the scale is set to the fit here and the image is centred.
        scale = 1f; offsetX = 0; offsetY = 0;
        updateFitScale();
        if (bitmap != null && getWidth() > 0) { scale = fitScale; clampOffsets(); }
        invalidate();
    }

    void setBitmap(Bitmap b) { bitmap = b; resetZoom(); }

    void setListener(IndexCallback cb) { listener = cb; }

    @Override protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        matrix.reset();
        // The scale is applied before the translation, so offsets stay in view pixels and do not
        // grow with zoom.
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFitScale();
        if (scale == 1f) scale = fitScale;
        clampOffsets();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return super.onTouchEvent(event);
        // The two detectors are called as separate statements so each sees every event; joining
        // them with || would skip the gesture detector whenever the scale detector returned true.
        boolean s = scaleDetector.onTouchEvent(event);
        boolean g = gestureDetector.onTouchEvent(event);
        return s || g || super.onTouchEvent(event);
    }
}
