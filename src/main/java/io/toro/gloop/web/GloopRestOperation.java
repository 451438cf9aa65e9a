package io.toro.gloop.web;

import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.AbstractGloopService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Represents a gloop rest operation, and is responsible for orchestrating the operation building and handling
 * requests. These operations represent the execution hooks to call the underlying gloop service implementation.
 *
 */
public class GloopRestOperation {

    /**
     * Used to report a response code field whose value cannot be parsed, and a null output or a
     * missing response mapping.
     */
    private static final Logger logger = LoggerFactory.getLogger(GloopRestOperation.class);

    /**
     * Code of the response entry that acts as the fallback for any code without its own entry.
     */
    private static final int RESPONSE_CODE_DEFAULT = -1;

    /**
     * Method {@link #invoke(ServletWebRequest, ModelAndViewContainer)} on this instance which is called when a request
     * is received for this operation
     */
    static final Method INVOKE_METHOD =
        ReflectionUtils.findMethod(GloopRestOperation.class, "invoke", ServletWebRequest.class,
            ModelAndViewContainer.class);

    /** Custom handlers for converting http request parameters into the model */
    private List<GloopRestOperationInputHandler> inputHandlers = Collections.emptyList();

    /** Handlers for converting the output gloop model into a http response */
    private List<GloopRestOperationOutputHandler> outputHandlers = Collections.emptyList();

    /**
     * Name of the request attribute used to load the
     * {@link io.toro.gloop.engine.GloopExecutionContext GloopExecutionContext} for the request
     */
    private String executionContextAttributeName = "";

    protected final AbstractGloopService service;
    protected final Operation operation;

    /**
     * @param service
     *            service instance
     * @param operation
     *            describes how to process requests for this service
     */
    public GloopRestOperation(AbstractGloopService service, Operation operation) {
        this.service = Objects.requireNonNull(service, "null service");
        this.operation = Objects.requireNonNull(operation, "null operation");
    }

    /**
     * The copy keeps only the service and operation. Its handlers start empty and its attribute
     * name starts as "", so the setters must run again on it.
     */
    @Override
    public GloopRestOperation clone() {
        return new GloopRestOperation(service, operation);
    }

    void setExecutionContextAttributeName(String executionContextAttributeName) {
        this.executionContextAttributeName = executionContextAttributeName;
    }

    void setInputHandlers(List<GloopRestOperationInputHandler> inputHandlers) {
        this.inputHandlers = inputHandlers;
    }

    void setOutputHandlers(List<GloopRestOperationOutputHandler> outputHandlers) {
        this.outputHandlers = outputHandlers;
    }

    /**
     * Called by spring
     */
    void invoke(ServletWebRequest webRequest, ModelAndViewContainer mavContainer) throws Exception {
        // The context is built from the request before the service runs. Input handler errors
        // therefore surface before any service code executes.
        GloopExecutionContext context = createContext(webRequest);
        invoke(webRequest, mavContainer, context);
    }

    /**
     * Called directly to perform the invocation with a custom context
     */
    void invoke(ServletWebRequest webRequest, ModelAndViewContainer mavContainer,
            GloopExecutionContext context) throws Exception {
        // The context is closed even when it came from a request attribute rather than being
        // created here.
        try {
            // Input validation is switched on for the shared service instance before every
            // invocation.
            service.setValidateInput(true);
            GloopModel output = service.invokeService(context);
            handleResponse(webRequest, output, mavContainer);
        } finally {
            context.close();
        }
    }

    /**
     * Calculate the response code & schema and invoke the appropriate output handler
     */
    protected void handleResponse(ServletWebRequest webRequest, GloopModel output,
            ModelAndViewContainer mavContainer) throws Exception {
        // The code is worked out first because both the schema lookup and the handler choice
        // depend on it.
        int codeToUse = responseCodeFrom(output);
        OperationResponse schema = responseSchemaFor(codeToUse);
        if (operation.isMock()) {
            /*
             * Swap this out with a decorator that returns mock data if any of the properties cannot be resolved
             */
            schema = new MockedOperationResponse(schema);
        }

        // The first handler that accepts the response handles it, so list order decides priority.
        // If none accepts it, the request fails.
        for (GloopRestOperationOutputHandler it : outputHandlers) {
            if (it.supportsResponse(schema, codeToUse, output)) {
                it.handleResponse(schema, webRequest, output, mavContainer);
                return;
            }
        }
        throw new UnsupportedOperationException("Don't know how to handle output from '" + operation.getOperationId()
                + "' at response code '" + codeToUse + "'");
    }

