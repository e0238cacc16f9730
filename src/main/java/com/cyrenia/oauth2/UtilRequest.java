package com.cyrenia.oauth2;

/**
 * Contains generic utility requests related to client sessions
 */
public interface UtilRequest {

    /**
     * @param clientId The OAuth2 client_id
     * @param clientSecret The OAuth2 client_secret
     */
    public String sessionCheck(final String clientId, final String clientSecret, final String idTokenHint);

    /**
     * Like sessionCheck, each method takes the OAuth2 client credentials first. The arguments that
     * follow name the session or user the request concerns.
     */
    public String sessionPing(final String clientId, final String clientSecret, final String idTokenHint, final String refreshToken);

    public String validateUserSession(final String clientId, final String clientSecret, final String idTokenHint, final String email);

    public String deleteSession(final String clientId, final String clientSecret, final String idTokenHint);

    public String isValidSonyEmail(final String clientId, final String clientSecret, final String email);

    public String findAllSonyDomains(final String clientId, final String clientSecret);

    /**
     * When turned on, the JSON error string is returned instead of the default error handling.
     */
    public void setDoReturnErrorResponseBody(boolean doReturnErrorResponseBody);
}
