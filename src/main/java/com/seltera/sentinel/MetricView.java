/*
 * A hero metric card built by UiFactory.createHeroCard: the container and its value, unit and
 * label views, so the caller can update the value later.
 */
package com.seltera.sentinel;

import android.widget.LinearLayout;
import android.widget.TextView;

public class MetricView {

    public final LinearLayout container;
    final TextView valueView;
    final TextView unitView;
    final TextView labelView;
    final int color;

    MetricView(LinearLayout container, TextView valueView, TextView unitView, TextView labelView, int color) {
        this.container = container;
        this.valueView = valueView;
        this.unitView = unitView;
        this.labelView = labelView;
        this.color = color;
    }

    /** Shows a new value in the given colour. */
    public void setTitle(String text, int color) {
        valueView.setText(text);
        valueView.setTextColor(color);
    }
}
