/*
 * Checks the log lines ClientRequestLogger writes for a JAX-RS client: the logger's events are
 * caught in a logback ListAppender, requests go through a client with the logger registered, and
 * the joined messages are searched. The GET case also checks that the Authorization value is
 * masked and never logged, and setting the client property urlWithParams switches the logged label
 * to "URL With Params".
 */
package com.cyrenia.oauth2;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientRequestLoggerTest extends StandInTestBase {

    @Test
    void logsUrlAndHeadersWithTheAuthorizationHidden() {
        Logger logger = (Logger) LoggerFactory.getLogger(ClientRequestLogger.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        // TRACE lets every level through, so the checks don't depend on the level the logging
        // setup gives this logger.
        logger.setLevel(Level.TRACE);
        Client client = ClientBuilder.newClient().register(new ClientRequestLogger());
        try {
            String target = url + "/oauth2/userinfo";
            client.target(target).request().header("Authorization", "Bearer secret-token").get().close();
            String log = messages(appender);
            // The "\n" after the target makes the match stop at the URL's end, so a longer logged
            // URL wouldn't pass.
            assertTrue(log.contains("GET URL: " + target + "\n"), log);
            assertTrue(log.contains("Authorization : ****\n"), log);
            assertFalse(log.contains("secret-token"), log);

            // Clearing the caught events keeps each check to the messages of its own request.
            appender.list.clear();
            client.property("urlWithParams", target + "?shown=1");
            client.target(target).request().get().close();
            assertTrue(messages(appender).contains("GET URL With Params: " + target + "?shown=1\n"));

            appender.list.clear();
            client.target(url + "/oauth2/token").request().post(Entity.form(new javax.ws.rs.core.Form("a", "b"))).close();
            assertTrue(messages(appender).contains("POST URL: " + url + "/oauth2/token\n"));
        } finally {
            client.close();
            logger.detachAppender(appender);
        }
    }

    private static String messages(ListAppender<ILoggingEvent> appender) {
        List<String> lines = appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // Each message ends with a newline, the last one too: events "a" and "b" give "a\nb\n", so
        // a check ending in "\n" works on the final message as well.
        return String.join("\n", lines) + "\n";
    }
}
