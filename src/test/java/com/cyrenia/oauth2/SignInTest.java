/*
 * Checks the sign-in flow through the library against the SignInServerStandIn server:
 * authorization and logout URLs and their encoding, the redirects the server answers them with,
 * the claims and tokens of the token response, refresh, and refusals. Some tests build
 * ClientResponseImpl straight from a claims object, so the rules for picking e-mail and name
 * claims are tried without a server.
 */
package com.cyrenia.oauth2;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignInTest extends StandInTestBase {

    @Test
    void authorizationUrlGivesACodeForTheLoginHintUser() throws Exception {
        String authorizationUrl = authorization("ann.lee@example.org").getAuthorizationURL();
        // The space in the scope is encoded as "+", as in form encoding.
        assertTrue(authorizationUrl.contains("scope=openid+email&"), authorizationUrl);
        // client_id comes last in the built URL.
        assertTrue(authorizationUrl.endsWith("&client_id=" + CLIENT_ID), authorizationUrl);

        String location = follow(authorizationUrl);
        assertTrue(location.startsWith(REDIRECT_URI + "?code="), location);
        assertTrue(location.endsWith("&state=state-1"), location);
        // codeFrom opens the authorization URL again, so this exchange uses a fresh code, not the
        // one in the location read above.
        ClientResponse response = tokenRequest(codeFrom(authorizationUrl), VERIFIER).getClientResponse();
        assertEquals("ann.lee@example.org", response.getEmailClaim());

        // values are encoded, so a redirect URI with its own query and a state with reserved characters come back whole
        location = follow(authorization("ann.lee@example.org")
                .setRedirectURI(REDIRECT_URI + "?app=1&mode=x").setState("a b&c#d").getAuthorizationURL());
        // The server keeps the redirect URI's own query and adds the code with "&".
        assertTrue(location.startsWith(REDIRECT_URI + "?app=1&mode=x&code="), location);
        // The state "a b&c#d" comes back as "a+b%26c%23d": the space as "+", "&" as %26 and "#" as
        // %23.
        assertTrue(location.endsWith("&state=a+b%26c%23d"), location);
    }

    @Test
    void logoutUrlIsEncodedAndSendsTheBrowserBackWithTheState() throws Exception {
        String logoutUrl = new ClientLogoutBuilderImpl(url + "/oauth2/logout")
                .setPostLogoutRedirectURI("http://localhost/done")
                .setState("a b&c")
                .getLogoutURL();
        assertTrue(logoutUrl.contains("post_logout_redirect_uri=http%3A%2F%2Flocalhost%2Fdone"), logoutUrl);
        assertTrue(logoutUrl.contains("state=a+b%26c"), logoutUrl);
        // The logout redirect carries only the state, still encoded as it was sent.
        assertEquals("http://localhost/done?state=a+b%26c", follow(logoutUrl));
    }

    @Test
    void tokenResponseCarriesTheUsersClaimsAndTokens() throws Exception {
        ClientResponse response = signIn("jane.doe@example.org");
        assertEquals("jane.doe@example.org", response.getEmail());
        assertEquals("Jane", response.getFirstName());
        assertEquals("Doe", response.getLastName());
        assertNotNull(response.getSub());
        assertFalse(response.getOid().isEmpty());
        assertEquals(response.getSub(), response.getClaim("sub"));
        // Index 0 gives the one verified primary email; index 1, past the end, gives null rather
        // than an exception.
        assertEquals("jane.doe@example.org", response.getVerifiedPrimaryEmail(0));
        assertNull(response.getVerifiedPrimaryEmail(1));
        assertEquals(1, response.getVerifiedPrimaryEmailSize());
        assertEquals(NONCE, response.getClaim("nonce"));
        assertEquals(CLIENT_ID, response.getClaim("aud"));
        // An ID token in JWT form has three dot-separated parts.
        assertEquals(3, response.getIdToken().split("\\.").length);
        assertNotNull(response.getAccessToken());
        assertEquals(3600, response.getExpiresInSeconds());
        // toString leaves both token values out.
        assertFalse(response.toString().contains(response.getAccessToken()), "tokens are credentials");
        assertFalse(response.toString().contains(response.getIdToken()), "tokens are credentials");

        // another user gets other ids; the refresh token signs the same user in again
        assertNotEquals(response.getOid(), signIn("john.roe@example.org").getOid());
        ClientResponse refreshed = new ClientTokenRequestImpl(url + "/oauth2/token")
                .setGrantType("refresh_token")
                .setRefreshToken(response.getRefreshToken())
                .setClientId(CLIENT_ID)
                .setClientSecret(CLIENT_SECRET)
                .getClientResponse();
        // The refreshed response is for the same user, yet with a new access token.
        assertEquals(response.getOid(), refreshed.getOid());
        assertNotEquals(response.getAccessToken(), refreshed.getAccessToken());
    }

    @Test
    void refusedTokenRequestGivesNullWithOrWithoutTheErrorBody() throws Exception {
        String authorizationUrl = authorization("jane.doe@example.org").getAuthorizationURL();
        // A verifier that doesn't match the challenge is refused, giving null.
        assertNull(tokenRequest(codeFrom(authorizationUrl), "wrong-verifier").getClientResponse());

        ClientTokenRequest request = tokenRequest(codeFrom(authorizationUrl), VERIFIER).setClientSecret("");
        request.setDoReturnErrorResponseBody(true);
        // Unlike the domain clients, the token request gives null on refusal even with the
        // error-body option on.
        assertNull(request.getClientResponse());
    }

    @Test
    void emailClaimsAreTriedInOrderAndNeedAnAtSign() {
        JsonObject claims = new JsonObject();
        claims.addProperty("preferred_username", "p@example.org");
        // Each claim added below outranks those before it, so the order of preference is email,
        // upn, unique_name, then preferred_username.
        assertEquals("p@example.org", claimsResponse(claims).getEmail());
        claims.addProperty("unique_name", "n@example.org");
        assertEquals("n@example.org", claimsResponse(claims).getEmail());
        claims.addProperty("upn", "u@example.org");
        assertEquals("u@example.org", claimsResponse(claims).getEmail());
        claims.addProperty("email", "e@example.org");
        assertEquals("e@example.org", claimsResponse(claims).getEmail());
        claims.addProperty("email", "no-at-sign");
        // An email claim without "@" gives "Unknown email" although upn and the others still hold
        // addresses, so only the highest claim present is tried.
        assertEquals("Unknown email", claimsResponse(claims).getEmail());
        assertEquals("Unknown email", claimsResponse(new JsonObject()).getEmail());
    }

    @Test
    void namesFallBackToTheLongClaimNames() {
        JsonObject claims = new JsonObject();
        assertEquals("Unknown first name", claimsResponse(claims).getFirstName());
        assertEquals("Unknown last name", claimsResponse(claims).getLastName());
        claims.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname", "Gina");
        claims.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname", "Long");
        assertEquals("Gina", claimsResponse(claims).getFirstName());
        assertEquals("Long", claimsResponse(claims).getLastName());
        claims.addProperty("given_name", "Short");
        claims.addProperty("family_name", "Name");
        // given_name and family_name win over the long claim names when both are present.
        assertEquals("Short", claimsResponse(claims).getFirstName());
        assertEquals("Name", claimsResponse(claims).getLastName());
    }

    @Test
    void userinfoGivesTheNamesUntilTheSessionIsLoggedOut() throws Exception {
        ClientResponse response = signIn("mary.major@example.org");
        ClientUserinfoRequest userinfo = new ClientUserinfoRequestImpl(url + "/oauth2/userinfo", response.getAccessToken());
        ClientUserinfoResponse names = userinfo.getClientUserinfoResponse();
        assertEquals("Mary", names.getFirstName());
        assertEquals("Major", names.getLastName());

        follow(new ClientLogoutBuilderImpl(url + "/oauth2/logout")
                .setIdTokenHint(response.getIdToken())
                .setPostLogoutRedirectURI(REDIRECT_URI)
                .getLogoutURL());
        // Once the logout URL has been followed with the ID token hint, the same userinfo request
        // gives null.
        assertNull(userinfo.getClientUserinfoResponse());
    }

    private static ClientResponse claimsResponse(JsonObject claims) {
        // Only the claims object matters to these tests; the other arguments are 0 and null.
        return new ClientResponseImpl(claims, 0, null, null, null);
    }
}
