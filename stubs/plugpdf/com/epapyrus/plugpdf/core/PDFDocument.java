/*
 * Stand-in for PlugPDF's PDFDocument: the document a ReaderView opened. It is not a PDF engine: PDFBox parses the
 * opened bytes once, only to learn the pages and the text of each (kept, whitespace runs made single spaces, for
 * ReaderView.search); nothing is rendered and the PDF itself is never changed. Annotations live in memory, a list
 * per page, each with an object id unique in the document (from 1). They are written to and read back from XFDF
 * with the fields the annotations' getters return:
 *   <highlight|underline|strikeout page rect color opacity coords/>   coords: 8 numbers per rectangle
 *   <text page rect title><contents>...</contents></text>
 *   <ink page rect color opacity width><inklist><gesture>x,y;x,y</gesture></inklist></ink>
 * Coordinates are kept as the app gives them (rect = left,top,right,bottom), with no page-space conversion.
 */
package com.epapyrus.plugpdf.core;

import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.AnnotHighlight;
import com.epapyrus.plugpdf.core.annotation.AnnotInk;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.AnnotStrikeout;
import com.epapyrus.plugpdf.core.annotation.AnnotTextMarkup;
import com.epapyrus.plugpdf.core.annotation.AnnotUnderline;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

public class PDFDocument {

    private final List<String> pageTexts = new ArrayList<>();
    private final List<List<BaseAnnot>> pageAnnots = new ArrayList<>();
    private int lastObjID = 0;

