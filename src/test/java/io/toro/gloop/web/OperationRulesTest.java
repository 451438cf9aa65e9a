/*
 * Pins down the rules under REST operations using small hand-built pieces. operation, output and
 * response build minimal operations around TestServices.Text. schemaFor captures the schema an
 * operation offers its output handler for a given code. Further tests drive
 * CombinedParamsRequestCondition with mock requests, and fill an input model by calling the cookie
 * and header input handlers directly.
 */
package io.toro.gloop.web;

import static io.toro.gloop.web.TestServices.model;
import static io.toro.gloop.web.TestServices.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/** The rules that REST operations rest on: response codes and schemas, parameter matching, array inputs. */
class OperationRulesTest {

    static GloopRestOperation operation(String codeField, OperationResponse... responses) {
        Operation operation = new Operation();
        operation.setOperationId("op");
        // The name of the output field the response code is read from. The tests pass null or ""
        // to leave no such field.
        operation.setResponseCodeField(codeField);
        operation.setResponses(List.of(responses));
        return new GloopRestOperation(new TestServices.Text(), operation);
    }

    static GloopModel output(Object code) {
        GloopModel output = new GloopModel("output", true);
        // responseCode holds whatever value is given, so tests can pass strings, integers or null.
        output.put("responseCode", code);
        return output;
    }

    static OperationResponse response(int code, String body) {
        return OperationResponse.builder().code(code).body(body).build();
    }

    @Test
    void theResponseCodeComesFromItsFieldOrADefault() {
        GloopRestOperation withField = operation("responseCode", response(200, "b"));
        // The string "201" is read as the code, while "abc" falls back to the declared 200.
        assertEquals(201, withField.responseCodeFrom(output("201")));
        assertEquals(200, withField.responseCodeFrom(output("abc")));
        // A missing output yields 204.
        assertEquals(204, withField.responseCodeFrom(null));
        // An output whose code field holds null is expected to fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> withField.responseCodeFrom(output(null)));

        // Without a code field, the declared 200 is used and the output's 418 is ignored. With no
        // declared responses, or a null list, the code is 204.
        assertEquals(200, operation(null, response(200, "b")).responseCodeFrom(output(418)));
        assertEquals(204, operation("", response(200, "b")).responseCodeFrom(null));
        assertEquals(204, operation(null).responseCodeFrom(output(418)));
        GloopRestOperation noResponses = operation(null);
        noResponses.operation.setResponses(null);
        assertEquals(204, noResponses.responseCodeFrom(output(418)));
    }

    @Test
    void anImplicitInputIsFilledWhenTwoHandlersSupportIt() throws Exception {
        GloopRestOperation operation = new GloopRestOperation(new TestServices.Specials(), new Operation());
        // Two identical handlers both support $method. The input is still expected to hold the
        // request's method.
        operation.setInputHandlers(List.of(new GloopRestOperationRequestSpecificInputHandler(),
                new GloopRestOperationRequestSpecificInputHandler()));
        assertEquals("GET", TestServices.in(
                operation.createContext(new ServletWebRequest(new MockHttpServletRequest("GET", "/x"))), "$method"));
    }

    /** The schema each code selects: an exact one, else a copy of the default (-1) one. */
    static OperationResponse schemaFor(GloopRestOperation operation, Object code) throws Exception {
        List<OperationResponse> seen = new ArrayList<>();
        // This single handler records each schema offered. Since add returns true, it claims every
        // response, so the first entry in seen is the selected schema.
        operation.setOutputHandlers(List.of(new GloopRestOperationOutputHandler() {
            @Override
            public boolean supportsResponse(OperationResponse response, int actualResponseCode, GloopModel outputModel) {
                return seen.add(response);
            }

            @Override
            public void handleResponse(OperationResponse schema, org.springframework.web.context.request.NativeWebRequest webRequest,
                    GloopModel outputModel, ModelAndViewContainer mavContainer) {
            }
        }));
        // The web request is null because this handler never reads it.
        operation.handleResponse(null, output(code), new ModelAndViewContainer());
        return seen.get(0);
    }

