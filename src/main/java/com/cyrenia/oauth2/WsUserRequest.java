package com.cyrenia.oauth2;

/**
 * Requests made on behalf of a signed-in user, using that user's access token.
 */
public interface WsUserRequest {

/**
 * Method used to request session Azure B2C tokens.
 * <br></br>
 * This method will send a request to the following endpoint: {url}/ws/user/session/azure-tokens<br>
 * The request parameters will be:
 * <ul>
 * <li>client_id</li>
 * <li>client_secret</li>
 * <li>access_token</li>
 * </ul>
 *
 * @param clientId the client_id of the client application
 * @param clientSecret the client_secret of the client application
 * @param accessToken the access_token obtained from the token endpoint
 * @return the response represented as a string.
 * @throws IllegalArgumentException is thrown if param accessToken is null or empty
 */
    String getSessionAzureTokens(String clientId, String clientSecret, String accessToken);
    /**
     * Sends the token as a bearer Authorization header and throws IllegalArgumentException if it
     * is null or empty.
     */
    String getLinkedClients(String accessToken, boolean appSwitcherEnabled);
    void setDoReturnErrorResponseBody(boolean doReturnErrorResponseBody);

}
