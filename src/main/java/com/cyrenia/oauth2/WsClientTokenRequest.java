package com.cyrenia.oauth2;

import com.cyrenia.oauth2.model.ClientTokenType;

/**
 * Requests that create and validate ws-client-tokens. Results are the raw response text. The
 * implementation rejects null arguments with NullPointerException before any connection is opened.
 * A token from create is later passed to validate together with a token type.
 */
public interface WsClientTokenRequest {

    /**
     * Method used to request a ws-client-token.
     * </br></br>
     * This method will send a request to the following endpoint: {url}/ws/client/token/create<br>
     * The request parameters will be:
     * <ul>
     * <li>client_id</li>
     * <li>client_secret</li>
     * <li>token_type</li>
     * </ul>
     *
     * @param clientId the client_id of the client application
     * @param clientSecret the client_secret of the client application
     * @param tokenType <code>ClientTokenType</code> enum value
     * @return the response represented as a string.
     * @throws NullPointerException is thrown if any param is null
     */
    String create(String clientId, String clientSecret, ClientTokenType tokenType);

    /**
     * Method used to validate a ws-client-token.<br>
     * This method will send a request to the following endpoint: {url}/ws/client/token/validate
     * </br></br>
     * The request parameters will be:
     * <ul>
     * <li>client_id</li>
     * <li>client_secret</li>
     * <li>client_token</li>
     * <li>token_type</li>
     * </ul>
     *
     * @param clientId the client_id of the client application
     * @param clientSecret the client_secret of the client application
     * @param clientToken the client-token generated from the create method
     * @param tokenType <code>ClientTokenType</code> enum value
     * @return the response represented as a string.
     * @throws NullPointerException is thrown if any param is null
     */
    String validate(String clientId, String clientSecret, String clientToken, ClientTokenType tokenType);

    /**
     * Sets the doReturnErrorResponseBody flag. If true, the error response body will be returned, if supported by the implementation.
     * <br></br>
     * @param doReturnErrorResponseBody the boolean
     */
    void setDoReturnErrorResponseBody(boolean doReturnErrorResponseBody);

}
