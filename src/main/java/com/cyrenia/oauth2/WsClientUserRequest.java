package com.cyrenia.oauth2;

/**
 * The WsClientUserRequest interface.
 * <br></br>
 * The class implementing this interface is the {@code WsClientUserRequestImpl}.
 * @see WsClientUserRequestImpl
 */
public interface WsClientUserRequest {

    /**
     * Method used to check if a user is locked or not.
     * <br></br>
     * This method will send a request to the following endpoint: {url}/ws/client/user/lock-status
     * <br></br>
     * The request parameters will be:
     * <ul>
     *     <li>client_id</li>
     *     <li>client_secret</li>
     *     <li>email</li>
     *     <li>client_id_to_check</li>
     * </ul>
     * @param clientId the client_id of the client application
     * @param clientSecret the client_secret of the client application
     * @param email the email address of the user
     * @param clientIdToCheck the client_id_to_check of the user
     * @return the response represented as a string.
     */
    String getLockStatus(String clientId, String clientSecret, String email, String clientIdToCheck);

    /**
     * Method used to unlock a user.
     * <br></br>
     * This method will send a request to the following endpoint: {url}/ws/client/user/unlock
     * <br></br>
     * The request parameters will be:
     * <ul>
     *     <li>client_id</li>
     *     <li>client_secret</li>
     *     <li>client_admin_email</li>
     *     <li>email</li>
     *     <li>client_id_to_unlock</li>
     * </ul>
     * @param clientId the client_id of the client application
     * @param clientSecret the client_secret of the client application
     * @param clientAdminUserEmail the client_admin_email of the client application that wants to unlock the user
     * @param email the email address of the user to unlock
     * @param clientIdToUnlock the client_id_to_unlock of the user
     * @return the response represented as a string.
     */
    String unlockUser(String clientId, String clientSecret, String clientAdminUserEmail, String email, String clientIdToUnlock);

    /**
     * Method used to get a list of locked users.
     * <br></br>
     * This method will send a request to the following endpoint: {url}/ws/client/user/locked
     * <br></br>
     * The request parameters will be:
     * <ul>
     *     <li>client_id</li>
     *     <li>client_secret</li>
     *     <li>email_search_text</li>
     *     <li>client_id_to_check</li>
     *     <li>page</li>
     *     <li>size</li>
     * </ul>
     * @param clientId the client_id of the client application
     * @param clientSecret the client_secret of the client application
     * @param emailSearchText the text used to search locked users by email
     * @param clientIdToCheck the client_id to check locked users for
     * @param page the page to return, 0 if null
     * @param size the number of users to return, 100 if null
     * @return the response represented as a string.
     */
    String getLockedUsers(String clientId, String clientSecret, String emailSearchText, String clientIdToCheck, Integer page, Integer size);

    /**
     * Sets whether a failed request returns its error response body. The implementation keeps the
     * flag per instance, starting as false, and reads it on each call. Setting it therefore
     * changes only requests made afterwards, never a request already in progress. The flag is
     * passed to the shared response reader together with the connection and parameters.
     */
    void setDoReturnErrorResponseBody(boolean doReturnErrorResponseBody);

}
