// Stand-in for the engine's service base (stubs/): the engine itself can't be had here.
package io.toro.gloop.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopStackTraceElement;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A service: an input model, an output model, and the work done in
 * {@link #invokeService(GloopExecutionContext)}, which reads its inputs from the context's top
 * variables. Paths, methods and a body parameter expose it as an ad hoc REST service.
 */
public abstract class AbstractGloopService implements GroovyObject, Cloneable {

    private String name;
    private String comments;
    private GloopModel input = new GloopModel("input");
    private GloopModel output = new GloopModel("output");
    private List<String> paths = new ArrayList<>();
    private Set<RequestMethod> methods = EnumSet.noneOf(RequestMethod.class);
    private String bodyParameter;
    private boolean validateInput;
    private boolean validateOutput;
    private List<String> executeList = new ArrayList<>();
    private Object parent;
    private transient MetaClass metaClass;

    public abstract GloopModel invokeService(GloopExecutionContext context) throws Exception;

    public GloopModel invokeService() throws Exception {
        return invokeService(new GloopExecutionContext(buildInputModel()));
    }

    public GloopModel invokeService(GloopModel model) throws Exception {
        return invokeService(new GloopExecutionContext(model));
    }

    @Override
    public Object clone() {
        try {
            AbstractGloopService copy = (AbstractGloopService) super.clone();
            copy.input = (GloopModel) input.clone();
            copy.output = (GloopModel) output.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /** The name after its last dot. */
    public String getSimpleName() {
        String fullName = getName();
        return fullName == null ? getClass().getSimpleName() : fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    public GloopModel getInput() { return input; }

    public void setInput(Object inputObj) { this.input = parseIOModel("input", inputObj); }

    public GloopModel getOutput() { return output; }

    public void setOutput(Object outputObj) { this.output = parseIOModel("output", outputObj); }

    public GloopModel buildInputModel() { return (GloopModel) input.clone(); }

    public GloopModel buildOutputModel() { return (GloopModel) output.clone(); }

    /** A model as it is, or a model of the entries of a map; a model without a name takes the given one. */
    public GloopModel parseIOModel(String name, Object obj) {
        if (obj instanceof GloopModel) {
            GloopModel model = (GloopModel) obj;
            if (model.getName() == null) model.setName(name);
            return model;
        }
        if (obj instanceof Map) {
            GloopModel model = new GloopModel(name, true);
            model.setValue(obj);
            return model;
        }
        throw new IllegalArgumentException("Cannot read a model named '" + name + "' from " + obj);
    }

    /** Fails on a required input that the context does not hold, or holds as null. */
    public void validateInputModel(GloopExecutionContext context) {
        GloopModel given = new GloopModel("input", true);
        context.getGloopProperties().forEach(given::addChild);
        requireAll(input, given, "input");
    }

    public void validateOutputModel(GloopModel tempOutputModel) {
        requireAll(output, tempOutputModel, "output");
    }

    private void requireAll(GloopModel declared, GloopModel given, String kind) {
        for (GloopObject property : declared.getGloopProperties()) {
            if (property.isRequired() && (given == null || given.get(property.getName()) == null)) {
                throw new IllegalArgumentException("The required " + kind + " '" + property.getAlias()
                        + "' of the service '" + getName() + "' is missing");
            }
        }
    }

    /** The names of the input properties. */
    public List getPropNames() {
        List<String> names = new ArrayList<>();
        input.getGloopProperties().forEach(p -> names.add(p.getName()));
        return names;
    }

    public Set<String> getMethodsAsStrings() {
        Set<String> names = new TreeSet<>();
        methods.forEach(m -> names.add(m.name()));
        return names;
    }

    public Set<RequestMethod> getMethods() { return methods; }

    /** Takes RequestMethods or their names, as a collection or comma-separated text. */
    public void setMethods(Object tempMethods) {
        Set<RequestMethod> parsed = EnumSet.noneOf(RequestMethod.class);
        Collection<?> items = tempMethods instanceof Collection ? (Collection<?>) tempMethods
                : List.of(String.valueOf(tempMethods).split(","));
        for (Object item : items) {
            parsed.add(item instanceof RequestMethod ? (RequestMethod) item
                    : RequestMethod.valueOf(item.toString().trim().toUpperCase()));
        }
        this.methods = parsed;
    }

    public String getType() { return "service"; }

    public String getFilename() { return getClass().getName().replace('.', '/') + ".class"; }

    /** The service's description as YAML. */
    public String marshall() {
        Map<String, Object> description = new LinkedHashMap<>();
        description.put("name", getName());
        description.put("comments", comments);
        description.put("paths", paths);
        description.put("methods", getMethodsAsStrings());
        description.put("bodyParameter", bodyParameter);
        description.put("input", input.getValue(Map.class));
        description.put("output", output.getValue(Map.class));
        try {
            return new YAMLMapper().writeValueAsString(description);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public GloopStackTraceElement getGloopStackTraceElement(GloopExecutionContext context) {
        return new GloopStackTraceElement(getName());
    }

    @Override
    public MetaClass getMetaClass() {
        if (metaClass == null) metaClass = InvokerHelper.getMetaClass(getClass());
        return metaClass;
    }

    @Override
    public void setMetaClass(MetaClass metaClass) { this.metaClass = metaClass; }

    @Override
    public Object invokeMethod(String name, Object args) { return getMetaClass().invokeMethod(this, name, args); }

    @Override
    public Object getProperty(String propertyName) { return getMetaClass().getProperty(this, propertyName); }

    @Override
    public void setProperty(String propertyName, Object newValue) { getMetaClass().setProperty(this, propertyName, newValue); }

    public boolean getValidateInput() { return validateInput; }

    public boolean isValidateInput() { return validateInput; }

    public void setValidateInput(boolean validateInput) { this.validateInput = validateInput; }

    public boolean getValidateOutput() { return validateOutput; }

    public boolean isValidateOutput() { return validateOutput; }

    public void setValidateOutput(boolean validateOutput) { this.validateOutput = validateOutput; }

    public String getBodyParameter() { return bodyParameter; }

    public void setBodyParameter(String bodyParameter) { this.bodyParameter = bodyParameter; }

    public List<String> getPaths() { return paths; }

    public void setPaths(List<String> paths) { this.paths = paths; }

    public List<String> getExecuteList() { return executeList; }

    public void setExecuteList(List<String> executeList) { this.executeList = executeList; }

    public Object getParent() { return parent; }

    public void setParent(Object parent) { this.parent = parent; }

    public String getComments() { return comments; }

    public void setComments(String comments) { this.comments = comments; }
}
