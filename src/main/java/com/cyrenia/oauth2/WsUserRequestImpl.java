/*
 * Sends two user-scoped requests to a checked API host and returns each reply as a string. One
 * fetches linked clients with the caller's access token in a Bearer header. The other fetches
 * session tokens by sending the client credentials and the access token as request parameters.
 * Both reject a null or empty access token before any connection is opened. Construction fixes the
 * url and proxy choice; after that, only the error-body flag changes, and it is read on each call.
 */
package com.cyrenia.oauth2;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsUserRequestImpl extends AbstractClient implements WsUserRequest {

    // instance vars
    private final String url;
    private final boolean useProxy;
    private boolean doReturnErrorResponseBody = false;

    // paths
    protected static final String SESSION_AZURE_TOKENS_PATH = "/ws/user/session/azure-tokens";
    protected static final String CLIENTS_PATH ="/ws/user/linked-clients";

    // logger
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    // constructors

    /**
     * Constructor, using a supplied api domain url, and the default proxy setting.
     * @param domainUrl the API domain url
     * @throws IllegalStateException if the param is null, or not an exact match of a USM instance
     */
    public WsUserRequestImpl(String domainUrl) {

        if (domainUrl == null) {
            throw new IllegalStateException("constructor(s):domain url may not be empty");
        }

        if (!VALID_URLS.contains(domainUrl)) {
            throw new IllegalStateException("constructor(s): domain url must exactly match a USM instance");
        }

        this.url = domainUrl;
        this.useProxy = ConnectionFactory.USE_PROXY_BY_DEFAULT;

    }

    /**
     * Constructor, using a supplied api domain url, and the supplied proxy setting.
     * @param domainUrl the API domain url
     * @param useProxy boolean
     * @throws IllegalStateException if the url param is null, or not an exact match of a USM instance
     */
    public WsUserRequestImpl(String domainUrl, boolean useProxy) {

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
    public String getLinkedClients(String accessToken, boolean appSwitcherEnabled)  {
        String endpoint = url + CLIENTS_PATH;
        // Rejected before any connection is opened, so a missing token fails fast; equals("") here
        // and isEmpty() below test the same thing.
        if (accessToken == null || accessToken.equals("")) {
            throw new IllegalArgumentException("Access token cannot be null or empty");
        }

        Map<String, String> queryParameters = new HashMap<>();

        // The map's only entry is the switcher flag, written by String.valueOf as "true" or
        // "false".
        setAppSwitcherEnabled(queryParameters, appSwitcherEnabled);

        // buildQueryParams turns the map into a query string that is appended after "?", and the
        // same map is still passed to getResponse below.
        String queryParams = buildQueryParams(queryParameters);
        String fullEndpoint = endpoint + "?" + queryParams;

        HttpURLConnection connection = getConnection(fullEndpoint, this.useProxy);

        // The token goes in the Authorization header as a Bearer value, not in the parameters; it
        // must be set before getResponse, because HttpURLConnection throws if a request property
        // is set after it has connected.
        connection.setRequestProperty(HEADER_AUTHORIZATION, "Bearer " + accessToken);

        logger.debug("getLinkedClients(): connecting to {}, using proxy={}",
                fullEndpoint, connection.usingProxy());

        // The only call here that names the HTTP method, GET, explicitly.
        return getResponse(connection, queryParameters, "GET", this.doReturnErrorResponseBody);
    }

    @Override
    public String getSessionAzureTokens(String clientId, String clientSecret, String accessToken) {

        String endpoint = url + SESSION_AZURE_TOKENS_PATH;


        // Same empty-or-null check as getLinkedClients, but here the token travels as a parameter
        // rather than as a header.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IllegalArgumentException("Access token cannot be null or empty");
        }

        Map<String, String> queryParameters = new HashMap<>();
        queryParameters.put(OAUTH_CLIENT_ID, clientId);
        queryParameters.put(OAUTH_CLIENT_SECRET, clientSecret);
        queryParameters.put(OAUTH_ACCESS_TOKEN, accessToken);

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("getSessionAzureTokens(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    private void setAppSwitcherEnabled(Map<String, String> queryParameters, boolean appSwitcherEnabled) {
        queryParameters.put(APP_SWITCHER_ENABLED, String.valueOf(appSwitcherEnabled));
    }

}
