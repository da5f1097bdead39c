/*
 * Stand-in for PlugPDF's AnnotEventListener: touches on an existing annotation. The stand-in calls onTapUp and
 * onLongPressDown when a test hands the touch over (ReaderView.tapAnnot / longPressAnnot); onDoEditMenu is never
 * called (the stand-in has no edit menu).
 */
package com.epapyrus.plugpdf.core.annotation;

public interface AnnotEventListener {

    boolean onTapUp(BaseAnnot annot);

    boolean onLongPressDown(BaseAnnot annot);

    boolean onDoEditMenu(BaseAnnot annot, int x, int y);
}
