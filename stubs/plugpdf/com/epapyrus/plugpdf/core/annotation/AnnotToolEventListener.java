/*
 * Stand-in for PlugPDF's AnnotToolEventListener: the annotation tool's touches (annotType is the tool's
 * AnnotToolType ordinal) and the note contents box. The stand-in calls them from ReaderView's gesture methods
 * (markText, drawInk, tapNote, tapAnnot on a note); a true from onShowContentsBox means the app shows its own box.
 */
package com.epapyrus.plugpdf.core.annotation;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public interface AnnotToolEventListener {

    void onTouchBegin(int pageIdx, int annotType, BaseAnnotTool tool);

    void onTouchMove(int pageIdx, int annotType, BaseAnnotTool tool);

    void onTouchEnd(int pageIdx, int annotType, BaseAnnotTool tool);

    boolean onShowContentsBox(AnnotNote note);
}
