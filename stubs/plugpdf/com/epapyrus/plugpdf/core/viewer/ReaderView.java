/*
 * Stand-in for PlugPDF's ReaderView, the SDK's PDF viewer widget (a FrameLayout usable in a layout). It draws
 * nothing. It keeps the opened document (PDFDocument: pages, their text, per-page annotations), the current page,
 * the display mode, night mode (taken from PropertyManager on refreshLayout), the gesture type and the annotation
 * tool, and sends the listeners' events:
 *   - openData: once a ReaderListener is set (the app sets it after opening), onLoadFinish(SUCCESS or CORRUPTED)
 *     and, when opened, onGoToPage(0, pageCount) are posted to the main looper;
 *   - goToPage: the page changes at once, onGoToPage(page, pageCount) is posted (nothing for the page shown or an
 *     index out of range);
 *   - search(keyword, direction): case-insensitive, over the pages' text. A new keyword (or one repeated from
 *     another page than its last hit) looks at the current page first, then steps in direction (+1 / -1); the same
 *     keyword repeated from its hit page starts at the neighbouring page. A hit goes to its page and reports
 *     onSearchFinish(true); no hit up to the end shows the dialog built from setSearchFinishAlertBuilder and
 *     reports onSearchFinish(false).
 * Touches are the device's part: a test hands a gesture over with these plain methods.
 *   longPressAnnot(annot)       AnnotEventListener.onLongPressDown (annotation on the current page only)
 *   tapAnnot(annot)             AnnotEventListener.onTapUp; if false and a note: onShowContentsBox(note)
 *   selectText(text, rects...)  with EDIT + TEXT_SELECT: TextSelectListener.onSelectedText
 *   markText(rects...)          with EDIT + HIGHLIGHT/UNDERLINE/STRIKEOUT: touch begin/end, the markup added to the
 *                               current page in AnnotSetting's colour, onAnnotationEdited(page, annots, 0)
 *   drawInk(strokes...)         the same with INK
 *   tapNote(pos)                with EDIT + NOTE: onShowContentsBox(an unplaced note, object id -1, at pos)
 *   scrollToPage(page)          ReaderListener.onScroll(page, pageCount), then goToPage(page)
 *   tapThumbnail(page)          in THUMBNAIL mode: onChangeDisplayMode(the mode after thumbnails, page)
 */
