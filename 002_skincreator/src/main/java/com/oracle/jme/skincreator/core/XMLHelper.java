/*
 * Emits XML as SAX events into a TransformerHandler that serializes them. createTransformerHandler
 * builds a handler set up for indented UTF-8 XML 1.0 with a declaration. Calls to
 * printElementStart and printElementEnd must be paired and nested around child content, while
 * printElement writes a childless element and printCDATA writes text. The Map overloads copy
 * entries into parallel name and value arrays and pass them to the array overloads, which build
 * SAX attributes with an empty namespace URI.
 */
package com.oracle.jme.skincreator.core;

import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class XMLHelper {

    private XMLHelper() {
    }

    /**
     * The names array sets the loop count, so a shorter values array throws
     * ArrayIndexOutOfBoundsException. A null element in values is written as "null" by
     * String.valueOf, and if either array is null the result has no attributes. For example, names
     * {"w"} with values {5} gives w="5".
     */
    private static AttributesImpl createAttributes(String[] attributeNames, Object[] attributeValues) {
        AttributesImpl attributes = new AttributesImpl();

        if (attributeNames != null && attributeValues != null) {
            for (int i = 0; i < attributeNames.length; i++) {
                attributes.addAttribute("", attributeNames[i], attributeNames[i], "CDATA", String.valueOf(attributeValues[i]));
            }
        }

        return attributes;
    }

    public static void printElementStart(String name, String[] attributeNames, Object[] attributeValues, TransformerHandler handler) throws SAXException {
        AttributesImpl attributes = createAttributes(attributeNames, attributeValues);
        printElementStart(name, attributes, handler);
    }

    public static void printElementStart(String name, Map<String, String> attributes, TransformerHandler handler) throws SAXException {
        // Attributes come out in the map's iteration order, since the arrays are filled from
        // entrySet in sequence.
        String[] attributeNames = new String[attributes.size()];
        String[] attributeValues = new String[attributes.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            attributeNames[i] = entry.getKey();
            attributeValues[i] = entry.getValue();
            i++;
        }
        printElementStart(name, attributeNames, attributeValues, handler);
    }

    private static void printElementStart(String name, Attributes attributes, TransformerHandler handler) throws SAXException {
        handler.startElement("", name, name, attributes);
    }

    public static void printElementEnd(String name, TransformerHandler handler) throws SAXException {
        handler.endElement("", name, name);
    }

    public static void printElement(String name, String[] attributeNames, Object[] attributeValues, TransformerHandler handler) throws SAXException {
        AttributesImpl attributes = createAttributes(attributeNames, attributeValues);
        // An end event straight after the start gives an element with no children.
        handler.startElement("", name, name, attributes);
        handler.endElement("", name, name);
    }

    public static void printElement(String name, Map<String, String> attributes, TransformerHandler handler) throws SAXException {
        String[] attributeNames = new String[attributes.size()];
        String[] attributeValues = new String[attributes.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            attributeNames[i] = entry.getKey();
            attributeValues[i] = entry.getValue();
            i++;
        }
        printElement(name, attributeNames, attributeValues, handler);
    }

    public static void printCDATA(String text, TransformerHandler handler) throws SAXException {
        // Null text writes nothing, but an empty string still writes an empty CDATA section.
        if (text != null) {
            handler.startCDATA();
            char[] chars = text.toCharArray();
            handler.characters(chars, 0, chars.length);
            handler.endCDATA();
        }
    }

    /**
     * setOutputProperty throws IllegalArgumentException for a key it does not recognize, so an
     * unsupported property is skipped and handler creation still succeeds.
     */
    private static void safeSetTransformerOutputProperty(Transformer transformer, String key, String value) {
        try {
            transformer.setOutputProperty(key, value);
        } catch (IllegalArgumentException e) {
            // Ignore output properties the transformer does not support
        }
    }
    
    public static TransformerHandler createTransformerHandler() throws TransformerConfigurationException {
        // The cast throws ClassCastException if the default factory is not a
        // SAXTransformerFactory.
        SAXTransformerFactory factory = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        TransformerHandler handler = factory.newTransformerHandler();
        Transformer transformer = handler.getTransformer();
        
        safeSetTransformerOutputProperty(transformer, OutputKeys.ENCODING, "UTF-8");
        safeSetTransformerOutputProperty(transformer, OutputKeys.METHOD, "xml");
        safeSetTransformerOutputProperty(transformer, OutputKeys.OMIT_XML_DECLARATION, "no");
        safeSetTransformerOutputProperty(transformer, OutputKeys.VERSION, "1.0");
        safeSetTransformerOutputProperty(transformer, OutputKeys.INDENT, "yes");
        // The Apache-namespaced indent-amount key is specific to the Apache transformer, and other
        // implementations may reject it through the setter above.
        safeSetTransformerOutputProperty(transformer, "{http://xml.apache.org/xslt}indent-amount", "4");
        
        return handler;
    }
}
