/*
 * Starts GloopWebApplication on demand, once per JVM, from test-settings.yaml on the class path,
 * and sends HTTP requests to it with one shared client. url() is the only place the server starts,
 * and get, post and send all build their URIs through it, so the first request from any test class
 * starts Tomcat. Replies are read whole as strings.
 */
package io.toro.gloop.web;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;

import org.apache.catalina.startup.Tomcat;

/** Starts GloopWebApplication once, on test-settings.yaml and a free port, and sends it requests. */
final class TestServer {

    /**
     * One client for every request of every test.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Null until the first url() call; written only under url()'s lock, so concurrent tests start
     * a single server.
     */
    private static Tomcat tomcat;

    private TestServer() {
    }

    static synchronized String url(String path) throws Exception {
        if (tomcat == null) {
            tomcat = GloopWebApplication.start(Paths.get(TestServer.class.getResource("/test-settings.yaml").toURI()));
        }
        // The connector's local port is the port actually bound, so the URL stays right whatever
        // port the start picked.
        return "http://localhost:" + tomcat.getConnector().getLocalPort() + path;
    }

    /** Headers come in name, value pairs. */
    static HttpResponse<String> get(String path, String... headers) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url(path))).GET(), headers);
    }

    static HttpResponse<String> post(String path, String contentType, String body, String... headers) throws Exception {
        // BodyPublishers.ofString encodes the body as UTF-8.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path))).POST(HttpRequest.BodyPublishers.ofString(body));
        // A null content type sends no Content-Type header.
        return send(contentType == null ? request : request.header("Content-Type", contentType), headers);
    }

    static HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
        // The builder takes headers as name, value pairs and throws IllegalArgumentException on an
        // odd count; with none the call is skipped.
        if (headers.length > 0) request.headers(headers);
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
