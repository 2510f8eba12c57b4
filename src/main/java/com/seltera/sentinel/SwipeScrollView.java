/*
 * A ScrollView that also reports horizontal swipes. The direction of each gesture is decided once,
 * when movement first passes the touch slop. A mostly horizontal gesture is consumed by
 * onTouchEvent and, on release, runs onSwipeLeft or onSwipeRight; a vertical one goes to normal
 * scrolling. Touches that start on a visible view in excludedViews are left to the children.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrollView that also recognizes horizontal swipes; on release after a horizontal
 * swipe it runs onSwipeLeft / onSwipeRight.
 */
class SwipeScrollView extends ScrollView{
    // touches that start on one of these views are not intercepted
    final List<View> excludedViews = new ArrayList<View>();

    Runnable onSwipeLeft;
    Runnable onSwipeRight;

    private boolean excludedTouch;
    private float downX, downY;
    private int swipeDirection;

    SwipeScrollView(Context context){
        super(context);
    }

    // Whether the screen point lies on a visible view of excludedViews.
    private boolean isTouchOnView(float x, float y){
        // Raw screen coordinates are compared against getLocationOnScreen, so the scroll offset
        // does not matter; views that are invisible or not yet laid out are skipped.
        if(excludedViews.isEmpty()) return false;
        int[] loc = new int[2];
        for(int i=0; i<excludedViews.size(); i++){
            View v = excludedViews.get(i);
            if(v.getVisibility()!=VISIBLE || v.getWidth()==0) continue;
            v.getLocationOnScreen(loc);
            if(x>=loc[0] && x<loc[0]+v.getWidth()
                    && y>=loc[1] && y<loc[1]+v.getHeight()){
                return true;
            }
        }
        return false;
    }

    // 2 = horizontal, 1 = vertical, 0 = not decided yet
    private void detectDirection(MotionEvent e){
        // With neither callback set, the direction stays 0 and every gesture behaves as in a plain
        // ScrollView.
        if(onSwipeLeft==null && onSwipeRight==null) return;
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        int slop = vc.getScaledTouchSlop();
        if(slop<=0) slop = 8;
        float dxAbs = Math.abs(e.getX()-downX);
        float dyAbs = Math.abs(e.getY()-downY);
        if(dxAbs < slop && dyAbs < slop) return;   // not crossed slop yet, wait for next
        // A tie counts as vertical: dx 20 and dy 20 give 1.
        swipeDirection = dxAbs>dyAbs ? 2:1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e){
        if(e.getActionMasked() == 0){   // ACTION_DOWN
            excludedTouch = isTouchOnView(e.getRawX(), e.getRawY());
            downX = e.getX();
            downY = e.getY();
            swipeDirection = 0;
        }
        // Excluded touches are never intercepted, so the child under the finger receives the whole
        // gesture.
        if(excludedTouch) return false;
        // A horizontal gesture is taken over one move after it is decided, so a child that scrolls
        // sideways by itself (a table, a seek bar, the chart) can claim it first.
        if(swipeDirection == 0) detectDirection(e);
        else if(swipeDirection == 2) return true;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        int action = e.getActionMasked();
        if(action == 0){
            downX = e.getX();
            downY = e.getY();
            swipeDirection = 0;
        }
        if(swipeDirection == 0 && !excludedTouch)
            detectDirection(e);
        // Action 1 is ACTION_UP. Example: with a slop of 16, releasing at dx -40 runs onSwipeLeft,
        // while dx 10 runs nothing.
        if(action == 1 && swipeDirection == 2){
            float dx = e.getX() - downX;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if(slop <= 0) slop = 8;
            if(dx <= -slop && onSwipeLeft != null){
                onSwipeLeft.run();
            }else if(dx >= slop && onSwipeRight != null){
                onSwipeRight.run();
            }
        }
        // Once a gesture is horizontal, every event is consumed so the ScrollView does not scroll;
        // the direction resets on up (1) or cancel (3).
        if(swipeDirection == 2){
            if(action == 1 || action == 3) swipeDirection = 0;
            return true;
        }
        return super.onTouchEvent(e);
    }
}
