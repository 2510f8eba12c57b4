/*
 * Supplies LinearLayout parameters that fill the parent's width and wrap content height; each call
 * returns a new instance.
 */
package com.seltera.sentinel;

import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LayoutParamsFactory {

    static LinearLayout.LayoutParams createFullWidthParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
