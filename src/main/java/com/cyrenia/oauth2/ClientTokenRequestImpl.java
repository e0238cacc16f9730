/*
 * Builds a form-encoded token request, posts it, and turns the JSON reply into a
 * ClientResponseImpl holding the decoded id token claims. The setters only fill two maps, and
 * getClientResponse reads both when it runs, so every parameter must be set before that call. Each
 * setter returns this for chaining and overwrites any earlier value for the same key. A failed
 * connection, a missing required field or a malformed id token gives null rather than an
 * exception.
 */
package com.cyrenia.oauth2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation used to post client token data.
 */
public class ClientTokenRequestImpl extends AbstractClient implements ClientTokenRequest {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * JWT segments use the URL-safe base64 alphabet without padding, which this decoder accepts.
	 */
	protected Base64.Decoder base64Decoder = Base64.getUrlDecoder(); // Used for decoding token payload.
	/**
	 * Both maps are written into the body, queryParameters first; within each map the HashMap
	 * order is unspecified, which the form encoding does not depend on.
	 */
	private final Map<String, String> queryParameters = new HashMap<>();
	private final Map<String, String> securityParameters = new HashMap<>();
	private final static String TOKEN_JSON_FIELD_NAME = "id_token";
	private final static String ACCESS_TOKEN_JSON_FIELD_NAME = "access_token";
	private final static String REFRESH_TOKEN_JSON_FIELD_NAME = "refresh_token";
	private final static String EXPIRES_IN_JSON_FIELD_NAME = "expires_in";
	private final String url;
	private final boolean useProxy;
	/**
	 * When false, a response with status 400 or above makes getInputStream throw an IOException,
	 * so getClientResponse returns null without reading the error body.
	 */
	private boolean doReturnErrorResponseBody = false;
	
	public ClientTokenRequestImpl(final String inputUrl) {
		// Only null is rejected; an empty string is accepted.
		if (inputUrl == null) throw new IllegalStateException("constructor(s): url may not be empty");
		url = inputUrl;
		useProxy = ConnectionFactory.USE_PROXY_BY_DEFAULT;
	}
	
	public ClientTokenRequestImpl(final String inputUrl, final boolean inputUseProxy) {
		if (inputUrl == null) throw new IllegalStateException("constructor(s,b): url may not be empty");
		url = inputUrl;
		useProxy = inputUseProxy;
	}
	
	@Override
	public void setDoReturnErrorResponseBody(boolean doReturnErrorResponseBody) {
		logger.debug("doReturnErrorResponseBody has been set to {}", doReturnErrorResponseBody);
		this.doReturnErrorResponseBody = doReturnErrorResponseBody;
	}
	
	private HttpURLConnection getConnection(final String endPoint) {
		return ConnectionFactory.getConnection(endPoint, useProxy);
	}
	
	private HttpURLConnection getConnection() {
		return ConnectionFactory.getConnection(url, useProxy);
	}
	
