// Stands in for com.lkl.cloudpos.aidl.printer.PrintItemObj (Lakala POS printer SDK): a small replacement
// written from the app's calls. One line of text with its print format.
package com.lkl.cloudpos.aidl.printer;

/**
 * The SDK class is Parcelable, as AIDL needs for the list passed to the printer service. This stub
 * is a plain class that reads back only the text and the wrap flag.
 */
public class PrintItemObj {

    public enum ALIGN {
        LEFT, CENTER, RIGHT
    }

    private final String text;
    private final int fontSize;
    private final boolean bold;
    private final ALIGN align;
    private final boolean underline;
    private final boolean wrap;
    private final int lineHeight;
    private final int letterSpacing;
    private final int marginLeft;

    public PrintItemObj(String text) {
        this(text, 8);
    }

    public PrintItemObj(String text, int fontSize) {
        this(text, fontSize, false);
    }

    public PrintItemObj(String text, int fontSize, boolean bold) {
        this(text, fontSize, bold, ALIGN.LEFT);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align) {
        this(text, fontSize, bold, align, false);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align, boolean underline) {
        this(text, fontSize, bold, align, underline, true);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align, boolean underline, boolean wrap) {
        this(text, fontSize, bold, align, underline, wrap, 29);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align, boolean underline, boolean wrap,
                        int lineHeight) {
        this(text, fontSize, bold, align, underline, wrap, lineHeight, 0);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align, boolean underline, boolean wrap,
                        int lineHeight, int letterSpacing) {
        this(text, fontSize, bold, align, underline, wrap, lineHeight, letterSpacing, 0);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align, boolean underline, boolean wrap,
                        int lineHeight, int letterSpacing, int marginLeft) {
        this.text = text;
        this.fontSize = fontSize;
        this.bold = bold;
        this.align = align;
        this.underline = underline;
        this.wrap = wrap;
        this.lineHeight = lineHeight;
        this.letterSpacing = letterSpacing;
        this.marginLeft = marginLeft;
    }

    public String getText() {
        return text;
    }

    public boolean isWrap() {
        return wrap;
    }
}