    /** Parses the bytes with PDFBox; an IOException means they are no PDF (or the password is wrong). */
    public PDFDocument(byte[] data, String password) throws IOException {
        try (PDDocument pdf = PDDocument.load(data, password)) {
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                pageTexts.add(stripper.getText(pdf).replaceAll("\\s+", " ").trim());
                pageAnnots.add(new ArrayList<>());
            }
        }
    }

    public synchronized int getPageCount() {
        return pageTexts.size();
    }

    /** The page's text, whitespace runs made single spaces; "" for an index out of range. */
    public synchronized String getPageText(int pageIdx) {
        return validPage(pageIdx) ? pageTexts.get(pageIdx) : "";
    }

    public synchronized int getAnnotCount(int pageIdx) {
        return validPage(pageIdx) ? pageAnnots.get(pageIdx).size() : 0;
    }

    /** A copy of the page's annotations in the order they were added. */
    public synchronized List<BaseAnnot> getAnnotList(int pageIdx) {
        return validPage(pageIdx) ? new ArrayList<>(pageAnnots.get(pageIdx)) : new ArrayList<>();
    }

    /** subtype "Highlight", "Underline" or "StrikeOut" (any case); the colour is opaque. */
    public synchronized BaseAnnot insertTextMarkupAnnot(int pageIdx, RectF[] rects, int red, int green, int blue,
                                                        String subtype) {
        BaseAnnotTool.AnnotToolType type = markupType(subtype);
        if (type == null) return null;
        return addTextMarkupAnnot(pageIdx, rects, type, argb(255, red, green, blue));
    }

    public synchronized AnnotNote insertNoteAnnot(int pageIdx, PointF pos, String title, String contents) {
        if (!validPage(pageIdx)) return null;
        AnnotNote note = new AnnotNote(++lastObjID, pageIdx, pos, title, contents);
        pageAnnots.get(pageIdx).add(note);
        return note;
    }

    public synchronized AnnotInk insertInkAnnot(int pageIdx, PointF[][] strokes, int red, int green, int blue,
                                                int alpha, float lineWidth) {
        List<List<PointF>> list = new ArrayList<>();
        for (PointF[] stroke : strokes) list.add(Arrays.asList(stroke));
        return addInkAnnot(pageIdx, list, argb(alpha, red, green, blue), lineWidth);
    }

    /** The page views' way in: a markup of the given tool type in an ARGB colour. */
    public synchronized AnnotTextMarkup addTextMarkupAnnot(int pageIdx, RectF[] rects,
                                                           BaseAnnotTool.AnnotToolType type, int color) {
        if (!validPage(pageIdx)) return null;
        AnnotTextMarkup annot;
        switch (type) {
            case HIGHLIGHT:
                annot = new AnnotHighlight(++lastObjID, pageIdx, rects, color);
                break;
            case UNDERLINE:
                annot = new AnnotUnderline(++lastObjID, pageIdx, rects, color);
                break;
            case STRIKEOUT:
                annot = new AnnotStrikeout(++lastObjID, pageIdx, rects, color);
                break;
            default:
                return null;
        }
        pageAnnots.get(pageIdx).add(annot);
        return annot;
    }

    /** The page views' way in: ink strokes in an ARGB colour. */
    public synchronized AnnotInk addInkAnnot(int pageIdx, List<? extends List<PointF>> strokes, int color,
                                             float lineWidth) {
        if (!validPage(pageIdx)) return null;
        AnnotInk ink = new AnnotInk(++lastObjID, pageIdx, strokes, color, lineWidth);
        pageAnnots.get(pageIdx).add(ink);
        return ink;
    }

    /** Removes the annotation with that object id from the page; false when the page has none such. */
    public synchronized boolean removeAnnot(int pageIdx, int objID) {
        if (!validPage(pageIdx)) return false;
        List<BaseAnnot> annots = pageAnnots.get(pageIdx);
        for (int i = 0; i < annots.size(); i++) {
            if (annots.get(i).getObjID() == objID) {
                annots.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Writes every page's annotations to an XFDF file; false when the file cannot be written. */
    public synchronized boolean exportAnnotToXFDF(String path) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n<annots>\n");
        for (List<BaseAnnot> annots : pageAnnots) {
            for (BaseAnnot annot : annots) {
                writeAnnot(xml, annot);
            }
        }
        xml.append("</annots>\n</xfdf>\n");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            out.write(xml.toString());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds the annotations of an XFDF file (as exportAnnotToXFDF writes them) to their pages, with new object ids.
     * Annotations for pages the document lacks and elements of other types are skipped. False when the file cannot
     * be read or parsed.
     */
    public synchronized boolean importAnnotFromXFDF(String path) {
        NodeList nodes;
        try {
            org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
            NodeList annotsNodes = xml.getElementsByTagName("annots");
            if (annotsNodes.getLength() == 0) return true;
            nodes = annotsNodes.item(0).getChildNodes();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            Element el = (Element) node;
            try {
                readAnnot(el);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void writeAnnot(StringBuilder xml, BaseAnnot annot) {
        RectF box = annot.getBBox();
        String common = " page=\"" + annot.getPageIdx() + "\" name=\"" + annot.getObjID() + "\" rect=\""
                + box.left + "," + box.top + "," + box.right + "," + box.bottom + "\"";
        if (annot instanceof AnnotTextMarkup) {
            AnnotTextMarkup markup = (AnnotTextMarkup) annot;
            int[] c = markup.getARGB();
            StringBuilder coords = new StringBuilder();
            for (RectF r : markup.getRects()) {
                if (coords.length() > 0) coords.append(',');
                coords.append(r.left).append(',').append(r.top).append(',').append(r.right).append(',')
                        .append(r.top).append(',').append(r.left).append(',').append(r.bottom).append(',')
                        .append(r.right).append(',').append(r.bottom);
            }
            xml.append('<').append(markup.getType().toLowerCase(Locale.ROOT)).append(common)
                    .append(colorAttrs(c[0], c[1], c[2], c[3]))
                    .append(" coords=\"").append(coords).append("\"/>\n");
        } else if (annot instanceof AnnotNote) {
            AnnotNote note = (AnnotNote) annot;
            xml.append("<text").append(common).append(" title=\"").append(escape(note.getTitle())).append("\">")
                    .append("<contents>").append(escape(note.getContents())).append("</contents></text>\n");
        } else if (annot instanceof AnnotInk) {
            AnnotInk ink = (AnnotInk) annot;
            int c = ink.getColor();
            xml.append("<ink").append(common)
                    .append(colorAttrs((c >>> 24) & 0xFF, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF))
                    .append(" width=\"").append(ink.getLineWidth()).append("\"><inklist>");
            for (ArrayList<PointF> stroke : ink.getPointContainer()) {
                xml.append("<gesture>");
                for (int j = 0; j < stroke.size(); j++) {
                    if (j > 0) xml.append(';');
                    xml.append(stroke.get(j).x).append(',').append(stroke.get(j).y);
                }
                xml.append("</gesture>");
            }
            xml.append("</inklist></ink>\n");
        }
    }

    private void readAnnot(Element el) {
        String tag = el.getTagName().toLowerCase(Locale.ROOT);
        int pageIdx = Integer.parseInt(el.getAttribute("page").trim());
        if (!validPage(pageIdx)) return;
        if (tag.equals("text")) {
            float[] rect = numbers(el.getAttribute("rect"), ",");
            NodeList contents = el.getElementsByTagName("contents");
            String text = contents.getLength() > 0 ? contents.item(0).getTextContent() : "";
            insertNoteAnnot(pageIdx, new PointF(rect[0], rect[1]), el.getAttribute("title"), text);
        } else if (tag.equals("ink")) {
            List<List<PointF>> strokes = new ArrayList<>();
            NodeList gestures = el.getElementsByTagName("gesture");
            for (int i = 0; i < gestures.getLength(); i++) {
                float[] xy = numbers(gestures.item(i).getTextContent(), "[,;]");
                List<PointF> stroke = new ArrayList<>();
                for (int j = 0; j + 1 < xy.length; j += 2) stroke.add(new PointF(xy[j], xy[j + 1]));
                strokes.add(stroke);
            }
            String width = el.getAttribute("width");
            addInkAnnot(pageIdx, strokes, readColor(el), width.isEmpty() ? 1f : Float.parseFloat(width));
        } else {
            BaseAnnotTool.AnnotToolType type = markupType(tag);
            if (type == null) return;
            float[] c = numbers(el.getAttribute("coords"), ",");
            RectF[] rects = new RectF[c.length / 8];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = new RectF(c[i * 8], c[i * 8 + 1], c[i * 8 + 2], c[i * 8 + 5]);
            }
            addTextMarkupAnnot(pageIdx, rects, type, readColor(el));
        }
    }

    private static BaseAnnotTool.AnnotToolType markupType(String subtype) {
        switch (subtype.toLowerCase(Locale.ROOT)) {
            case "highlight":
                return BaseAnnotTool.AnnotToolType.HIGHLIGHT;
            case "underline":
                return BaseAnnotTool.AnnotToolType.UNDERLINE;
            case "strikeout":
                return BaseAnnotTool.AnnotToolType.STRIKEOUT;
            default:
                return null;
        }
    }

    private static String colorAttrs(int a, int r, int g, int b) {
        return String.format(Locale.ROOT, " color=\"#%02X%02X%02X\" opacity=\"%s\"", r, g, b, a / 255f);
    }

    private static int readColor(Element el) {
        String color = el.getAttribute("color");
        int rgb = color.startsWith("#") ? Integer.parseInt(color.substring(1), 16) : 0;
        String opacity = el.getAttribute("opacity");
        int alpha = opacity.isEmpty() ? 255 : Math.round(Float.parseFloat(opacity) * 255);
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    private static int argb(int a, int r, int g, int b) {
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    private static float[] numbers(String text, String separator) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return new float[0];
        String[] parts = trimmed.split(separator);
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i].trim());
        return values;
    }

    private static String escape(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;");
    }

    private boolean validPage(int pageIdx) {
        return pageIdx >= 0 && pageIdx < pageTexts.size();
    }
}
