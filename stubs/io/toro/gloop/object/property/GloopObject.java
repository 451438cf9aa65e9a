// Stand-in for the engine's property type (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

import io.toro.gloop.object.GloopObjectUtils;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A named, typed value. An array property holds a list of converted values; every value set is
 * converted to the property's type. A property allows null and is not required unless declared so.
 */
public abstract class GloopObject<T> implements Cloneable {

    private String name;
    private String alias;
    private String comments;
    private String namespaceUri;
    private boolean array;
    private boolean allowNull = true;
    private boolean required;
    private Integer maxArraySize;
    Object value;

    protected GloopObject(String name) {
        setName(name);
    }

    /** Converts one element to this property's type. */
    abstract Object convert(Object raw);

    public String getName() { return name; }

    /** A name that is not a Java identifier is stored sanitised, the original kept as alias. */
    public void setName(String name) {
        this.name = GloopObjectUtils.sanitiseObjectName(name);
        this.alias = (name == null || name.equals(this.name)) ? null : name;
    }

    /** The wire name: the alias, or the name when there is none. */
    public String getAlias() { return alias != null ? alias : name; }

    public void setAlias(String alias) { this.alias = alias; }

    public Object getValue() { return value; }

    public void setValue(Object value) {
        if (value == null) {
            this.value = null;
        } else if (array) {
            List<Object> list = new ArrayList<>();
            for (Object element : elements(value)) list.add(convertElement(element));
            this.value = list;
        } else {
            List<?> all = elements(value);
            this.value = convertElement(all.isEmpty() ? null : all.get(0));
        }
    }

    Object convertElement(Object element) {
        if (element instanceof GloopObject) element = ((GloopObject<?>) element).getValue();
        return element == null ? null : convert(element);
    }

    static List<?> elements(Object value) {
        if (value instanceof Collection) return new ArrayList<>((Collection<?>) value);
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        return Collections.singletonList(value);
    }

    /** The type's short name, such as "string" or "model". */
    public String getType() { return getClass().getSimpleName().substring("Gloop".length()).toLowerCase(); }

    public String getComments() { return comments; }

    public void setComments(String comments) { this.comments = comments; }

    public String getNamespaceUri() { return namespaceUri; }

    public void setNamespaceUri(String namespaceUri) { this.namespaceUri = namespaceUri; }

    public boolean isArray() { return array; }

    public void setArray(boolean array) { this.array = array; }

    public boolean isAllowNull() { return allowNull; }

    public void setAllowNull(boolean allowNull) { this.allowNull = allowNull; }

    public boolean isRequired() { return required; }

    public void setRequired(boolean required) { this.required = required; }

    public Integer getMaxArraySize() { return maxArraySize; }

    public void setMaxArraySize(Integer maxArraySize) { this.maxArraySize = maxArraySize; }

    @Override
    public Object clone() {
        try {
            GloopObject<?> copy = (GloopObject<?>) super.clone();
            if (value instanceof List) copy.value = new ArrayList<>((List<?>) value);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes the value as JSON; {@code named} wraps it in an object keyed by the alias. */
    public void asJson(Writer writer, boolean pretty, boolean named, boolean includeNulls) {
        Formats.writeJson(Formats.JSON, this, writer, pretty, named, includeNulls);
    }

    public String asJson(boolean pretty, boolean named) {
        StringWriter writer = new StringWriter();
        asJson(writer, pretty, named, false);
        return writer.toString();
    }

    public void asYaml(Writer writer) {
        Formats.writeJson(Formats.YAML, this, writer, true, false, false);
    }

    public String asYaml(boolean pretty, boolean named) {
        StringWriter writer = new StringWriter();
        Formats.writeJson(Formats.YAML, this, writer, pretty, named, false);
        return writer.toString();
    }

    public void asXml(Writer writer) {
        asXml(writer, false);
    }

    public void asXml(Writer writer, boolean pretty) {
        Formats.writeXml(this, writer, pretty, null, true, true);
    }

    /**
     * @param rootName the root element's name, or null for the alias
     * @param declaration whether to begin with the XML declaration
     * @param namespaces whether to write namespace URIs and their declarations
     */
    public String asXml(boolean pretty, String rootName, boolean declaration, boolean namespaces) {
        StringWriter writer = new StringWriter();
        Formats.writeXml(this, writer, pretty, rootName, declaration, namespaces);
        return writer.toString();
    }

    public static GloopObject fromJson(String json) { return Formats.readJson(Formats.JSON, json); }

    public static GloopObject fromJson(InputStream json) { return Formats.readJson(Formats.JSON, json); }

    public static GloopObject fromYaml(String yaml) { return Formats.readJson(Formats.YAML, yaml); }

    public static GloopObject fromYaml(InputStream yaml) { return Formats.readJson(Formats.YAML, yaml); }

    public static GloopObject fromXml(String xml) { return GloopObjectUtils.buildGloopObjectFromXml(new java.io.StringReader(xml)); }

    public static GloopObject fromXml(InputStream xml) {
        return GloopObjectUtils.buildGloopObjectFromXml(new java.io.InputStreamReader(xml, java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public String toString() { return getType() + " " + getAlias() + "=" + value; }
}
