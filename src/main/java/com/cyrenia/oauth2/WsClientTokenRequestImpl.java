package com.cyrenia.oauth2;

import com.cyrenia.oauth2.model.ClientTokenType;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for creating and validating ws-client-tokens. Construction applies the same domain checks
 * as the other request clients.
 */
public class WsClientTokenRequestImpl extends AbstractClient implements WsClientTokenRequest {

    // instance vars
    private final String url;
    private final boolean useProxy;
    private boolean doReturnErrorResponseBody = false;

    // paths
    protected static final String WS_CLIENT_TOKEN_CREATE = "/ws/client/token/create";
    protected static final String WS_CLIENT_TOKEN_VALIDATE = "/ws/client/token/validate";

    // logger
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    // constructors

    /**
     * Constructor, using a supplied api domain url, and the default proxy setting.
     * @param domainUrl the API domain url
     * @throws IllegalStateException if the param is null, or not an exact match of a USM instance
     */
    public WsClientTokenRequestImpl(String domainUrl) {

        // Checked before the membership test, so null always yields IllegalStateException.
        if (domainUrl == null) {
            throw new IllegalStateException("constructor(s):domain url may not be empty");
        }

        if (!VALID_URLS.contains(domainUrl)) {
            throw new IllegalStateException("constructor(s): domain url must exactly match a USM instance");
        }

        this.url = domainUrl;
        // Uses the shared default when no proxy choice is supplied.
        this.useProxy = ConnectionFactory.USE_PROXY_BY_DEFAULT;

    }

    /**
     * Constructor, using a supplied api domain url, and the supplied proxy setting.
     * @param domainUrl the API domain url
     * @param useProxy boolean
     * @throws IllegalStateException if the url param is null, or not an exact match of a USM instance
     */
    public WsClientTokenRequestImpl(String domainUrl, boolean useProxy) {

        if (domainUrl == null) {
            throw new IllegalStateException("constructor(s,b): domain url may not be empty");
        }

        if (!VALID_URLS.contains(domainUrl)) {
            throw new IllegalStateException("constructor(s,b): domain url must exactly match a USM instance");
        }

        this.url = domainUrl;
        this.useProxy = useProxy;

    }

    @Override
    public void setDoReturnErrorResponseBody(boolean doReturnErrorResponseBody) {
        logger.debug("doReturnErrorResponseBody has been set to {}", doReturnErrorResponseBody);
        this.doReturnErrorResponseBody = doReturnErrorResponseBody;
    }

    @Override
    public String create(@NonNull String clientId, @NonNull String clientSecret, @NonNull ClientTokenType tokenType) {

        String endpoint = url + WS_CLIENT_TOKEN_CREATE;

        Map<String, String> queryParameters = new HashMap<>();
        queryParameters.put(OAUTH_CLIENT_ID, clientId);
        queryParameters.put(OAUTH_CLIENT_SECRET, clientSecret);
        // The wire value of token_type is whatever ClientTokenType.toString() returns.
        queryParameters.put(TOKEN_TYPE, tokenType.toString());

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("create(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    /**
     * Takes the same null checks as create. All four values are sent as plain parameters.
     */
    @Override
    public String validate(@NonNull String clientId, @NonNull String clientSecret, @NonNull String clientToken, @NonNull ClientTokenType tokenType) {

        String endpoint = url + WS_CLIENT_TOKEN_VALIDATE;

        Map<String, String> queryParameters = new HashMap<>();
        queryParameters.put(OAUTH_CLIENT_ID, clientId);
        queryParameters.put(OAUTH_CLIENT_SECRET, clientSecret);
        // The token issued by create, sent back unchanged.
        queryParameters.put(CLIENT_TOKEN, clientToken);
        queryParameters.put(TOKEN_TYPE, tokenType.toString());

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("getSessionAzureTokens(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

}
