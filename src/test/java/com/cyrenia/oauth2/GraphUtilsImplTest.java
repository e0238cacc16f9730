/*
 * Checks GraphUtilsImpl's user search, user lookup and photo calls against the SignInServerStandIn
 * server, where signing a user in first makes that user known.
 */
package com.cyrenia.oauth2;

import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class GraphUtilsImplTest extends StandInTestBase {

    @Test
    void searchFindsTheSignedInUser() throws Exception {
        String oid = signIn("grace.hopper@example.org").getOid();
        // A second user signs in so the search has one it must leave out.
        signIn("alan.turing@example.org");
        List<User> found = new GraphUtilsImpl(url).searchUsersList(CLIENT_ID, CLIENT_SECRET, "Grace");
        assertEquals(1, found.size());
        User user = found.get(0);
        // The search result's id is the oid the token response gave for that user.
        assertEquals(oid, user.getId());
        assertEquals("Grace Hopper", user.getDisplayName());
        assertEquals("grace.hopper@example.org", user.getMail());
        assertEquals("Grace", user.getGivenName());
        assertEquals("Hopper", user.getSurname());
        // a refused search has no body without the error-body option
        assertNull(new GraphUtilsImpl(url).searchUsersList(CLIENT_ID, null, "Grace"));
    }

    @Test
    void findUserByEmailOrOid() throws Exception {
        String oid = signIn("ada.byron@example.org").getOid();
        GraphUtils graph = new GraphUtilsImpl(url);
        String byEmail = graph.findUser(CLIENT_ID, CLIENT_SECRET, "ada.byron@example.org", null);
        // The lookup's echo holds the user under data, whose id is the oid.
        assertEquals(oid, JsonParser.parseString(byEmail).getAsJsonObject().getAsJsonObject("data").get("id").getAsString());
        String byOid = graph.findUser(CLIENT_ID, CLIENT_SECRET, null, oid);
        // Looking up by oid gives exactly the same response as by email.
        assertEquals(byEmail, byOid);
    }

    @Test
    void userPhotoHasItsBytesAndContentTypeAndIsNullForAnUnknownUser() throws Exception {
        signIn("photo.user@example.org");
        GraphUtils graph = new GraphUtilsImpl(url, false);
        GraphUserPhoto photo = graph.getUserPhoto(CLIENT_ID, CLIENT_SECRET, "photo.user@example.org");
        assertEquals("image/png", photo.getContentType());
        byte[] signature = new byte[8];
        // The photo's first eight bytes are compared with the fixed signature every PNG file
        // starts with.
        System.arraycopy(photo.getPhoto(), 0, signature, 0, 8);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, signature);
        // An unknown user gives null, not an empty photo.
        assertNull(graph.getUserPhoto(CLIENT_ID, CLIENT_SECRET, "nobody@example.org"));
    }
}
