/*
 * Checks the request clients for sessions, client tokens, locked users and signed-in users against
 * the SignInServerStandIn server, which answers each request with an echo of its path and
 * parameters that assertEcho reads. It also covers how null arguments are sent or refused, the
 * default paging values, and what a refused request gives with and without the error-body option.
 */
package com.cyrenia.oauth2;

import com.cyrenia.oauth2.model.ClientTokenType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DomainClientsTest extends StandInTestBase {

    private static final String EMAIL = "jane.doe@example.org";

    @Test
    void sessionUtilitiesReachTheirPathsWithTheirParameters() {
        UtilRequest util = new UtilRequestImpl(url);
        assertEcho(util.sessionCheck(CLIENT_ID, CLIENT_SECRET, "id-token"), UtilRequestImpl.SESSION_CHECK_PATH,
                "client_id", CLIENT_ID, "client_secret", CLIENT_SECRET, "id_token_hint", "id-token");
        assertEcho(util.sessionPing(CLIENT_ID, CLIENT_SECRET, "id-token", "refresh"), UtilRequestImpl.SESSION_PING_PATH,
                "id_token_hint", "id-token", "refresh_token", "refresh");
        // A null email is sent as an empty value, not left out.
        assertEcho(util.validateUserSession(CLIENT_ID, CLIENT_SECRET, "id-token", null), UtilRequestImpl.VALIDATE_USER_SESSION_PATH,
                "id_token_hint", "id-token", "email", "");
        assertEcho(util.deleteSession(CLIENT_ID, CLIENT_SECRET, "id-token"), UtilRequestImpl.DELETE_SESSION_PATH,
                "id_token_hint", "id-token");
        assertEcho(util.isValidSonyEmail(CLIENT_ID, CLIENT_SECRET, EMAIL), UtilRequestImpl.CHECK_EMAIL_PATH, "email", EMAIL);
        // assertEcho gives the echoed parameters, so a size of 2 means the domain list call sends
        // exactly two, client_id among them.
        assertEquals(2, assertEcho(util.findAllSonyDomains(CLIENT_ID, CLIENT_SECRET), UtilRequestImpl.FIND_ALL_SONY_DOMAINS_PATH,
                "client_id", CLIENT_ID).size());
    }

    @Test
    void clientTokensSendTheTokenTypesName() {
        WsClientTokenRequest tokens = new WsClientTokenRequestImpl(url);
        // The token type goes out as the enum constant's name: JWT here, UUID below.
        assertEcho(tokens.create(CLIENT_ID, CLIENT_SECRET, ClientTokenType.JWT), WsClientTokenRequestImpl.WS_CLIENT_TOKEN_CREATE,
                "client_id", CLIENT_ID, "client_secret", CLIENT_SECRET, "token_type", "JWT");
        assertEcho(tokens.validate(CLIENT_ID, CLIENT_SECRET, "token-1", ClientTokenType.UUID),
                WsClientTokenRequestImpl.WS_CLIENT_TOKEN_VALIDATE, "client_token", "token-1", "token_type", "UUID");
    }

    @Test
    void clientTokenCallsRefuseNullBeforeAnyRequest() {
        // the server named here can't be reached: only a check before the request gives the exception
        WsClientTokenRequest tokens = new WsClientTokenRequestImpl("https://gateway.example");
        assertThrows(NullPointerException.class, () -> tokens.create(CLIENT_ID, null, ClientTokenType.JWT));
        assertThrows(NullPointerException.class, () -> tokens.create(CLIENT_ID, CLIENT_SECRET, null));
        assertThrows(NullPointerException.class, () -> tokens.validate(CLIENT_ID, CLIENT_SECRET, null, ClientTokenType.UUID));
    }

    @Test
    void lockedUserCallsReachTheirPathsWithTheirParameters() {
        WsClientUserRequest lockedUsers = new WsClientUserRequestImpl(url);
        assertEcho(lockedUsers.getLockStatus(CLIENT_ID, CLIENT_SECRET, EMAIL, "other"), WsClientUserRequestImpl.LOCK_STATUS_PATH,
                "client_id", CLIENT_ID, "email", EMAIL, "client_id_to_check", "other");
        assertEcho(lockedUsers.unlockUser(CLIENT_ID, CLIENT_SECRET, "admin@example.org", EMAIL, "other"),
                WsClientUserRequestImpl.UNLOCK_USER_PATH,
                "client_admin_user_email", "admin@example.org", "email", EMAIL, "client_id_to_unlock", "other");
        assertEcho(lockedUsers.getLockedUsers(CLIENT_ID, CLIENT_SECRET, "jane", "other", 2, 10),
                WsClientUserRequestImpl.GET_LOCKED_USERS_PATH,
                "email_search_text", "jane", "client_id_to_check", "other", "page", "2", "size", "10");
        // With null page and size the request still carries them, as 0 and 100.
        assertEcho(lockedUsers.getLockedUsers(CLIENT_ID, CLIENT_SECRET, "jane", "other", null, null),
                WsClientUserRequestImpl.GET_LOCKED_USERS_PATH, "page", "0", "size", "100");
    }

    @Test
    void signedInUserCallsSendTheAccessToken() throws Exception {
        // A real sign-in gives an access token the server knows, which the linked-clients call
        // needs.
        String accessToken = signIn(EMAIL).getAccessToken();
        WsUserRequest user = new WsUserRequestImpl(url);
        assertEcho(user.getSessionAzureTokens(CLIENT_ID, CLIENT_SECRET, accessToken), WsUserRequestImpl.SESSION_AZURE_TOKENS_PATH,
                "client_id", CLIENT_ID, "access_token", accessToken);
        // the stand-in answers this path only to a GET with a live bearer token
        assertEcho(user.getLinkedClients(accessToken, true), WsUserRequestImpl.CLIENTS_PATH, "app_switcher_enabled", "true");
        // An unknown token is refused, and without the error-body option the call gives null.
        assertNull(user.getLinkedClients("not-a-token", false));
        user.setDoReturnErrorResponseBody(true);
        // With the option on, the call gives the refusal's body instead, here empty, so "" tells a
        // bodiless refusal apart from null.
        assertEquals("", user.getLinkedClients("not-a-token", false), "the refusal has no body");
        // Empty and null access tokens fail with IllegalArgumentException before any request.
        assertThrows(IllegalArgumentException.class, () -> user.getLinkedClients("", true));
        assertThrows(IllegalArgumentException.class, () -> user.getSessionAzureTokens(CLIENT_ID, CLIENT_SECRET, null));
    }

    @Test
    void refusedRequestGivesNullOrTheErrorBody() {
        UtilRequest util = new UtilRequestImpl(url);
        // A null secret makes the server refuse the client; by default that shows only as null.
        assertNull(util.deleteSession(CLIENT_ID, null, "id-token"));
        util.setDoReturnErrorResponseBody(true);
        // With the option on, the refusal's JSON body comes back as the result string.
        assertEquals("{\"error\":\"invalid_client\",\"success\":false}", util.deleteSession(CLIENT_ID, null, "id-token"));
    }
}
