/*
 * Drives the REST operations of the test settings over real HTTP through TestServer's get, post
 * and send helpers, and checks status codes, headers and bodies against what the TestServices
 * classes return. Each test sends requests to one group of paths under /api/shop or /api/closed
 * and parses JSON replies through json() with the shared mapper. The first request from any test
 * starts the one server, so every test runs against the same server and they may run in any order.
 * with() joins a fixed header list to per-request pairs, because the helpers take headers as flat
 * name, value arrays.
 */
package io.toro.gloop.web;

import static io.toro.gloop.web.TestServer.get;
import static io.toro.gloop.web.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The REST operations of test-settings.yaml, through the started program. */
class RestOperationTest {

    /**
     * Shared by every test and never reconfigured after construction.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static final ObjectMapper YAML = new YAMLMapper();

    /**
     * Parses the whole body as one JSON object into an untyped Map, where Jackson turns small JSON
     * numbers into Integer, so expected maps use 36 rather than "36".
     */
    static Map<?, ?> json(HttpResponse<String> response) throws Exception {
        return JSON.readValue(response.body(), Map.class);
    }

    @Test
    void parametersReachTheServiceAndTheBodyAnswersByAccept() throws Exception {
        // Name, value pairs sent on all three requests: the X-Token header fills Echo's aliased
        // token input and the session cookie fills its session input.
        String[] inputs = { "X-Token", "t1", "Cookie", "session=s1" };
        // Every echoed value is a string, even the path id 7, because Echo's result model declares
        // all four fields as GloopString.
        Map<String, String> echoed = Map.of("id", "7", "q", "x", "token", "t1", "session", "s1");

        HttpResponse<String> asJson = get("/api/shop/items/7?q=x", with(inputs, "Accept", "application/json"));
        // The 201 comes from the responseCode that Echo puts in its output, not from the servlet
        // default of 200.
        assertEquals(201, asJson.statusCode());
        assertEquals("yes", asJson.headers().firstValue("X-Echo").orElse(null));
        // This has 20 digits and is larger than Long.MAX_VALUE (9223372036854775807), so the
        // header shows the GloopBigInteger value is written in full.
        assertEquals("12345678901234567890", asJson.headers().firstValue("X-Big").orElse(null));
        // The array property aliased X-Flag gives one header value per element, in list order.
        assertEquals(List.of("true", "false"), asJson.headers().allValues("X-Flag"));
        assertEquals(echoed, json(asJson));
        // With q=none Echo sets the whole headers model to null, yet the status stays 201, so a
        // null header model does not stop responseCode from applying.
        assertEquals(201, get("/api/shop/items/7?q=none").statusCode());
        // The percent-encoded UTF-8 path segment is decoded before it fills the id input, so it
        // arrives as José.
        assertEquals("Jos\u00e9", json(get("/api/shop/items/Jos%C3%A9")).get("id"));

        HttpResponse<String> asXml = get("/api/shop/items/7?q=x", with(inputs, "Accept", "application/xml"));
        // The XML form wraps the result in a result element whose children follow the model's
        // declaration order; only this fragment is required, not a match of the whole body.
        assertTrue(asXml.body().contains("<result><id>7</id><q>x</q><token>t1</token><session>s1</session></result>"), asXml.body());

        HttpResponse<String> asYaml = get("/api/shop/items/7?q=x", with(inputs, "Accept", "text/yaml"));
        // The YAML reply parses to the same map as the JSON one, so only the format changes with
        // Accept.
        assertEquals(echoed, YAML.readValue(asYaml.body(), Map.class));
    }

    @Test
    void aJsonYamlOrXmlBodyFillsTheModelInput() throws Exception {
        // JSON fills the person input from the body; root comes from the $rootElementName input,
        // which the test expects to hold "person" for JSON and YAML.
        assertEquals(Map.of("name", "Ada", "age", 36, "root", "person"),
                json(post("/api/shop/people", "application/json", "{\"name\": \"Ada\", \"age\": 36}")));
        assertEquals(Map.of("name", "Ada", "age", 36, "root", "person"),
                json(post("/api/shop/people", "text/yaml", "name: Ada\nage: 36\n")));
        // For XML, $rootElementName holds the element name actually sent, "Person", with its
        // capital letter.
        assertEquals(Map.of("name", "Ada", "age", 36, "root", "Person"),
                json(post("/api/shop/people", "application/xml", "<Person><name>Ada</name><age>36</age></Person>")));
        // A text/plain body cannot fill the person model, so the operation answers 415 Unsupported
        // Media Type.
        assertEquals(415, post("/api/shop/people", "text/plain", "Ada").statusCode());
    }

