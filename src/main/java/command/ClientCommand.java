/*
 * Collects name and value pairs in insertion order and renders them as one XML document. add is
 * package-private, so only classes in the command package can add elements.
 */
package command;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * One ClientCommand packet for the shop server: its elements in the order they are written.
 */
public class ClientCommand {
    private final List<String[]> elements = new ArrayList<>();

    ClientCommand add(String name, String value) {
        elements.add(new String[]{name, value});
        return this;
    }

    /**
     * true is written as "Y" and false as "N", so QuickMode true becomes QuickMode Y.
     */
    ClientCommand add(String name, boolean value) {
        return add(name, value ? "Y" : "N");
    }

    public String toCommandString() {
        StringBuilder builder = new StringBuilder();
        // The declaration names gb2312, so whoever turns this string into bytes must use that
        // charset for non-ASCII values to parse correctly.
        builder.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
        builder.append("<ClientCommand>");
        for (String[] element : elements) {
            // Only the value is escaped. The name is written as given, so element names must
            // already be valid XML names.
            builder.append('<').append(element[0]).append('>')
                    .append(StringUtils.escapeXml(element[1]))
                    .append("</").append(element[0]).append('>');
        }
        builder.append("</ClientCommand>");
        return builder.toString();
    }
}
