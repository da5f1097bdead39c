/*
 * Stand-in for PlugPDF's text markup annotations (the common part of AnnotHighlight, AnnotUnderline and
 * AnnotStrikeout): the rectangles over the marked text and the colour as ARGB. The bounding box is the union of
 * the rectangles.
 */
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

public abstract class AnnotTextMarkup extends BaseAnnot {

    private final RectF[] rects;
    private final int color;

    protected AnnotTextMarkup(String type, int objID, int pageIdx, RectF[] rects, int color) {
        super(type, objID, pageIdx);
        this.rects = new RectF[rects.length];
        for (int i = 0; i < rects.length; i++) {
            this.rects[i] = new RectF(rects[i]);
        }
        this.color = color;
    }

    /** {alpha, red, green, blue}, each 0..255. */
    public int[] getARGB() {
        return new int[]{(color >>> 24) & 0xFF, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF};
    }

    public RectF[] getRects() {
        RectF[] copy = new RectF[rects.length];
        for (int i = 0; i < rects.length; i++) {
            copy[i] = new RectF(rects[i]);
        }
        return copy;
    }

    @Override
    public RectF getBBox() {
        if (rects.length == 0) return new RectF();
        RectF box = new RectF(rects[0]);
        for (RectF r : rects) {
            box.left = Math.min(box.left, r.left);
            box.top = Math.min(box.top, r.top);
            box.right = Math.max(box.right, r.right);
            box.bottom = Math.max(box.bottom, r.bottom);
        }
        return box;
    }
}
