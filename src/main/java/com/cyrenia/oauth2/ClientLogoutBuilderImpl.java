/*
 * Builds the end-session URL. The three setters store id_token_hint, post_logout_redirect_uri and
 * state in one map, and getLogoutURL appends them to the base URL in HashMap iteration order, with
 * values encoded as UTF-8.
 */
package com.cyrenia.oauth2;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Like the authorization builder, this one URL-encodes every value.
 */
public class ClientLogoutBuilderImpl extends AbstractClient implements ClientLogoutBuilder {

    public ClientLogoutBuilderImpl(String url) {
        this.url = url;
    }

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final String url;
    private final Map<String, String> queryParameters = new HashMap<>();

    @Override
    public String getLogoutURL() {
        try {
            StringBuilder urlBuilder = new StringBuilder(url);

            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                // '?' opens the query unless the base already has one, and each later pair is
                // joined with '&'.
                urlBuilder.append(urlBuilder.toString().contains("?") ? "&" : "?").append(entry.getKey());
                // Every stored value must be non-null, because URLEncoder.encode rejects null with
                // NullPointerException, which the IOException handler below does not catch.
                urlBuilder.append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));

            }
            logger.trace("getLogoutURL = {}", urlBuilder.toString());

            return urlBuilder.toString();

        } catch (IOException ex) {
            logger.error("getClientResponse() error: ", ex);
            return null;
        }
   }

    @Override
    public ClientLogoutBuilderImpl setIdTokenHint(String idTokenHint) {
        queryParameters.put(OAUTH_ID_TOKEN_HINT, idTokenHint);
        return this;
    }

    @Override
    public ClientLogoutBuilderImpl setPostLogoutRedirectURI(String uri) {
        queryParameters.put(OAUTH_POST_LOGOUT_REDIRECT_URI, uri);
        return this;
    }

    @Override
    public ClientLogoutBuilderImpl setState(String state) {
        queryParameters.put(OAUTH_STATE, state);
        return this;
    }

}
