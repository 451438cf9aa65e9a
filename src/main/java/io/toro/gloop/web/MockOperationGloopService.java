/*
 * Builds mock responses for a REST operation instead of running the service behind it. Its input
 * model is the wrapped service's input, or an empty one, plus a "$request" property. invokeService
 * reads the request from that property and takes the response code from a request parameter. It
 * then resolves the matching OperationResponse, falling back to the code -1 catch-all. It fills
 * the output with the code, a body and headers, each taken from the configured mock data or
 * randomized. Resolving a response writes the response-code field name and the body and header
 * names back onto the operation and the resolved response.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.MockData;
import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopDouble;
import io.toro.gloop.object.property.GloopFloat;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopLong;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopNumber;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.service.AbstractGloopService;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code MockOperationGloopService} extends the {@link AbstractGloopService} for a {@link io.toro.gloop.api.rest.Operation}.
 *
 * <p>In this implementation, the {@link #invokeService(GloopExecutionContext)} will return the output populated
 * with the mock response of the {@link OperationResponse} corresponding to the response code provided in the request.
 * The response code is read from the '$gloopResponseCode' request parameter; if it is missing or invalid, 200 is used.
 */
public final class MockOperationGloopService extends AbstractGloopService {

    private static final Logger logger = LoggerFactory.getLogger(MockOperationGloopService.class);
    /**
     * Package-private, and used as the body name whenever a response names no body of its own.
     */
    static final String KEY_GLOOP_RESPONSE_BODY = "response";
    private static final String KEY_GLOOP_RESPONSE_CODE = "$gloopResponseCode";
    private static final String KEY_GLOOP_RESPONSE_CODE_FIELD = "responseCode";
    private static final String KEY_GLOOP_RESPONSE_HEADER_NAME = "headers";
    /**
     * The code of the catch-all response, used when no response has the exact requested code.
     */
    private static final int RESPONSE_CODE_DEFAULT = -1;
    /**
     * The array length used by randomization when a property sets no maximum array size.
     */
    private static final int MAX_RANDOM_ARRAY_VALUE = 20;

    private final Operation operation;
    /**
     * May be null; initialize then starts from an empty model named "input".
     */
    private final AbstractGloopService original;

    MockOperationGloopService(Operation operation, AbstractGloopService original) {
        this.operation = Objects.requireNonNull(operation, "null operation");
        // A mock may have no service behind it; it then has no inputs but "$request".
        this.original = original;
        // Must run after original is assigned, because it reads original to build the input model.
        initialize();
    }

    private void initialize() {
        // The wrapped service's input is cloned rather than modified, so adding "$request" leaves
        // that service's own input model unchanged.
        GloopModel input = original == null ? new GloopModel("input") : original.getInput().cloneWithReference();
        boolean originalAllowExtraProperties = input.getAllowExtraProperties();
        // Extra properties are allowed only long enough to add "$request", and the model's own
        // setting is restored afterwards.
        input.setAllowExtraProperties(true);
        input.addProperty(new GloopObjectObject("$request"));
        input.setAllowExtraProperties(originalAllowExtraProperties);
        this.setInput(input);
    }

    @Override
    public GloopModel invokeService(GloopExecutionContext context) throws Exception {
        try {
            validateInputModel(context);
            // The request is found by the "$request" property name that initialize added; if no
            // property has that name, the request is null and the code defaults to 200.
            HttpServletRequest request = context.getGloopProperties().stream()
                    .filter(prop -> "$request".equals(prop.getName()))
                    .map(GloopObject::getValue)
                    .map(HttpServletRequest.class::cast)
                    .findAny()
                    .orElse(null);
            return getMockResponse(request);
        } catch (Exception e) {
            int responseCode = 400;
            if (hasMockResponseFor(responseCode)) {
                return getMockResponse(responseCode);
            } else {
                throw e;
            }
        } finally {
            // The context is closed on every path, including when the 400 mock is built or the
            // exception is rethrown.
            context.close();
        }
    }

    private GloopModel getMockResponse(HttpServletRequest request) {
        int responseCode = getMockResponseCode(request);
        return getMockResponse(responseCode);
    }

