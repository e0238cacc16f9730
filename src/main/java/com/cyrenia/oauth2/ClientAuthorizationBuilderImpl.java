/*
 * Collects authorization request parameters through chained setters and renders them as a URL on
 * the base address given at construction. client_id alone is stored in securityParameters and
 * every other value in queryParameters. getAuthorizationURL appends the general parameters first
 * and client_id last, each value URL-encoded, while the order within queryParameters follows
 * HashMap iteration and is not fixed. Setting a key again overwrites it, and rendering leaves both
 * maps unchanged, so the URL can be built any number of times.
 */
package com.cyrenia.oauth2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the authorization URL by appending parameters to the base URL. Values are URL-encoded
 * as UTF-8.
 */
public class ClientAuthorizationBuilderImpl extends AbstractClient implements ClientAuthorizationBuilder {

    public ClientAuthorizationBuilderImpl(String url) {
        this.url = url;
    }

    /**
     * Hides the inherited logger; both are obtained for the runtime class, so they log under the
     * same name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final String url;
    private final Map<String, String> queryParameters = new HashMap<>();
    /**
     * Holds only client_id, so it is appended after every other parameter.
     */
    private final Map<String, String> securityParameters = new HashMap<>();

    @Override
    public String getAuthorizationURL() {
        StringBuilder urlBuilder = new StringBuilder(url);

        for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
            urlBuilder.append(urlBuilder.toString().contains("?") ? "&" : "?").append(entry.getKey());
            urlBuilder.append("=").append(encode(entry.getValue()));
        }

        for (Map.Entry<String, String> entry : securityParameters.entrySet()) {
            urlBuilder.append(urlBuilder.toString().contains("?") ? "&" : "?").append(entry.getKey());
            urlBuilder.append("=").append(encode(entry.getValue()));
        }
        // Logged at trace level with every parameter value, including state, nonce and code
        // challenge.
        logger.trace("AuthorizationURL = {}", urlBuilder.toString());
        return urlBuilder.toString();
    }

    /**
     * A null value is sent as the text "null", as it was before values were encoded.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform supports UTF-8, so this is not expected; the exception is
            // rethrown unchecked, so the builder methods need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public ClientAuthorizationBuilderImpl setResponseType(String type) {
        queryParameters.put(OAUTH_RESPONSE_TYPE, type);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setClientId(String clientId) {
        securityParameters.put(OAUTH_CLIENT_ID, clientId);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setRedirectURI(String uri) {
        queryParameters.put(OAUTH_REDIRECT_URI, uri);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setState(String state) {
        queryParameters.put(OAUTH_STATE, state);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setScope(String scope) {
        // Spaces become '+' when the value is encoded, so "openid email" is sent as "openid+email".
        queryParameters.put(OAUTH_SCOPE, scope);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setParameter(String paramName, String paramValue) {
        // Only the value is encoded; the name goes into the URL as given. Reusing a name from
        // another setter replaces that value, but a client_id given here stays in queryParameters,
        // so with setClientId also called it appears twice.
        queryParameters.put(paramName, paramValue);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setDisplay(String display) {
        queryParameters.put(OAUTH_DISPLAY, display);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setMaxAge(String maxAge) {
        queryParameters.put(OAUTH_MAX_AGE, maxAge);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setResponseMode(String responseMode) {
        queryParameters.put(OAUTH_RESPONSE_MODE, responseMode);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setPrompt(String prompt) {
        queryParameters.put(OAUTH_PROMPT, prompt);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setNonce(String nonce) {
        queryParameters.put(OAUTH_NONCE, nonce);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setCodeChallenge(String codeChallenge) {
        queryParameters.put(OAUTH_CODE_CHALLENGE, codeChallenge);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setCodeChallengeMethod(String codeChallengeMethod) {
        queryParameters.put(OAUTH_CODE_CHALLENGE_METHOD, codeChallengeMethod);
        return this;
    }

    @Override
    public ClientAuthorizationBuilderImpl setLoginHint(String loginHint) {
        queryParameters.put(OAUTH_LOGIN_HINT, loginHint);
        return this;
    }
}
