// Stand-in for the engine's object utilities (stubs/): the engine itself can't be had here.
package io.toro.gloop.object;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class GloopObjectUtils {

    private GloopObjectUtils() {
    }

    /** Replaces each character that can't stand in a Java identifier with '_', so "soapenv:Body" gives "soapenv_Body". */
    public static String sanitiseObjectName(String name) {
        if (name == null || name.isEmpty()) return name;
        StringBuilder sanitised = new StringBuilder(name.length() + 1);
        if (!Character.isJavaIdentifierStart(name.charAt(0)) && Character.isJavaIdentifierPart(name.charAt(0))) {
            sanitised.append('_');
        }
        for (char c : name.toCharArray()) sanitised.append(Character.isJavaIdentifierPart(c) ? c : '_');
        return sanitised.toString();
    }

    /**
     * Reads an XML document: each element is named by its local name and keeps its namespace URI.
     * Elements with child elements become models, others strings, and repeated names arrays.
     */
    public static GloopObject buildGloopObjectFromXml(Reader reader) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return fromElement(factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the XML: " + e.getMessage(), e);
        }
    }

    private static GloopObject fromElement(Element element) {
        String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
        Map<String, List<Element>> children = new LinkedHashMap<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                String childName = child.getLocalName() != null ? child.getLocalName() : child.getTagName();
                children.computeIfAbsent(childName, k -> new ArrayList<>()).add(child);
            }
        }
        GloopObject object;
        if (children.isEmpty()) {
            object = new GloopString(name, element.getTextContent());
        } else {
            GloopModel model = new GloopModel(name, true);
            children.forEach((childName, elements) -> model.addChild(elements.size() == 1
                    ? fromElement(elements.get(0)) : arrayOf(childName, elements)));
            object = model;
        }
        object.setNamespaceUri(element.getNamespaceURI());
        return object;
    }

    private static GloopObject arrayOf(String name, List<Element> elements) {
        List<Object> values = new ArrayList<>();
        boolean models = false;
        for (Element element : elements) {
            GloopObject item = fromElement(element);
            models |= item instanceof GloopModel;
            values.add(item);
        }
        GloopObject array = models ? new GloopModel(name, true) : new GloopString(name);
        array.setNamespaceUri(elements.get(0).getNamespaceURI());
        array.setArray(true);
        array.setValue(values);
        return array;
    }
}
