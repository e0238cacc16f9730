package com.cyrenia.oauth2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object containing specific user data.
 */
public class ClientUserinfoResponseImpl extends AbstractClient implements ClientUserinfoResponse {

	private final String userinfoJson;
	/**
	 * The placeholders stay when json is null or lacks the name claims.
	 */
	private String firstName = "Unknown first name";
	private String lastName = "Unknown last name";
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * constructor
	 * @param json 
	 *		The entire response to the userinfo request. If null, default/empty
	 *		values will be returned.
	 */
	public ClientUserinfoResponseImpl(final String json) {
		super();
		userinfoJson = json;
		logger.trace("userinfoJson = {}", json);
		if (json == null) return; // Nothing else to do.
		JsonElement parsed;
		try {
			// Malformed JSON throws IllegalStateException. JSON that is not an object, an empty
			// body included, leaves the placeholders.
			parsed = JsonParser.parseString(json);
		} catch (JsonSyntaxException e) {
			throw new IllegalStateException(e.getLocalizedMessage());
		}
		if (!parsed.isJsonObject()) return;
		final JsonObject jo = parsed.getAsJsonObject();
		if (jo.has("given_name") && !jo.get("given_name").isJsonNull()) firstName = jo.get("given_name").getAsString();
		if (jo.has("family_name") && !jo.get("family_name").isJsonNull()) lastName = jo.get("family_name").getAsString();
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public String getUserinfoJson() {
		return userinfoJson;
	}
}
