// Stand-in for the engine's model type (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.converter.GloopObjectConverterManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A model of named properties, one per name. {@code get("x$Gloop")} is the property object and
 * {@code get("x")} its value; a model child's value is the child model itself. An array model's
 * value is a list of models shaped like it.
 */
public class GloopModel extends GloopObject<GloopModel> {

    private static final String PROPERTY_SUFFIX = "$Gloop";

    private LinkedList<GloopObject> properties = new LinkedList<>();
    private boolean allowExtraProperties;
    private boolean nullValue;
    private String reference;

    public GloopModel() { this("model"); }

    public GloopModel(String name) { super(name); }

    public GloopModel(String name, boolean allowExtraProperties) {
        super(name);
        this.allowExtraProperties = allowExtraProperties;
    }

    public Object get(Object key) {
        if (key == null) return null;
        String name = key.toString();
        if (name.endsWith(PROPERTY_SUFFIX)) return find(name.substring(0, name.length() - PROPERTY_SUFFIX.length()));
        GloopObject property = find(name);
        return property == null ? null : property.getValue();
    }

    /**
     * Sets a property's value, converted to its type. An undeclared name is added only when extra
     * properties are allowed, typed after the value; otherwise it is ignored.
     */
    public void put(String name, Object value) {
        GloopObject property = find(name);
        if (property == null) {
            if (!allowExtraProperties) return;
            property = propertyFor(name, value);
            properties.add(property);
        }
        property.setValue(value);
    }

    private GloopObject find(String name) {
        String sanitised = GloopObjectUtils.sanitiseObjectName(name);
        for (GloopObject property : properties) {
            if (property.getName().equals(name) || property.getName().equals(sanitised)
                    || property.getAlias().equals(name)) {
                return property;
            }
        }
        return null;
    }

    private static GloopObject propertyFor(String name, Object value) {
        Object sample = value;
        boolean array = value instanceof java.util.Collection || value instanceof Object[];
        if (array) {
            List<?> all = elements(value);
            sample = all.isEmpty() ? null : all.get(0);
        }
        GloopObject property;
        if (sample instanceof GloopObject) {
            property = (GloopObject) ((GloopObject) sample).clone();
            property.setName(name);
        } else if (sample instanceof Map) {
            property = new GloopModel(name, true);
        } else if (sample instanceof String) {
            property = new GloopString(name);
        } else if (sample instanceof Boolean) {
            property = new GloopBoolean(name);
        } else if (sample instanceof Integer || sample instanceof Short || sample instanceof Byte) {
            property = new GloopInteger(name);
        } else if (sample instanceof Long) {
            property = new GloopLong(name);
        } else if (sample instanceof BigInteger) {
            property = new GloopBigInteger(name);
        } else if (sample instanceof Float) {
            property = new GloopFloat(name);
        } else if (sample instanceof Double || sample instanceof BigDecimal) {
            property = new GloopDouble(name);
        } else if (sample instanceof Date) {
            property = new GloopDate(name);
        } else if (sample instanceof byte[]) {
            property = new GloopByteArray(name);
        } else {
            property = new GloopObjectObject(name);
        }
        property.setArray(array);
        return property;
    }

    /** Adds a property, replacing a same-named one in place. */
    public void addChild(GloopObject child) {
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getName().equals(child.getName())) {
                properties.set(i, child);
                return;
            }
        }
        properties.add(child);
    }

    /** Adds a property at an index, or at the end for -1, after removing a same-named one. */
    public void addChild(GloopObject child, int index) {
        properties.removeIf(p -> p.getName().equals(child.getName()));
        properties.add(index < 0 ? properties.size() : index, child);
    }

    public void addProperty(GloopObject property) { addChild(property); }

    public boolean hasProperty(String name) { return find(name) != null; }

    public LinkedList<GloopObject> getGloopProperties() { return properties; }

    /** The properties; with {@code recursive}, those of nested models follow each model. */
    public LinkedList<GloopObject> getGloopProperties(boolean recursive) {
        if (!recursive) return properties;
        LinkedList<GloopObject> all = new LinkedList<>();
        for (GloopObject property : properties) {
            all.add(property);
            if (property instanceof GloopModel) all.addAll(((GloopModel) property).getGloopProperties(true));
        }
        return all;
    }

    public boolean getAllowExtraProperties() { return allowExtraProperties; }

    public void setAllowExtraProperties(boolean allowExtraProperties) { this.allowExtraProperties = allowExtraProperties; }

    public String getReference() { return reference; }

    public void setReference(String reference) { this.reference = reference; }

    public boolean isReference() { return reference != null; }

    public boolean isNullValue() { return nullValue; }

    @Override
    public Object getValue() {
        if (isArray()) return value;
        return nullValue ? null : this;
    }

    /**
     * A model or map is copied in property by property; null makes this a null model; any other
     * object is converted to a model whose properties replace these.
     */
    @Override
    public void setValue(Object value) {
        if (isArray()) {
            super.setValue(value);
            return;
        }
        nullValue = value == null;
        if (value == null || value == this) return;
        if (value instanceof GloopModel) {
            for (GloopObject property : new ArrayList<>(((GloopModel) value).properties)) {
                put(property.getName(), property.getValue());
            }
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> put(k.toString(), v));
        } else {
            GloopModel converted = GloopObjectConverterManager.convert(value, GloopModel.class);
            properties = converted.properties;
        }
    }

    /** An array element: a copy of this model's shape holding the element's values. */
    @Override
    Object convertElement(Object element) {
        if (element == null) return null;
        GloopModel model = (GloopModel) clone();
        model.setArray(false);
        model.value = null;
        model.properties.forEach(p -> p.setValue(null));
        if (model.properties.isEmpty()) model.allowExtraProperties = true;
        model.setValue(element);
        return model;
    }

    @Override
    Object convert(Object raw) { return raw; }

    /** The value as a map of wire names to plain values, or this model itself. */
    public Object getValue(Class<?> type) {
        if (Map.class.equals(type)) return toMap(this);
        return type.isInstance(this) ? this : GloopObjectConverterManager.convert(this, type);
    }

    private static Map<String, Object> toMap(GloopModel model) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (GloopObject property : model.properties) map.put(property.getAlias(), plain(property.getValue()));
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof GloopModel) return toMap((GloopModel) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(plain(element));
            return list;
        }
        return value;
    }

    /** A deep copy. */
    @Override
    public Object clone() {
        GloopModel copy = (GloopModel) super.clone();
        copy.properties = new LinkedList<>();
        for (GloopObject property : properties) copy.properties.add((GloopObject) property.clone());
        if (value instanceof List) {
            List<Object> elements = new ArrayList<>();
            for (Object element : (List<?>) value) elements.add(element instanceof GloopModel ? ((GloopModel) element).clone() : element);
            copy.value = elements;
        }
        return copy;
    }

    public GloopModel cloneWithReference() { return (GloopModel) clone(); }

    @Override
    public String toString() { return "model " + getAlias() + properties; }
}