    /**
     * Builds a request with only the URI and Content-Type set, so the caller can pick a body
     * publisher with another charset or raw bytes, which post() cannot, since it always sends a
     * String encoded as UTF-8.
     */
    static HttpRequest.Builder postTo(String path, String contentType) throws Exception {
        return HttpRequest.newBuilder(URI.create(TestServer.url(path))).header("Content-Type", contentType);
    }

    @Test
    void aTextOrBytesBodyReachesItsInputAsSent() throws Exception {
        // Both CR LF and a lone LF come back unchanged, so text bodies are not line-normalised.
        assertEquals("a\r\nb\n", json(post("/api/shop/bodies/text", "text/plain", "a\r\nb\n")).get("text"));
        // The body is encoded in ISO-8859-1, where é is the single byte 0xE9, and decodes back to
        // café only if the charset parameter of the Content-Type is honoured.
        assertEquals("caf\u00e9", json(TestServer.send(postTo("/api/shop/bodies/text", "text/plain; charset=ISO-8859-1")
                .POST(BodyPublishers.ofString("caf\u00e9", StandardCharsets.ISO_8859_1)))).get("text"));
        // The three bytes 0xff, 0x00 and 0x80 come back as hex "ff0080", so high and zero bytes
        // pass through unaltered.
        assertEquals("ff0080", json(TestServer.send(postTo("/api/shop/bodies/bytes", "application/octet-stream")
                .POST(BodyPublishers.ofByteArray(new byte[] { (byte) 0xff, 0, (byte) 0x80 })))).get("hex"));
        // RawBody allows extra properties, so a JSON body with a field a that it does not declare
        // is accepted with 200.
        assertEquals(200, post("/api/shop/bodies/undeclared", "application/json", "{\"a\": 1}").statusCode());
    }

    @Test
    void formFieldsAndAnUploadedFileFillTheInput() throws Exception {
        // A url-encoded field fills the same-named input; no file part is sent, so the reply holds
        // only name and the unset result fields are left out of the JSON.
        assertEquals(Map.of("name", "Ada"), json(post("/api/shop/uploads", "application/x-www-form-urlencoded", "name=Ada")));

        // Parts are separated by the boundary b with CR LF line ends as multipart requires; the
        // part with a filename fills the file input that FormEcho declares.
        String multipart = "--b\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAda\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello file\r\n--b--\r\n";
        assertEquals(Map.of("name", "Ada", "fileName", "notes.txt", "content", "hello file"),
                json(post("/api/shop/uploads", "multipart/form-data; boundary=b", multipart)));
    }

    @Test
    void specialInputsHoldTheRequest() throws Exception {
        // Headers as pairs: x-special is read through $requestHeaders, the flavour cookie through
        // $cookies, and a Content-Type on a GET through $contentType.
        HttpResponse<String> response = get("/api/shop/specials?a=1",
                "x-special", "s", "Cookie", "flavour=mint", "Content-Type", "text/plain");
        // path, pattern and uri are equal because the route has no variables; query is the raw
        // query string without its "?".
        assertEquals(Map.of("path", "/api/shop/specials", "method", "GET", "query", "a=1", "contentType", "text/plain",
                "header", "s", "cookie", "mint", "pattern", "/api/shop/specials", "uri", "/api/shop/specials"), json(response));
        // Specials sets this header directly on the servlet response, and it still reaches the
        // client along with the normal JSON output.
        assertEquals("yes", response.headers().firstValue("X-Written").orElse(null));
    }

    @Test
    void aNonModelBodyIsNegotiated() throws Exception {
        // A string output property is written as the bare text, without JSON quotes, when
        // text/plain is accepted.
        HttpResponse<String> text = get("/api/shop/text", "Accept", "text/plain");
        assertEquals("plain words", text.body());
        assertTrue(text.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));

