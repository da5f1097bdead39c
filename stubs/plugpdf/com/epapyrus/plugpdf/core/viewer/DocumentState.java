/*
 * Stand-in for PlugPDF's DocumentState: the result of opening a document, reported by
 * ReaderListener.onLoadFinish. SUCCESS when PDFBox parsed the bytes, CORRUPTED when it could not.
 */
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {

    public enum OPEN {
        SUCCESS,
        CORRUPTED
    }
}
