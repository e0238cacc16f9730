/*
 * Sends user-management requests to one fixed domain and returns each response as a string. Every
 * request method builds a fresh parameter map through the setters, appends a fixed path to the
 * domain, opens a connection with getConnection, and passes that connection, the map and the
 * error-body flag to getResponse. It returns getResponse's result without parsing it. The domain
 * and the proxy choice are fixed at construction, and the error-body flag is the only state that
 * can change afterwards. parseJsonToExternalUser is separate: it turns a JSON string into an
 * ExternalUser, reading dates as epoch milliseconds.
 */
package com.cyrenia.oauth2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import java.net.HttpURLConnection;

/**
 * Default implementation of ExternalUserUtils
 */
public class ExternalUserUtilsImpl extends AbstractClient implements ExternalUserUtils {

    /**
     * Prefix for every endpoint, joined to the path by plain concatenation, so it is used exactly
     * as the matching VALID_URLS entry is written.
     */
    private final String url;
    /**
     * Read by getConnection on each request; set once, from either the constructor argument or
     * ConnectionFactory.USE_PROXY_BY_DEFAULT.
     */
    private final boolean useProxy;
    /**
     * Starts false; each request reads the current value when it calls getResponse, so a change
     * affects only requests sent afterwards.
     */
    private boolean doReturnErrorResponseBody = false;

    /**
     * USM endpoint paths
     */
    protected static final String LOOKUP_USER_PATH = "/ws/client/user/lookup";
    protected static final String SAVE_USER_PATH = "/ws/client/user/save";
    protected static final String PWD_RESET_PATH = "/ws/client/user/password-reset";
    protected static final String MODIFIED_PATH = "/ws/client/user/modified";
    protected static final String CLIENT_USER_LINK_PATH = "/ws/client/user/link";
    protected static final String CLIENT_USER_UNLINK_PATH = "/ws/client/user/unlink";
    protected static final String MIGRATE_EMAIL_PATH = "/ws/client/user/migrate-email";
    protected static final String SEND_EMAIL_PATH = "/ws/client/user/send-email";
    protected static final String IS_LINKED_PATH = "/ws/client/user/is-linked";
    protected static final String ACTIVATE_USER_PATH = "/ws/client/user/activate";


    /**
     * The null check runs before the membership check so that a null domain gets its own message;
     * any string VALID_URLS does not contain is rejected with IllegalStateException.
     */
    public ExternalUserUtilsImpl(String domainUrl) {
        if (domainUrl == null) {
            throw new IllegalStateException("constructor(s):domain url may not be empty");
        }
        if (!VALID_URLS.contains(domainUrl)) {
            throw new IllegalStateException("constructor(s): domain url must exactly match a USM instance");
        }
        this.url = domainUrl;
        // Proxy use falls back to the shared default in ConnectionFactory.
        this.useProxy = ConnectionFactory.USE_PROXY_BY_DEFAULT;
    }

    /**
     * Runs the same two checks as the one-argument constructor, but the caller decides whether
     * connections go through a proxy.
     */
    public ExternalUserUtilsImpl(String domainUrl, boolean useProxy) {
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

    /**
     * Sends only the client credentials and the email; the result is the raw string from
     * getResponse.
     */
    @Override
    public String lookup(final String clientId,
                         final String clientSecret,
                         final String email) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setEmail(queryParameters, email);

        String endpoint = url + LOOKUP_USER_PATH;

        // The connection is opened before logging because usingProxy is read from it; getResponse
        // then receives this connection together with the parameters.
        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("findUser(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    /**
     * The action user's email goes under the same client admin key that the other methods fill
     * from clientAdminUserEmail.
     */
    @Override
    public String save(final String clientId,
                       final String clientSecret,
                       final String actionUserEmail,
                       final ExternalUser externalUser,
                       final boolean sendWelcomeEmail,
                       final String clientIdToLink) {


        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);

        setClientAdminEmail(queryParameters, actionUserEmail);

        // Copies every entry of externalUser.getAsMap(); a null externalUser throws
        // NullPointerException here, before any connection is opened. The map keeps one value per
        // key, so a user-map key that matches the credentials above replaces them, and the two
        // entries written below replace any matching key from the user map.
        setExternalUser(queryParameters, externalUser);

        // Sent as the literal text true or false.
        setSendWelcomeEmail(queryParameters, sendWelcomeEmail);

        setClientIdToLink(queryParameters, clientIdToLink);

        String endpoint = url + SAVE_USER_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("findUser(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    @Override
    public ExternalUser parseJsonToExternalUser(String externalUserJson) {
        // A new Gson is built on every call. The deserializer reads each Date as a JSON number of
        // epoch milliseconds, so 1500 becomes a Date 1.5 seconds after the epoch; a date given as
        // an object or array is not a JSON primitive and the parse fails. The serializer is
        // registered as well, but fromJson does not use it.
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context)
                -> new Date(json.getAsJsonPrimitive().getAsLong()))
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, jsonSerializationContext)
                -> new JsonPrimitive(date.getTime())).create();

