/*
 * Stand-in for PlugPDF's BaseAnnot: one annotation on a page of the stand-in's PDFDocument. It keeps the type name
 * (BaseAnnotTool.AnnotToolType's name, as LocalStore.annotToJson compares it), the object id the document gave it
 * (-1 for a note not yet placed), its page and its bounding box. Nothing is drawn.
 */
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

public abstract class BaseAnnot {

    private final String type;
    private final int objID;
    private final int pageIdx;

    protected BaseAnnot(String type, int objID, int pageIdx) {
        this.type = type;
        this.objID = objID;
        this.pageIdx = pageIdx;
    }

    public String getType() {
        return type;
    }

    public int getObjID() {
        return objID;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public abstract RectF getBBox();
}
