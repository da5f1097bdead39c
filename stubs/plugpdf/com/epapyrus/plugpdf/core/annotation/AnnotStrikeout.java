/*
 * Stand-in for PlugPDF's AnnotStrikeout: a strikeout over text rectangles of one page (see AnnotTextMarkup).
 */
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public class AnnotStrikeout extends AnnotTextMarkup {

    public AnnotStrikeout(int objID, int pageIdx, RectF[] rects, int color) {
        super(BaseAnnotTool.AnnotToolType.STRIKEOUT.name(), objID, pageIdx, rects, color);
    }
}
