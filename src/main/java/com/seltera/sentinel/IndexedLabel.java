/*
 * Pairs an int index with a TextView; both are fixed at construction.
 */
package com.seltera.sentinel;

import android.widget.TextView;

/** 一个序号和对应的文本控件。 */
final class IndexedLabel {
    final int index;
    final TextView label;

    IndexedLabel(int index, TextView label) {
        this.index = index;
        this.label = label;
    }
}
