/*
 * Holds the request parameter names and the shared helpers that client subclasses use to talk to
 * HTTP endpoints and to read JSON replies. A caller fills a Map with the setters at the end, opens
 * a connection through getConnection and passes both to getResponse. getResponse sets the method,
 * writes the map as a URL-encoded form body for POST only, and returns the whole reply body as one
 * string. getJsonProperty and getJsonPropertyAsArray then pull single fields out of the parsed
 * Gson object. The static VALID_URLS list is the only state shared across instances; each instance
 * also has a logger named after its runtime class.
 */
package com.cyrenia.oauth2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the constants and methods that will be shared by various client
 * classes.
 */
public abstract class AbstractClient {

    /**
     * Filled once by the static block below when the class loads, before any instance exists;
     * being static, one list serves every client subclass.
     */
    protected static final List<String> VALID_URLS = new ArrayList<>();
    /**
     * Obtained for the runtime class, so a subclass instance logs under the subclass name;
     * ClientAuthorizationBuilderImpl and ClientLogoutBuilderImpl hide this field with an identical
     * one of their own.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    static {
        VALID_URLS.add("https://dev-reports.example");
        VALID_URLS.add("https://uat-reports.example");
        VALID_URLS.add("https://reports.example");
        VALID_URLS.add("https://login-admin.example");
        VALID_URLS.add("https://uat-login-admin.example");
        VALID_URLS.add("https://dev-login-admin.example");
        VALID_URLS.add("https://uat-gateway.example");
        VALID_URLS.add("https://gateway.example");
    }

    /**
     * Parameter names of the authorization request; ClientAuthorizationBuilderImpl uses each of
     * them as a URL key.
     */
    protected static final String OAUTH_RESPONSE_TYPE = "response_type";
    protected static final String OAUTH_CLIENT_ID = "client_id";
    protected static final String OAUTH_REDIRECT_URI = "redirect_uri";
    protected static final String OAUTH_SCOPE = "scope";
    protected static final String OAUTH_CODE_CHALLENGE = "code_challenge";
    protected static final String OAUTH_CODE_CHALLENGE_METHOD = "code_challenge_method";
    protected static final String OAUTH_STATE = "state";
    protected static final String OAUTH_RESPONSE_MODE = "response_mode";
    protected static final String OAUTH_NONCE = "nonce";
    protected static final String OAUTH_PROMPT = "prompt";
    protected static final String OAUTH_LOGIN_HINT = "login_hint";
    protected static final String OAUTH_DISPLAY = "display";
    protected static final String OAUTH_MAX_AGE = "max_age";

    /**
     * Form parameter names for token and logout requests; the setters at the end of this class and
     * ClientLogoutBuilderImpl store values under several of them.
     */
    protected static final String OAUTH_GRANT_TYPE = "grant_type";
    protected static final String OAUTH_CLIENT_SECRET = "client_secret";
    protected static final String OAUTH_USERNAME = "username";
    protected static final String OAUTH_PASSWORD = "password";
    protected static final String OAUTH_CODE = "code";
    protected static final String OAUTH_ASSERTION = "assertion";
    protected static final String OAUTH_ASSERTION_TYPE = "assertion_type";
    protected static final String OAUTH_REFRESH_TOKEN = "refresh_token";
    protected static final String OAUTH_CODE_VERIFIER = "code_verifier";
    protected static final String OAUTH_ID_TOKEN_HINT = "id_token_hint";
    protected static final String OAUTH_ACCESS_TOKEN = "access_token";
    protected static final String OAUTH_POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";

    protected static final String LDAP_USERNAME = "ldap_username";
    protected static final String LDAP_SECRET = "ldap_secret";
    protected static final String LDAP_GROUP_NAME = "ldap_group_name";
    protected static final String LDAP_SEARCH_TEXT = "search_text";
    protected static final String LDAP_LOGON_OR_EMAIL = "logon_or_email";

    protected static final String UTIL_EMAIL = "email";

    /**
     * Same text as LDAP_SEARCH_TEXT, so a map filled through both constants keeps only the value
     * put last.
     */
    protected static final String GRAPH_SEARCH_TEXT = "search_text";

    protected static final String CLIENT_ADMIN_USER_EMAIL = "client_admin_user_email";
    protected static final String SEND_WELCOME_EMAIL = "send_welcome_email";
    protected static final String CLIENT_ID_TO_LINK = "client_id_to_link";
    protected static final String CLIENT_ID_TO_UNLINK = "client_id_to_unlink";
    protected static final String LAST_MOD_PERIOD_IN_MINS = "last_modified_period_in_minutes";
    protected static final String CLIENT_ID_TO_CHECK = "client_id_to_check";
    protected static final String CLIENT_ID_TO_UNLOCK = "client_id_to_unlock";

    protected static final String CURRENT_EMAIL = "current_email";
    protected static final String NEW_EMAIL = "new_email";

    protected static final String EXTERNAL_CLIENT_ID = "external_client_id";
    protected static final String TYPE = "type";
    protected static final String OPTIONS = "options";

