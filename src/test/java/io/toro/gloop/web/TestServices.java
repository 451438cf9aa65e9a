/*
 * Defines the Gloop services the test settings bind to operations, each a public nested class
 * whose constructor declares the input and output models and whose invokeService fills the output.
 * The static helpers build models and properties, and in() reads an input value by name from the
 * execution context. Inputs named with a $ carry request details, and outputs such as
 * responseCode, $gloopView and $requestHandled change how the reply is written, as
 * RestOperationTest checks. RandomUser is never run, only mocked.
 */
package io.toro.gloop.web;

import com.rometools.rome.feed.synd.SyndFeed;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopBigInteger;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.service.AbstractGloopService;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The services that test-settings.yaml names, each a nested class resolved by its binary name. */
public final class TestServices {

    private TestServices() {
    }

    /**
     * Scans the context's properties in order and returns the value of the first with exactly this
     * name, or null when none has it.
     */
    static Object in(GloopExecutionContext context, String name) {
        for (GloopObject<?> input : context.getGloopProperties()) {
            if (input.getName().equals(name)) return input.getValue();
        }
        return null;
    }

    /**
     * Adds the properties as children in argument order, which fixes the element order seen in XML
     * output.
     */
    static GloopModel model(String name, GloopObject<?>... properties) {
        GloopModel model = new GloopModel(name);
        for (GloopObject<?> property : properties) model.addChild(property);
        return model;
    }

    static GloopString string(String name) {
        return new GloopString(name);
    }

    /**
     * Sets the alias, which the tests show is the header name that fills or receives the property,
     * and returns the same property so calls can nest inside model().
     */
    static <T extends GloopObject<?>> T aliased(T property, String alias) {
        property.setAlias(alias);
        return property;
    }

    /**
     * Disallows null and marks the property required on the same instance, so the mock must always
     * give it a value.
     */
    static <T extends GloopObject<?>> T required(T property) {
        property.setAllowNull(false);
        property.setRequired(true);
        return property;
    }

    /**
     * Echoes its path, query, header and cookie inputs with code 201 and X-Echo, X-Big and X-Flag
     * headers; the query "none" leaves the headers model null.
     */
    public static class Echo extends AbstractGloopService {
        public Echo() {
            // An array of booleans, so X-Flag carries one header value per element.
            GloopBoolean flags = aliased(new GloopBoolean("flags"), "X-Flag");
            flags.setArray(true);
            // In the tests id comes from the path, q from the query, token from the X-Token header
            // and session from a cookie.
            setInput(model("input", string("id"), string("q"), aliased(string("token"), "X-Token"), string("session")));
            setOutput(model("output", new GloopInteger("responseCode"),
                    model("result", string("id"), string("q"), string("token"), string("session")),
                    model("headers", aliased(string("echo"), "X-Echo"), aliased(new GloopBigInteger("big"), "X-Big"), flags)));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel output = buildOutputModel();
            // Copies each input into the result under the same name.
            for (String name : List.of("id", "q", "token", "session")) ((GloopModel) output.get("result")).put(name, in(context, name));
            GloopModel headers = (GloopModel) output.get("headers");
            headers.put("echo", "yes");
            // A value beyond the long range, so the X-Big header shows big integers are written in
            // full.
            headers.put("big", new BigInteger("12345678901234567890"));
            headers.put("flags", List.of(true, false));
            // Replaces the filled headers model with null when q is "none"; the test expects the
            // status to stay 201.
            if ("none".equals(in(context, "q"))) output.put("headers", null);
            // The HTTP status of the reply.
            output.put("responseCode", 201);
            return output;
        }
    }

    /** Echoes a person body, and the root element name of an XML one. */
    public static class BodyEcho extends AbstractGloopService {
        public BodyEcho() {
            GloopModel person = model("person", string("name"), new GloopInteger("age"));
            // The person input may not be null; the input model also carries $rootElementName.
            person.setAllowNull(false);
            setInput(model("input", person, string("$rootElementName")));
            setOutput(model("output", model("result", string("name"), new GloopInteger("age"), string("root"))));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            // Read without a null check, since the input declares person non-null.
            GloopModel person = (GloopModel) in(context, "person");
            GloopModel output = buildOutputModel();
            GloopModel result = (GloopModel) output.get("result");
            result.put("name", person.get("name"));
            result.put("age", person.get("age"));
            result.put("root", in(context, "$rootElementName"));
            return output;
        }
    }

