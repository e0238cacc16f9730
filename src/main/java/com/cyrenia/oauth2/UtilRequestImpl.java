/*
 * Sends utility requests to a fixed API host and returns each reply as a string: session check,
 * session ping, user-session validation, session deletion, an email check and a domain listing. A
 * constructor checks the host url once and fixes it together with the proxy choice. Each request
 * method then builds a fresh parameter map through the inherited setters and appends its own path
 * to that url. It opens a connection with getConnection and hands the connection, the map and the
 * current error-body flag to getResponse. The flag is the only field that can change after
 * construction.
 */
package com.cyrenia.oauth2;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilRequestImpl extends AbstractClient implements UtilRequest {

    // instance vars
    private final String url;
    /**
     * Fixed at construction; every request method passes it to getConnection.
     */
    private final boolean useProxy;
    /**
     * Starts false and is read on each request, so a call to the setter affects every later
     * request on this instance.
     */
    private boolean doReturnErrorResponseBody = false;

    // paths
    protected static final String SESSION_CHECK_PATH = "/util/session/check";
    protected static final String SESSION_PING_PATH = "/util/session/ping";
    protected static final String VALIDATE_USER_SESSION_PATH = "/util/validate/user/session";
    protected static final String DELETE_SESSION_PATH = "/util/delete/session";
    protected static final String CHECK_EMAIL_PATH = "/util/checkEmail";
    protected static final String FIND_ALL_SONY_DOMAINS_PATH = "/util/findAllSonyDomains";

    // logger
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    // constructors

    /**
     * Constructor, using a supplied api domain url, and the default proxy setting.
     * @param domainUrl the API domain url
     * @throws IllegalStateException if the param is null, or not an exact match of a USM instance
     */
    public UtilRequestImpl(String domainUrl) {

        // Checked before the membership test so a null url fails with this exact message instead
        // of depending on how VALID_URLS handles null.
        if (domainUrl == null) {
            throw new IllegalStateException("constructor(s):domain url may not be empty");
        }

        // The url must equal a listed entry exactly: a value that differs in any character, such
        // as an extra trailing slash, is rejected unless that exact form is also listed.
        if (!VALID_URLS.contains(domainUrl)) {
            throw new IllegalStateException("constructor(s): domain url must exactly match a USM instance");
        }

        this.url = domainUrl;
        // Takes the shared default from ConnectionFactory; the two-argument constructor lets
        // callers choose instead.
        this.useProxy = ConnectionFactory.USE_PROXY_BY_DEFAULT;

    }

    /**
     * Constructor, using a supplied api domain url, and the supplied proxy setting.
     * @param domainUrl the API domain url
     * @param useProxy boolean
     * @throws IllegalStateException if the url param is null, or not an exact match of a USM instance
     */
    public UtilRequestImpl(String domainUrl, boolean useProxy) {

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
    public String sessionCheck(String clientId, String clientSecret,
            String idTokenHint) {

        // A new map on each call, so no parameter from one request carries into the next; the
        // setters add the client credentials and the id token hint.
        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setIdTokenHint(queryParameters, idTokenHint);

        // The path is appended directly to the checked url, so the endpoint is that url followed
        // by /util/session/check.
        String endpoint = url + SESSION_CHECK_PATH;

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("sessionCheck(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        // The parameters are not added to the endpoint here; they go to getResponse with the
        // connection, along with the flag that says whether an error reply's body is returned.
        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    @Override
    public String sessionPing(String clientId, String clientSecret,
            String idTokenHint, String refreshToken) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setIdTokenHint(queryParameters, idTokenHint);
        // The refresh token is the only parameter a ping sends that a session check does not.
        setRefreshToken(queryParameters, refreshToken);

        String endpoint = url + SESSION_PING_PATH;

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("sessionPing(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    @Override
    public String validateUserSession(String clientId, String clientSecret,
            String idTokenHint, String email) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setIdTokenHint(queryParameters, idTokenHint);
        // Same parameters as sessionCheck, plus the user's email.
        setEmail(queryParameters, email);

        String endpoint = url + VALIDATE_USER_SESSION_PATH;

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("validateUserSession(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    @Override
    public String deleteSession(String clientId, String clientSecret,
            String idTokenHint) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        // Sends exactly the parameters of sessionCheck; only the path differs.
        setIdTokenHint(queryParameters, idTokenHint);

        String endpoint = url + DELETE_SESSION_PATH;

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("sessionCheck(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    @Override
    public String isValidSonyEmail(String clientId, String clientSecret,
            String email) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        // No id token hint here: only the client credentials and the email to check.
        setEmail(queryParameters, email);

        String endpoint = url + CHECK_EMAIL_PATH;

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("isValidSonyEmail(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    @Override
    public String findAllSonyDomains(String clientId, String clientSecret) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        // Only the client credentials are sent; no user-specific value is part of this request.
        setClientSecret(queryParameters, clientSecret);

        String endpoint = url + FIND_ALL_SONY_DOMAINS_PATH;

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("findAllSonyDomains(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

}
