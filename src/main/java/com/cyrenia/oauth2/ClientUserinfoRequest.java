package com.cyrenia.oauth2;

/**
 * Interface used to fetch userinfo data.
 * 
 * @see ClientTokenRequest
 */
public interface ClientUserinfoRequest {
	
	/**
	 * Queries provided URL to retrieve the appropriate userinfo response.
	 * @return 
	 *		ClientUserinfoResponse with the response data included or null
	 *		if there was an error.
	 */
	ClientUserinfoResponse getClientUserinfoResponse();
}