    /** Echoes a form field and an uploaded file's name and content. */
    public static class FormEcho extends AbstractGloopService {
        public FormEcho() {
            GloopModel file = new GloopModel("file");
            // Refers to the multipart file model, whose originalFilename and bytes fields are read
            // below.
            file.setReference(GloopRestOperationFormInputHandler.MULTIPART_FILE_REFERENCE);
            setInput(model("input", string("name"), file));
            setOutput(model("output", model("result", string("name"), string("fileName"), string("content"))));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel output = buildOutputModel();
            GloopModel result = (GloopModel) output.get("result");
            result.put("name", in(context, "name"));
            GloopModel file = (GloopModel) in(context, "file");
            // A url-encoded form sends no file, so bytes stay null and only name is put in the
            // result.
            if (file.get("bytes") != null) {
                result.put("fileName", file.get("originalFilename"));
                // The uploaded bytes are decoded as UTF-8.
                result.put("content", new String((byte[]) file.get("bytes"), StandardCharsets.UTF_8));
            }
            return output;
        }
    }

    /** Answers with what the special "$" inputs held, and writes an X-Written header through $response. */
    public static class Specials extends AbstractGloopService {
        public Specials() {
            // The $ inputs are filled from the request itself rather than from named parameters,
            // as the test expects.
            setInput(model("input", string("$path"), string("$method"), string("$queryString"), string("$contentType"),
                    new GloopModel("$requestHeaders", true), new GloopModel("$cookies", true),
                    new GloopModel("$requestAttributes", true), new GloopObjectObject("$request"),
                    new GloopObjectObject("$response")));
            setOutput(model("output", model("result", string("path"), string("method"), string("query"),
                    string("contentType"), string("header"), string("cookie"), string("pattern"), string("uri"))));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel output = buildOutputModel();
            GloopModel result = (GloopModel) output.get("result");
            result.put("path", in(context, "$path"));
            result.put("method", in(context, "$method"));
            result.put("query", in(context, "$queryString"));
            result.put("contentType", in(context, "$contentType"));
            result.put("header", ((GloopModel) in(context, "$requestHeaders")).get("x-special"));
            result.put("cookie", ((GloopModel) in(context, "$cookies")).get("flavour"));
            // Spring MVC stores the matched URL pattern under this request attribute name.
            result.put("pattern", ((GloopModel) in(context, "$requestAttributes"))
                    .get("org.springframework.web.servlet.HandlerMapping.bestMatchingPattern"));
            result.put("uri", ((HttpServletRequest) in(context, "$request")).getRequestURI());
            ((HttpServletResponse) in(context, "$response")).setHeader("X-Written", "yes");
            return output;
        }
    }

    /** Echoes a text body as it came, a bytes body in hex, and takes a body it does not declare. */
    public static class RawBody extends AbstractGloopService {
        public RawBody() {
            setInput(model("input", string("text"), new GloopByteArray("bytes")));
            // Lets a body carry fields the input does not declare, such as the a of the JSON test.
            getInput().setAllowExtraProperties(true);
            setOutput(model("output", model("result", string("text"), string("hex"))));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel output = buildOutputModel();
            GloopModel result = (GloopModel) output.get("result");
            result.put("text", in(context, "text"));
            byte[] bytes = (byte[]) in(context, "bytes");
            // HexFormat.of() writes lowercase pairs with no separator, so 0xff, 0x00, 0x80 become
            // "ff0080"; with no bytes the hex field stays unset.
            if (bytes != null) result.put("hex", HexFormat.of().formatHex(bytes));
            return output;
        }
    }

    /** A plain string body, and a string property held in an object body. */
    public static class Text extends AbstractGloopService {
        public Text() {
            // A string property and an object property, giving the plain and the wrapped bodies of
            // two operations.
            setOutput(model("output", string("text"), new GloopObjectObject("wrapped")));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel output = buildOutputModel();
            output.put("text", "plain words");
            output.put("wrapped", new GloopString("words", "wrapped words"));
            return output;
        }
    }

