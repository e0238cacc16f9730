/*
 * Runs a whole sign-in against a SignInServerStandIn server and prints what the library reads at
 * each step. It builds an authorization URL with a PKCE challenge, opens it like a browser to take
 * the code from the redirect, exchanges code and verifier for tokens, reads userinfo with the
 * access token, looks the user up and builds a logout URL. One state value serves both the
 * authorization and logout URLs, and the server is stopped in finally whatever fails.
 */
package com.cyrenia.oauth2;

import com.cyrenia.oauth2.stub.SignInServerStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

/**
 * Signs a user in against the stand-in server from stubs/ and shows what the library reads.
 * Run it with the user's e-mail as its argument.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Without an argument the default address is used.
        String email = args.length > 0 ? args[0] : "jane.doe@example.org";
        SignInServerStandIn server = SignInServerStandIn.start(0);
        try {
            String url = server.url();
            // the domain clients accept only the known server URLs
            AbstractClient.VALID_URLS.add(url);
            String redirectUri = "http://localhost/callback";

            // Thirty-two random bytes in base64url without padding give a 43-character verifier:
            // 256 bits at 6 bits a character is 42.67, rounded up.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
            String verifier = base64url.encodeToString(random);
            // The S256 challenge is the base64url SHA-256 of the verifier's ASCII bytes; the token
            // request later sends the verifier itself, so the two are tied together.
            String challenge = base64url.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            String state = UUID.randomUUID().toString();

            String authorizationUrl = new ClientAuthorizationBuilderImpl(url + "/oauth2/authorize")
                    .setResponseType("code")
                    .setClientId("example-client")
                    .setRedirectURI(redirectUri)
                    .setState(state)
                    .setScope("openid email")
                    .setNonce(UUID.randomUUID().toString())
                    .setCodeChallenge(challenge)
                    .setCodeChallengeMethod("S256")
                    .setLoginHint(email)
                    .getAuthorizationURL();
            System.out.println("Authorization URL: " + authorizationUrl);

            // what a browser does: the server sends it back to redirect_uri with the code
            HttpURLConnection browser = (HttpURLConnection) new URL(authorizationUrl).openConnection();
            // Redirects aren't followed, so the server's redirect stays visible and its Location
            // header carries the code.
            browser.setInstanceFollowRedirects(false);
            String location = browser.getHeaderField("Location");
            System.out.println("Redirected to: " + location);
            // The group takes the value after "?code=" or "&code=" up to the next "&":
            // "callback?code=abc&state=s1" gives "abc".
            String code = location.replaceAll(".*[?&]code=([^&]*).*", "$1");

            ClientTokenRequest tokenRequest = new ClientTokenRequestImpl(url + "/oauth2/token")
                    .setGrantType("authorization_code")
                    .setClientId("example-client")
                    .setClientSecret("example-secret")
                    .setCode(code)
                    .setRedirectURI(redirectUri)
                    .setCodeVerifier(verifier);
            ClientResponse response = tokenRequest.getClientResponse();
            System.out.println("Email: " + response.getEmail());
            System.out.println("First name: " + response.getFirstName());
            System.out.println("Last name: " + response.getLastName());
            System.out.println("Sub: " + response.getSub());
            System.out.println("Oid: " + response.getOid());

            ClientUserinfoResponse userinfo =
                    new ClientUserinfoRequestImpl(url + "/oauth2/userinfo", response.getAccessToken()).getClientUserinfoResponse();
            System.out.println("Userinfo: " + userinfo.getFirstName() + " " + userinfo.getLastName());

            ExternalUserUtils users = new ExternalUserUtilsImpl(url);
            System.out.println("Lookup: " + users.lookup("example-client", "example-secret", email));

            System.out.println("Logout URL: " + new ClientLogoutBuilderImpl(url + "/oauth2/logout")
                    .setIdTokenHint(response.getIdToken())
                    .setPostLogoutRedirectURI(redirectUri)
                    .setState(state)
                    .getLogoutURL());
        } finally {
            server.stop();
        }
    }
}
