package model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A shop-server reply:
 * <pre>
 * &lt;ServerReturn&gt;
 *   &lt;ReturnCode&gt;1&lt;/ReturnCode&gt;            1 success, anything else failure
 *   &lt;ReturnMsg&gt;...&lt;/ReturnMsg&gt;
 *   &lt;ReturnMsgExt&gt;...&lt;/ReturnMsgExt&gt;      e.g. an order pack's print text
 *   &lt;ReturnValue&gt;...&lt;/ReturnValue&gt;
 *   &lt;ReturnList&gt;&lt;Data a="" b=""/&gt;...&lt;/ReturnList&gt;
 *   &lt;OtherField&gt;...&lt;/OtherField&gt;         read when asked for by name
 * &lt;/ServerReturn&gt;
 * </pre>
 * The server's feature switches come with CheckServerStatus (SupportNewKaiTai,
 * SupportMtDyCoupon, Y/N) and are kept for the whole app.
 */
public class ApiResult {
    private static volatile boolean newKaiTai;
    private static volatile boolean mtDyCoupon;

    private boolean success;
    private String returnMsg = "";
    private String returnMsgExt = "";
    private String returnValue = "";
    private List<Map<String, String>> returnList = new ArrayList<>();
    private final Map<String, String> fields = new HashMap<>();

    /** The server opens a table with its first order (no separate KaiTai before ordering). */
    public static boolean supportNewKaiTai() {
        return newKaiTai;
    }

    /** The server takes Meituan and Douyin coupons as payments. */
    public static boolean supportMtDyCoupon() {
        return mtDyCoupon;
    }

    public void parseResult(String body) {
        parseResult(body, null);
    }

    /** Also reads the named top-level elements, see getField. */
    public void parseResult(String body, String[] fieldNames) {
        success = false;
        returnMsg = "";
        returnMsgExt = "";
        returnValue = "";
        returnList = new ArrayList<>();
        fields.clear();
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // fatal errors throw; nothing is printed
            builder.setErrorHandler(new DefaultHandler());
            // external entities and DTDs in a reply are read as empty, never loaded
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = builder.parse(new InputSource(new StringReader(body == null ? "" : body.trim())));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            returnMsg = "解析失败";
            return;
        }
        success = "1".equals(childText(root, "ReturnCode"));
        returnMsg = childText(root, "ReturnMsg");
        returnMsgExt = childText(root, "ReturnMsgExt");
        returnValue = childText(root, "ReturnValue");
        Element list = child(root, "ReturnList");
        if (list != null) {
            NodeList rows = list.getChildNodes();
            for (int i = 0; i < rows.getLength(); i++) {
                if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                NamedNodeMap attrs = rows.item(i).getAttributes();
                Map<String, String> row = new LinkedHashMap<>();
                for (int j = 0; j < attrs.getLength(); j++) {
                    row.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
                }
                returnList.add(row);
            }
        }
        if (child(root, "SupportNewKaiTai") != null) {
            newKaiTai = "Y".equalsIgnoreCase(childText(root, "SupportNewKaiTai"));
        }
        if (child(root, "SupportMtDyCoupon") != null) {
            mtDyCoupon = "Y".equalsIgnoreCase(childText(root, "SupportMtDyCoupon"));
        }
        if (fieldNames != null) {
            for (String name : fieldNames) {
                if (child(root, name) != null) {
                    fields.put(name, childText(root, name));
                }
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public String getReturnMsgExt() {
        return returnMsgExt;
    }

    public String getReturnValue() {
        return returnValue;
    }

    /** The ReturnList rows, each as its attributes. */
    public List<Map<String, String>> getReturnList() {
        return returnList;
    }

    /** A top-level element named in parseResult(body, fields); "" when the reply has none. */
    public String getField(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    private static Element child(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent();
    }
}
