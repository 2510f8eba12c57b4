/*
 * Collects polylines into one Path per colour, each colour tagged with the group it was last added
 * under, then draws one group's Paths with a single drawPath per colour.
 */
package com.seltera.sentinel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.HashMap;
import java.util.Map;

/** 按颜色批量绘制——同色路径累积后统一 drawPath。 */
class ColorPathBatch {
    private final HashMap pathsByColor = new HashMap();
    /**
     * Uses the same Integer colour keys as pathsByColor and holds the group that each colour's
     * accumulated Path belongs to.
     */
    private final HashMap groupByColor = new HashMap();

    /** 将路径累积到对应颜色的 Path；分组变化时先清空该颜色的累积路径。 */
    void addPath(int color, Path polyline, int group) {
        Path accumulator = (Path) pathsByColor.get(Integer.valueOf(color));
        if (accumulator == null) {
            accumulator = new Path();
            pathsByColor.put(Integer.valueOf(color), accumulator);
        }
        Integer existingGroup = (Integer) groupByColor.get(Integer.valueOf(color));
        // Moving a colour to a new group discards its earlier segments. For example, red added
        // twice in group 0 and then once in group 1 keeps only the group-1 segment.
        if (existingGroup == null || existingGroup.intValue() != group) {
            accumulator.reset();
            groupByColor.put(Integer.valueOf(color), Integer.valueOf(group));
        }
        accumulator.addPath(polyline);
    }

    /** 绘制属于 targetGroup 的各颜色路径；isFill 时用填充样式，否则描边。 */
    void drawGroup(Canvas canvas, Paint paint, boolean isFill, int targetGroup) {
        paint.setStyle(isFill ? Paint.Style.FILL : Paint.Style.STROKE);
        // HashMap order is unspecified, so the draw order between colours is not fixed; the paint
        // keeps the last style and colour.
        java.util.Iterator it = pathsByColor.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer color = (Integer) entry.getKey();
            Integer colorGroup = (Integer) groupByColor.get(color);
            if (colorGroup == null || colorGroup.intValue() != targetGroup) continue;
            Path accumulator = (Path) entry.getValue();
            if (accumulator.isEmpty()) continue;
            paint.setColor(color.intValue());
            canvas.drawPath(accumulator, paint);
        }
    }
}
