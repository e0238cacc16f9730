/*
 * Checks that a domain client made with the proxy flag reaches its server through the proxy named
 * in the oci-proxy.properties test resource. The target has no listener, so only the
 * SignInServerStandIn started as that proxy can answer with the echo, and the test then reads
 * ConnectionFactory's proxy settings and its configuration log.
 */
package com.cyrenia.oauth2;

import com.cyrenia.oauth2.stub.SignInServerStandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionFactoryTest {

    /** Nothing listens here: a request only arrives through the proxy. */
    private static final String UNREACHABLE = "http://localhost:1";

    @Test
    void proxyFromOciPropertiesCarriesTheRequest() throws Exception {
        // the proxy that src/test/resources/oci-proxy.properties names
        SignInServerStandIn proxy = SignInServerStandIn.start(29417);
        // The domain clients refuse URLs outside VALID_URLS, so the target is added for this test
        // and removed in finally.
        AbstractClient.VALID_URLS.add(UNREACHABLE);
        try {
            String response = new UtilRequestImpl(UNREACHABLE, true)
                    .deleteSession(StandInTestBase.CLIENT_ID, StandInTestBase.CLIENT_SECRET, "id-token");
            StandInTestBase.assertEcho(response, UtilRequestImpl.DELETE_SESSION_PATH, "id_token_hint", "id-token");
            // The flag alone decides whether the connection goes through the proxy, and the
            // default is no proxy.
            assertTrue(ConnectionFactory.getConnection(UNREACHABLE, true).usingProxy());
            assertFalse(ConnectionFactory.getConnection(UNREACHABLE, false).usingProxy());
            assertFalse(ConnectionFactory.USE_PROXY_BY_DEFAULT);
            // The configuration log puts each setting on its own line, which the newlines around
            // it check.
            assertTrue(ConnectionFactory.logConfiguration().contains("\nPROXY_TYPE:OCI\n"));
        } finally {
            AbstractClient.VALID_URLS.remove(UNREACHABLE);
            proxy.stop();
        }
    }
}
