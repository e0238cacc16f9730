package com.cyrenia.oauth2;

/**
 * Interface definition for the response from the userinfo request.
 *
 * @see ClientTokenRequest
 */
public interface ClientUserinfoResponse {
	/**
	 * ClientUserinfoResponseImpl returns placeholder text, not null, for missing names.
	 */
	String getFirstName();
	String getLastName();
	String getUserinfoJson();
}
