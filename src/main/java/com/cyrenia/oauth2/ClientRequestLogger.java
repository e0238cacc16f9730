/*
 * A JAX-RS client request filter that writes, at trace level, the target of each outgoing request
 * and then every header, with the Authorization value masked. A request without an entity is
 * logged as GET and one with an entity as POST, going by the body rather than the actual HTTP
 * method.
 */
package com.cyrenia.oauth2;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRequestLogger implements ClientRequestFilter {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {

        if (requestContext.getEntity() == null) {
            // A non-empty client property urlWithParams is logged in place of the request URI. It
            // belongs to the client configuration, so it applies to every entity-less request made
            // through that client until it is changed.
            if (requestContext.getClient().getConfiguration().getProperty("urlWithParams") != null && !requestContext.getClient().getConfiguration().getProperty("urlWithParams").equals("")) {
                logger.trace("GET URL With Params: {}", requestContext.getClient().getConfiguration().getProperty("urlWithParams"));
            } else {

                logger.trace("GET URL: {}", requestContext.getUri());
            }
        } else {
            logger.trace("POST URL: {}", requestContext.getUri());
        }
        logger.trace("Request Headers: ");
        MultivaluedMap<String, String> headers = requestContext.getStringHeaders();
        // Header values are lists, so each is logged in the form [application/json]. The
        // Authorization check ignores case because HTTP header names are case-insensitive.
        headers.entrySet().forEach((e) -> {
            // credentials in the Authorization header are not written to the log
            logger.trace("{} : {}", e.getKey(), "Authorization".equalsIgnoreCase(e.getKey()) ? "****" : e.getValue());
        });
        logger.trace("End of Request Headers: ");
    }

}
