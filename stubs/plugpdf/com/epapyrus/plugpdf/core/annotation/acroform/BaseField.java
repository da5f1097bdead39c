/*
 * Stand-in for PlugPDF's BaseField (a PDF form field). The stand-in reads no forms: the type exists only because
 * PageViewListener.onFieldList names it; no instance is ever made.
 */
package com.epapyrus.plugpdf.core.annotation.acroform;

public class BaseField {
}
