/*
 * Stand-in for PlugPDF's AnnotToolSelect (the text selection tool) and its TextSelectListener. No text is selected
 * by touch: a test hands a selection over with ReaderView.selectText(text, rects), which calls the listener set
 * with ReaderView.setTextSelectListener.
 */
package com.epapyrus.plugpdf.core.annotation.tool;

import android.graphics.RectF;

import java.util.List;

public class AnnotToolSelect extends BaseAnnotTool {

    public interface TextSelectListener {
        /** The selected text and the rectangles it covers on the page. */
        boolean onSelectedText(List<RectF> rects, String text);
    }

    public AnnotToolSelect() {
        super(AnnotToolType.TEXT_SELECT);
    }
}
