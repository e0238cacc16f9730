/*
 * Sends lock-management requests for client users and returns each reply as a string: one user's
 * lock status, unlocking a user, and a paged list of locked users. Construction checks the host
 * url and fixes it with the proxy choice. Each method builds a new parameter map, appends its path
 * to the url, opens a connection with getConnection, and passes the connection, the map and the
 * current error-body flag to getResponse. Some parameters go through inherited setters and others
 * are put into the map directly.
 */
package com.cyrenia.oauth2;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsClientUserRequestImpl extends AbstractClient implements WsClientUserRequest {

    // instance vars
    private final String url;
    private final boolean useProxy;
    /**
     * Starts false and is read on every request, so changing it through the setter affects all
     * later calls on this instance.
     */
    private boolean doReturnErrorResponseBody = false;

    // paths
    protected static final String LOCK_STATUS_PATH = "/ws/client/user/lock-status";
    protected static final String UNLOCK_USER_PATH = "/ws/client/user/unlock";
    protected static final String GET_LOCKED_USERS_PATH = "/ws/client/user/locked";

    // logger
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    // constructors

    /**
     * Constructor, using a supplied api domain url, and the default proxy setting.
     * @param domainUrl the API domain url
     * @throws IllegalStateException if the param is null, or not an exact match of a USM instance
     */
    public WsClientUserRequestImpl(String domainUrl) {

        // Runs before the membership test so a null url gets this specific message.
        if (domainUrl == null) {
            throw new IllegalStateException("constructor(s):domain url may not be empty");
        }

        // Only a url that exactly equals an entry of VALID_URLS is accepted.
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
    public WsClientUserRequestImpl(String domainUrl, boolean useProxy) {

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
    public String getLockStatus(String clientId, String clientSecret, String email, String clientIdToCheck){

        String endpoint = url + LOCK_STATUS_PATH;
        Map<String, String> queryParameters = new HashMap<>();

        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setEmail(queryParameters, email);
        // Besides the caller's own credentials, the email and clientIdToCheck select which user's
        // lock status is looked up.
        setClientIdToCheck(queryParameters, clientIdToCheck);

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("getLockStatus(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    @Override
    public String unlockUser(String clientId, String clientSecret, String clientAdminUserEmail, String email, String clientIdToUnlock) {

        String endpoint = url + UNLOCK_USER_PATH;
        Map<String, String> queryParameters = new HashMap<>();

        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        // Two different emails are sent: the admin's, who asks for the unlock, and the user's, who
        // is unlocked; the client id to unlock is put directly below, without a setter.
        setClientAdminEmail(queryParameters,clientAdminUserEmail);
        setEmail(queryParameters, email);
        queryParameters.put(CLIENT_ID_TO_UNLOCK, clientIdToUnlock);

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("unlockUser(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);

    }

    @Override
    public String getLockedUsers(String clientId, String clientSecret, String emailSearchText, String clientIdToCheck, Integer page, Integer size) {
        String endpoint = url + GET_LOCKED_USERS_PATH;
        Map<String, String> queryParameters = new HashMap<>();

        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        // Put directly into the map, so a null argument is stored as a null value rather than
        // skipped, since HashMap accepts null values.
        queryParameters.put(EMAIL_SEARCH_TEXT,emailSearchText);
        queryParameters.put(CLIENT_ID_TO_CHECK, clientIdToCheck);
        // Null paging arguments fall back to page 0 and size 100; for example page=2 with
        // size=null sends page "2" and size "100".
        queryParameters.put(PAGE, page != null ? page.toString() : "0");
        queryParameters.put(SIZE, size != null ? size.toString() : "100");

        HttpURLConnection connection = getConnection(endpoint, this.useProxy);

        logger.debug("unlockUser(): connecting to {}, using proxy={}",
                endpoint, connection.usingProxy());

        return getResponse(connection, queryParameters, this.doReturnErrorResponseBody);
    }

}