    private GloopModel getMockResponse(int responseCode) {
        GloopModel output = getOutput();

        // An empty or missing field name falls back to "responseCode", and the resolved name is
        // stored back on the operation.
        String responseCodeField = operation.getResponseCodeField();
        if (responseCodeField == null || responseCodeField.isEmpty()) {
            responseCodeField = KEY_GLOOP_RESPONSE_CODE_FIELD;
        }

        operation.setResponseCodeField(responseCodeField);

        // Throws IllegalStateException when neither the code nor the catch-all exists;
        // invokeService handles that.
        OperationResponse operationResponse = responseSchemaFor(responseCode);

        GloopInteger responseCodeObject = new GloopInteger(responseCodeField, responseCode);
        output.addChild(responseCodeObject);

        // The output model is passed so that a named body or headers definition can be looked up
        // in it as a template.
        GloopObject mockResponseBody = getMockResponseBody(operationResponse, output);
        output.addChild(mockResponseBody);

        GloopModel mockResponseHeaders = getMockResponseHeaders(operationResponse, output);
        output.addChild(mockResponseHeaders);

        return output;
    }

    private boolean hasMockResponseFor(int responseCode) {
        return this.operation.getResponses().stream()
                .map(OperationResponse::getCode)
                .anyMatch(code -> code == responseCode);
    }

    private GloopObject getMockResponseBody(OperationResponse operationResponse, GloopModel contextModel) {
        MockData mockData = operationResponse.getResponseBodyMockData();
        String body = operationResponse.getBody();
        GloopObject bodyObject = null;
        if (body != null && !body.isEmpty()) {
            // A body named "user" is looked up as the output child "user$Gloop"; if no such child
            // exists, an empty object named "response" is used as the template.
            bodyObject = (GloopObject) contextModel.get(body + "$Gloop");
        } else {
            body = KEY_GLOOP_RESPONSE_BODY;
        }
        GloopObject mockBody = getMockDataObject(mockData, bodyObject != null ? bodyObject : new GloopObjectObject(KEY_GLOOP_RESPONSE_BODY));
        // The result is renamed to the body name whatever name the parsed mock data carried, and
        // that name is written back onto the response.
        mockBody.setName(body);
        operationResponse.setBody(body);
        return mockBody;
    }

    private GloopModel getMockResponseHeaders(OperationResponse operationResponse, GloopModel contextModel) {
        MockData mockData = operationResponse.getHeadersMockData();
        GloopObject headersObject = null;
        String name = operationResponse.getHeaders();
        if (name != null && !name.isEmpty()) {
            headersObject = (GloopObject) contextModel.get(name + "$Gloop");
        } else {
            name = KEY_GLOOP_RESPONSE_HEADER_NAME;
        }
        GloopObject mockHeaders = getMockDataObject(mockData, headersObject != null ? headersObject : new GloopModel(KEY_GLOOP_RESPONSE_HEADER_NAME));
        // Parsed JSON, XML, YAML or TEXT mock data may not be a model, but the output needs a
        // model under the headers name.
        if (!(mockHeaders instanceof GloopModel)) {
            logger.warn("Operation '{}' has a response header property '{}' that is not a model, returning empty model.", operation.getOperationLocation(), operationResponse.getHeadersMockData());
            mockHeaders = new GloopModel();
        }
        mockHeaders.setName(name);
        operationResponse.setHeaders(name);
        return (GloopModel) mockHeaders;
    }

    /**
     * Gets a gloop object built from the given mock data. If the mock data is null or blank (and not of the
     * randomize type), the default gloop object is returned. For the randomize type, the default object is
     * populated with random values and returned.
     *
     * @param mockData the gloop object data.
     * @param defaultObject the default object to return if there is no mock data found, or to randomize
     * @return the gloop object parsed from the mock data, or the default object
     * @throws IllegalArgumentException if the mock data cannot be parsed
     */
    public static GloopObject getMockDataObject(MockData mockData, GloopObject<?> defaultObject) {
        // RANDOMIZE needs no mock text, so only the other types return the default when the text
        // is blank.
        if (mockData == null || (mockData.getMockDataType() != MockData.MockDataType.RANDOMIZE && StringUtils.isBlank(mockData.getMockData()))) {
            return defaultObject;
        }
        try {
            String mockContent = mockData.getMockData();
            switch (mockData.getMockDataType()) {
                case TEXT:
                    return new GloopString("content", mockContent);
                case JSON:
                    return GloopObject.fromJson(mockContent);
                case XML:
                    return GloopObject.fromXml(mockContent);
                case YAML:
                    return GloopObject.fromYaml(mockContent);
                case GLOOVY:
                    // Rethrown unchanged by the first catch, so it is not wrapped in
                    // IllegalArgumentException.
                    throw new UnsupportedOperationException("Not yet implemented.");
                case RANDOMIZE:
                    // Fills defaultObject in place, then falls through to the default branch,
                    // which returns that same object.
                    populateGloopObjectValueWithRandom(defaultObject, new HashSet<>());
                default:
                    return defaultObject;
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("The mock data '%s' with type '%s' cannot be parsed.", mockData.getMockData(), mockData.getMockDataType()), e);
        }
    }

