/*
 * Stand-in for PlugPDF's BaseGestureProcessor: only its GestureType enum, the gesture state a ReaderView keeps
 * (VIEW: reading; EDIT: the annotation tool set with setAnnotationTool takes the touches). No gesture is processed:
 * tests hand gestures to ReaderView's plain methods (see ReaderView).
 */
package com.epapyrus.plugpdf.core.gesture;

public class BaseGestureProcessor {

    public enum GestureType {
        VIEW,
        EDIT
    }
}