    @Test
    void anUndeclaredCodeTakesACopyOfTheDefaultResponse() throws Exception {
        OperationResponse fallback = response(-1, "failure");
        OperationResponse ok = response(200, "ok");
        GloopRestOperation operation = operation("responseCode", fallback, ok);

        // A declared code returns the declared instance itself.
        assertSame(ok, schemaFor(operation, 200));
        OperationResponse teapot = schemaFor(operation, 418);
        // 418 is undeclared, so the -1 response is copied with code 418 and body failure, while
        // the default keeps its -1.
        assertEquals(418, teapot.getCode());
        assertEquals("failure", teapot.getBody());
        assertEquals(-1, fallback.getCode());

        // With no -1 response, an undeclared code fails. With no responses at all, 204 still gets
        // a schema carrying that code.
        assertThrows(IllegalStateException.class, () -> schemaFor(operation("responseCode", ok), 418));
        assertEquals(204, schemaFor(operation("responseCode"), 204).getCode());
    }

    @Test
    void requiredParametersMayComeAsFileParts() {
        // Both name and file are required.
        CombinedParamsRequestCondition condition = new CombinedParamsRequestCondition("name", "file");

        MockMultipartHttpServletRequest upload = new MockMultipartHttpServletRequest();
        upload.addParameter("name", "Ada");
        // A multipart request matches only once file arrives as a part.
        assertNull(condition.getMatchingCondition(upload));
        upload.addFile(new MockMultipartFile("file", "x".getBytes()));
        assertSame(condition, condition.getMatchingCondition(upload));

        MockHttpServletRequest plain = new MockHttpServletRequest();
        plain.addParameter("name", "Ada");
        assertNull(condition.getMatchingCondition(plain));
        // A multipart content type alone does not help: a plain request still needs file as an
        // ordinary parameter.
        plain.setContentType("multipart/form-data");
        assertNull(condition.getMatchingCondition(plain));
        plain.addParameter("file", "x");
        assertSame(condition, condition.getMatchingCondition(plain));

        // Combining adds other, giving three expressions. The expected -2 equals one expression
        // minus three, so the combined condition ranks as the more specific.
        CombinedParamsRequestCondition combined = condition.combine(new CombinedParamsRequestCondition("other"));
        assertEquals(-2, combined.compareTo(new CombinedParamsRequestCondition("name"), plain));
    }

    static GloopObject<?> array(GloopObject<?> property) {
        // Marks the property as an array, so the input handlers split or collect its values.
        property.setArray(true);
        return property;
    }

    @Test
    void headerAndCookieInputsFillArraysNumbersAndDates() throws Exception {
        GloopModel input = model("input", array(string("tags")), array(string("ids")), new GloopInteger("size"),
                new GloopDate("since"), string("plain"));
        MockHttpServletRequest request = new MockHttpServletRequest();
        // tags is an array, so its cookie is split at commas with the spaces trimmed. plain is not
        // an array, so "x, y" stays whole.
        request.setCookies(new Cookie("tags", "a, b,c"), new Cookie("plain", "x, y"));
        request.addHeader("ids", "1");
        // Repeated ids headers are collected into a list.
        request.addHeader("ids", "2");
        request.addHeader("size", "5");
        // 86,400,000 ms is one day after the epoch, a whole second, so it survives the
        // second-precision HTTP date the mock writes and comes back equal.
        request.addHeader("since", new Date(86_400_000L));
        ServletWebRequest webRequest = new ServletWebRequest(request);

        for (String cookie : List.of("tags", "plain")) {
            new GloopRestOperationCookieInputHandler().handleParameter(
                    new OperationParameter(cookie, OperationParameterType.COOKIE, null), input, webRequest);
        }
        for (String header : List.of("ids", "size", "since")) {
            new GloopRestOperationHeaderInputHandler().handleParameter(
                    new OperationParameter(header, OperationParameterType.HEADER, null), input, webRequest);
        }
        assertEquals(List.of("a", "b", "c"), input.get("tags"));
        assertEquals("x, y", input.get("plain"));
        assertEquals(List.of("1", "2"), input.get("ids"));
        // The header text "5" is converted to the Integer that the size property declares.
        assertEquals(5, input.get("size"));
        assertEquals(new Date(86_400_000L), input.get("since"));
    }
}
