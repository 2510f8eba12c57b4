/*
 * Makes an overlay view draggable and tappable. A touch that stays within 8 dp of its down point
 * counts as a click and runs clickAction on release. A larger move becomes a drag that repositions
 * the view through the owner's WindowManager. The finger offset and start point saved on
 * ACTION_DOWN are reused by the later move and up events.
 */
package com.seltera.sentinel;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

class DragTouchListener implements View.OnTouchListener {
    private final OverlayController owner;
    private final View view;
    private final Runnable clickAction;
    private float touchOffsetX, touchOffsetY;
    private int downRawX, downRawY;
    private boolean dragging;

    DragTouchListener(OverlayController owner, View view, Runnable clickAction) {
        this.owner = owner;
        this.view = view;
        this.clickAction = clickAction;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // 拖动出错不能拖垮进程，try/catch 兜底
        try {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Offset between the finger and the window origin, kept so the view follows
                    // the finger without jumping its corner under it.
                    touchOffsetX = e.getRawX() - lp.x;
                    touchOffsetY = e.getRawY() - lp.y;
                    downRawX = (int) e.getRawX();
                    downRawY = (int) e.getRawY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The slop is measured from the down point. Once it is exceeded, dragging
                    // stays true for the rest of the gesture, so release fires no click.
                    if (!dragging && Math.hypot(e.getRawX() - downRawX, e.getRawY() - downRawY) > UiFactory.dp(8.0F))
                        dragging = true;
                    if (dragging) {
                        lp.x = (int) (e.getRawX() - touchOffsetX);
                        lp.y = (int) (e.getRawY() - touchOffsetY);
                        try { owner.windowManager.updateViewLayout(view, lp); } catch (Throwable ignored) {}
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging && clickAction != null) clickAction.run();
                    return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
