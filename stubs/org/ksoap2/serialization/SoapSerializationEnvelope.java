// Stand-in for the ksoap2 SOAP client library: writes the request SoapObject as a SOAP 1.1 envelope
// and parses an answer into SoapObject / SoapPrimitive trees (an element with child elements or
// attributes, or an empty one, is a SoapObject; an element with only text is a SoapPrimitive).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * This flag changes nothing in this stub; in ksoap2, setting it changes how the request is
     * encoded for .NET services.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The first child of the response element, a Vector of its children when there are two or more. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        if (body == null || body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> all = new Vector<Object>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            all.add(body.getProperty(i));
        }
        return all;
    }

    public String writeRequest() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
        writeElement(xml, (SoapObject) bodyOut, new int[] {0});
        return xml.append("</v:Body></v:Envelope>").toString();
    }

    private static void writeElement(StringBuilder xml, SoapObject object, int[] prefixes) {
        String prefix = "n" + prefixes[0]++;
        xml.append('<').append(prefix).append(':').append(object.getName())
                .append(" xmlns:").append(prefix).append("=\"").append(escape(object.getNamespace())).append("\">");
        for (PropertyInfo property : object.properties) {
            if (property.getValue() instanceof SoapObject) {
                writeElement(xml, (SoapObject) property.getValue(), prefixes);
                continue;
            }
            String childPrefix = "n" + prefixes[0]++;
            xml.append('<').append(childPrefix).append(':').append(property.getName())
                    .append(" xmlns:").append(childPrefix).append("=\"").append(escape(property.getNamespace())).append("\">");
            if (property.getValue() != null) {
                xml.append(escape(property.getValue().toString()));
            }
            xml.append("</").append(childPrefix).append(':').append(property.getName()).append('>');
        }
        xml.append("</").append(prefix).append(':').append(object.getName()).append('>');
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Takes the parsed Body element of an answer. */
    public void parseBody(Element body) {
        Element first = firstElement(body);
        if (first != null && "Fault".equals(localName(first))) {
            bodyIn = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"));
        } else {
            bodyIn = first == null ? null : read(first);
        }
    }

    private static Object read(Element element) {
        boolean hasChildren = firstElement(element) != null;
        NamedNodeMap attributes = element.getAttributes();
        String text = element.getTextContent();
        if (!hasChildren && attributes.getLength() == 0 && text.trim().length() > 0) {
            return new SoapPrimitive(element.getNamespaceURI(), localName(element), text);
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), localName(element));
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (!attribute.getNodeName().startsWith("xmlns")) {
                object.attributes.put(localName(attribute), attribute.getNodeValue());
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                PropertyInfo property = new PropertyInfo();
                property.setName(localName(child));
                property.setNamespace(child.getNamespaceURI());
                property.setValue(read((Element) child));
                object.addProperty(property);
            }
        }
        return object;
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(localName(child))) {
                return child.getTextContent();
            }
        }
        return null;
    }

    static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName().replaceFirst(".*:", "");
    }
}
