/*
 * The fixed-height file list inside the data-management dialog, which itself scrolls: while the
 * list is touched, the outer scroll view is kept from taking the gesture.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

class FileListScrollView extends ScrollView {
    final DrawerPanel owner;

    FileListScrollView(DrawerPanel owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
}
