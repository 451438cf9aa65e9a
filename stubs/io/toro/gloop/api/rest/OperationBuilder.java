// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

import java.util.ArrayList;
import java.util.List;

public final class OperationBuilder {

    private final Operation operation = new Operation();

    OperationBuilder() {
    }

    public OperationBuilder operationLocation(String operationLocation) {
        operation.setOperationLocation(operationLocation);
        return this;
    }

    public OperationBuilder responseCodeField(String responseCodeField) {
        operation.setResponseCodeField(responseCodeField);
        return this;
    }

    public OperationBuilder responses(List<OperationResponse> responses) {
        operation.setResponses(new ArrayList<>(responses));
        return this;
    }

    public OperationBuilder parameters(List<OperationParameter> parameters) {
        operation.setParameters(new ArrayList<>(parameters));
        return this;
    }

    public OperationBuilder bodyParameter(OperationParameter bodyParameter) {
        operation.setBodyParameter(bodyParameter);
        return this;
    }

    public Operation build() {
        return operation;
    }
}
