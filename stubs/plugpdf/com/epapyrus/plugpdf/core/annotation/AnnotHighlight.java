/*
 * Stand-in for PlugPDF's AnnotHighlight: a highlight over text rectangles of one page (see AnnotTextMarkup).
 */
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public class AnnotHighlight extends AnnotTextMarkup {

    public AnnotHighlight(int objID, int pageIdx, RectF[] rects, int color) {
        super(BaseAnnotTool.AnnotToolType.HIGHLIGHT.name(), objID, pageIdx, rects, color);
    }
}