    protected static final String OID = "oid";

    protected static final String APP_SWITCHER_ENABLED = "app_switcher_enabled";

    //Client Token Management Field
    protected static final String TOKEN_TYPE = "token_type";
    protected static final String CLIENT_TOKEN = "client_token";

    protected static final String EMAIL_SEARCH_TEXT = "email_search_text";
    protected static final String PAGE = "page";
    protected static final String SIZE = "size";

    /**
     * Header name only; ClientRequestLogger masks this header, ignoring case, through its own
     * literal rather than through this constant.
     */
    protected static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Returns null for a null object or name, a missing property or a JSON null. Otherwise the
     * value's string form goes through decodeText, so a number 3600 comes back as "3600" and a
     * value "a\nb" as "a", because only the first line survives.
     */
    protected String getJsonProperty(final JsonObject jsonObj, final String name) {
        if (jsonObj == null || name == null) {
            return null;
        }

        if (jsonObj.has(name) && !jsonObj.get(name).isJsonNull()) {
            return decodeText(jsonObj.get(name).getAsString());
        }
        return null;
    }

    /**
     * Unlike getJsonProperty, the value is not converted: a property holding a string such as "x"
     * yields null here rather than an error, so callers must treat null as either absent or of the
     * wrong type.
     */
    protected JsonArray getJsonPropertyAsArray(final JsonObject jsonObj, final String name) {
        if (jsonObj == null || name == null) {
            return null;
        }

        if (jsonObj.has(name) && !jsonObj.get(name).isJsonNull() && jsonObj.get(name).isJsonArray()) {
            return jsonObj.get(name).getAsJsonArray();
        } else {
            return null;
        }
    }

