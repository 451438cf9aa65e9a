/*
 * Checks API security in two ways: over HTTP against the secured REST and SOAP services of the
 * test settings, and directly against GloopApiAuthenticationSchemeVoter with mock servlet objects.
 * basic() builds a Basic Authorization header pair for a user name, which the HTTP test passes to
 * get() or merges with with(). vote() wraps a mock request in a GloopInvocation and returns the
 * voter's decision for the given config attributes, with no Authentication at all.
 */
package io.toro.gloop.web;

import static io.toro.gloop.web.TestServer.get;
import static io.toro.gloop.web.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.access.AccessDecisionVoter.ACCESS_ABSTAIN;
import static org.springframework.security.access.AccessDecisionVoter.ACCESS_DENIED;
import static org.springframework.security.access.AccessDecisionVoter.ACCESS_GRANTED;

import io.toro.gloop.api.ApiAuthType;
import io.toro.gloop.api.rest.RestApi;
import io.toro.gloop.web.GloopOperationSecurityMetadataSource.GloopInvocation;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.web.method.HandlerMethod;

/** API security: authentication schemes, users and groups. */
class SecurityTest {

    /**
     * Joins the user and a fixed password with a colon, encodes the result as UTF-8 and then
     * Base64, as the Basic scheme requires, and returns it as one name, value pair.
     */
    static String[] basic(String user) {
        return new String[] { "Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)) };
    }

    @Test
    void aSecuredApiServesItsUsersAndGroupsAndRefusesOthers() throws Exception {
        // ada and bob are admitted to the vault API with Basic credentials.
        assertEquals(200, get("/api/vault/text", basic("ada")).statusCode());
        assertEquals(200, get("/api/vault/text", basic("bob")).statusCode());
        // No credentials give 401, while an authenticated but unlisted user, or a Bearer token on
        // this Basic API, gives 403.
        assertEquals(401, get("/api/vault/text").statusCode());
        assertEquals(403, get("/api/vault/text", basic("eve")).statusCode());
        assertEquals(403, get("/api/vault/text", "Authorization", "Bearer ada-token").statusCode());
        // The members API also needs credentials, but admits eve, whom the vault refuses.
        assertEquals(401, get("/api/members/text").statusCode());
        assertEquals(200, get("/api/members/text", basic("eve")).statusCode());

        // The locked SOAP service with no credentials answers with a 500 fault whose code is
        // Server.Unauthorized.
        SoapOperationTest.assertFault(post("/soap/locked", "text/xml", SoapOperationTest.envelope("x"),
                "SOAPAction", SoapOperationTest.ACTION), "SOAP-ENV:Server.Unauthorized", "Access is denied");
        // The same envelope with ada's Basic header merged with the SOAPAction header succeeds
        // with 200.
        assertEquals(200, post("/soap/locked", "text/xml", SoapOperationTest.envelope("x"),
                RestOperationTest.with(basic("ada"), "SOAPAction", SoapOperationTest.ACTION)).statusCode());
    }

    /**
     * A null authorization sends no header; session true creates an HTTP session before the vote.
     */
    static int vote(String authorization, boolean session, ConfigAttribute... attributes) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (authorization != null) request.addHeader("Authorization", authorization);
        if (session) request.getSession(true);
        // The HandlerMethod on Object.toString and a default-constructed RestApi give the
        // invocation a handler without a real service behind it.
        GloopOperationHandler handler = new GloopOperationHandler(
                new HandlerMethod(new Object(), Object.class.getMethod("toString")), new RestApi());
        // The Authentication argument is null, so the decision rests only on the request and the
        // attributes.
        return new GloopApiAuthenticationSchemeVoter().vote(null,
                new GloopInvocation(request, new MockHttpServletResponse(), handler), List.of(attributes));
    }

    @Test
    void theVoterDetectsTheAuthenticationScheme() throws Exception {
        AuthTypeAttribute basic = new AuthTypeAttribute(ApiAuthType.BASIC);
        AuthTypeAttribute oauth2 = new AuthTypeAttribute(ApiAuthType.OAUTH2);

        // The scheme name is matched without regard to case, so a lowercase "basic" is granted.
        assertEquals(ACCESS_GRANTED, vote("basic YWRhOnB3", false, basic));
        // A Bearer header is granted when OAUTH2 is among the allowed types and denied when only
        // BASIC is allowed.
        assertEquals(ACCESS_GRANTED, vote("Bearer token", false, basic, oauth2));
        assertEquals(ACCESS_DENIED, vote("Bearer token", false, basic));
        // A Digest header matches neither type and is denied.
        assertEquals(ACCESS_DENIED, vote("Digest x", false, basic, oauth2));
        // With no header and no session the voter denies.
        assertEquals(ACCESS_DENIED, vote(null, false, basic));
        // With no header but an existing session it abstains, leaving the choice to other voters.
        assertEquals(ACCESS_ABSTAIN, vote(null, true, basic));
        // Attributes that are not AuthTypeAttribute make it abstain, even with a valid Basic
        // header.
        assertEquals(ACCESS_ABSTAIN, vote("Basic YWRhOnB3", false, new SecurityConfig("USER_ada")));
    }
}
