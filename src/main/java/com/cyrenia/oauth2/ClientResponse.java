package com.cyrenia.oauth2;

/**
 * Result of an OAuth2 request, giving access to the issued tokens and the
 * claims of the authenticated user.
 */
public interface ClientResponse {

    /**
     * Get the <em>email</em> for the OAuth request via the <em>id_token</em>.
     */
    @Deprecated
    String getEmail();

    /**
     * Get the <em>username</em> for the OAuth request.<br />
     * Use {@link #getPreferredUsernameClaim()} or {@link #getUniqueNameClaim()} instead.
     */
    @Deprecated
    String getUsername();

    /**
     * Returns the <em>email</em> claim for the OAuth C2C request.
     */
    String getEmailClaim();

    /**
     * Returns the <em>upn</em> claim representing the local domain account OAuth request.
     */
    String getUpnClaim();

    /**
     * Returns the <em>unique_name</em> claim representing the single use account generated on OAuth request.
     */
    String getUniqueNameClaim();

    /**
     * Returns the <em>preferred_username</em> claim representing the Azure AD account on OAuth request.
     *
     */
    String getPreferredUsernameClaim();

    /**
     * <p>
     * Returns the last part of <em>preferred_username</em> claim (first name + underscore + last name) representing the Azure AD
     * account on OAuth request.
     * </p>
     *
     */
    String getPreferredUsernameClaimV2();

    /**
     * <p>
     * Returns the first name of the preferred_username claim representing the Azure AD account on OAuth request.
     * </p>
     *
     */
    String getFirstName();

    /**
     * <p>
     * Returns the last name of the preferred_username claim representing the Azure AD account on OAuth request.
     * </p>
     *
     */
    String getLastName();

    /**
     * <p>
     * Returns the access token expires duration in seconds.
     * </p>
     *
     */
    int getExpiresInSeconds();

    /**
     * <p>
     * Returns the Id Token as defined by the OIDC specification.
     * </p>
     *
     */
    String getIdToken();

    /**
     * <p>
     * Returns the Access Token as defined by the OIDC specification.
     * </p>
     *
     */
    String getAccessToken();

    /**
     * Returns the additional user information json from userinfo endpoint as claims of user types imply.
     */
    String getUserinfoJson();

    String getUserType();

    /**
     * Pairs with getVerifiedPrimaryEmailSize(), which gives the number of entries idx can refer
     * to.
     */
    String getVerifiedPrimaryEmail(int idx);

    /**
     * Returned as an Integer rather than an int, so it may be null. Check it before unboxing or
     * using it as a loop bound.
     */
    Integer getVerifiedPrimaryEmailSize();

    /**
     * Shares its name with the "oid" key held in AbstractClient.OID.
     */
    String getOid();

    /**
     * Returns the refresh token.
     */
    String getRefreshToken();

    /**
     * Returns the subject which can be used as the unique id for the user associated with the OAuth request.
     */
    String getSub();


    /**
     * @param claimName
     *
     * @return the claim value for <em>claimName</em> or null if not set in <em>id_token</em>.
     */
    String getClaim(String claimName);

    /**
     * @return the <em>id_token</em> as signed jwt.
     */
    @Deprecated
    String getToken();
}
