/*
 * Registers, through the service file that AutoService generates, a Keycloak event listener
 * factory that gives each session its own AuraEventListenerProvider; the init, postInit and close
 * hooks do nothing, and the factory keeps no state.
 */
package com.privelor.keycloak.auth;

import com.google.auto.service.AutoService;

import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

@AutoService(EventListenerProviderFactory.class)
public class AuraEventListenerProviderFactory implements EventListenerProviderFactory {

    @Override
    public EventListenerProvider create(KeycloakSession keycloakSession) {
        return new AuraEventListenerProvider(keycloakSession);
    }

    @Override
    public void init(Config.Scope scope) {

    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {

    }

    @Override
    public void close() {

    }

    @Override
    public String getId() {
        // Realms select the listener by this id, so changing it drops the listener from realms set
        // up with the old one.
        return "aura-event-listener";
    }
}