    /**
     * Use the schema matching the response code exactly. If no exact match was found, then use a copy of the default
     * response code mapping but with the effective code.
     *
     * @param codeToUse
     *            the response code determined by the service invocation
     */
    private OperationResponse responseSchemaFor(int codeToUse) {
        // A null response list is treated like an empty one here.
        List<OperationResponse> schemas = operation.getResponses();
        if (schemas == null) {
            schemas = Collections.emptyList();
        }
        // A 204 with no declared responses gets a bare schema instead of failing the lookup below.
        if (codeToUse == HttpStatus.NO_CONTENT.value() && schemas.isEmpty()) {
            /*
             * A special case where no responses were defined and the service explicitly request a 204 response, in which
             * case it is reasonable to allow it
             */
            return OperationResponse.builder().code(HttpStatus.NO_CONTENT.value()).build();
        }

        OperationResponse expectedSchema = null;
        OperationResponse defaultSchema = null;
        // If several entries share a code, the last one in the list wins. An exact match always
        // beats the default entry.
        for (OperationResponse schema : schemas) {
            if (schema.getCode() == codeToUse) {
                expectedSchema = schema;
            }
            if (schema.getCode() == RESPONSE_CODE_DEFAULT) {
                // The default entry is copied before its code is changed, so the operation's
                // shared schema keeps code -1. For example, a 404 with only a default entry yields
                // a copy coded 404.
                try {
                    defaultSchema = schema.clone();
                    defaultSchema.setCode(codeToUse);
                } catch (CloneNotSupportedException e) {
                    // The builder copy is the fallback when cloning is refused. It carries
                    // headers, body, description and both mock data fields.
                    defaultSchema = cloneSchemaWithCode(schema, codeToUse);
                }
            }
        }
        if (expectedSchema != null) {
            return expectedSchema;
        }
        if (defaultSchema != null) {
            return defaultSchema;
        }
        throw new IllegalStateException(
                "Expecting operation '" + operation.getOperationId() + "' to contain a response mapped to code '"
                        + codeToUse + "', or the default mapping to '" + RESPONSE_CODE_DEFAULT + "', but got none");
    }

    /**
     * Manually copy the schema
     */
    private OperationResponse cloneSchemaWithCode(OperationResponse schema, int codeToUse) {
        return OperationResponse.builder().code(codeToUse).headers(schema.getHeaders()).body(schema.getBody())
                .description(schema.getDescription()).headersMockData(schema.getHeadersMockData())
                .responseBodyMockData(schema.getResponseBodyMockData()).build();
    }

    /**
     * Most cases should always assume that the caller expects a response code to be populated
     */
    private boolean responseCodeExpectedFrom(GloopModel model) {
        // A model that handles the request itself, or names a view, needs no response code, so no
        // warning is logged for it.
        return !model.hasProperty("$requestHandled") && !model.hasProperty("$gloopView");
    }

    /**
     * Determine the response code from the output model. If a response code field is defined, its value is used;
     * otherwise a default code is used depending on the output and the configured responses.
     */
    int responseCodeFrom(GloopModel output) {
        // Response code rules, in order. A configured field wins: a null output gives 204, a null
        // field value throws, and an unparsable value falls through to 200. With no field: a null
        // output or no configured responses gives 204, otherwise 200.
        String fieldName = operation.getResponseCodeField();
        /*
         * Prefer to use explicitly configured fields over the default configuration
         */
        if (fieldName != null && !fieldName.isEmpty()) {
            if (output == null) {
                logger.warn("The operation '{}' contains a response code field, but the service returned a null result",
                        operation.getOperationId());
                return HttpStatus.NO_CONTENT.value();
            }
            // The field is looked up by its "$Gloop" key. A missing field makes getValue throw a
            // NullPointerException.
            GloopObject field = ((GloopObject) output.get(fieldName + "$Gloop"));
            Object value = field.getValue();
            if (value == null) {
                throw new IllegalStateException("The operation '" + operation.getOperationId()
                        + "' has a response code field '" + fieldName + "', but resolves to a null value");
            }
            try {
                // The value is parsed from its string form, so both 201 and "201" work.
                return Integer.parseInt(value.toString());
            } catch (NumberFormatException ex) {
                logger.warn(
                        "Could not parse the response code field '{}' value of '{}', so the default value '{}' is used",
                        field, value, HttpStatus.OK.value(), ex);
            }
        } else {
            if (output == null) {
                logger.warn(
                        "The operation '{}' does not contain a response code field and the service returned a null result, "
                                + "so the default value '{}' is used",
                        operation.getOperationId(), HttpStatus.NO_CONTENT.value());
                return HttpStatus.NO_CONTENT.value();
            }
            // Only a non-null output reaches this check. A null response list counts as empty.
            if (operation.getResponses() == null || operation.getResponses().isEmpty()) {
                logger.warn(
                        "The operation '{}' does not contain a response code field and although the service returned a response, "
                                + "no operation response was configured, so the default value '{}' is used.",
                        operation.getOperationId(), HttpStatus.NO_CONTENT.value());
                return HttpStatus.NO_CONTENT.value();

            }
            if (responseCodeExpectedFrom(output)) {
                logger.warn("The operation '{}' does not contain a response code field, so the default value '{}' is used",
                        operation.getOperationId(), HttpStatus.OK.value());
            }
        }
        return HttpStatus.OK.value();
    }

