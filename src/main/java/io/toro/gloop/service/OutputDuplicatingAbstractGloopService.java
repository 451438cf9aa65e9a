package io.toro.gloop.service;

import groovy.lang.MetaClass;
import groovy.transform.Generated;
import groovy.transform.Internal;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopStackTraceElement;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.web.GloopWebConstant;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Decorates a service so that its output model always carries a response status
 * and, when it has several properties, a copy of them grouped under the
 * delegate's output name.
 */
public final class OutputDuplicatingAbstractGloopService
    extends AbstractGloopService {

  private static final GloopObject RESP_NO_CONTENT = GloopWebConstant.RESP_NO_CONTENT_SUPPLIER.get();
  private static final GloopObject RESP_OK = GloopWebConstant.RESP_OK_SUPPLIER.get();

  private final AbstractGloopService delegate;

  private final String outputName;

  public OutputDuplicatingAbstractGloopService(AbstractGloopService delegate) {
    this.delegate = delegate;
    final GloopModel output = delegate.getOutput();
    this.outputName = output != null ? output.getName() : "output";
  }

  @Override
  public GloopModel invokeService(GloopExecutionContext gloopExecutionContext)
      throws Exception {
    return processModel(delegate.invokeService(gloopExecutionContext));
  }

  @Override
  public GloopModel invokeService()
      throws Exception {
    return processModel(delegate.invokeService());
  }

  @Override
  public GloopModel invokeService(GloopModel model)
      throws Exception {
    return processModel(delegate.invokeService(model));
  }

  @Override
  public Object clone() {
    return new OutputDuplicatingAbstractGloopService((AbstractGloopService) delegate.clone());
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public GloopModel getInput() {
    return delegate.getInput();
  }

  @Override
  public GloopModel buildInputModel() {
    return delegate.buildInputModel();
  }

  @Override
  public void validateInputModel(GloopExecutionContext context) {
    delegate.validateInputModel(context);
  }

  @Override
  public void validateOutputModel(GloopModel tempOutputModel) {
    delegate.validateOutputModel(tempOutputModel);
  }

  @Override
  public GloopModel buildOutputModel() {
    return delegate.buildOutputModel();
  }

  @Override
  public List getPropNames() {
    return delegate.getPropNames();
  }

  @Override
  public String getSimpleName() {
    return delegate.getSimpleName();
  }

  @Override
  public Set<String> getMethodsAsStrings() {
    return delegate.getMethodsAsStrings();
  }

  @Override
  public GloopModel parseIOModel(String name, Object obj) {
    return delegate.parseIOModel(name, obj);
  }

  @Override
  public void setInput(Object inputObj) {
    delegate.setInput(inputObj);
  }

  @Override
  public void setOutput(Object outputObj) {
    delegate.setOutput(outputObj);
  }

  @Override
  public void setMethods(Object tempMethods) {
    delegate.setMethods(tempMethods);
  }

  @Override
  public String getType() {
    return delegate.getType();
  }

  @Override
  public String getFilename() {
    return delegate.getFilename();
  }

  @Override
  public String marshall() {
    return delegate.marshall();
  }

  @Override
  public GloopStackTraceElement getGloopStackTraceElement(GloopExecutionContext context) {
    return delegate.getGloopStackTraceElement(context);
  }

  @Override
  @Internal
  @Generated
  public MetaClass getMetaClass() {
    return delegate.getMetaClass();
  }

  @Override
  @Internal
  @Generated
  public void setMetaClass(MetaClass metaClass) {
    delegate.setMetaClass(metaClass);
  }

  @Override
  @Internal
  @Generated
  public Object invokeMethod(String name, Object args) {
    return delegate.invokeMethod(name, args);
  }

  @Override
  @Internal
  @Generated
  public Object getProperty(String propertyName) {
    return delegate.getProperty(propertyName);
  }

  @Override
  @Internal
  @Generated
  public void setProperty(String propertyName, Object newValue) {
    delegate.setProperty(propertyName, newValue);
  }

  @Override
  @Generated
  public boolean getValidateInput() {
    return delegate.getValidateInput();
  }

  @Override
  @Generated
  public boolean isValidateInput() {
    return delegate.isValidateInput();
  }

  @Override
  @Generated
  public void setValidateInput(boolean validateInput) {
    delegate.setValidateInput(validateInput);
  }

  @Override
  @Generated
  public boolean getValidateOutput() {
    return delegate.getValidateOutput();
  }

  @Override
  @Generated
  public boolean isValidateOutput() {
    return delegate.isValidateOutput();
  }

  @Override
  @Generated
  public void setValidateOutput(boolean validateOutput) {
    delegate.setValidateOutput(validateOutput);
  }

  @Override
  @Generated
  public String getBodyParameter() {
    return delegate.getBodyParameter();
  }

  @Override
  @Generated
  public void setBodyParameter(String bodyParameter) {
    delegate.setBodyParameter(bodyParameter);
  }

  @Override
  @Generated
  public List<String> getPaths() {
    return delegate.getPaths();
  }

  @Override
  @Generated
  public void setPaths(List<String> paths) {
    delegate.setPaths(paths);
  }

  @Override
  @Generated
  public Set<RequestMethod> getMethods() {
    return delegate.getMethods();
  }

  @Override
  @Generated
  public List<String> getExecuteList() {
    return delegate.getExecuteList();
  }

  @Override
  @Generated
  public void setExecuteList(List<String> executeList) {
    delegate.setExecuteList(executeList);
  }

  @Override
  @Generated
  public Object getParent() {
    return delegate.getParent();
  }

  @Override
  @Generated
  public void setParent(Object parent) {
    delegate.setParent(parent);
  }

  @Override
  @Generated
  public void setName(String name) {
    delegate.setName(name);
  }

  @Override
  @Generated
  public GloopModel getOutput() {
    return delegate.getOutput();
  }

  @Override
  @Generated
  public String getComments() {
    return delegate.getComments();
  }

  @Override
  @Generated
  public void setComments(String comments) {
    delegate.setComments(comments);
  }

  private GloopModel processModel(GloopModel outputModel) {
    if (outputModel == null) {
      outputModel = new GloopModel();
    }

    final LinkedList<GloopObject> gloopProperties = outputModel.getGloopProperties();

    if (gloopProperties.size() == 1) {
      // If there is only one object, add in the OK response
      outputModel.addChild(RESP_OK);
      return outputModel;
    }

    if (gloopProperties.size() == 0) {
      if (!outputModel.getAllowExtraProperties()) {
        // Empty output: answer with no content and flag the request as handled
        outputModel.addChild(RESP_NO_CONTENT);
        outputModel.addChild(new GloopBoolean("$requestHandled", true));
        return outputModel;
      }
    }

    final GloopModelBuilder builder = GloopModelBuilder.New(outputName);
    gloopProperties.forEach(builder::property);

    outputModel.addChild(RESP_OK);
    outputModel.addChild(builder.build(), -1);
    return outputModel;
  }


}
