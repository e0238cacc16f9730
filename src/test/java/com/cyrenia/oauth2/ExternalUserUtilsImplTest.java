/*
 * Checks ExternalUserUtilsImpl against the SignInServerStandIn server: each call's echo must name
 * its path and carry its parameters, save must turn a user's fields into form values,
 * parseJsonToExternalUser must read a JSON user back, and the constructor must refuse a domain URL
 * not in VALID_URLS.
 */
package com.cyrenia.oauth2;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExternalUserUtilsImplTest extends StandInTestBase {

    private static final String ADMIN = "admin@example.org";
    private static final String EMAIL = "jane.doe@example.org";

    @Test
    void eachCallReachesItsPathWithItsParameters() {
        ExternalUserUtils users = new ExternalUserUtilsImpl(url);
        assertEcho(users.lookup(CLIENT_ID, CLIENT_SECRET, EMAIL), ExternalUserUtilsImpl.LOOKUP_USER_PATH,
                "client_id", CLIENT_ID, "client_secret", CLIENT_SECRET, "email", EMAIL);
        assertEcho(users.createPasswordResetLink(CLIENT_ID, CLIENT_SECRET, ADMIN, EMAIL), ExternalUserUtilsImpl.PWD_RESET_PATH,
                "client_admin_user_email", ADMIN, "email", EMAIL);
        assertEcho(users.getModifiedUsers(CLIENT_ID, CLIENT_SECRET, ADMIN, 30, "other"), ExternalUserUtilsImpl.MODIFIED_PATH,
                "client_admin_user_email", ADMIN, "last_modified_period_in_minutes", "30", "client_id_to_check", "other");
        assertEcho(users.linkUserToClient(CLIENT_ID, CLIENT_SECRET, ADMIN, EMAIL, "other", "oid-1"),
                ExternalUserUtilsImpl.CLIENT_USER_LINK_PATH,
                "client_admin_user_email", ADMIN, "email", EMAIL, "client_id_to_link", "other", "oid", "oid-1");
        // A null oid is sent as an empty value.
        assertEcho(users.unlinkUserFromClient(CLIENT_ID, CLIENT_SECRET, ADMIN, EMAIL, "other", null),
                ExternalUserUtilsImpl.CLIENT_USER_UNLINK_PATH,
                "client_admin_user_email", ADMIN, "email", EMAIL, "client_id_to_unlink", "other", "oid", "");
        assertEcho(users.migrateEmail(CLIENT_ID, CLIENT_SECRET, ADMIN, EMAIL, "jane.new@example.org", "ext-1"),
                ExternalUserUtilsImpl.MIGRATE_EMAIL_PATH, "client_admin_user_email", ADMIN,
                "current_email", EMAIL, "new_email", "jane.new@example.org", "external_client_id", "ext-1");
        // The options string goes through as given, JSON text included.
        assertEcho(users.sendEmail(CLIENT_ID, CLIENT_SECRET, ADMIN, EMAIL, "welcome", "{\"lang\":\"en\"}"),
                ExternalUserUtilsImpl.SEND_EMAIL_PATH, "email", EMAIL, "type", "welcome", "options", "{\"lang\":\"en\"}");
        assertEcho(users.isLinked(CLIENT_ID, CLIENT_SECRET, ADMIN, "other", EMAIL, "oid-1"), ExternalUserUtilsImpl.IS_LINKED_PATH,
                "client_admin_user_email", ADMIN, "client_id_to_check", "other", "email", EMAIL, "oid", "oid-1");
        assertEcho(users.activate(CLIENT_ID, CLIENT_SECRET, EMAIL, ADMIN), ExternalUserUtilsImpl.ACTIVATE_USER_PATH,
                "email", EMAIL, "client_admin_user_email", ADMIN);
    }

    @Test
    void saveSendsTheUsersFieldsWithFlagsAsOneOrZero() {
        ExternalUser user = new ExternalUser();
        user.setEmail("sam.lake@example.org");
        user.setFirstName("Sam");
        user.setLastName("Lake");
        user.setMobileVerified(true);
        user.setDefaultSecurityType("SMS");
        // The boolean argument true asks for the welcome e-mail and is sent as the word "true",
        // not as "1".
        String response = new ExternalUserUtilsImpl(url).save(CLIENT_ID, CLIENT_SECRET, ADMIN, user, true, "other");
        // Flags on the user go out as "1" or "0": mobileVerified set true gives "1", the two never
        // set give "0"; defaultLanguage is sent as "en" though the test never sets it.
        assertEcho(response, ExternalUserUtilsImpl.SAVE_USER_PATH, "client_id", CLIENT_ID, "client_admin_user_email", ADMIN,
                "email", "sam.lake@example.org", "firstName", "Sam", "lastName", "Lake", "defaultSecurityType", "SMS",
                "defaultLanguage", "en", "mobileVerified", "1", "authKeyVerified", "0", "accountEnabled", "0",
                "send_welcome_email", "true", "client_id_to_link", "other");
    }

    @Test
    void parsedUserReadsDatesAsEpochMilliseconds() {
        JsonObject json = new JsonObject();
        json.addProperty("email", EMAIL);
        // Timestamps are given as milliseconds since the epoch.
        json.addProperty("createTimestamp", 1700000000123L);
        json.addProperty("lastLogon", 1800000000000L);
        json.addProperty("accountEnabled", true);
        ExternalUser user = new ExternalUserUtilsImpl(url).parseJsonToExternalUser(json.toString());
        assertEquals(EMAIL, user.getEmail());
        // Each date keeps the exact count, so 1700000000123 comes back from getTime unchanged,
        // milliseconds included.
        assertEquals(1700000000123L, user.getCreateTimestamp().getTime());
        assertEquals(1800000000000L, user.getLastLogon().getTime());
        // The JSON boolean true shows in the map as "1", the same form save sends.
        assertEquals("1", user.getAsMap().get("accountEnabled"));
    }

    @Test
    void domainUrlOutsideTheKnownServersIsRefused() {
        // Matching is on the exact string: the known URL with only a trailing slash added is
        // already refused.
        assertThrows(IllegalStateException.class, () -> new ExternalUserUtilsImpl(url + "/"));
        // Another host is refused with the second argument false as well.
        assertThrows(IllegalStateException.class, () -> new ExternalUserUtilsImpl("https://elsewhere.example", false));
        // null is refused with the same exception.
        assertThrows(IllegalStateException.class, () -> new ExternalUserUtilsImpl(null));
    }
}
