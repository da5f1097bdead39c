/*
 * Stand-in for PlugPDF's PageViewListener: page view events. The stand-in sends only onAnnotationEdited, after a
 * tool gesture added an annotation to the page (edit status 0: done); it renders no bitmaps, loads no pages and
 * reads no form fields, so the other events are never sent.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.graphics.Bitmap;

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;

import java.util.List;

public interface PageViewListener {

    void cachePageBitmap(int pageIdx, Bitmap bitmap);

    void onAnnotationList(int pageIdx, List<BaseAnnot> annots);

    void onPageLoadFinish(int pageIdx);

    void onFieldList(int pageIdx, List<BaseField> fields);

    void onAnnotationEdited(int pageIdx, List<BaseAnnot> annots, int status);
}
