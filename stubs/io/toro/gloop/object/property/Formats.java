// Part of the stand-in for the engine's object model (stubs/): reads and writes JSON, YAML and XML.
package io.toro.gloop.object.property;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Formats {

    static final ObjectMapper JSON = new ObjectMapper();
    static final ObjectMapper YAML = new YAMLMapper().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final String ROOT = "root";

    private Formats() {
    }

    static GloopObject readJson(ObjectMapper mapper, String text) {
        try {
            return fromTree(ROOT, mapper.readTree(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static GloopObject readJson(ObjectMapper mapper, InputStream in) {
        try {
            return fromTree(ROOT, mapper.readTree(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void writeJson(ObjectMapper mapper, GloopObject<?> object, Writer writer, boolean pretty, boolean named,
            boolean includeNulls) {
        JsonNode tree = toTree(object, includeNulls);
        if (named) tree = NODES.objectNode().set(object.getAlias(), tree);
        try {
            (pretty ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer()).writeValue(writer, tree);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static GloopObject fromTree(String name, JsonNode node) {
        if (node == null || node.isMissingNode()) node = NODES.nullNode();
        if (node.isObject()) {
            GloopModel model = new GloopModel(name, true);
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                model.addChild(fromTree(field.getKey(), field.getValue()));
            }
            return model;
        }
        if (node.isArray()) {
            JsonNode sample = NODES.nullNode();
            List<Object> values = new ArrayList<>();
            for (JsonNode element : node) {
                if (!element.isNull() && sample.isNull()) sample = element;
                GloopObject item = fromTree(name, element);
                values.add(item instanceof GloopModel ? item : item.getValue());
            }
            GloopObject array = sample.isObject() ? new GloopModel(name, true) : fromTree(name, sample);
            array.setArray(true);
            array.setValue(values);
            return array;
        }
        GloopObject leaf;
        if (node.isTextual()) leaf = new GloopString(name);
        else if (node.isBoolean()) leaf = new GloopBoolean(name);
        else if (node.isInt()) leaf = new GloopInteger(name);
        else if (node.isLong()) leaf = new GloopLong(name);
        else if (node.isBigInteger()) leaf = new GloopBigInteger(name);
        else if (node.isNumber()) leaf = new GloopDouble(name);
        else if (node.isBinary()) leaf = new GloopByteArray(name);
        else leaf = new GloopObjectObject(name);
        if (!node.isNull()) {
            leaf.setValue(node.isNumber() ? node.numberValue() : node.isBinary() ? binary(node) : node.asText());
        }
        return leaf;
    }

    private static byte[] binary(JsonNode node) {
        try {
            return node.binaryValue();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonNode toTree(GloopObject<?> object, boolean includeNulls) {
        Object value = object.getValue();
        if (object instanceof GloopModel && !object.isArray()) {
            if (value == null) return NODES.nullNode();
            ObjectNode node = NODES.objectNode();
            for (GloopObject<?> property : ((GloopModel) object).getGloopProperties()) {
                JsonNode child = toTree(property, includeNulls);
                if (includeNulls || !child.isNull()) node.set(property.getAlias(), child);
            }
            return node;
        }
        if (object.isArray() && value instanceof List) {
            ArrayNode node = NODES.arrayNode();
            for (Object element : (List<?>) value) {
                node.add(element instanceof GloopObject ? toTree((GloopObject<?>) element, includeNulls) : valueTree(object, element));
            }
            return node;
        }
        return valueTree(object, value);
    }

    private static JsonNode valueTree(GloopObject<?> object, Object value) {
        if (value == null) return NODES.nullNode();
        if (value instanceof GloopObject) return toTree((GloopObject<?>) value, false);
        if (value instanceof Date) return NODES.textNode(text(object, value));
        if (value instanceof byte[]) return NODES.binaryNode((byte[]) value);
        if (value instanceof String || value instanceof Character) return NODES.textNode(value.toString());
        if (value instanceof Boolean) return NODES.booleanNode((Boolean) value);
        if (value instanceof Integer) return NODES.numberNode((Integer) value);
        if (value instanceof Long) return NODES.numberNode((Long) value);
        if (value instanceof Float) return NODES.numberNode((Float) value);
        if (value instanceof Double) return NODES.numberNode((Double) value);
        if (value instanceof BigInteger) return NODES.numberNode((BigInteger) value);
        if (value instanceof BigDecimal) return NODES.numberNode((BigDecimal) value);
        if (value instanceof Map || value instanceof Iterable) return JSON.valueToTree(value);
        return NODES.textNode(value.toString());
    }

    /** A leaf value as text: dates in the first declared format or ISO-8601, bytes in Base64. */
    private static String text(GloopObject<?> object, Object value) {
        if (value instanceof Date) {
            List<?> formats = object instanceof GloopDate ? ((GloopDate) object).getDateFormats() : List.of();
            Date date = (Date) value;
            return formats.isEmpty() ? date.toInstant().toString() : new SimpleDateFormat(formats.get(0).toString()).format(date);
        }
        if (value instanceof byte[]) return Base64.getEncoder().encodeToString((byte[]) value);
        return value.toString();
    }

    /**
     * Writes the object as one XML element named by its alias (or rootName). A namespace whose
     * prefix is already declared in scope is reused; any other is declared where it is first used.
     */
    static void writeXml(GloopObject<?> object, Writer writer, boolean pretty, String rootName, boolean declaration,
            boolean namespaces) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            String name = rootName != null ? rootName : object.getAlias();
            for (Element element : elements(document, object, name, new HashMap<>(), "", namespaces)) {
                document.appendChild(element);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            if (pretty) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            transformer.transform(new DOMSource(document), new StreamResult(writer));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IllegalStateException("Cannot write '" + object.getAlias() + "' as XML", e);
        }
    }

    /** One element, or one per value of an array. */
    private static List<Element> elements(Document document, GloopObject<?> object, String name,
            Map<String, String> prefixes, String defaultNamespace, boolean namespaces) {
        List<Element> result = new ArrayList<>();
        Object value = object.getValue();
        if (object.isArray()) {
            if (value instanceof List) {
                for (Object element : (List<?>) value) {
                    GloopObject<?> item = element instanceof GloopObject ? (GloopObject<?>) element : single(object, element);
                    result.addAll(elements(document, item, name, prefixes, defaultNamespace, namespaces));
                }
            }
            return result;
        }
        if (value == null) return result;
        Map<String, String> scope = new HashMap<>(prefixes);
        String namespace = namespaces && object.getNamespaceUri() != null ? object.getNamespaceUri() : "";
        int colon = name.indexOf(':');
        String prefix = colon > 0 ? name.substring(0, colon) : null;
        String local = colon > 0 ? name.substring(colon + 1) : name;
        if (prefix == null && !namespace.isEmpty()) {
            for (Map.Entry<String, String> bound : scope.entrySet()) {
                if (bound.getValue().equals(namespace)) prefix = bound.getKey();
            }
        }
        Element element;
        String childDefault = defaultNamespace;
        if (prefix != null && !namespace.isEmpty()) {
            element = document.createElementNS(namespace, prefix + ":" + local);
            if (!namespace.equals(scope.get(prefix))) {
                element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, namespace);
                scope.put(prefix, namespace);
            }
        } else {
            element = document.createElementNS(namespace.isEmpty() ? null : namespace, local);
            if (!namespace.equals(defaultNamespace)) {
                element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", namespace);
                childDefault = namespace;
            }
        }
        if (object instanceof GloopModel) {
            for (GloopObject<?> property : ((GloopModel) object).getGloopProperties()) {
                for (Element child : elements(document, property, property.getAlias(), scope, childDefault, namespaces)) {
                    element.appendChild(child);
                }
            }
        } else {
            element.appendChild(document.createTextNode(text(object, value)));
        }
        result.add(element);
        return result;
    }

    private static GloopObject<?> single(GloopObject<?> array, Object value) {
        GloopObject<?> item = (GloopObject<?>) array.clone();
        item.setArray(false);
        item.value = value;
        return item;
    }

}
