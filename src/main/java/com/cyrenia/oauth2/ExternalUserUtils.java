package com.cyrenia.oauth2;

/**
 * Utility interface for external user communication
 */
public interface ExternalUserUtils {


    /**
     *
     * @param clientId
     * @param clientSecret
     * @param email
     * @return String representation of user as JSON object
     */
    String lookup(String clientId, String clientSecret, String email);


    /**
     *
     * @param clientId
     * @param clientSecret
     * @param actionUserEmail
     * @param externalUser // the user
     * @param sendWelcomeEmail
     * @param clientIdToLink
     * @return JSON response
     */
    String save(String clientId, String clientSecret, String actionUserEmail, ExternalUser externalUser, boolean sendWelcomeEmail
    , String clientIdToLink);

    /**
     *
     * @param externalUserJson JSON object
     * @return ExternalUser object representation
     */
    ExternalUser parseJsonToExternalUser(final String externalUserJson);

    /**
     * Each method returns its result as a String; this interface fixes no format or null rule for
     * any of them.
     */
    String createPasswordResetLink(String clientId, String clientSecret, String clientAdminUserEmail, String email);

    /**
     * lastModifiedPeriodInMinutes is a boxed Integer, so callers may pass null; this interface sets
     * no rule for that case.
     */
    String getModifiedUsers(final String clientId, final String clientSecret, String clientAdminUserEmail, Integer lastModifiedPeriodInMinutes, String clientIdToCheck);

    String linkUserToClient(String clientId, String clientSecret, String clientAdminUserEmail, String email, String clientIdToLink, String oid);

    String unlinkUserFromClient(String clientId, String clientSecret, String clientAdminUserEmail, String email, String clientIdToUnlink, String oid);

    String migrateEmail(String clientId, String clientSecret,   String clientAdminUserEmail, String currentEmail, String newEmail, String externalClientId);

    String sendEmail(String clientId, String clientSecret, String clientAdminUserEmail, String email, String type, String options);

    String isLinked(String clientId, String clientSecret, String clientAdminUserEmail, String clientIdToCheck, String email, String oid);

    String activate(String clientId, String clientSecret, String email, String clientAdminUserEmail);

    /**
     * Unlike the other methods this sends no request; it sets a flag on the implementing instance,
     * so it affects that instance's later calls.
     */
    void setDoReturnErrorResponseBody(boolean returnErrorResponseBody);
}
