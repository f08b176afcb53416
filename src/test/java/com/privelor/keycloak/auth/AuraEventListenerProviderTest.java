/*
 * Checks that the listener built by AuraEventListenerProviderFactory logs one message per user
 * event, caught by a java.util.logging handler: fixed texts for LOGIN and LOGIN_ERROR, and for
 * other types a fallback that names the type.
 */
package com.privelor.keycloak.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventType;
import org.keycloak.models.KeycloakSession;

class AuraEventListenerProviderTest {

    @Test
    void logsOneLinePerUserEvent() {
        List<String> lines = new ArrayList<>();
        // Looked up by the provider's class name, so the handler sees records logged under that
        // name.
        Logger logger = Logger.getLogger(AuraEventListenerProvider.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // getMessage is the raw message before formatting, so parameters in the log call
                // would show as placeholders here.
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            EventListenerProvider listener = new AuraEventListenerProviderFactory().create(mock(KeycloakSession.class));
            for (EventType type : List.of(EventType.LOGIN, EventType.LOGIN_ERROR, EventType.UPDATE_CREDENTIAL)) {
                Event event = new Event();
                event.setType(type);
                listener.onEvent(event);
            }
        } finally {
            // Removed in finally because the logger is shared across the JVM and a leftover
            // handler would keep collecting in later tests.
            logger.removeHandler(handler);
        }
        // One message per event, in the order the events were sent.
        assertEquals(List.of("User logged in", "Login error occurred", "Unknown event type: UPDATE_CREDENTIAL"), lines);
    }
}