    /**
     * Encodes the text as UTF-8 and reads it straight back, so characters are unchanged but only
     * the part before the first line terminator (\n, \r or \r\n) is returned; an empty input
     * yields null because readLine finds no line.
     */
    protected String decodeText(String input) {
        logger.debug("decodeText: input text={}", input);
        String decodedText = null;
        try {
            decodedText = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(input.getBytes(Charset.forName("UTF-8"))), Charset.forName("UTF-8"))).readLine();
        } catch (IOException ex) {
            logger.error("decodeText error", ex);
        }
        logger.debug("decodeText: decodedText={}", decodedText);
        return decodedText;
    }

    private static String unescape(String s) {
        StringBuilder sbuf = new StringBuilder();
        int l = s.length();
        int ch = -1;
        int sumb = 0;
        for (int i = 0, more = -1; i < l; i++) {
            /* Get next byte from URL segment s */
            switch (ch = s.charAt(i)) {
                case '%':
                    ch = s.charAt(++i);
                    int hb = (Character.isDigit((char) ch) ? ch - '0' : 10 + Character.toLowerCase((char) ch) - 'a') & 0xF;
                    ch = s.charAt(++i);
                    int lb = (Character.isDigit((char) ch) ? ch - '0' : 10 + Character.toLowerCase((char) ch) - 'a') & 0xF;
                    ch = (hb << 4) | lb;
                    break;
                case '+':
                    ch = ' ';
                    break;
            }
            /* Decode the byte as UTF-8, sumb collects incomplete chars */
            if ((ch & 0xc0) == 0x80) {
                sumb = (sumb << 6) | (ch & 0x3f);
                if (--more == 0) {
                    sbuf.append((char) sumb);
                }
            } else if ((ch & 0x80) == 0x00) {
                sbuf.append((char) ch);
            } else if ((ch & 0xe0) == 0xc0) {
                sumb = ch & 0x1f;
                more = 1;
            } else if ((ch & 0xf0) == 0xe0) {
                sumb = ch & 0x0f;
                more = 2;
            } else if ((ch & 0xf8) == 0xf0) {
                sumb = ch & 0x07;
                more = 3;
            } else if ((ch & 0xfc) == 0xf8) {
                sumb = ch & 0x03;
                more = 4;
            } else {
                sumb = ch & 0x01;
                more = 5;
            }
        }
        return sbuf.toString();
    }

    /**
     * Being an instance method, it lets a subclass override it to supply its own connection.
     */
    public HttpURLConnection getConnection(String endPoint, boolean useProxy) {
        return ConnectionFactory.getConnection(endPoint, useProxy);
    }

    /**
     * Only values are URL-encoded as UTF-8; keys are written as given, and a null value becomes an
     * empty one. For example, {grant_type=password, username="a b", scope=null} gives
     * grant_type=password&username=a+b&scope=, in the map's iteration order. The '&' left after
     * the last pair is cut off, and an empty map gives an empty string.
     */
    public String buildQueryParams(final Map<String, String> queryParameters) {

        try {
            StringBuilder queryBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                queryBuilder.append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"))
                        .append("&");
            }

            String requestPayload = queryBuilder.toString();
            if (requestPayload.endsWith("&")) {
                requestPayload = requestPayload.substring(0, requestPayload.length() - 1);
            }

            return requestPayload;
        } catch (UnsupportedEncodingException ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Sends the request and returns the whole body as one string, or null when any I/O step fails.
     * Parameters are written only for POST with a non-empty map; for GET or any other method they
     * are ignored, so a caller must put them in the URL itself.
     */
    public String getResponse(HttpURLConnection connection, Map<String, String> queryParameters, String requestMethod,
                              boolean doReturnErrorResponseBody) {
        try {

            // This must come before getOutputStream and getResponseCode, because HttpURLConnection
            // refuses a method change once the connection is open.
            connection.setRequestMethod(requestMethod);

            if (queryParameters != null && !queryParameters.isEmpty()) {
                connection.setDoInput(true);
                if (connection.getRequestMethod().equals("POST")) {
                    String requestPayload = buildQueryParams(queryParameters);
                    // the payload may carry secrets and passwords, so only the parameter names are logged
                    logger.debug("getResponse() data sent for parameters: {}", queryParameters.keySet());
                    // HttpURLConnection requires doOutput to be set before getOutputStream, which
                    // otherwise throws ProtocolException.
                    connection.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                    // The body is URL-encoded and therefore plain ASCII. It is flushed before the
                    // response code is requested, and that request is what sends it.
                    wr.write(requestPayload);
                    wr.flush();
                }
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader br;
            // When error bodies are wanted, status 100 to 399 reads the normal stream and anything
            // else, such as 401, reads the error stream. Otherwise getInputStream throws
            // IOException for a status of 400 or more, and the method returns null.
            if (doReturnErrorResponseBody) {
                if (100 <= connection.getResponseCode() && connection.getResponseCode() <= 399) {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                } else {
                    br = new BufferedReader(new InputStreamReader(errorStream(connection), "UTF-8"));
                }
            } else {
                br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            }
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Line breaks are dropped: a body "{\n}" is returned as "{}", which is
                    // harmless for JSON but changes multi-line text.
                    sb.append(line);
                }
            } catch (IOException e) {
                logger.error("getResponse() error: ", e);
                // a body cut off midway is a failed request, not a shorter answer
                return null;
            } finally {
                try {
                    // Runs on every path, including the early return above, so the stream is
                    // always released.
                    br.close();
                } catch (IOException e) {
                    logger.error("getResponse() error: ", e);
                }
            }
            String responseData = sb.toString();
            // the response may contain tokens, so only its length is logged
            logger.debug("getResponse() response length = {}", responseData.length());
            return responseData;
        } catch (IOException ex) {
            logger.error("getResponse() error: ", ex);
            return null;
        }
    }

    /**
     * The connection's error stream. A status without a body, such as 204 or an empty 401, has none;
     * it reads as an empty body.
     */
    protected InputStream errorStream(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();
        return errorStream == null ? new ByteArrayInputStream(new byte[0]) : errorStream;
    }

    public String getResponse(HttpURLConnection connection, String requestMethod, boolean doReturnErrorResponseBody) {
        // Same as the full form with no parameters, so no body is written whatever the method.
        return getResponse(connection, null, requestMethod, doReturnErrorResponseBody);
    }

    public String getResponse(HttpURLConnection connection, Map<String, String> queryParameters,
                              boolean doReturnErrorResponseBody) {
        // POST form request; a null or empty map sends no body.
        return getResponse(connection, queryParameters, "POST", doReturnErrorResponseBody);
    }

    public void setClientId(Map<String, String> queryParameters, String clientId) {
        // These setters put into the caller's map and overwrite any earlier value for the key. A
        // null value is kept as null here and sent by buildQueryParams as an empty one, the same
        // result setEmail gets by storing "" directly.
        queryParameters.put(AbstractClient.OAUTH_CLIENT_ID, clientId);
    }

    public void setClientSecret(Map<String, String> queryParameters, String secret) {
        queryParameters.put(AbstractClient.OAUTH_CLIENT_SECRET, secret);
    }

    public void setEmail(Map<String, String> queryParameters, String email) {
        queryParameters.put(AbstractClient.UTIL_EMAIL, email == null ? "" : email);
    }

    public void setClientIdToCheck(Map<String, String> queryParameters, String clientIdToCheck) {
        queryParameters.put(AbstractClient.CLIENT_ID_TO_CHECK, clientIdToCheck);
    }

    public void setClientAdminEmail(Map<String, String> queryParameters, String clientAdminUserEmail) {
        queryParameters.put(AbstractClient.CLIENT_ADMIN_USER_EMAIL, clientAdminUserEmail);
    }

    public void setIdTokenHint(Map<String, String> queryParameters, String idTokenHint) {
        queryParameters.put(AbstractClient.OAUTH_ID_TOKEN_HINT, idTokenHint);
    }

    public void setRefreshToken(Map<String, String> queryParameters, String refreshToken) {
        queryParameters.put(AbstractClient.OAUTH_REFRESH_TOKEN, refreshToken);
    }
}