package com.epapyrus.plugpdf.core.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.AnnotToolEventListener;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotToolSelect;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ReaderView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BasePlugPDFDisplay display = new BasePlugPDFDisplay(this);

    private volatile PDFDocument document;
    private volatile DocumentState.OPEN openState;
    private volatile boolean openPending;
    private volatile int pageIdx;

    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.VERTICAL;
    private boolean nightMode;
    private BaseGestureProcessor.GestureType gestureType = BaseGestureProcessor.GestureType.VIEW;
    private BaseAnnotTool.AnnotToolType annotTool;

    private ReaderListener readerListener;
    private PageViewListener pageViewListener;
    private AnnotEventListener annotEventListener;
    private AnnotToolEventListener annotToolListener;
    private AnnotToolSelect.TextSelectListener textSelectListener;

    private AlertDialog.Builder searchFinishBuilder;
    private AlertDialog searchFinishDialog;
    private String lastKeyword;
    private int lastHitPage = -1;

    public ReaderView(Context context) {
        super(context);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens the PDF bytes (any thread); the open is announced to the ReaderListener on the main looper. */
    public void openData(byte[] data, int length, String password) {
        byte[] bytes = length == data.length ? data : Arrays.copyOf(data, length);
        try {
            document = new PDFDocument(bytes, password);
            openState = DocumentState.OPEN.SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            document = null;
            openState = DocumentState.OPEN.CORRUPTED;
        }
        pageIdx = 0;
        lastKeyword = null;
        lastHitPage = -1;
        openPending = true;
        mainHandler.post(this::announceOpen);
    }

    private void announceOpen() {
        if (!openPending || readerListener == null) return;
        openPending = false;
        readerListener.onLoadFinish(openState);
        if (document != null) readerListener.onGoToPage(pageIdx, getPageCount());
    }

    public PDFDocument getDocument() {
        return document;
    }

    public int getPageCount() {
        PDFDocument doc = document;
        return doc != null ? doc.getPageCount() : 0;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public void goToPage(int page) {
        if (document == null || page < 0 || page >= getPageCount() || page == pageIdx) return;
        pageIdx = page;
        final int total = getPageCount();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) readerListener.onGoToPage(page, total);
            }
        });
    }

    public BasePlugPDFDisplay getPlugPDFDisplay() {
        return display;
    }

    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
    }

    public BasePlugPDFDisplay.PageDisplayMode getPageDisplayMode() {
        return displayMode;
    }

    /** Takes PropertyManager's night mode in. */
    public void refreshLayout() {
        nightMode = PropertyManager.isEnableNightMode();
        invalidate();
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void changeGestureType(BaseGestureProcessor.GestureType type) {
        gestureType = type;
    }

    public BaseGestureProcessor.GestureType getGestureType() {
        return gestureType;
    }

    public void setAnnotationTool(BaseAnnotTool.AnnotToolType tool) {
        annotTool = tool;
    }

    public BaseAnnotTool.AnnotToolType getAnnotationTool() {
        return annotTool;
    }

    public void setReaderListener(ReaderListener listener) {
        readerListener = listener;
        if (openPending) mainHandler.post(this::announceOpen);
    }

    public void setPageViewListener(PageViewListener listener) {
        pageViewListener = listener;
    }

    public void setAnnotEventListener(AnnotEventListener listener) {
        annotEventListener = listener;
    }

    public void setAnnotToolListener(AnnotToolEventListener listener) {
        annotToolListener = listener;
    }

    public void setTextSelectListener(AnnotToolSelect.TextSelectListener listener) {
        textSelectListener = listener;
    }

    /** The alert shown when a search finds nothing more (created once, shown again on each such end). */
    public void setSearchFinishAlertBuilder(AlertDialog.Builder builder) {
        searchFinishBuilder = builder;
        searchFinishDialog = null;
    }

    /** Writes every page's annotations to an XFDF file; false without a document or when writing fails. */
    public boolean exportAnnotToXFDF(String path) {
        PDFDocument doc = document;
        return doc != null && doc.exportAnnotToXFDF(path);
    }

    public void search(String keyword, int direction) {
        PDFDocument doc = document;
        if (doc == null) return;
        String key = keyword.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
        int step = direction < 0 ? -1 : 1;
        int start = key.equals(lastKeyword) && pageIdx == lastHitPage ? pageIdx + step : pageIdx;
        lastKeyword = key;
        for (int i = start; i >= 0 && i < doc.getPageCount(); i += step) {
            if (doc.getPageText(i).toLowerCase(Locale.ROOT).contains(key)) {
                lastHitPage = i;
                goToPage(i);
                if (readerListener != null) readerListener.onSearchFinish(true);
                return;
            }
        }
        if (searchFinishBuilder != null) {
            if (searchFinishDialog == null) searchFinishDialog = searchFinishBuilder.create();
            searchFinishDialog.show();
        }
        if (readerListener != null) readerListener.onSearchFinish(false);
    }

    // ---- gestures a test hands over (the touch is the device's part) ----

    /** A long press on an annotation of the current page. */
    public boolean longPressAnnot(BaseAnnot annot) {
        if (annotEventListener == null || annot.getPageIdx() != pageIdx) return false;
        annotEventListener.onLongPressDown(annot);
        return true;
    }

    /** A tap on an annotation of the current page; a note not taken by onTapUp opens its contents box. */
    public boolean tapAnnot(BaseAnnot annot) {
        if (annotEventListener == null || annot.getPageIdx() != pageIdx) return false;
        if (!annotEventListener.onTapUp(annot) && annot instanceof AnnotNote && annotToolListener != null) {
            annotToolListener.onShowContentsBox((AnnotNote) annot);
        }
        return true;
    }

    /** Text selected with the TEXT_SELECT tool. */
    public boolean selectText(String text, RectF... rects) {
        if (!toolActive(BaseAnnotTool.AnnotToolType.TEXT_SELECT) || textSelectListener == null) return false;
        textSelectListener.onSelectedText(new ArrayList<>(Arrays.asList(rects)), text);
        return true;
    }

    /** A finished HIGHLIGHT / UNDERLINE / STRIKEOUT stroke over these rectangles of the current page. */
    public BaseAnnot markText(RectF... rects) {
        BaseAnnotTool.AnnotToolType tool = annotTool;
        if (!(toolActive(BaseAnnotTool.AnnotToolType.HIGHLIGHT) || toolActive(BaseAnnotTool.AnnotToolType.UNDERLINE)
                || toolActive(BaseAnnotTool.AnnotToolType.STRIKEOUT))) return null;
        int page = pageIdx;
        BaseAnnotTool toolObject = new BaseAnnotTool(tool);
        if (annotToolListener != null) annotToolListener.onTouchBegin(page, tool.ordinal(), toolObject);
        BaseAnnot annot = document.addTextMarkupAnnot(page, rects, tool, AnnotSetting.instance().getLineColor(tool));
        if (annotToolListener != null) annotToolListener.onTouchEnd(page, tool.ordinal(), toolObject);
        annotationAdded(page);
        return annot;
    }

    /** A finished INK drawing on the current page, one array of points per stroke. */
    public BaseAnnot drawInk(PointF[]... strokes) {
        if (!toolActive(BaseAnnotTool.AnnotToolType.INK)) return null;
        BaseAnnotTool.AnnotToolType tool = BaseAnnotTool.AnnotToolType.INK;
        int page = pageIdx;
        BaseAnnotTool toolObject = new BaseAnnotTool(tool);
        if (annotToolListener != null) annotToolListener.onTouchBegin(page, tool.ordinal(), toolObject);
        if (annotToolListener != null) annotToolListener.onTouchMove(page, tool.ordinal(), toolObject);
        List<List<PointF>> list = new ArrayList<>();
        for (PointF[] stroke : strokes) list.add(Arrays.asList(stroke));
        BaseAnnot annot = document.addInkAnnot(page, list, AnnotSetting.instance().getLineColor(tool),
                AnnotSetting.instance().getLineWidth(tool));
        if (annotToolListener != null) annotToolListener.onTouchEnd(page, tool.ordinal(), toolObject);
        annotationAdded(page);
        return annot;
    }

    /** A tap with the NOTE tool: proposes a note at pos (object id -1) to the contents box. */
    public boolean tapNote(PointF pos) {
        if (!toolActive(BaseAnnotTool.AnnotToolType.NOTE) || annotToolListener == null) return false;
        annotToolListener.onShowContentsBox(new AnnotNote(-1, pageIdx, pos, "", ""));
        return true;
    }

    /** A user scroll that ends on the given page. */
    public void scrollToPage(int page) {
        if (readerListener != null) readerListener.onScroll(page, getPageCount());
        goToPage(page);
    }

    /** A tap on a page's thumbnail while the THUMBNAIL mode shows. */
    public boolean tapThumbnail(int page) {
        if (displayMode != BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL || readerListener == null) return false;
        readerListener.onChangeDisplayMode(PropertyManager.getPageDisplayModeAfterThumbnail(), page);
        return true;
    }

    private boolean toolActive(BaseAnnotTool.AnnotToolType tool) {
        return document != null && gestureType == BaseGestureProcessor.GestureType.EDIT && annotTool == tool;
    }

    private void annotationAdded(int page) {
        if (pageViewListener != null) pageViewListener.onAnnotationEdited(page, document.getAnnotList(page), 0);
    }
}