    /** A file for download, with code 201. */
    public static class Download extends AbstractGloopService {
        public Download() {
            GloopModel file = new GloopModel("file", true);
            // The same file reference as an upload input, so the download reads the name and bytes
            // from these fields.
            file.setReference(GloopRestOperationFormInputHandler.MULTIPART_FILE_REFERENCE);
            setOutput(model("output", new GloopInteger("responseCode"), file));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel output = buildOutputModel();
            output.put("responseCode", 201);
            // originalFilename gives the Content-Disposition file name and bytes the body, "abc".
            output.put("file", Map.of("name", "file", "originalFilename", "report.txt",
                    "contentType", "application/octet-stream", "bytes", "abc".getBytes(StandardCharsets.UTF_8)));
            return output;
        }
    }

    /** A feed with one entry. */
    public static class Feed extends AbstractGloopService {
        public Feed() {
            GloopModel feed = new GloopModel("feed", true);
            // Referring to SyndFeed makes the map below be read as a feed, which the test expects
            // as RSS.
            feed.setReference(SyndFeed.class.getName());
            setOutput(model("output", feed));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel output = buildOutputModel();
            // One entry, so the body holds both the feed title and the entry title.
            output.put("feed", Map.of("title", "News", "link", "http://example.org", "description", "All the news",
                    "entries", List.of(Map.of("title", "First", "link", "http://example.org/1"))));
            return output;
        }
    }

    /** Renders the template views/page.tpl with its title. */
    public static class Page extends AbstractGloopService {
        public Page() {
            // $gloopView names the template that renders the other output fields.
            setOutput(model("output", string("$gloopView"), string("title")));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel output = buildOutputModel();
            output.put("$gloopView", "page");
            output.put("title", "Hello page");
            return output;
        }
    }

    /** Writes its own response through $response. */
    public static class Handled extends AbstractGloopService {
        public Handled() {
            // Receives the servlet response so the service can write to it.
            setInput(model("input", new GloopObjectObject("$response")));
            setOutput(model("output", new GloopBoolean("$requestHandled")));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) throws Exception {
            HttpServletResponse response = (HttpServletResponse) in(context, "$response");
            // The content type is set before getWriter, after which the servlet API no longer
            // changes the character encoding.
            response.setContentType("text/plain");
            response.getWriter().write("written by the service");
            GloopModel output = buildOutputModel();
            // Tells the operation that the body is already written, so the test sees only the
            // service's text.
            output.put("$requestHandled", true);
            return output;
        }
    }

    /**
     * Declares a user whose mock values are drawn at random: an id of 1 to 8, a name of 3 to 5
     * characters, a code of at most 4, a score of -3 to 2 and a level of 5.
     */
    public static class RandomUser extends AbstractGloopService {
        public RandomUser() {
            // With min 1 and max 9 the test expects ids from 1 to 8.
            GloopInteger id = required(new GloopInteger("id"));
            id.setMin(1);
            id.setMax(9);
            GloopString name = required(string("name"));
            name.setMinLength(3);
            // With lengths 3 and 6 the test expects names of 3 to 5 characters.
            name.setMaxLength(6);
            GloopString code = required(string("code"));
            // Only an upper bound, so the test checks just a length of at most 4.
            code.setMaxLength(4);
            GloopInteger score = required(new GloopInteger("score"));
            score.setMin(-3);
            score.setMax(3);
            GloopInteger level = required(new GloopInteger("level"));
            // Min and max are both 5, and the test expects level to be exactly 5.
            level.setMin(5);
            level.setMax(5);
            setOutput(model("output", model("user", id, name, code, score, level)));
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            // Always throws, so the operation answers only through its mock.
            throw new UnsupportedOperationException("only mocked");
        }
    }

    /** Greets by name (GET) or a person body (POST as JSON or a form) on its own ad hoc path. */
    public static class Greet extends AbstractGloopService {
        public Greet() {
            // The person model holds a required first and an optional last.
            setInput(model("input", string("name"), model("person", required(string("first")), string("last"))));
            setOutput(model("output", string("greeting")));
            // person is filled from the request body, as JSON or form fields.
            setBodyParameter("person");
            // An ad hoc path of its own, served for both GET and POST.
            setPaths(List.of("/greet"));
            setMethods("GET, POST");
        }

        @Override
        public GloopModel invokeService(GloopExecutionContext context) {
            GloopModel person = (GloopModel) in(context, "person");
            GloopModel output = buildOutputModel();
            // With a first name it greets by first and last, for example "Hello Ada King"; when
            // first is null it greets the name input instead, for example "Hello Bob".
            output.put("greeting", person.get("first") != null
                    ? "Hello " + person.get("first") + " " + person.get("last") : "Hello " + in(context, "name"));
            return output;
        }
    }
}
