package com.cyrenia.oauth2;

/**
 * An interface used for building OAuth2 logout url.
 */
public interface ClientLogoutBuilder {

    /**
     * Returns the OAuth2 logout url.
     */
    String getLogoutURL();

    /**
     * Sets the ID Token previously issued to the RP by the OP during the authentication procedure.
     *
     * @param idTokenHint
     */
    ClientLogoutBuilder setIdTokenHint(String idTokenHint);

    /**
     * Sets the URI to which the user agent should be redirected after the logout is performed.
     *
     * @param postLogoutRedirectURI
     */
    ClientLogoutBuilder setPostLogoutRedirectURI(String postLogoutRedirectURI);

    /**
     * Sets the state.
     *
     * @param state
     */
    ClientLogoutBuilder setState(String state);
}
