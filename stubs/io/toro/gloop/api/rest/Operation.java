// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One REST operation: the service at its location, its parameters and its responses. */
public class Operation {

    private String operationId;
    private String operationLocation;
    private String description;
    private String summary;
    private List<String> consumes;
    private List<String> produces;
    private List<OperationParameter> parameters = new ArrayList<>();
    private OperationParameter bodyParameter;
    private List<OperationResponse> responses = new ArrayList<>();
    private String responseCodeField;
    private Set<String> tags = new LinkedHashSet<>();
    private boolean deprecated;
    private boolean enabled = true;
    private boolean mock;
    private ExternalDocumentation externalDocumentation;

    public static OperationBuilder builder() { return new OperationBuilder(); }

    public String getOperationId() { return operationId; }

    public void setOperationId(String operationId) { this.operationId = operationId; }

    public String getOperationLocation() { return operationLocation; }

    public void setOperationLocation(String operationLocation) { this.operationLocation = operationLocation; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getSummary() { return summary; }

    public void setSummary(String summary) { this.summary = summary; }

    public List<String> getConsumes() { return consumes; }

    public void setConsumes(List<String> consumes) { this.consumes = consumes; }

    public List<String> getProduces() { return produces; }

    public void setProduces(List<String> produces) { this.produces = produces; }

    public List<OperationParameter> getParameters() { return parameters; }

    public void setParameters(List<OperationParameter> parameters) { this.parameters = parameters; }

    public OperationParameter getBodyParameter() { return bodyParameter; }

    public void setBodyParameter(OperationParameter bodyParameter) { this.bodyParameter = bodyParameter; }

    public List<OperationResponse> getResponses() { return responses; }

    public void setResponses(List<OperationResponse> responses) { this.responses = responses; }

    public String getResponseCodeField() { return responseCodeField; }

    public void setResponseCodeField(String responseCodeField) { this.responseCodeField = responseCodeField; }

    public Set<String> getTags() { return tags; }

    public void setTags(Set<String> tags) { this.tags = tags; }

    public boolean isDeprecated() { return deprecated; }

    public void setDeprecated(boolean deprecated) { this.deprecated = deprecated; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isMock() { return mock; }

    public void setMock(boolean mock) { this.mock = mock; }

    public ExternalDocumentation getExternalDocumentation() { return externalDocumentation; }

    public void setExternalDocumentation(ExternalDocumentation externalDocumentation) { this.externalDocumentation = externalDocumentation; }
}
