package com.cyrenia.oauth2;

/**
 * Utility interface for external user communication
 */
public interface ExternalUserUtils {


    /**
     *
     * @param baseUrl use endpoint, e.g. http://{endpoint}
     * @param clientId
     * @param email
     * @return String representation of user as JSON object
     */
    String lookup(String baseUrl, String clientId, String email);


    /**
     *
     * @param baseUrl
     * @param clientId
     * @param authKey //authKey or null if not relevant/needed
     * @param user // the user
     * @param doCreate Fire a POST or PUT ?
     * @param source2ClientId // sourceId to clientId mapping
     * @return JSON response
     */
    String save(String baseUrl, String clientId, String authKey, ExternalUser user, boolean doCreate
    , String source2ClientId);

    /**
     *
     * @param jsonString JSON object
     * @return ExternalUser object representation
     */
    ExternalUser parseJsonToExternalUser(final String jsonString);

    /**
     * Each method returns its result as a String; this interface fixes no format or null rule for
     * any of them.
     */
    String createPasswordResetLink(String baseUrl, String clientId, String email, String redirectUrl);

    /**
     * timestamp is a boxed Integer, so callers may pass null; this interface sets no rule for that
     * case.
     */
    String getModifiedUsers(final String baseUrl, final String clientId, String source2ClientId, Integer timestamp, String authKey);

    String linkUserToClient(String baseUrl, String clientId, String authKey, String source2ClientId, String acceptTs, String emptyCookie);

    String unlinkUserFromClient(String baseUrl, String clientId, String authKey, String source2ClientId, String emptyCookie, String field10);

    String migrateEmail(String baseUrl, String clientId,   String authKey, String source2ClientId, String emptyCookie, String field10);

    String sendEmail(String baseUrl, String clientId, String authKey, String source2ClientId, String emptyCookie, String field10);

    String isLinked(String baseUrl, String clientId, String authKey, String source2ClientId, String emptyCookie, String field10);

    String activate(String baseUrl, String clientId, String authKey, String emptyCookie);

    /**
     * Unlike the other methods this sends no request; it sets a flag on the implementing instance,
     * so it affects that instance's later calls.
     */
    void setDoReturnErrorResponseBody(boolean returnErrorResponseBody);
}
