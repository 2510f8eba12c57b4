/*
 * Contract for panels that fill the main content area: each supplies its view and implements
 * onShown and onRefresh.
 */
package com.seltera.sentinel;

import android.view.View;

/**
 * 可放进主界面内容区的面板。
 */
public interface ContentPanel {

    /**
     * 返回这个面板要填充到内容区的 View。
     */
    View getView();

    void onShown();

    void onRefresh();
}