        // The object property holding a GloopString is written as a quoted JSON string, while
        // accepting only text/plain is refused with 406 Not Acceptable, unlike /text.
        assertEquals("\"wrapped words\"", get("/api/shop/wrapped", "Accept", "application/json").body());
        assertEquals(406, get("/api/shop/wrapped", "Accept", "text/plain").statusCode());
    }

    @Test
    void aFileModelIsDownloaded() throws Exception {
        // Download's file model becomes an attachment named by its originalFilename, with its
        // bytes as the body and the status from responseCode.
        HttpResponse<String> response = get("/api/shop/download");
        assertEquals(201, response.statusCode());
        assertEquals("attachment; filename=report.txt", response.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals("abc", response.body());
    }

    @Test
    void aFeedModelIsWrittenAsRss() throws Exception {
        // The feed model that refers to SyndFeed is written as RSS; both the feed title and the
        // entry title must appear.
        String body = get("/api/shop/feed").body();
        assertTrue(body.contains("<rss") && body.contains("<title>News</title>") && body.contains("<title>First</title>"), body);
    }

    @Test
    void aViewRendersItsTemplateWithTheOutput() throws Exception {
        // Page puts "page" in $gloopView to choose the template, and its title output fills the
        // heading.
        assertTrue(get("/api/shop/page").body().contains("<h1>Hello page</h1>"));
    }

    @Test
    void aServiceMayWriteTheResponseItself() throws Exception {
        // Handled writes the body itself and sets $requestHandled, so nothing more is written and
        // the status stays the servlet default of 200.
        HttpResponse<String> response = get("/api/shop/handled");
        assertEquals(200, response.statusCode());
        assertEquals("written by the service", response.body());
    }

    @Test
    void mocksAnswerWithTheResponseTheCodeParameterPicks() throws Exception {
        // With no response-code parameter the mock answers with its 200 response.
        HttpResponse<String> json = get("/api/shop/mock");
        assertEquals(200, json.statusCode());
        assertEquals(Map.of("a", 1), json(json));
        assertEquals("yes", json.headers().firstValue("X-Mock").orElse(null));

        // The parameter is $gloopResponseCode with the $ percent-encoded as %24; its value picks
        // which mocked response is sent, here the 201 one, as JSON.
        HttpResponse<String> yaml = get("/api/shop/mock?%24gloopResponseCode=201", "Accept", "application/json");
        assertEquals(201, yaml.statusCode());
        assertEquals(Map.of("b", 2), json(yaml));

        assertTrue(get("/api/shop/mock?%24gloopResponseCode=202", "Accept", "application/xml").body().contains("<name>Ada</name>"));

        // The mocked 404 response has the plain text body "missing".
        HttpResponse<String> text = get("/api/shop/mock?%24gloopResponseCode=404");
        assertEquals(404, text.statusCode());
        assertEquals("missing", text.body());

        // RandomUser's invokeService only throws, so a user in the reply shows the operation is
        // mocked with values drawn from the declared constraints.
        Map<?, ?> user = json(get("/api/shop/random"));
        int id = (Integer) user.get("id");
        int nameLength = user.get("name").toString().length();
        // RandomUser sets id min 1 and max 9 and name lengths 3 and 6; the test expects id 1 to 8
        // and names of 3 to 5 characters.
        assertTrue(id >= 1 && id < 9 && nameLength >= 3 && nameLength < 6, user.toString());
        int score = (Integer) user.get("score");
        // score has min -3 and max 3 and is expected from -3 to 2; code has only a maximum length
        // of 4; level has min and max both 5 and must be exactly 5.
        assertTrue(user.get("code").toString().length() <= 4 && score >= -3 && score < 3 && user.get("level").equals(5), user.toString());
    }

    @Test
    void aDisabledApiOrOperationIsNotServed() throws Exception {
        // A disabled API and a disabled operation in an open API both answer 404.
        assertEquals(404, get("/api/closed/text").statusCode());
        assertEquals(404, get("/api/shop/off").statusCode());
    }

    /**
     * Returns a new array of headers followed by more, leaving both inputs unchanged; for example
     * four entries plus two give six, still in name, value pairs.
     */
    static String[] with(String[] headers, String... more) {
        String[] all = new String[headers.length + more.length];
        System.arraycopy(headers, 0, all, 0, headers.length);
        System.arraycopy(more, 0, all, headers.length, more.length);
        return all;
    }

}
