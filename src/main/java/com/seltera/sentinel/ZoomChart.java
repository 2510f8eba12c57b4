/*
 * The chart of the full-screen zoom screen: a ChartCompare whose time window can be pinched
 * (ZoomScaleListener2 → zoomAround, keeping the time under the fingers in place), seeked and reset
 * to the window it was opened with. Every gesture and seek is reported to the CompletionCallback.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomChart extends ChartCompare {

    /** 窗口可缩的范围：5 秒 ~ 30 分钟。 */
    static final long MIN_WINDOW_MS = 5_000L;
    static final long MAX_WINDOW_MS = 30L * 60_000L;

    /** 当前窗口宽度（毫秒）。 */
    long windowSize;
    /** 打开时的窗口宽度，复位回到它。 */
    final long initialWindow;
    /** 同窗对比 / 4G5G 同框，与双网对比页同义。 */
    final boolean compare;
    final boolean sameFrame;
    private final ScaleGestureDetector scaleDetector;
    private CompletionCallback callback;

    public ZoomChart(Context context, long windowMs, boolean compare, boolean sameFrame) {
        super(context);
        this.initialWindow = windowMs > 0 ? windowMs : 60_000L;
        this.windowSize = initialWindow;
        this.compare = compare;
        this.sameFrame = sameFrame;
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener2(this));
    }

    public void setCallback(CompletionCallback callback) { this.callback = callback; }

    /** 换数据重画；t ≥ 0 时把窗口右缘移到 t，-1 保持当前位置（或继续跟最新）。 */
    public void render(CardSeries[] series, boolean rsrp, boolean sinr, long t) {
        setData(series, rsrp, sinr, compare, sameFrame, windowSize, null);
        if (t >= 0) moveTo(t, windowSize);
    }

    /** 窗口右缘移到 timeMs；notify 时通知回调。 */
    public void seekTo(long timeMs, boolean notify) {
        moveTo(timeMs, windowSize);
        if (notify) fireCallback();
    }

    /** 缩放到 newWindowMs，焦点 focusX 下的时刻不动。 */
    public void zoomAround(long newWindowMs, float focusX) {
        long next = Math.max(MIN_WINDOW_MS, Math.min(MAX_WINDOW_MS, newWindowMs));
        if (next == windowSize) return;
        float left = UiFactory.dp(LEFT_GUTTER);
        float contentWidth = Math.max(1f, getWidth() - left - UiFactory.dp(RIGHT_GUTTER));
        float ratio = Math.max(0f, Math.min(1f, (focusX - left) / contentWidth));
        long focusTime = getWindowStart() + (long) (ratio * windowSize);
        windowSize = next;
        moveTo(focusTime + (long) ((1f - ratio) * next), next);
        fireCallback();
    }

    /** 复位：回到打开时的窗口并跟随最新。 */
    public void resetZoom() {
        windowSize = initialWindow;
        moveTo(getCurrentTime(), windowSize);
        resetToLatest();
        fireCallback();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // The finger that stays starts a fresh drag, so the window does not jump to it.
            int keep = event.getActionIndex() == 0 ? 1 : 0;
            MotionEvent down = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                    MotionEvent.ACTION_DOWN, event.getX(keep), event.getY(keep), 0);
            super.onTouchEvent(down);
            down.recycle();
        }
        // 双指缩放时不当拖动处理
        if (scaleDetector.isInProgress() || event.getPointerCount() > 1) return true;
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) fireCallback();
        return handled;
    }

    private void fireCallback() {
        CompletionCallback cb = callback;
        if (cb != null) cb.onComplete();
    }
}
