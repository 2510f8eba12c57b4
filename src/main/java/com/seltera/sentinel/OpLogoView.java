/*
 * Square view that draws a rounded tile in the operator's colour with a white-tinted icon, or a
 * bold white question mark when no icon is available. setOperatorName maps a name to an operator
 * type through UiFactory, updates the fill colour and requests a redraw. onDraw then lazily
 * decodes and caches the icon for that type. The view always measures itself at the fixed size
 * given to the constructor.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * 运营商标志：品牌色圆角底块上画白色运营商图标，没有图标时画「?」。
 */
public final class OpLogoView extends View {

    /**
     * With a 100 px tile the corner radius is 28 px.
     */
    private static final float CORNER_RATIO = 0.28f;   // 圆角半径占边长的比例
    private static final float INSET_RATIO = 0.72f;    // 图标边长占整块的比例

    private final int sizePx;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bitmapRect = new RectF();
    // 图标位图按需加载后缓存
    private final Bitmap[] iconCache = new Bitmap[5];
    private String operatorName = "";
    private int iconIndex = 0;

    public OpLogoView(Context context, float sizeDp) {
        super(context);
        sizePx = UiFactory.dp(sizeDp);
        // Starts with UiFactory's colour for an empty name, matching the initial empty
        // operatorName.
        fillPaint.setColor(UiFactory.carrierColor(""));
        // 图标一律染成白色
        bitmapPaint.setColorFilter(
                new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** 按运营商类型取图标；类型不在 1..4 返回 null */
    private Bitmap loadIcon(int which) {
        // Types outside 1..4 give null, which makes onDraw fall back to the question mark.
        if (which <= 0 || which >= iconCache.length) return null;
        if (iconCache[which] == null) {
            int res;
            switch (which) {
                case 1: res = R.drawable.ic_carrier_cm; break;
                case 2: res = R.drawable.ic_carrier_cu; break;
                case 3: res = R.drawable.ic_carrier_ct; break;
                // Within range only type 4 reaches the default branch.
                default: res = R.drawable.ic_carrier_cb;
            }
            try {
                // inScaled=false：不按屏幕密度缩放，按原尺寸解码
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false;
                iconCache[which] = BitmapFactory.decodeResource(getResources(), res, opts);
            } catch (Resources.NotFoundException e) {
                iconCache[which] = null;
            }
        }
        return iconCache[which];
    }

    /** 换运营商：名称或类型变了才重着色、重绘 */
    public void setOperatorName(String name) {
        if (name == null) name = "";
        int type = UiFactory.operatorType(name);
        // Skips recolouring and redrawing when both type and name are unchanged.
        if (type == iconIndex && name.equals(operatorName)) return;
        this.operatorName = name;
        this.iconIndex = type;
        fillPaint.setColor(UiFactory.carrierColor(name));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter side is used so the tile stays square even if layout gives a non-square
        // size.
        float w = Math.min(getWidth(), getHeight());
        // Nothing is drawn before layout has given the view a size.
        if (w <= 0) return;
        float cr = w * CORNER_RATIO;
        canvas.drawRoundRect(0, 0, w, w, cr, cr, fillPaint);
        Bitmap icon = loadIcon(iconIndex);
        if (icon != null) {
            // For w = 100: inset = 100 * 0.28 * 0.5 = 14, so the icon fills 14..86 on both axes.
            float inset = w * (1f - INSET_RATIO) * 0.5f;
            bitmapRect.set(inset, inset, w - inset, w - inset);
            canvas.drawBitmap(icon, null, bitmapRect, bitmapPaint);
            return;
        }
        textPaint.setTextSize(w * 0.62f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifting by half of ascent plus descent centres the glyph vertically on the tile's
        // middle.
        canvas.drawText("?", w * 0.5f, w * 0.5f - (fm.ascent + fm.descent) * 0.5f, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so a parent cannot stretch or shrink the view.
        setMeasuredDimension(sizePx, sizePx);
    }
}
