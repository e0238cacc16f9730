package com.cyrenia.oauth2;

/**
 * Interface used to post client token data.
 *
 * @see ClientUserinfoRequest
 */
public interface ClientTokenRequest {

	/**
	 * Queries provided URL to retrieve the appropriate token response.
	 * @return 
	 *		ClientResponse with the response data included or null
	 *		if there was an error.
	 */
	ClientResponse getClientResponse();
	/**
	 * Sets grant_type clientTokenRequest parameter.
	 * @param grantType
	 *		Value to set for grant_type parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setGrantType(String grantType);
	/**
	 * Sets client_id clientTokenRequest parameter.
	 * @param clientId
	 * 		Value to set for client_id parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setClientId(String clientId);
	/**
	 * Sets client_secret clientTokenRequest parameter.
	 * @param clientSecret
	 * 		Value to set for client_secret parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setClientSecret(String clientSecret);
	/**
	 * Sets username clientTokenRequest parameter.
	 * @param username
	 * 		Value to set for username parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setUsername(String username);
	/**
	 * Sets password clientTokenRequest parameter.
	 * @param password
	 * 		Value to set for password parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setPassword(String password);
	/**
	 * Sets scope clientTokenRequest parameter.
	 * @param scope
	 * 		Value to set for scope parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setScope(String scope);
	/**
	 * Sets code clientTokenRequest parameter.
	 * @param code
	 * 		Value to set for code parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setCode(String code);
	/**
	 * Sets redirect_uri clientTokenRequest parameter.
	 * @param redirectUri
	 * 		Value to set for redirect_uri parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setRedirectURI(String redirectUri);
	/**
	 * Sets assertion clientTokenRequest parameter.
	 * @param assertion
	 * 		Value to set for assertion parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setAssertion(String assertion);
	/**
	 * Sets assertion_type clientTokenRequest parameter.
	 * @param assertionType
	 * 		Value to set for assertion_type parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setAssertionType(String assertionType);
	/**
	 * Sets refresh_token clientTokenRequest parameter.
	 * @param refreshToken
	 * 		Value to set for refresh_token parameter. Can not be null.
	 * @return
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setRefreshToken(String refreshToken);
	/**
	 * Sets the queryParameter value for an arbitrary parameter name (key).
	 * @param paramName
	 * 		Name of query parameter to set. Can not be null.
	 * @param paramValue
	 * 		Value to set for specified queryParameter. Can not be null.
	 * @return 
	 *		Updated clientTokenRequest object to support chaining.
	 */
	ClientTokenRequest setParameter(String paramName, String paramValue);
	
	/**
	 * Sets the code_verifier parameter and returns this object for chaining. As with the other
	 * setters, a later call replaces the earlier value. A null value is accepted here but makes
	 * getClientResponse throw when the body is encoded.
	 */
	ClientTokenRequest setCodeVerifier(String codeVerifier);
	
	/**
	 * Chooses which stream getClientResponse reads. When false, the default, a status of 400 or
	 * more makes reading fail and getClientResponse returns null. When true, statuses outside 100
	 * to 399 are read from the error stream and parsed like a token response. A body without
	 * id_token still yields null, and an empty body throws.
	 */
	public void setDoReturnErrorResponseBody(boolean doReturnErrorResponseBody);
}
