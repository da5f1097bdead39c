/*
 * Stand-in for PlugPDF's BasePlugPDFDisplay: the display a ReaderView lays its pages out in, and the
 * PageDisplayMode enum. The stand-in lays nothing out; the display only hands out the page views through which the
 * app adds and removes annotations (getPageView() is the current page's).
 */
package com.epapyrus.plugpdf.core.viewer;

public class BasePlugPDFDisplay {

    public enum PageDisplayMode {
        HORIZONTAL,
        VERTICAL,
        REALISTIC,
        THUMBNAIL
    }

    private final ReaderView readerView;

    public BasePlugPDFDisplay(ReaderView readerView) {
        this.readerView = readerView;
    }

    public BasePageView getPageView() {
        return getPageView(readerView.getPageIdx());
    }

    public BasePageView getPageView(int pageIdx) {
        return new BasePageView(readerView, pageIdx);
    }
}
