/*
 * Paints a horizontal black fade whose direction depends on the horizontal flag. The shader is
 * rebuilt on every bounds change because the gradient spans the current width.
 */
package com.seltera.sentinel;

import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;

class FadeGradientDrawable extends PaintDrawable {

    final boolean horizontal;

    FadeGradientDrawable(boolean horizontal) {
        this.horizontal = horizontal;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // At least 1, so empty bounds still give the gradient a nonzero span.
        int w = Math.max(1, bounds.width());
        Shader shader;
        if (horizontal) {
            // 左侧半透明黑，向右渐变为透明
            shader = new LinearGradient(0, 0, w, 0, 0x73000000, 0x00000000, Shader.TileMode.CLAMP);
        } else {
            // 左侧透明，向右渐变为半透明黑
            shader = new LinearGradient(0, 0, w, 0, 0x00000000, 0x73000000, Shader.TileMode.CLAMP);
        }
        getPaint().setShader(shader);
    }
}
