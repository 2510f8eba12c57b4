/*
 * Applies the bottom navigation inset as bottom padding on a view, and returns the insets
 * unchanged.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    private final ManualViewerActivity activity;
        private final View view;
        InsetsPaddingListener(ManualViewerActivity activity, View view){ this.activity = activity; this.view = view; }
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            int bottom = 0;
            try{
                // API 30 and above reads the navigation-bar insets; older versions use the
                // system-window bottom inset, and any exception leaves bottom at 0.
                if(Build.VERSION.SDK_INT >= 30){
                    bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                } else {
                    bottom = insets.getSystemWindowInsetBottom();
                }
            }catch(Throwable ignored){}
            // Padding is set only when the bottom value differs, and setting it also zeroes the
            // left, top and right padding.
            if(view != null && view.getPaddingBottom() != bottom){
                view.setPadding(0, 0, 0, bottom);
            }
            return insets;
        }
    }
