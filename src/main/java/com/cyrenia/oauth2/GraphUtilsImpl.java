/*
 * Queries user data through graph endpoints on a fixed domain. searchUsers, findUser and
 * searchUsersList fill a parameter map and hand the request to the inherited getConnection and
 * getResponse. searchUsersList then reads the JSON envelope with Jackson and maps its data array
 * to User objects, returning null when the call is unsuccessful, the data is not an array, or the
 * text cannot be parsed. getUserPhoto opens its connection the same way, but writes its own
 * form-encoded POST body and reads raw bytes. The domain and the proxy flag are fixed at
 * construction; only the error-body flag can change afterwards.
 */
package com.cyrenia.oauth2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Retrieves user information through the Graph API endpoints.
 */
public class GraphUtilsImpl extends AbstractClient implements GraphUtils {

    private final String url;
    private final boolean useProxy;
    private boolean doReturnErrorResponseBody = false;

    /**
     * Graph endpoint paths
     */
    protected static final String SEARCH_USERS_PATH = "/graph/v1/searchUsers";
    protected static final String GET_USER_PHOTO_PATH = "/graph/v1/getUserPhoto";
    protected static final String FIND_USER_PATH = "/graph/v1/getUser";

    /**
     * Validates the domain as ExternalUserUtilsImpl does: null first, then membership in
     * VALID_URLS, with both failures raising IllegalStateException.
     */
    public GraphUtilsImpl(String domainUrl) {
        if (domainUrl == null) {
            throw new IllegalStateException("constructor(s):domain url may not be empty");
        }
        if (!VALID_URLS.contains(domainUrl)) {
            throw new IllegalStateException("constructor(s): domain url must exactly match a USM instance");
        }

        this.url = domainUrl;
        this.useProxy = ConnectionFactory.USE_PROXY_BY_DEFAULT;
    }

    public GraphUtilsImpl(String domainUrl, boolean useProxy) {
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
    public String searchUsers(String clientId, String clientSecret, String searchString) {
        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setSearchText(queryParameters, searchString);

        String endpoint = url + SEARCH_USERS_PATH;
        HttpURLConnection con = getConnection(endpoint,useProxy);
        logger.debug("searchUsers(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    @Override
    public List<User> searchUsersList(String clientId, String clientSecret, String searchString) {
        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setSearchText(queryParameters, searchString);

        String endpoint = url + SEARCH_USERS_PATH;
        HttpURLConnection con = getConnection(endpoint,useProxy);
        logger.debug("searchUsers(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        // This is the same request that searchUsers sends; the difference is that this method
        // parses the returned text below.
        String response = getResponse(con, queryParameters, doReturnErrorResponseBody);

        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode rootNode = mapper.readTree(response);
            // path returns a missing node instead of null, and a missing success reads as false,
            // so only an explicit true reaches the data. Example: {"success":true,"data":[]} gives
            // an empty list, a data object in place of an array gives null, and {"success":false}
            // gives null.
            if (rootNode.path("success").asBoolean()) {
                JsonNode dataNode = rootNode.path("data");
                if (dataNode.isArray()) {
                    // The data node is written back to JSON text and read again with a
                    // TypeReference, so the generic List<User> type survives erasure.
                    return mapper.readValue(dataNode.toString(), new TypeReference<List<User>>() {
                    });
                } else {
                    logger.error("Data is not an array");
                    return null;
                }
            } else {
                logger.error("Error making API call - Success: False. Json Response: " + response);
                return null;
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a refused request gives a null response without the error-body option
            logger.error("Error Parsing JSON response: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String findUser(final String clientId,
                           final String clientSecret,
                           final String email,
                           final String oid) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setEmail(queryParameters, email);
        setOid(queryParameters, oid);

        String endpoint = url + FIND_USER_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("findUser(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        return getResponse(con, queryParameters, doReturnErrorResponseBody);
    }

    @Override
    public GraphUserPhoto getUserPhoto(final String clientId,
                                           final String clientSecret,
                                           final String email) {

        Map<String, String> queryParameters = new HashMap<>();
        setClientId(queryParameters, clientId);
        setClientSecret(queryParameters, clientSecret);
        setEmail(queryParameters, email);

        String endpoint = url + GET_USER_PHOTO_PATH;

        HttpURLConnection con = getConnection(endpoint, useProxy);
        logger.debug("getUserPhoto(): connecting to {}, using proxy={}", endpoint, con.usingProxy());

        try {
            // The method must be set before getOutputStream opens the connection, because
            // HttpURLConnection rejects a method change once it is connected.
            con.setRequestMethod("POST");
            StringBuilder data = new StringBuilder();

            // form-encode the parameters as the request body
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {

                // Only the values are URL-encoded; keys are written as they are. HashMap order
                // decides the field order, which form decoding ignores. A null value makes
                // URLEncoder.encode throw NullPointerException, which the IOException handler
                // below does not catch.
                data.append(entry.getKey())
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                    .append("&");
            }

            String dataString = data.toString();
            // Drops the separator left after the last pair, so a=1&b=2& becomes a=1&b=2; an empty
            // map yields an empty body with nothing to trim.
            if (dataString.endsWith("&")) {
                dataString = dataString.substring(0,dataString.length() - 1);
            }

            con.setDoOutput(true);
            con.setDoInput(true);

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            // only the parameter names are logged, the payload holds the client secret
            logger.debug("getUserPhoto() data sent: {}", queryParameters.keySet());
            wr.write(dataString);
            // getOutputStream has already opened the connection; flushing here pushes the body out
            // before getInputStream reads the response.
            wr.flush();

            // The whole body is buffered in memory before the status code is checked.
            byte[] bytes = IOUtils.toByteArray(con.getInputStream());
            String contentType = con.getContentType();

            logger.debug("getUserPhoto() response code: {}", con.getResponseCode());

            if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                logger.warn("getUserPhoto() unable to find photo for {} ", email);
                return null;
            } else {
                return new GraphUserPhoto(bytes, contentType);
            }
        } catch (IOException ex) {
            // Any IOException while connecting, writing or reading is logged, and the method falls
            // through to return null, so callers get null for a missing photo and for a failure
            // alike.
            logger.error("getUserPhoto() error: ", ex);
        }
        return null;
    }

    private void setSearchText(Map<String, String> queryParameters, String searchString) {
        queryParameters.put(GRAPH_SEARCH_TEXT, searchString);
    }

    private void setOid(Map<String, String> queryParameters, String oid) {
        // Unlike the oid setter in ExternalUserUtilsImpl, this stores the value as given, so a
        // null oid stays a null entry.
        queryParameters.put(OID, oid);
    }
}
