/*
 * Posts SOAP envelopes to /soap paths through TestServer and checks the replies, the faults and
 * the WSDL. envelope() builds a request for the UpperService operation with the given text and
 * times set to 2, and assertFault() checks that a reply is a 500 fault with the given code and
 * message. SecurityTest reuses envelope, assertFault and ACTION for its locked SOAP service.
 */
package io.toro.gloop.web;

import static io.toro.gloop.web.TestServer.get;
import static io.toro.gloop.web.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** SOAP operations and their WSDL, through the started program. */
class SoapOperationTest {

    /**
     * The double quotes belong to the header value; the name inside them is the one the WSDL lists
     * as the operation's soapAction.
     */
    static final String ACTION = "\"io.toro.gloop.web.UpperService\"";

    /**
     * The text is inserted without XML escaping, so callers pass plain words; times 2 makes the
     * service repeat the text, "hello" becoming "HELLOHELLO".
     */
    static String envelope(String text) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<UpperService><text>" + text + "</text><times>2</times></UpperService></soapenv:Body></soapenv:Envelope>";
    }

    /**
     * A fault must come with status 500, a soapenv:Fault element and the exact faultcode, while
     * the message only needs to appear somewhere in the body.
     */
    static void assertFault(HttpResponse<String> response, String code, String message) {
        assertEquals(500, response.statusCode());
        String body = response.body();
        assertTrue(body.contains("<soapenv:Fault>") && body.contains("<faultcode>" + code + "</faultcode>")
                && body.contains(message), body);
    }

    @Test
    void anEnvelopeGoesInAndComesOut() throws Exception {
        HttpResponse<String> response = post("/soap/tools", "text/xml", envelope("hello"), "SOAPAction", ACTION);
        assertEquals(200, response.statusCode());
        // Removes whitespace between tags so the check does not depend on how the reply is
        // indented.
        String body = response.body().replaceAll(">\\s+<", "><");
        assertTrue(body.contains("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>"
                + "<UpperServiceOutput><text>HELLOHELLO</text></UpperServiceOutput></soapenv:Body></soapenv:Envelope>"), body);
    }

    @Test
    void faultsNameWhatWentWrong() throws Exception {
        // Replacing the envelope namespace gives a VersionMismatch fault.
        assertFault(post("/soap/tools", "text/xml", envelope("hello").replace("soap/envelope/", "other/"), "SOAPAction", ACTION),
                "SOAP-ENV:VersionMismatch", "namespace");
        // Renaming Envelope to Letter gives a Client fault about the element name.
        assertFault(post("/soap/tools", "text/xml", envelope("hello").replace("Envelope", "Letter"), "SOAPAction", ACTION),
                "SOAP-ENV:Client", "element name");
        // A times value of "x" cannot be read as a number and gives a Client fault naming the
        // character.
        assertFault(post("/soap/tools", "text/xml", envelope("hello").replace(">2<", ">x<"), "SOAPAction", ACTION),
                "SOAP-ENV:Client", "Character x");
        // An unknown SOAPAction, a JSON content type and a path with no SOAP service each give
        // Client faults whose messages quote the bad value.
        assertFault(post("/soap/tools", "text/xml", envelope("hello"), "SOAPAction", "\"Unknown\""),
                "SOAP-ENV:Client", "Cannot resolve SOAPAction \"Unknown\"");
        assertFault(post("/soap/tools", "application/json", envelope("hello"), "SOAPAction", ACTION),
                "SOAP-ENV:Client", "Expecting a content type of text/xml");
        assertFault(post("/soap/nowhere", "text/xml", envelope("hello"), "SOAPAction", ACTION),
                "SOAP-ENV:Client", "No soap service at /soap/nowhere exists.");
        // The text "fail" makes the service fail, which is reported as a Server fault rather than
        // a Client one.
        assertFault(post("/soap/tools", "text/xml", envelope("fail"), "SOAPAction", ACTION),
                "SOAP-ENV:Server", "the service failed");
    }

    @Test
    void theWsdlNamesEachOperationAndTheAddress() throws Exception {
        // A GET with the wsdl query returns the WSDL instead of running an operation.
        HttpResponse<String> response = get("/soap/tools?wsdl");
        assertEquals(200, response.statusCode());
        String wsdl = response.body();
        // The address location must equal the server's real URL, port included, so it is checked
        // against TestServer.url.
        assertTrue(wsdl.contains("<wsdl:operation name=\"UpperService\">")
                && wsdl.contains("soapAction=\"io.toro.gloop.web.UpperService\"")
                && wsdl.contains("<xsd:element name=\"UpperServiceOutput\">")
                && wsdl.contains("location=\"" + TestServer.url("/soap/tools") + "\""), wsdl);
    }
}