    /**
     * Returns 200 when there is no request, the "$gloopResponseCode" parameter is absent, or it
     * does not parse: "404" gives 404, while "abc" logs a warning and gives 200.
     */
    private int getMockResponseCode(HttpServletRequest request) {
        int responseCode = 200;
        if (request == null) {
            logger.warn("Request is null, using default response code of '{}'.", responseCode);
            return responseCode;
        }
        String codeFromRequest = request.getParameter(KEY_GLOOP_RESPONSE_CODE);
        if (codeFromRequest == null) {
            logger.warn("No mock response code was provided in the request, using default response code of '{}'.", responseCode);
            return responseCode;
        }
        try {
            responseCode = Integer.parseInt(codeFromRequest);
        } catch (Exception e) {
            logger.warn("Unable to use '{}' as the response code, using the default response code of '{}' instead.", codeFromRequest, responseCode);
        }
        return responseCode;
    }

    /**
     * Scans every response and prefers an exact code match over the catch-all. For code 404 with
     * responses 200 and -1, it returns a copy of the -1 response with its code set to 404. If
     * several responses share a code, the last one wins.
     */
    private OperationResponse responseSchemaFor(int codeToUse) {
        List<OperationResponse> schemas = operation.getResponses();
        if (schemas == null) {
            schemas = Collections.emptyList();
        }
        OperationResponse expectedSchema = null;
        OperationResponse defaultSchema = null;
        for (OperationResponse schema : schemas) {
            if (schema.getCode() == codeToUse) {
                expectedSchema = schema;
            }
            if (schema.getCode() == RESPONSE_CODE_DEFAULT) {
                try {
                    // The catch-all is copied before its code is changed, so the operation's own
                    // -1 entry keeps code -1.
                    defaultSchema = schema.clone();
                    defaultSchema.setCode(codeToUse);
                } catch (CloneNotSupportedException e) {
                    // If cloning fails, the copy is built field by field through the builder
                    // instead.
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
                new StringBuilder("Expecting operation '")
                    .append(operation.getOperationId())
                    .append("' to contain a response mapped to code '")
                    .append(codeToUse)
                    .append("', or the default mapping to '")
                    .append(RESPONSE_CODE_DEFAULT)
                    .append("', but got none")
                    .toString()
        );
    }

    private OperationResponse cloneSchemaWithCode(OperationResponse schema, int codeToUse) {
        return OperationResponse.builder()
                .code(codeToUse)
                .headers(schema.getHeaders())
                .body(schema.getBody())
                .description(schema.getDescription())
                .headersMockData(schema.getHeadersMockData())
                .responseBodyMockData(schema.getResponseBodyMockData())
                .build();
    }

    /**
     * Randomizes a model's children in place, recursing into nested models; a non-model object
     * just receives a random value. The references set holds the reference names already visited.
     * A child model whose reference is already present is skipped and left unpopulated, which
     * stops cycles between referencing models. Each recursive call gets its own copy of the set,
     * so deeper levels cannot add to it. Siblings in the same loop share the set, so a second
     * sibling with the same reference is also skipped.
     */
    public static void populateGloopObjectValueWithRandom(GloopObject<?> gloopObject, Set<String> references) {
        if (gloopObject instanceof GloopModel) {
            GloopModel model = (GloopModel) gloopObject;
            for (GloopObject child : model.getGloopProperties()) {
                if (child instanceof GloopModel) {
                    GloopModel referenceModel = (GloopModel) child;
                    if (referenceModel.isReference()) {
                        if (references.contains(referenceModel.getReference())) {
                            continue;
                        } else {
                            references.add(referenceModel.getReference());
                        }
                    }
                }
                if (child.isArray()) {
                    // The array gets exactly this many elements rather than a random count, for
                    // example 20 when no maximum is set.
                    int maxArraySize = child.getMaxArraySize() == null ? MAX_RANDOM_ARRAY_VALUE: child.getMaxArraySize();
                    List<GloopObject> values = new ArrayList<>();
                    for (int i = 0; i < maxArraySize; i++) {
                        // Each element is a clone with the array flag cleared, so the recursive
                        // call fills it as a single value.
                        GloopObject value = (GloopObject) child.clone();
                        value.setArray(false);
                        populateGloopObjectValueWithRandom(value, new HashSet<>(references));
                        values.add(value);
                    }
                    child.setValue(values);
                } else {
                    populateGloopObjectValueWithRandom(child, new HashSet<>(references));
                }
            }
        } else {
            ((GloopObject) gloopObject).setValue(generateRandomPropertyValue(gloopObject));
        }
    }

    private static Object generateRandomPropertyValue(GloopObject property) {
        // A nullable property becomes null about half the time, before any type-specific
        // generation.
        if (property.isAllowNull() && RandomUtils.nextBoolean()) {
            return null;
        }
        if (property instanceof GloopString) {
            GloopString stringProperty = (GloopString) property;
            // Length is drawn from min inclusive to max exclusive. With no limits that is 10 to
            // 109. A minLength of 150 with no maxLength gives 150 to 249. A maxLength below the
            // default minimum of 10 gives exactly maxLength.
            int min = stringProperty.getMinLength() != null ? stringProperty.getMinLength() : 10;
            int max = stringProperty.getMaxLength() != null ? stringProperty.getMaxLength() : min + 100;
            return RandomStringUtils.randomAlphanumeric(RandomUtils.nextInt(Math.min(min, max), max));
        } else if (property instanceof GloopChar) {
            return RandomStringUtils.randomAlphanumeric(1);
        } else if (property instanceof GloopNumber) {
            if (property instanceof GloopInteger) {
                GloopInteger intNum = (GloopInteger) property;
                int min = intNum.getMin() != null ? (Integer) intNum.getMin() : 0;
                int max = intNum.getMax() != null ? (Integer) intNum.getMax() : Integer.MAX_VALUE;
                // Drawn from min inclusive to max exclusive, negative bounds included. When max is
                // not above min, the value is min.
                return min >= max ? min : ThreadLocalRandom.current().nextInt(min, max);
            } else if (property instanceof GloopLong) {
                GloopLong longNum = (GloopLong) property;
                // The casts assume that getMin and getMax hold values of the property's own boxed
                // type.
                long min = longNum.getMin() != null ? (Long) longNum.getMin() : 0;
                long max = longNum.getMax() != null ? (Long) longNum.getMax() : Long.MAX_VALUE;
                return min >= max ? min : ThreadLocalRandom.current().nextLong(min, max);
            } else if (property instanceof GloopFloat) {
                GloopFloat floatNum = (GloopFloat) property;
                float min = floatNum.getMin() != null ? (Float) floatNum.getMin() : 0;
                float max = floatNum.getMax() != null ? (Float) floatNum.getMax() : Float.MAX_VALUE;
                return min >= max ? min : ThreadLocalRandom.current().nextFloat(min, max);
            } else if (property instanceof GloopDouble) {
                GloopDouble doubleNum = (GloopDouble) property;
                double min = doubleNum.getMin() != null ? (Double) doubleNum.getMin() : 0;
                double max = doubleNum.getMax() != null ? (Double) doubleNum.getMax() : Double.MAX_VALUE;
                return min >= max ? min : ThreadLocalRandom.current().nextDouble(min, max);
            } else {
                // Fallback for some unknown gloop number type
                return -1;
            }
        } else if (property instanceof GloopBoolean) {
            return RandomUtils.nextBoolean();
        } else if (property instanceof GloopDate) {
            GloopDate gloopDate = (GloopDate) property;
            // The date falls between now and 364 days ahead, because the upper bound of nextInt is
            // exclusive.
            Date date = new Date(Instant.now().plus(RandomUtils.nextInt(0, 365), ChronoUnit.DAYS).toEpochMilli());
            if (!gloopDate.getDateFormats().isEmpty()) {
                // When date formats exist, only the first one is applied and the result is a
                // String; otherwise a Date is returned.
                return new SimpleDateFormat((String) gloopDate.getDateFormats().get(0)).format(date);
            }
            return date;
        }
        // Any other property type is left with a null value.
        return null;
    }

}
