/*
 * Fetches userinfo with a GET request that carries the access token as a bearer Authorization
 * header. Only an HTTP 200 body is kept; it is wrapped as raw text in a
 * ClientUserinfoResponseImpl, which parses out the name fields. Any other status, an interrupted
 * read or a connection error is logged and gives null, and an error response body is read only so
 * it can be logged.
 */
package com.cyrenia.oauth2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation used to fetch userinfo data.
 * A valid access token must be available to instantiate the ClientUserinfoRequestImpl
 * object.
 *
 * @see ClientTokenRequestImpl
 */
public class ClientUserinfoRequestImpl extends AbstractClient implements ClientUserinfoRequest {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	private final String url;
	private final String accessToken;
	private final boolean useProxy;

	/**
	 *  @param inputUrl
	 *		URL of service to which the request will be sent. Can not be null.
	 *  @param inputAccessToken 
	 *		Access token string that will be used for authorization. Can not be null.
	 */
	public ClientUserinfoRequestImpl(final String inputUrl, final String inputAccessToken) {
		super();
		if (inputUrl == null) throw new IllegalStateException("constructor(s,s): url may not be empty");
		// Only null is rejected for either argument; empty strings pass.
		if (inputAccessToken == null) throw new IllegalStateException("constructor(s,s): accessToken may not be empty");
		url = inputUrl;
		accessToken = inputAccessToken;
		// This class has no constructor that chooses the proxy, so the default always applies.
		useProxy = ConnectionFactory.USE_PROXY_BY_DEFAULT;
	}

	@Override
	public ClientUserinfoResponse getClientUserinfoResponse() {
		String userinfoJson = null;
		HttpURLConnection connection = ConnectionFactory.getConnection(url, useProxy);
		try {
			connection.setRequestMethod("GET");
			connection.setRequestProperty(HEADER_AUTHORIZATION, "Bearer " + accessToken);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			final int responseCode = connection.getResponseCode();
			// Exactly 200 counts as success; any other status, 2xx included, takes the error
			// branch.
			if (responseCode == Response.Status.OK.getStatusCode()) {
				final StringBuilder sb = new StringBuilder();
				final BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				try {
					// readLine strips line breaks, so lines are joined without separators, which
					// leaves the meaning of JSON unchanged.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					logger.error("getClientUserinfoResponse(): ", e);
					// a body cut off midway is no userinfo
					return null;
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						logger.error("getClientUserinfoResponse(): ", e);
					}
				}
				userinfoJson = sb.toString();
				logger.debug("getClientUserinfoResponse() userinfoJson = {}", userinfoJson);
			} else {
				logger.warn("getClientUserinfoResponse(): invalid HTTP response code = {}", responseCode);
				final StringBuilder sb = new StringBuilder();
				// This body is read only for the warning below; userinfoJson stays null on this
				// path whatever is read.
				final BufferedReader br = new BufferedReader(new InputStreamReader(errorStream(connection), "UTF-8"));
				String line;
				try {
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					logger.error("getClientUserinfoResponse(): ", e);
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						logger.error("getClientUserinfoResponse(): ", e);
					}
				}
				logger.warn("getClientUserinfoResponse() error message: {}", sb.toString());
			}
		} catch (IOException ex) {
			logger.error("getClientUserinfoResponse() connection error: ", ex);
		}
		// Null whenever userinfoJson was never set: a status other than 200, a failed read or a
		// connection error. Malformed JSON in a 200 body makes the ClientUserinfoResponseImpl
		// constructor throw IllegalStateException, which reaches the caller.
		return userinfoJson == null ? null : new ClientUserinfoResponseImpl(userinfoJson);
	}
}
