/*
 * Stand-in for PlugPDF's ReaderListener: the viewer's events. The stand-in ReaderView sends onLoadFinish and
 * onGoToPage after a document opens, onGoToPage on each page change, onSearchFinish at the end of each search,
 * onScroll from scrollToPage and onChangeDisplayMode from tapThumbnail (the gestures a test hands over).
 * onChangeZoom, onLongPress, onSingleTapUp and onDoubleTapUp are never sent (no zoom, no raw touches).
 */
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {

    void onLoadFinish(DocumentState.OPEN state);

    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIdx);

    void onChangeZoom(double zoom);

    void onLongPress(MotionEvent event);

    void onSingleTapUp(MotionEvent event);

    void onDoubleTapUp(MotionEvent event);

    void onGoToPage(int pageIdx, int pageCount);

    void onScroll(int pageIdx, int pageCount);

    void onSearchFinish(boolean found);
}
