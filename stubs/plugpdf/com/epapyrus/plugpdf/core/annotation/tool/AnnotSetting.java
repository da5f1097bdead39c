/*
 * Stand-in for PlugPDF's AnnotSetting: the line colour and width of each annotation tool, kept in one instance.
 * ReaderView uses them for the annotations its tool gestures make (markText, drawInk). Unset tools draw in opaque
 * black, width 1.
 */
package com.epapyrus.plugpdf.core.annotation.tool;

import java.util.EnumMap;
import java.util.Map;

public class AnnotSetting {

    private static final AnnotSetting INSTANCE = new AnnotSetting();

    private final Map<BaseAnnotTool.AnnotToolType, Integer> colors = new EnumMap<>(BaseAnnotTool.AnnotToolType.class);
    private final Map<BaseAnnotTool.AnnotToolType, Float> widths = new EnumMap<>(BaseAnnotTool.AnnotToolType.class);

    public static AnnotSetting instance() {
        return INSTANCE;
    }

    public synchronized void setLineColor(int color, BaseAnnotTool.AnnotToolType type) {
        colors.put(type, color);
    }

    public synchronized int getLineColor(BaseAnnotTool.AnnotToolType type) {
        Integer color = colors.get(type);
        return color != null ? color : 0xFF000000;
    }

    public synchronized void setLineWidth(float width, BaseAnnotTool.AnnotToolType type) {
        widths.put(type, width);
    }

    public synchronized float getLineWidth(BaseAnnotTool.AnnotToolType type) {
        Float width = widths.get(type);
        return width != null ? width : 1f;
    }
}
