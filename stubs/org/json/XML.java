// Stand-in for org.json's XML class (absent from Android's org.json): converts XML text into a
// JSONObject. Elements become keys, repeated elements a JSONArray, attributes keys of their
// element, text the value (or "content" beside attributes or child elements).
package org.json;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        Element root;
        try {
            // Needs one root element, unlike org.json's XML, which reads several top-level
            // elements.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(string))).getDocumentElement();
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }
        JSONObject json = new JSONObject();
        json.put(root.getTagName(), toValue(root));
        return json;
    }

    private static Object toValue(Element element) throws JSONException {
        JSONObject json = new JSONObject();
        StringBuilder text = new StringBuilder();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // Values stay strings here, unlike org.json's XML, which makes text such as 12 or true
            // a number or boolean.
            json.accumulate(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                json.accumulate(child.getNodeName(), toValue((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        String content = text.toString().trim();
        if (json.length() == 0) {
            return content;
        }
        if (content.length() > 0) {
            json.accumulate("content", content);
        }
        return json;
    }
}
