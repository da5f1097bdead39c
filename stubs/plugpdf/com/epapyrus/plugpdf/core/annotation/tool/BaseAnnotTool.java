/*
 * Stand-in for PlugPDF's BaseAnnotTool: the annotation tool handed to AnnotToolEventListener, and the
 * AnnotToolType enum (the tools the app uses; its names are also the annotations' getType() values, which
 * LocalStore.annotToJson compares). The tool does no touch handling: ReaderView's gesture methods make the
 * annotations.
 */
package com.epapyrus.plugpdf.core.annotation.tool;

public class BaseAnnotTool {

    public enum AnnotToolType {
        HIGHLIGHT,
        UNDERLINE,
        STRIKEOUT,
        NOTE,
        INK,
        TEXT_SELECT
    }

    private final AnnotToolType toolType;

    public BaseAnnotTool(AnnotToolType toolType) {
        this.toolType = toolType;
    }

    public AnnotToolType getToolType() {
        return toolType;
    }
}
