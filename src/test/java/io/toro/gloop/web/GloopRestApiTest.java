/*
 * Builds the API description from the first REST API in test-settings.yaml and checks what it
 * exposes. Operations are gathered across all paths into a TreeMap keyed by id. The test then
 * compares echo's method, merged pattern, parameters and 201 response, and mock's mocked body and
 * headers.
 */
package io.toro.gloop.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.toro.gloop.api.rest.RestApi;
import io.toro.gloop.resolver.GloopResolverProvider;
import io.toro.gloop.web.api.GloopRestApi;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The API description model over a REST API of test-settings.yaml. */
class GloopRestApiTest {

    @Test
    void describesPathsParametersAndResponsesWithMockedBodies() throws Exception {
        RestApi shop = new YAMLMapper().readValue(GloopRestApiTest.class.getResource("/test-settings.yaml"),
                GloopWebApplication.Settings.class).restApis.get(0);
        // Keyed by id, so each operation can be looked up without knowing its path.
        Map<String, GloopRestApi.Path.Operation> operations = new TreeMap<>();
        for (GloopRestApi.Path path : new GloopRestApi(shop, GloopResolverProvider.get()).getPaths()) {
            path.getOperations().forEach(operation -> operations.put(operation.getId(), operation));
        }

        GloopRestApi.Path.Operation echo = operations.get("echo");
        assertEquals("GET /shop/items/{id}", echo.getMethod() + " " + echo.getMergedPattern());
        assertEquals("[PATH id, QUERY q, HEADER token, COOKIE session]", echo.getParameters().stream()
                .map(p -> p.getType() + " " + p.getName()).collect(java.util.stream.Collectors.toList()).toString());
        // The field keeps its header alias, so the parameter named token is read from X-Token.
        assertEquals("X-Token", echo.getParameters().stream().filter(p -> p.getName().equals("token"))
                .findFirst().get().getField().getAlias());
        GloopRestApi.Path.Operation.Response created = echo.getResponses().iterator().next();
        assertEquals(201, created.getCode());
        assertEquals("result", created.getBody().get().getName());
        // The response headers model keeps the alias of its first property.
        assertEquals("X-Echo", created.getHeaders().get().getGloopProperties().get(0).getAlias());

        GloopRestApi.Path.Operation.Response mocked = operations.get("mock").getResponses().iterator().next();
        // The mocked body is rendered for JSON and parsed back, so the comparison does not depend
        // on spacing or key order.
        assertEquals(Map.of("a", 1), RestOperationTest.JSON.readValue(
                mocked.getMockedBody().forType(null, MediaType.APPLICATION_JSON), Map.class));
        // Mocked header values come back as strings, the count included.
        assertEquals("yes", mocked.getMockedHeaders().get().forName("X-Mock"));
        assertEquals("3", mocked.getMockedHeaders().get().forName("X-Count"));
    }
}