        // A null input string gives null rather than an exception.
        return gson.fromJson(externalUserJson, ExternalUser.class);
    }

    /**
     * Identifies the user only by email, with the admin email sent alongside it; the result is the
     * raw endpoint response.
     */
    @Override
    public String createPasswordResetLink(final String clientId,
                                          final String clientSecret,
                                          final String clientAdminUserEmail,
                                          final String email) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setClientAdminEmail(queryParameters, clientAdminUserEmail);
        setEmail(queryParameters, email);

        String endpoint = url + PWD_RESET_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("findUser(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    /**
     * The period and the client to check are sent as plain parameters. No range check is applied
     * to the period here, so zero or negative values reach the endpoint as written.
     */
    @Override
    public String getModifiedUsers(final String clientId,
                                   final String clientSecret,
                                   final String clientAdminUserEmail,
                                   final Integer lastModifiedPeriodInMinutes,
                                   final String clientIdToCheck) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setClientAdminEmail(queryParameters, clientAdminUserEmail);
        setLastModifiedPeriodInMinutes(queryParameters, lastModifiedPeriodInMinutes);
        setClientIdToCheck(queryParameters, clientIdToCheck);

        String endpoint = url + MODIFIED_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("findUser(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    /**
     * Links a user with a client
     *
     * @return response
     */
    @Override
    public String linkUserToClient(final String clientId,
                                   final String clientSecret,
                                   final String clientAdminUserEmail,
                                   final String email,
                                   final String clientIdToLink,
                                   final String oid) {

        // Both the email and the oid are sent; a null oid still produces the OID key, with an
        // empty value.
        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setClientAdminEmail(queryParameters, clientAdminUserEmail);
        setEmail(queryParameters, email);
        setClientIdToLink(queryParameters, clientIdToLink);
        setOid(queryParameters, oid);

        String endpoint = url + CLIENT_USER_LINK_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("linkUserWithClient(): connecting to {}, using proxy={}", endpoint, con.usingProxy());
        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    /**
     * Unlinks a user from a client
     *
     * @return response
     */
    @Override
    public String unlinkUserFromClient(final String clientId,
                                       final String clientSecret,
                                       final String clientAdminUserEmail,
                                       final String email,
                                       final String clientIdToUnlink,
                                       final String oid) {

        // Mirrors linkUserToClient, except that the target client goes under the unlink key.
        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setClientAdminEmail(queryParameters, clientAdminUserEmail);
        setEmail(queryParameters, email);
        setClientIdToUnlink(queryParameters, clientIdToUnlink);
        setOid(queryParameters, oid);

        String endpoint = url + CLIENT_USER_UNLINK_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("unlinkUserFromClient(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    @Override
    public String migrateEmail(
            final String clientId,
            final String clientSecret,
            final String clientAdminUserEmail,
            final String currentEmail,
            final String newEmail,
            final String externalClientId) {

        // The current and new email travel under separate keys; nothing here checks that they
        // differ or are non-null.
        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setClientAdminEmail(queryParameters, clientAdminUserEmail);
        setCurrentEmail(queryParameters, currentEmail);
        setNewEmail(queryParameters, newEmail);
        setExternalClientId(queryParameters, externalClientId);
        String endpoint = url + MIGRATE_EMAIL_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("migrateEmail(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    @Override
    public String sendEmail(
            final String clientId,
            final String clientSecret,
            final String clientAdminUserEmail,
            final String email,
            final String type,
            final String options) {

        // type and options are passed through as given, with no parsing or validation here.
        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setClientAdminEmail(queryParameters, clientAdminUserEmail);
        setEmail(queryParameters, email);
        setType(queryParameters, type);
        setOptions(queryParameters, options);
        String endpoint = url + SEND_EMAIL_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("sendEmail(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    @Override
    public String isLinked(
            final String clientId,
            final String clientSecret,
            final String clientAdminUserEmail,
            final String clientIdToCheck,
            final String email,
            final String oid) {

        // Unlike the link methods, this writes the target client under the client-to-check key,
        // the same key getModifiedUsers uses.
        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setClientIdToCheck(queryParameters, clientIdToCheck);
        setClientAdminEmail(queryParameters, clientAdminUserEmail);
        setEmail(queryParameters, email);
        setOid(queryParameters, oid);

        String endpoint = url + IS_LINKED_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("isLinked(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }


    /**
     * Here email comes before clientAdminUserEmail, the reverse of the other methods; both are
     * Strings, so swapped arguments still compile and send the wrong values.
     */
    @Override
    public String activate(
            final String clientId,
            final String clientSecret,
            final String email,
            final String clientAdminUserEmail) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setEmail(queryParameters, email);
        setClientAdminEmail(queryParameters, clientAdminUserEmail);

        String endpoint = url + ACTIVATE_USER_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("activate(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    private void setOid(Map<String, String> queryParameters, String oid) {
        // A null oid becomes an empty string, so the OID key is present in every request that
        // calls this.
        queryParameters.put(OID, (oid == null) ? "" : oid);
    }

    private void setLastModifiedPeriodInMinutes(Map<String, String> queryParameters, Integer lastModifiedPeriodInMinutes) {
        // String.valueOf receives the Integer as an Object, so 30 becomes the text 30 and a null
        // period becomes the text null rather than an exception.
        queryParameters.put(LAST_MOD_PERIOD_IN_MINS, String.valueOf(lastModifiedPeriodInMinutes));
    }

    private void setSearchText(Map<String, String> queryParameters, String searchText) {
        queryParameters.put(LDAP_SEARCH_TEXT, searchText);
    }

    private void setExternalUser(Map<String, String> queryParameters, ExternalUser externalUser) {
        queryParameters.putAll(externalUser.getAsMap());
    }

    private void setSendWelcomeEmail(Map<String, String> queryParameters, boolean sendWelcomeEmail) {
        queryParameters.put(SEND_WELCOME_EMAIL, sendWelcomeEmail ? "true" : "false");
    }

    private void setClientIdToLink(Map<String, String> queryParameters, String clientIdToLink) {
        // Stores the value as given; HashMap accepts null values, so a null client id stays in the
        // map as a null entry.
        queryParameters.put(CLIENT_ID_TO_LINK, clientIdToLink);
    }

    private void setClientIdToUnlink(Map<String, String> queryParameters, String clientIdToUnlink) {
        queryParameters.put(CLIENT_ID_TO_UNLINK, clientIdToUnlink);
    }

    private void setCurrentEmail(Map<String, String> queryParameters, String currentEmail) {
        queryParameters.put(CURRENT_EMAIL, currentEmail);
    }

    private void setNewEmail(Map<String, String> queryParameters, String newEmail) {
        queryParameters.put(NEW_EMAIL, newEmail);
    }

    private void setExternalClientId(Map<String, String> queryParameters, String externalClientId) {
        queryParameters.put(EXTERNAL_CLIENT_ID, externalClientId);
    }

    private void setType(Map<String, String> queryParameters, String type) {
        queryParameters.put(TYPE, type);
    }

    private void setOptions(Map<String, String> queryParameters, String options) {
        queryParameters.put(OPTIONS, options);
    }
}
