/*
 * Stand-in for PlugPDF's page view: one page of the open document as the display shows it. It draws nothing; its
 * methods add annotations to that page of the ReaderView's PDFDocument (colours as ARGB ints) and remove them by
 * object id. Without an open document they do nothing.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.util.ArrayList;

public class BasePageView {

    private final ReaderView readerView;
    private final int pageIdx;

    public BasePageView(ReaderView readerView, int pageIdx) {
        this.readerView = readerView;
        this.pageIdx = pageIdx;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public void addTextMarkupAnnot(RectF[] rects, BaseAnnotTool.AnnotToolType type, int color) {
        PDFDocument document = readerView.getDocument();
        if (document != null) document.addTextMarkupAnnot(pageIdx, rects, type, color);
    }

    public void addNoteAnnot(PointF pos, String title, String contents) {
        PDFDocument document = readerView.getDocument();
        if (document != null) document.insertNoteAnnot(pageIdx, pos, title, contents);
    }

    public void addInkAnnot(int color, float lineWidth, ArrayList<ArrayList<PointF>> strokes) {
        PDFDocument document = readerView.getDocument();
        if (document != null) document.addInkAnnot(pageIdx, strokes, color, lineWidth);
    }

    public void removeAnnotFromPDF(int objID) {
        PDFDocument document = readerView.getDocument();
        if (document != null) document.removeAnnot(pageIdx, objID);
    }
}
