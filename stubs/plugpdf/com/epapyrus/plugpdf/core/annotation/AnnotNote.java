/*
 * Stand-in for PlugPDF's AnnotNote: a sticky note at a point of a page, with a title and contents the app may
 * change. Its bounding box is a 20 x 20 icon whose top-left corner is the point. Object id -1 marks a note that a
 * NOTE tool tap proposes (ReaderView.tapNote) and that is not on the page yet.
 */
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public class AnnotNote extends BaseAnnot {

    public static final float ICON_SIZE = 20f;

    private final PointF pos;
    private String title;
    private String contents;

    public AnnotNote(int objID, int pageIdx, PointF pos, String title, String contents) {
        super(BaseAnnotTool.AnnotToolType.NOTE.name(), objID, pageIdx);
        this.pos = new PointF(pos.x, pos.y);
        this.title = title;
        this.contents = contents;
    }

    public PointF getPos() {
        return new PointF(pos.x, pos.y);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    @Override
    public RectF getBBox() {
        return new RectF(pos.x, pos.y, pos.x + ICON_SIZE, pos.y + ICON_SIZE);
    }
}
