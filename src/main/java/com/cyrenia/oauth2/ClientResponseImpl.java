/*
 * Holds the decoded claims of an id token along with the raw id, access and refresh token strings
 * and the expiry time, and answers claim lookups by reading those claims through getJsonProperty.
 * getClientResponse in ClientTokenRequestImpl builds it after it decodes the token payload.
 * Several getters try other claim names in a fixed order when the first is absent, and return
 * placeholder text instead of null when none is found.
 */
package com.cyrenia.oauth2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Token/id_token implementation that contains the relevant data
 * in an easier to access format.
 */
public class ClientResponseImpl extends AbstractClient implements ClientResponse {

	/**
	 * Decoded id token payload that every claim getter reads; it must not be null, since the
	 * constructor logs its toString.
	 */
	private final JsonObject jsonData;
	private final int expiresIn;
	private final String idToken;
	private final String accessToken;
	private final String refreshToken;
	/**
	 * Long-form claim names, tried only after the matching short claim name (given_name,
	 * family_name) is missing.
	 */
	final String GIVEN_NAME_CLAIM_V2 = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname";
	final String SURNAME_CLAIM_V2 = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname";
	final String PREFERRED_USERNAME_CLAIM_V2 = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/preferred_username";
	
	public ClientResponseImpl(final JsonObject jsonData, final int expiresIn, final String idToken,
			final String accessToken, final String refreshToken) {
		super();
		this.expiresIn = expiresIn;
		this.jsonData = jsonData;
		this.idToken = idToken;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		logger.trace("expiresIn = {}", expiresIn);
		// Token values are credentials; only their presence is logged.
		logger.trace("idToken present = {}", idToken != null);
		logger.trace("accessToken present = {}", accessToken != null);
		logger.trace("refreshToken present = {}", refreshToken != null);
		logger.trace("jsonData = {}", jsonData.toString());
	}

	@Override
	@Deprecated
	public String getEmail() {
		// The first non-null claim in the order email, upn, unique_name, preferred_username is the
		// only one considered. For example, if email is absent and upn is "jdoe", "jdoe" is
		// chosen, fails the "@" test, and "Unknown email" is returned even when preferred_username
		// holds an address.
		String email = getJsonProperty(jsonData, "email");
		if (email == null) {
			email = getJsonProperty(jsonData, "upn");
			if (email == null) {
				email = getJsonProperty(jsonData, "unique_name");
				if (email == null) {
					email = getJsonProperty(jsonData, "preferred_username");
				}
			}
		}
		if (email != null && email.contains("@")) return email;
		return "Unknown email";
	}
	
	@Override
	@Deprecated
	public String getUsername() {
		// Same result as getEmail, placeholder included.
		return getEmail();
	}
	
	@Override
	public String getEmailClaim() {
		return getJsonProperty(jsonData, "email");
	}

	@Override
	public String getUpnClaim() {
		return getJsonProperty(jsonData, "upn");
	}

	@Override
	public String getUniqueNameClaim() {
		return getJsonProperty(jsonData, "unique_name");
	}

	@Override
	public String getPreferredUsernameClaim() {
		return getJsonProperty(jsonData, "preferred_username");
	}

	@Override
	public String getFirstName() {
		String firstName = getJsonProperty(jsonData, "given_name");
		if (firstName == null) {
			firstName = getJsonProperty(jsonData, GIVEN_NAME_CLAIM_V2);
		}
		return firstName == null ? "Unknown first name" : firstName;
	}
	
	@Override
	public String getLastName() {
		String familyName = getJsonProperty(jsonData, "family_name");
		if (familyName == null) {
			familyName = getJsonProperty(jsonData, SURNAME_CLAIM_V2);
		}
		return familyName == null ? "Unknown last name" : familyName;
	}
	
	@Override
	public int getExpiresInSeconds() {
		return expiresIn;
	}
	
	@Override
	public String getIdToken() {
		return idToken;
	}

	@Override
	@Deprecated
	public String getToken() {
		return idToken;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}
	
	@Override
	public String toString() {
		// Token values are credentials; only their presence is shown.
		return "ClientResponseImpl{" + "expiresIn=" + expiresIn + ", idToken present="
				+ (idToken != null) + ", accessToken present=" + (accessToken != null) + ", jsonData=" + (jsonData == null ? "null" : jsonData.toString())
				+ '}';
	}	

	@Override
	public String getUserinfoJson() {
		// An absent payload yields an empty JSON object; otherwise the serialized claims go
		// through decodeText.
		return jsonData == null ? "{}" : decodeText(jsonData.toString());
	}
	
	@Override
	public String getUserType() {
		String userType = getJsonProperty(jsonData, "user_type");
		return userType == null ? "Unknown user type" : userType;
	}

	@Override
	public String getPreferredUsernameClaimV2() {
		String username = getJsonProperty(jsonData, PREFERRED_USERNAME_CLAIM_V2);
		// Falls back to getEmail, so this can return "Unknown email" rather than null.
		return username == null ? getEmail() : username;
	}
	
	@Override
	public String getVerifiedPrimaryEmail(final int index) {
		// A missing claim gives null before any index is tried; an index out of range, negative
		// included, is logged and also gives null.
		JsonArray jsonArray = getJsonPropertyAsArray(jsonData, "verified_primary_email");
		if (jsonArray == null) return null;
		try {
			return decodeText(jsonArray.get(index).getAsString());
		} catch (final IndexOutOfBoundsException ex) {
			logger.error("Index out of bounds! Size of array is {} but attempted to find record at {} (array is 0-based)",
					jsonArray.size(), index);
		}
		return null;
	}
	
	@Override
	public Integer getVerifiedPrimaryEmailSize() {
		JsonArray jsonArray = getJsonPropertyAsArray(jsonData, "verified_primary_email");
		// Returns null rather than 0 when the claim is absent, so callers can tell a missing claim
		// from an empty array.
		if (jsonArray == null) return null;
		return jsonArray.size();
	}
	
	@Override
	public String getOid() {
		String oid = getJsonProperty(jsonData, "oid");
		// Unlike getSub, a missing oid gives an empty string, not null.
		return oid == null ? "" : oid;
	}

	@Override
	public String getRefreshToken() {
		return refreshToken;
	}

	@Override
	public String getSub() {
		return getJsonProperty(jsonData, "sub");	
	}

	@Override
	public String getClaim(final String claim) {
		// Generic lookup by exact claim name; a missing claim gives null, as in the named getters.
		return getJsonProperty(jsonData, claim);
	}
}
