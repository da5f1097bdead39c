/*
 * Stand-in for PlugPDF's AnnotInk: free-hand strokes on a page (each stroke a list of points), with a colour and a
 * line width. The bounding box holds every point.
 */
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.util.ArrayList;
import java.util.List;

public class AnnotInk extends BaseAnnot {

    private final ArrayList<ArrayList<PointF>> strokes = new ArrayList<>();
    private final int color;
    private final float lineWidth;

    public AnnotInk(int objID, int pageIdx, List<? extends List<PointF>> strokes, int color, float lineWidth) {
        super(BaseAnnotTool.AnnotToolType.INK.name(), objID, pageIdx);
        for (List<PointF> stroke : strokes) {
            ArrayList<PointF> copy = new ArrayList<>();
            for (PointF p : stroke) copy.add(new PointF(p.x, p.y));
            this.strokes.add(copy);
        }
        this.color = color;
        this.lineWidth = lineWidth;
    }

    public ArrayList<ArrayList<PointF>> getPointContainer() {
        ArrayList<ArrayList<PointF>> copy = new ArrayList<>();
        for (ArrayList<PointF> stroke : strokes) {
            ArrayList<PointF> points = new ArrayList<>();
            for (PointF p : stroke) points.add(new PointF(p.x, p.y));
            copy.add(points);
        }
        return copy;
    }

    /** The colour as an ARGB int (read by the XFDF writer). */
    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public RectF getBBox() {
        RectF box = null;
        for (ArrayList<PointF> stroke : strokes) {
            for (PointF p : stroke) {
                if (box == null) {
                    box = new RectF(p.x, p.y, p.x, p.y);
                } else {
                    box.left = Math.min(box.left, p.x);
                    box.top = Math.min(box.top, p.y);
                    box.right = Math.max(box.right, p.x);
                    box.bottom = Math.max(box.bottom, p.y);
                }
            }
        }
        return box != null ? box : new RectF();
    }
}
