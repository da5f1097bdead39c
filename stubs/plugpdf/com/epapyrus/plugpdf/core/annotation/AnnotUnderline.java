/*
 * Stand-in for PlugPDF's AnnotUnderline: a underline over text rectangles of one page (see AnnotTextMarkup).
 */
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public class AnnotUnderline extends AnnotTextMarkup {

    public AnnotUnderline(int objID, int pageIdx, RectF[] rects, int color) {
        super(BaseAnnotTool.AnnotToolType.UNDERLINE.name(), objID, pageIdx, rects, color);
    }
}
