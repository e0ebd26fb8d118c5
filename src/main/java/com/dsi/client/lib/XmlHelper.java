/*
 * Parses request XML strings with JDOM, then searches, edits and serializes the resulting trees.
 * createValidDoc builds a Document; the finders walk elements depth-first and return the first
 * element whose name matches. The editors remove an element and append a new one under a found
 * parent. flattenDocToString turns a tree into name=value pairs joined by Constants.FS, and
 * createStringFromXmlDoc pretty-prints it back to XML text. Synchronized static methods lock the
 * class, so they exclude each other but not the unsynchronized methods.
 */
package com.dsi.client.lib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlHelper {
    /**
     * Held by reference, so edits made on the same Document through the static methods show up in
     * instance lookups.
     */
    Document document;

    XmlHelper(Document d) {
        document = d;
    }

    /**
     * Returns the name of the first child of the first TStream found, e.g. "Transaction" for
     * <TStream><Transaction>. Needs a TStream with at least one child element; otherwise the null
     * lookup result or get(0) throws.
     */
    final String getTStreamName() {
        Element element = this.getNamedElement(XmlConstants.XMLKEY_TSTREAM);
        List l = element.getChildren();
        Element xml = (Element) l.get(0);
        if (xml != null && xml instanceof Element) {
            return xml.getName();
        } else {
            return null;
        }
    }

    /**
     * The string becomes bytes in the platform default charset. Any parse failure is logged and
     * gives null, so callers must check for null.
     */
    public static synchronized Document createValidDoc(String xml) {
        Document doc = null;
        SAXBuilder builder = new SAXBuilder();
        // keep entity references unexpanded so external entities are not resolved
        builder.setExpandEntities(false);
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
        try {
            doc = builder.build(is);
        } catch (Throwable e) {
            Log.d("XMLHELPR", e.getMessage());
        }
        return doc;
    }

    public Element getNamedElement(String name) {
        // On a Document, this filter yields only the root element, so the search starts at the
        // root itself.
        List<Element> contents = document.getContent(new ElementFilter());

        for(Element c : contents) {
            if(c instanceof Element) {
                Element retval = findElement((Element) c, name);
                if(null != retval) {
                    return retval;
                }
            }
        }
        return null;
    }

    /**
     * Searches from the root's first child, not the root, and throws when the root has no
     * children. At most one element is removed.
     */
    public static void removeNode(Document doc, String nodeName) {
        Element root = doc.getRootElement();
        List<Element> childList = root.getChildren();
        Element child = childList.isEmpty() ? null : childList.get(0);
        removeChildNamed(child, nodeName);
    }

    /**
     * Tries a direct child first, then recurses into each child in document order and stops at the
     * first removal. For TStream > Transaction > AcctNo, removing "AcctNo" misses at TStream and
     * succeeds inside Transaction.
     */
    private static boolean removeChildNamed(Element element, String nodeName) {
        boolean retval = false;
        if(!element.removeChild(nodeName)) {
            List<Element> children = element.getContent(new ElementFilter());
            for(Element child: children) {
                if(removeChildNamed(child, nodeName)) {
                    retval = true;
                    break;
                }
            }
        } else {
            retval = true;
        }
        return (retval);
    }
    /**
     * Gives the first match's own text, unnormalized and without nested elements' text. Returns ""
     * when the match has no text and null when nothing matches.
     */
    public static synchronized String getNamedNodeText(Document doc, String name) {
        List<Element> contents = doc.getContent(new ElementFilter());
        StringBuilder text = new StringBuilder();
        for(Element c : contents) {
            if (c instanceof Element) {
                if (appendNamedText((Element) c, name, text)) {
                    return text.toString();
                }
            }
        }
        return null;
    }
    /**
     * Tests the element itself, then each child's name before descending into that child, so the
     * first match in document order wins.
     */
    private static Element findElement(Element element, String name) {
        if (element .getName().equals(name)) {
            return element;
        }

        List<Element> contentList = element.getContent(new ElementFilter());
        for(Element c : contentList) {
            if (c instanceof Element) {
                Element child = (Element) c;
                if(child.getName().equals(name)) {
                    return child;
                }
                Element retval = findElement((Element) child, name);
                if(retval != null) {
                    return retval;
                }
            }
        }
        return null;
    }

    private static boolean appendNamedText(Element element, String name, StringBuilder text) {
        if (element .getName().equals(name)) {
            text.append(element.getText());
            return true;
        }

        // getDescendants yields every nested element, not just direct children, and each one is
        // tested again recursively; the first match in document order is the result.
        Iterator<Element> elements = element.getDescendants(new ElementFilter());
        while (elements.hasNext()) {
            if (appendNamedText(elements.next(), name, text)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Same search as the static version, run on the held document without the class lock.
     */
    public String getNamedNodeText(String name) {
        List<Element> contents = document.getContent(new ElementFilter());
        StringBuilder text = new StringBuilder();
        for(Element c : contents) {
            if (c instanceof Element) {
                if (appendNamedText((Element) c, name, text)) {
                    return text.toString();
                }
            }
        }
        return null;
    }

    /**
     * The new element is appended as the last child of the old element's parent, or of the first
     * TStream if no old element existed, so a replaced element moves to the end. Throws when
     * neither is found. Returns true whenever it completes, since addSimpleElementAndContent never
     * returns null.
     */
    public static synchronized boolean replaceElementAndText(Document doc, String nodeName, String newText) {
        Element parent;
        Element existingNode = findElement(doc.getRootElement(), nodeName);
        if(null != existingNode) {
            parent = existingNode.getParentElement();
        } else {
            parent = findElement(doc.getRootElement(), "TStream");
        }
        removeNode(doc, nodeName);
        return(null != addSimpleElementAndContent(parent, nodeName, newText));
    }
    /**
     * Appends as the last child; parent must be non-null.
     */
    public static Element addElement(Element parent, String name) {
        Element element = new Element(name);
        parent.addContent(element);
        return (element);
    }

    /**
     * Returns false only when no element with the parent name exists anywhere, including the root.
     */
    public static boolean addChildElementAndContent(Document doc, String parent, String name, String content) {
        Element parentElement = findElement(doc.getRootElement(), parent);
        if(null != parentElement) {
            return (addSimpleElementAndContent(parentElement, name, content) != null);
        }
        return (false);
    }

    /**
     * Null or empty content leaves no text node, so the element is written as an empty tag.
     */
    public static Element addSimpleElementAndContent(Element parent, String name, String content) {
        Element element = addElement(parent, name);
        if(null != content && !content.isEmpty()) {
            element.addContent(content);
        }
        return (element);
    }

    /**
     * <TStream><Transaction><Purchase> 10.00 </Purchase></Transaction></TStream> gives
     * "TStream=Transaction", FS, "Purchase=10.00", FS. Transaction has no text of its own, so it
     * writes nothing, but its children are still visited.
     */
    public static String flattenDocToString (Document doc) throws Exception {
        StringBuilder xml = new StringBuilder();
        flattenElement((Element)doc.getRootElement(), xml);
        return (xml.toString());
    }

    private static synchronized boolean flattenElement (Element element, StringBuilder xml) {

        if (element .getName().equals("TStream")) {
            // TStream writes the name of its first child in place of its text, and throws if it
            // has no child element.
            Element child = (Element)element.getChildren().get(0);
            // the reserved child name is replaced with "Invalid"
            if (child.getName().equals("Datacap")) {
                // The rename changes the caller's document, so later lookups or serialization see
                // "Invalid".
                child.setName("Invalid");
            }
            xml.append(element .getName());
            xml.append("=");
            xml.append(child.getName());
            xml.append(Constants.FS);
        } else if (!element.getTextNormalize().isEmpty()) {
            xml.append(element .getName());
            xml.append("=");
            xml.append(element.getTextNormalize());
            xml.append(Constants.FS);
        }
        List<Element> contents = element.getContent(new ElementFilter());
        for(Element c : contents) {
            if (c instanceof Element) {
                if (!flattenElement((Element)c, xml)) {
                    return (false);
                }
            }
        }
        return (true);
    }
    /**
     * Returns pretty-printed XML text, or null when writing throws an IOException.
     */
    public static String createStringFromXmlDoc(Document document) {
        try {
            ByteArrayOutputStream os = createXmlByteStream(document);
            return createStringFromXMLBytes(os);
        } catch (IOException ex) {
            Log.e("XML", "xml", ex);
        }
        return null;
    }

    protected static ByteArrayOutputStream createXmlByteStream(Document document) throws IOException {
        // Pretty format adds indentation, line breaks and an XML declaration.
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        outputter.output(document, outStream);
        return outStream;
    }

    protected static String createStringFromXMLBytes(ByteArrayOutputStream outStream) {
        // The bytes are decoded with the platform default charset.
        String rv = outStream.toString();
        try {
            outStream.close();
        } catch (IOException ex) {
            Log.e("XML", "unexpected exception close os", ex);
        }
        return rv;
    }
}
