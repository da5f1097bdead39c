/*
 * Stand-in for PlugPDF's PropertyManager (the SDK's global viewer settings). PlugPDF is a commercial PDF viewer
 * SDK that no registry serves; this stand-in only keeps the settings the app sets, in static fields, with getters
 * for the stand-in's ReaderView and for tests. It applies nothing by itself: ReaderView.refreshLayout() takes the
 * night mode in, ReaderView.tapThumbnail() reads the mode to return to after thumbnails. The values live as long as
 * the JVM (a test that changes one should set it back).
 */
package com.epapyrus.plugpdf.core;

import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;

public class PropertyManager {

    private static int wrapTextColor;
    private static boolean useTextSelectPopUp = true;
    private static boolean enableNightMode = false;
    private static BasePlugPDFDisplay.PageDisplayMode pageDisplayModeAfterThumbnail =
            BasePlugPDFDisplay.PageDisplayMode.VERTICAL;

    /** Colour of the wrap painted over selected text (kept only; nothing is drawn). */
    public static void setWrapTextColor(int color) {
        wrapTextColor = color;
    }

    public static int getWrapTextColor() {
        return wrapTextColor;
    }

    /** Whether the SDK shows its own popup over selected text (the stand-in never shows one). */
    public static void setUseTextSelectPopUp(boolean use) {
        useTextSelectPopUp = use;
    }

    public static boolean isUseTextSelectPopUp() {
        return useTextSelectPopUp;
    }

    /** Night mode; a ReaderView takes it in on refreshLayout(). */
    public static void setEnableNightMode(boolean enable) {
        enableNightMode = enable;
    }

    public static boolean isEnableNightMode() {
        return enableNightMode;
    }

    /** The display mode a tap on a thumbnail returns to (VERTICAL until set). */
    public static void setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode mode) {
        pageDisplayModeAfterThumbnail = mode;
    }

    public static BasePlugPDFDisplay.PageDisplayMode getPageDisplayModeAfterThumbnail() {
        return pageDisplayModeAfterThumbnail;
    }
}
