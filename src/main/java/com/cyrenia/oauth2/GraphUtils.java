package com.cyrenia.oauth2;

import java.util.List;

/**
 * User lookups through the Graph API endpoints.
 */
public interface GraphUtils {

    /**
     * @param clientId
     * @param clientSecret
     * @param searchString string to search on, used to find users with matching names. General info:
     * <p>
     * Maximum of 3 properties can be searched for in one request
     * Name searches supports 'startswith'
     * Search strings need to begin with a prepending added eg 'displayName:John startsWith(mail,'a')'
     * @return json string response containing the result of the search
     */
    public String searchUsers(final String clientId,
                              final String clientSecret,
                              final String searchString);

    /**
     * @param clientId
     * @param clientSecret
     * @param searchString string to search on, used to find users with matching names. General info:
     * <p>
     * Maximum of 3 properties can be searched for in one request
     * Name searches supports 'startswith'
     * Search strings need to begin with a prepending added eg 'displayName:John startsWith(mail,'a')'
     * @return list of {@link User}s matching the search
     */
    public List<User> searchUsersList(final String clientId,
                                      final String clientSecret,
                                      final String searchString);

    /**
     * @param clientId
     * @param clientSecret
     * @param email
     * @param oid          object identifier, unique identifier for a user
     * @return json string response containing the result of the search
     */
    public String findUser(final String clientId,
                           final String clientSecret,
                           final String email,
                           final String oid);

    /**
     * Get the user photo based on the email address. Will return null if unable to find
     *
     * @param clientId
     * @param clientSecret
     * @param email
     * @return {@link GraphUserPhoto} which contains the photo byte array and content type
     */
    public GraphUserPhoto getUserPhoto(final String clientId,
                                       final String clientSecret,
                                       final String email);

    /**
     * By default the error response body is not returned.
     * <p>
     * When enabled, the json response of the error is returned instead.
     */
    public void setDoReturnErrorResponseBody(boolean doReturnErrorResponseBody);
}
