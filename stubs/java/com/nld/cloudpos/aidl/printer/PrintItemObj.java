// Stands in for com.nld.cloudpos.aidl.printer.PrintItemObj (Newland POS printer SDK): a small replacement
// written from the app's calls. One line of text.
package com.nld.cloudpos.aidl.printer;

public class PrintItemObj {

    private final String text;

    public PrintItemObj(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
