/*
 * Form page titled "map" whose onRefresh does nothing and which always reports itself as disabled.
 */
package com.seltera.sentinel;

import android.content.Context;

public class MapLayer extends FormPage {

    public MapLayer(Context context) {
        super(context);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public String getTitle() {
        return "map";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
