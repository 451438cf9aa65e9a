/*
 * Tests ad hoc REST mapping in two ways. A live server answers the greet service by query, by JSON
 * and by form. The simple, serializer and form registrars are each fed the Paths service, and the
 * mappings they emit are inspected. register collects whatever a registrar emits, while params and
 * names flatten mappings and parameters into strings for comparison.
 */
package io.toro.gloop.web;

import static io.toro.gloop.web.TestServer.get;
import static io.toro.gloop.web.TestServer.post;
import static io.toro.gloop.web.TestServices.model;
import static io.toro.gloop.web.TestServices.required;
import static io.toro.gloop.web.TestServices.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.service.AbstractGloopService;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.web.servlet.mvc.condition.NameValueExpression;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/** Ad hoc mappings of a service by its own paths and methods. */
class AdhocRestTest {

    @Test
    void aServiceAnswersOnItsPathsWithItsResponseCode() throws Exception {
        // All three requests go to the shared test server, and each input style is expected to
        // yield the same "Hello ..." text with code 200.
        HttpResponse<String> byQuery = get("/adhoc/greet?name=Ada");
        assertEquals(200, byQuery.statusCode());
        assertEquals("Hello Ada", byQuery.body());

        HttpResponse<String> byJson = post("/adhoc/greet", "application/json", "{\"first\": \"Ada\", \"last\": \"Lovelace\"}");
        assertEquals(200, byJson.statusCode());
        assertEquals("Hello Ada Lovelace", byJson.body());

        HttpResponse<String> byForm = post("/adhoc/greet", "application/x-www-form-urlencoded", "first=Ada&last=Byron");
        assertEquals(200, byForm.statusCode());
        assertEquals("Hello Ada Byron", byForm.body());
    }

    /** A service whose inputs are id, a required q, and a person body of a required first and a last name. */
    static final class Paths extends AbstractGloopService {
        /**
         * The paths come from the arguments and the methods are left to each test, so one class
         * can feed every registrar.
         */
        Paths(String... paths) {
            setInput(model("input", string("id"), required(string("q")),
                    model("person", required(string("first")), string("last"))));
            setOutput(model("output", string("a"), string("b")));
            setPaths(List.of(paths));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            // Only the declared inputs and outputs matter here: these tests register the service
            // but never invoke it.
            return null;
        }
    }

    static Map<RequestMappingInfo, Operation> register(GloopAdhocRestRegistrar registrar, AbstractGloopService service) {
        // A LinkedHashMap keeps the mappings in the order the registrar emits them.
        Map<RequestMappingInfo, Operation> mappings = new LinkedHashMap<>();
        registrar.register(service, mappings::put);
        return mappings;
    }

    static List<String> params(RequestMappingInfo info) {
        // Only the names in the params condition are kept, that is, which query or form values the
        // mapping requires.
        return info.getParamsCondition().getExpressions().stream().map(NameValueExpression::getName).collect(Collectors.toList());
    }

    static List<String> names(List<OperationParameter> parameters) {
        return parameters.stream().map(p -> p.getType() + " " + p.getName()).collect(Collectors.toList());
    }

    @Test
    void theSimpleRegistrarMapsQueryInputsAndSkipsAPathWithAnUndeclaredVariable() {
        // The second path names a variable the service does not declare, so that path is expected
        // to be dropped.
        Paths service = new Paths("/items/{id}", "/items/{missing}");
        service.setMethods("GET, POST");
        Map<RequestMappingInfo, Operation> mappings = register(new GloopAdhocRestSimpleRegistrar(), service);

        assertEquals(1, mappings.size());
        RequestMappingInfo info = mappings.keySet().iterator().next();
        assertEquals("[/items/{id}]", info.getPatternsCondition().getPatterns().toString());
        // Although GET and POST were set, this registrar is expected to map GET only.
        assertEquals("[GET]", info.getMethodsCondition().getMethods().toString());
        assertEquals(List.of("q"), params(info));
        Operation operation = mappings.get(info);
        // Only q is required: id comes from the path, and the person model is listed as a query
        // parameter.
        assertEquals(List.of("PATH id", "QUERY q", "QUERY person"), names(operation.getParameters()));
        assertEquals("output", operation.getResponses().get(0).getBody());
    }

    @Test
    void theSerializerRegistrarNeedsAModelBody() {
        Paths service = new Paths("/items");
        service.setMethods("PUT");
        // With no body parameter set, nothing is mapped.
        assertTrue(register(new GloopAdhocRestSerializerRegistrar(), service).isEmpty());

        service.setBodyParameter("person");
        Operation operation = register(new GloopAdhocRestSerializerRegistrar(), service).values().iterator().next();
        assertEquals("person", operation.getBodyParameter().getName());
        // The model body carries no parameter type, and no other inputs are listed as parameters.
        assertNull(operation.getBodyParameter().getType());
        assertTrue(operation.getParameters().isEmpty());

        service.setBodyParameter("q");
        // q is a string, not a model, so it cannot serve as the body and again nothing is mapped.
        assertTrue(register(new GloopAdhocRestSerializerRegistrar(), service).isEmpty());
    }

    @Test
    void theFormRegistrarRequiresTheBodysRequiredFieldsWithoutItsPrefix() {
        Paths service = new Paths("/items");
        service.setMethods("POST");
        service.setBodyParameter("person");
        Map.Entry<RequestMappingInfo, Operation> mapping =
                register(new GloopAdhocRestFormRegistrar(), service).entrySet().iterator().next();

        // The body's required field is required as first rather than person.first, while its form
        // parameters keep the person. prefix.
        assertEquals(List.of("first"), params(mapping.getKey()));
        assertEquals(List.of("QUERY id", "QUERY q", "FORM person.first", "FORM person.last"),
                names(mapping.getValue().getParameters()));
    }
}