	@Override
	public ClientResponse getClientResponse() {
		HttpURLConnection connection;
		try {
			connection = getConnection();
			connection.setRequestMethod("POST");
			StringBuilder dataBuilder = new StringBuilder();
			// Keys are written as they are and only values are URL-encoded, so "a b" becomes "a+b"
			// and grant_type=password plus scope "a b" gives "grant_type=password&scope=a+b". A
			// null value would make URLEncoder.encode throw, which is why the setters require
			// non-null values.
			for (Map.Entry<String, String> entrySet : queryParameters.entrySet()) {
				dataBuilder.append(entrySet.getKey())
						   .append("=")
						   .append(URLEncoder.encode(entrySet.getValue(), "UTF-8"))
						   .append("&");
			}
			for (Map.Entry<String, String> entrySet : securityParameters.entrySet()) {
				dataBuilder.append(entrySet.getKey())
						   .append("=")
						   .append(URLEncoder.encode(entrySet.getValue(), "UTF-8"))
						   .append("&");
			}
			String requestPayload = dataBuilder.toString();
			// Drops the separator left after the last pair; with both maps empty the body is
			// empty.
			if (requestPayload.endsWith("&")) {
				requestPayload = requestPayload.substring(0, requestPayload.length() - 1);
			}
			connection.setDoOutput(true);
			connection.setDoInput(true);
			final OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			// The payload may hold passwords and client secrets, so only parameter names are logged.
			logger.debug("getClientResponse() data sent with parameters: {} {}", queryParameters.keySet(),
					securityParameters.keySet());
			wr.write(requestPayload);
			wr.flush();
			StringBuilder sb = new StringBuilder();
			BufferedReader br = null;
			if (this.doReturnErrorResponseBody) {
				// The status is read after the body is written. Statuses 100 to 399 are read from
				// the normal stream and all others from errorStream, so an error body goes on to
				// the same JSON checks below.
				if (100 <= connection.getResponseCode() && connection.getResponseCode() <= 399) {
					br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				} else {
					br = new BufferedReader(new InputStreamReader(errorStream(connection), StandardCharsets.UTF_8));
				}
			} else {
				br = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			}
			String line;
			try {
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				logger.error("getClientResponse() error: ", e);
				// a body cut off midway is a failed request, not one to parse
				return null;
			} finally {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("getClientResponse() error: ", e);
				}
			}
			final String responseData = sb.toString();
			// The response holds tokens, so only its length is logged.
			logger.trace("Response Data length= {}", responseData.length());
			final JsonObject returnedJson = convertJsonStringToJsonObject(responseData);
			// id_token, expires_in and access_token are all required; the first one missing is
			// logged and gives null.
			if (!returnedJson.has(TOKEN_JSON_FIELD_NAME)) {
				logger.warn("Invalid data returned by token request (property " + TOKEN_JSON_FIELD_NAME + " not found)");
				return null;
			}
			if (!returnedJson.has(EXPIRES_IN_JSON_FIELD_NAME)) {
				logger.warn("Invalid data returned by token request (property " + EXPIRES_IN_JSON_FIELD_NAME + " not found)");
				return null;
			}
			if (!returnedJson.has(ACCESS_TOKEN_JSON_FIELD_NAME)) {
				logger.warn("Invalid data returned by token request (property " + ACCESS_TOKEN_JSON_FIELD_NAME + " not found)");
				return null;
			}
			final String idToken = returnedJson.get(TOKEN_JSON_FIELD_NAME).getAsString();
			// The dot is escaped because split takes a regex. Exactly three segments are required;
			// "a.b" gives 2 and so null, and a trailing dot also gives 2 because split drops
			// trailing empty strings.
			final String[] jwtParts = idToken.split("\\.");
			if (jwtParts.length != 3) {
				logger.warn("Invalid data returned by token request, expected 3 parts but found {}", jwtParts.length);
				return null;
			}
			// Gson's getAsInt also parses a numeric string, so "3600" and 3600 both give 3600.
			final int expiresIn = returnedJson.get(EXPIRES_IN_JSON_FIELD_NAME).getAsInt();
			logger.trace("Expires in = {}", expiresIn);
			// Only the middle segment, the claims, is decoded and parsed; it becomes the jsonData
			// of the returned ClientResponseImpl.
			String payload = new String(base64Decoder.decode(jwtParts[1]), StandardCharsets.UTF_8);
			logger.trace("Token Payload = {}", payload);
			final JsonObject payloadJson = convertJsonStringToJsonObject(payload);
			String accessToken = null;
			String refreshToken = null;
			if (returnedJson.has(ACCESS_TOKEN_JSON_FIELD_NAME)) {
				accessToken = returnedJson.get(ACCESS_TOKEN_JSON_FIELD_NAME).getAsString();
			}
			// refresh_token is optional and stays null when absent.
			if (returnedJson.has(REFRESH_TOKEN_JSON_FIELD_NAME)) {
				refreshToken = returnedJson.get(REFRESH_TOKEN_JSON_FIELD_NAME).getAsString();
			}
			return new ClientResponseImpl(payloadJson, expiresIn, idToken, accessToken, refreshToken);
		} catch (IOException ex) {
			logger.error("getClientResponse() error: ", ex);
			return null;
		}
	}

	@Override
	public ClientTokenRequest setGrantType(final String grantType) {
		// This setter and the others that follow overwrite any earlier value stored under the same
		// key.
		queryParameters.put(OAUTH_GRANT_TYPE, grantType);
		return this;
	}

	@Override
	public ClientTokenRequest setClientId(final String clientId) {
		securityParameters.put(OAUTH_CLIENT_ID, clientId);
		return this;
	}

	@Override
	public ClientTokenRequest setClientSecret(final String secret) {
		securityParameters.put(OAUTH_CLIENT_SECRET, secret);
		return this;
	}

	@Override
	public ClientTokenRequest setUsername(final String username) {
		queryParameters.put(OAUTH_USERNAME, username);
		return this;
	}

	@Override
	public ClientTokenRequest setPassword(final String password) {
		queryParameters.put(OAUTH_PASSWORD, password);
		return this;
	}

	@Override
	public ClientTokenRequest setScope(final String scope) {
		queryParameters.put(OAUTH_SCOPE, scope);
		return this;
	}

	@Override
	public ClientTokenRequest setCode(final String code) {
		queryParameters.put(OAUTH_CODE, code);
		return this;
	}

	@Override
	public ClientTokenRequest setRedirectURI(final String uri) {
		queryParameters.put(OAUTH_REDIRECT_URI, uri);
		return this;
	}

	@Override
	public ClientTokenRequest setAssertion(final String assertion) {
		queryParameters.put(OAUTH_ASSERTION, assertion);
		return this;
	}

	@Override
	public ClientTokenRequest setAssertionType(final String assertionType) {
		queryParameters.put(OAUTH_ASSERTION_TYPE, assertionType);
		return this;
	}

	@Override
	public ClientTokenRequest setRefreshToken(final String token) {
		queryParameters.put(OAUTH_REFRESH_TOKEN, token);
		return this;
	}

	@Override
	public ClientTokenRequest setParameter(final String paramName, final String paramValue) {
		// Goes into the same map as the named setters, so a matching name replaces their value.
		queryParameters.put(paramName, paramValue);
		return this;
	}
	
	@Override
	public ClientTokenRequest setCodeVerifier(final String codeVerifier) {
		 queryParameters.put(OAUTH_CODE_VERIFIER, codeVerifier);
		 return this;
	}

	/**
	 * Null or empty input throws IllegalArgumentException, and malformed JSON throws
	 * IllegalStateException carrying the parser message. The cast requires a top-level object, so
	 * an array or a primitive fails the cast.
	 */
	public static JsonObject convertJsonStringToJsonObject(final String jsonStr) {
		if (jsonStr == null || jsonStr.isEmpty()) {
			throw new IllegalArgumentException(
					"convertJsonStringToJsonObject() called without required String parameter.");
		}
		JsonObject jo;
		try {
			jo = (JsonObject) JsonParser.parseString(jsonStr);
		} catch (JsonSyntaxException e) {
			throw new IllegalStateException(e.getLocalizedMessage());
		}
		return jo;
	}
}
