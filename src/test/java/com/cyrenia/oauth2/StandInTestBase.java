/*
 * Gives each test class one SignInServerStandIn server and helpers that sign users in through the
 * library: authorization builds the PKCE authorization URL, follow and codeFrom act as the
 * browser, tokenRequest exchanges the code, and signIn chains them. The server URL is in
 * VALID_URLS for the class's run, since the domain clients refuse other URLs, and assertEcho reads
 * the server's echo of a request.
 */
package com.cyrenia.oauth2;

import com.cyrenia.oauth2.stub.SignInServerStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts the stand-in server for a test class and signs users in through the library.
 */
abstract class StandInTestBase {

    static final String CLIENT_ID = "test-client";
    static final String CLIENT_SECRET = "test-secret";
    static final String REDIRECT_URI = "http://localhost/callback";
    /**
     * authorization hashes this verifier into the challenge and tokenRequest sends it, so the two
     * match unless a test passes another verifier.
     */
    static final String VERIFIER = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";
    static final String NONCE = "nonce-1";

    static SignInServerStandIn server;
    static String url;

    @BeforeAll
    static void startStandIn() throws IOException {
        server = SignInServerStandIn.start(0);
        url = server.url();
        AbstractClient.VALID_URLS.add(url);
    }

    @AfterAll
    static void stopStandIn() {
        AbstractClient.VALID_URLS.remove(url);
        server.stop();
    }

    /**
     * Returned unbuilt so tests can change single values, such as the redirect URI or state,
     * before getAuthorizationURL.
     */
    static ClientAuthorizationBuilderImpl authorization(String email) throws NoSuchAlgorithmException {
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
        return new ClientAuthorizationBuilderImpl(url + "/oauth2/authorize")
                .setResponseType("code")
                .setClientId(CLIENT_ID)
                .setRedirectURI(REDIRECT_URI)
                .setState("state-1")
                .setScope("openid email")
                .setNonce(NONCE)
                .setCodeChallenge(challenge)
                .setCodeChallengeMethod("S256")
                .setLoginHint(email);
    }

    /** Opens the URL as a browser would and gives the Location it is sent on to. */
    static String follow(String location) throws IOException {
        HttpURLConnection browser = (HttpURLConnection) new URL(location).openConnection();
        browser.setInstanceFollowRedirects(false);
        // Any answer but a 302 fails the test here instead of giving a null Location.
        assertEquals(302, browser.getResponseCode());
        return browser.getHeaderField("Location");
    }

    static String codeFrom(String authorizationUrl) throws IOException {
        // The code is the value after "?code=" or "&code=" up to the next "&".
        return follow(authorizationUrl).replaceAll(".*[?&]code=([^&]*).*", "$1");
    }

    static ClientTokenRequest tokenRequest(String code, String verifier) {
        return new ClientTokenRequestImpl(url + "/oauth2/token")
                .setGrantType("authorization_code")
                .setClientId(CLIENT_ID)
                .setClientSecret(CLIENT_SECRET)
                .setCode(code)
                .setRedirectURI(REDIRECT_URI)
                .setCodeVerifier(verifier);
    }

    static ClientResponse signIn(String email) throws Exception {
        // Each call opens a new authorization, so every sign-in uses a new code.
        return tokenRequest(codeFrom(authorization(email).getAuthorizationURL()), VERIFIER).getClientResponse();
    }

    /** Checks that the stand-in's echo names the path and holds each name with its value. */
    static JsonObject assertEcho(String response, String path, String... namesAndValues) {
        JsonObject json = JsonParser.parseString(response).getAsJsonObject();
        assertEquals(path, json.get("path").getAsString(), response);
        JsonObject data = json.getAsJsonObject("data");
        // Names and values alternate, so the loop steps by two; values are compared as strings,
        // and a name missing from data makes getAsString fail on null.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            assertEquals(namesAndValues[i + 1], data.get(namesAndValues[i]).getAsString(), namesAndValues[i]);
        }
        return data;
    }
}