    /**
     * Populates gloop model by processing all specified {@link GloopRestOperationInputHandler inputHandlers} for all
     * input {@link OperationParameter parameters}. Any unmatched fields are given a chance to be populated by looking
     * through the input handlers to find a handler that supports a parameter matching that field.
     */
    protected GloopExecutionContext createContext(ServletWebRequest webRequest) throws Exception {
        // Handlers write into the model from cloneWithReference, not into service.getInput()
        // itself.
        GloopModel input = service.getInput().cloneWithReference();

        List<String> explicitParams = new ArrayList<>();

        // Every matching handler runs for each parameter, not just the first one. The parameter
        // name is recorded once per handler that ran.
        for (OperationParameter param : getParametersToProcess()) {
            for (GloopRestOperationInputHandler handler : inputHandlers) {
                if (!handler.supportsParameter(param)) {
                    continue;
                }
                handler.handleParameter(param, input, webRequest);
                explicitParams.add(param.getName());
            }
        }

        /*
         * Collect the fields that were not populated by an explicit parameter, and try to populate the '$' prefixed ones
         * with a handler supporting a parameter of that name
         */
        List<String> implicitParams = input.getGloopProperties(false)
                .stream()
                .map(GloopObject::getName)
                .collect(Collectors.toList());

        for (Iterator<String> it = implicitParams.iterator(); it.hasNext();) {
            String name = it.next();
            // A property counts as populated when some explicit parameter starts with its name.
            // For example, "address.city" marks "address" as populated.
            if (alreadyPopulated(name, explicitParams)) {
                it.remove();
                continue;
            }
            // Only "$"-prefixed leftovers are offered to handlers as implicit parameters. Other
            // leftovers stay unpopulated and are logged below.
            if (name.startsWith("$")) {
                OperationParameter param = new OperationParameter(name, "implicit(" + name + ")");
                boolean handled = false;
                for (GloopRestOperationInputHandler handler : inputHandlers) {
                    if (!handler.supportsParameter(param)) {
                        continue;
                    }
                    handler.handleParameter(param, input, webRequest);
                    handled = true;
                }
                if (handled) {
                    it.remove();
                }
            }
        }
        if (!implicitParams.isEmpty()) {
            logger.warn(
                    "No request input handlers matched the properties '{}' of the service '{}' so they are not populated in this execution",
                    implicitParams, service.getName());
        }

        // A context already stored on the request is reused instead of creating a new one.
        Object attr = webRequest.getAttribute(executionContextAttributeName, RequestAttributes.SCOPE_REQUEST);
        if (attr instanceof GloopExecutionContext) {
            GloopExecutionContext context = (GloopExecutionContext) attr;
            // A null-valued input leaves the stored context's variables untouched.
            if (input.isNullValue()) {
                /*
                 * A null input keeps the existing variable context as it is
                 */
                return context;
            }
            // The top variable context is replaced by the populated input rather than stacked on
            // top of it.
            context.popVariableContext();
            context.pushVariableContext(input);
            return context;
        }
        if (input.isNullValue()) {
            return new GloopExecutionContext();
        }
        return new GloopExecutionContext(input);
    }

    /**
     * Get a list of parameters to resolve from the request, including the input body parameter, if present.
     */
    List<OperationParameter> getParametersToProcess() {
        // A new list is built, so adding the body parameter does not change the operation's own
        // list. The body parameter is always processed last.
        List<OperationParameter> params = new ArrayList<>(operation.getParameters());
        OperationParameter bodyParameter = operation.getBodyParameter();
        if (bodyParameter != null) {
            params.add(bodyParameter);
        }
        return params;
    }

    /**
     * Determine whether the indicated field should be interpreted as already having had the request input handlers
     * applied to it. This can only be true if either a field or an object's field has been populated with the name of
     * the indicated param.
     *
     */
    private boolean alreadyPopulated(String name, List<String> explicitParams) {
        if (explicitParams.contains(name)) {
            return true;
        }
        // The name must be followed by a dot, so "addressee" does not mark "address".
        for (String explicitParam : explicitParams) {
            if (explicitParam.startsWith(name + ".")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("gloop:%s/%s", service.getName(), operation.getOperationId());
    }

}
