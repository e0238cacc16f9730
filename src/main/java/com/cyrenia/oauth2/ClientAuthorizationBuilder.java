package com.cyrenia.oauth2;

/**
 * URL builder for building OAuth2 authorization url.
 */
public interface ClientAuthorizationBuilder {

    /**
     * Returns the OAuth2 authorization url.
     */
    String getAuthorizationURL();

    /**
     * Sets the response type.
     * <br/>
     * <br/>
     * <b>Examples</b>
     * <ul>
     *  <li> setResponseType("code"); [Authorization Code Grant]
     *  <li> setResponseType("token"); [Implicit Grant]
     *  <li> setResponseType("code&nbsp;id_token"); [OpenID Connect]
     *  <li> setResponseType("token&nbsp;id_token"); [OpenID Connect]
     *  <li> setResponseType("code&nbsp;id_token&nbsp;token"); [OpenID Connect]
     * </ul>
     * <br/>
     *
     * @param type
     */
    ClientAuthorizationBuilder setResponseType(String type);

    /**
     * Sets the client identifier.
     *
     * @param clientId
     */
    ClientAuthorizationBuilder setClientId(String clientId);

    /**
     * Sets the redirection endpoint URI.
     *
     * @param redirectUri
     */
    ClientAuthorizationBuilder setRedirectURI(String redirectUri);

    /**
     * Sets the state. Recommended to prevent cross-site request forgery.
     *
     * @param state
     */
    ClientAuthorizationBuilder setState(String state);

    /**
     * OPTIONAL. The value of the scope parameter is expressed as a list of
     * space-delimited, case-sensitive strings.  The strings are
     * defined by the authorization server.  If the value contains
     * multiple space-delimited strings, their order does not matter,
     * and each string adds an additional access range to the
     * requested scope.  Spaces are sent as '+', see the following example:
     * <pre>
     * scope=upn+email+openid
     * </pre>
     *
     * @param scope
     */
    ClientAuthorizationBuilder setScope(String scope);

    /**
     * Sets any other optional parameter.
     */
    ClientAuthorizationBuilder setParameter(String paramName, String paramValue);

    /**
     * Sets the display. Specifies how the client application is to display the
     * authentication page to the user. The following values are supported:
     * <ul>
     * <li>page: Displays the authentication as a full user-agent page.
     * <li>popup: Displays the authentication as a popup user-agent page.
     * </ul>
     *
     * @param display
     */
    ClientAuthorizationBuilder setDisplay(String display);

    /**
     * Sets the max age. Specifies the authentication age requested in the
     * authentication request. The age of the authentication is the difference
     * between the current time when the authentication request completes and the
     * time when the user was last authenticated by the server. When provided, if
     * the authentication age exceeds the value provided then the server forces
     * the user to be reauthenticated.
     * <p>
     * To force the user to be authenticated at the time of the request use the
     * value <em>0</em>.
     * </p>
     *
     * @param maxAge
     */
    public ClientAuthorizationBuilder setMaxAge(String maxAge);

    /**
     * Sets the response mode. Specifies the mechanism to be used for returning
     * parameters from the authentication request. The following response modes
     * are supported:
     * <ul>
     * <li>query: Return the parameters in the query string parameters of the
     * redirect_uri.
     * <li>fragment: Return the parameters in the fragment string parameters of
     * the redirect_uri.
     * <li>form_post: Return the parameters in a self-submit form to the
     * redirect_uri as HTTP form parameters.
     * </ul>
     *
     * @param responseMode
     */
    ClientAuthorizationBuilder setResponseMode(String responseMode);

    /**
     * <p>
     * Sets the prompt. As opposed to <em>display</em> that specifies how the application's authentication page should be displayed,
     * <em>prompt</em> specifies
     * how the authorization server should prompt the user for reauthentication and consent. The following values are supported:
     * </p>
     * <ul>
     * <li>none: The authorization server does not display any authentication or
     * user consent screens; it will return an error if the user is not already
     * authenticated and has not pre-configured consent for the requested scopes.
     * <li>login: The authorization server prompts the user for reauthentication.
     * <li>consent: The authorization server prompts the user for consent before
     * returning information to the client.
     * <li>select_accounts: The authorization server prompts the user to select
     * user account.
     * </ul>
     *
     * @param prompt
     */
    ClientAuthorizationBuilder setPrompt(String prompt);

    /**
     * Sets the nonce. String value used to associate a Client session with an ID Token, and to
     * mitigate replay attacks. The value is passed through unmodified from the Authentication Request to the ID Token. Sufficient entropy
     * MUST be present in the nonce values used to prevent attackers from guessing values.
     *
     * @param nonce
     */
    ClientAuthorizationBuilder setNonce(String nonce);

    /**
     * Sets the code challenge for the purpose of PKCE.
     *
     * @param codeChallenge
     */
    ClientAuthorizationBuilder setCodeChallenge(String codeChallenge);

    /**
     * Sets the code challenge method for the purpose of PKCE.
     *
     * @param codeChallengeMethod
     */
    ClientAuthorizationBuilder setCodeChallengeMethod(String codeChallengeMethod);

    /**
     * Sets the login hint. String specifying the user's email address.
     *
     * @param loginHint
     */
    ClientAuthorizationBuilder setLoginHint(String loginHint);
}
