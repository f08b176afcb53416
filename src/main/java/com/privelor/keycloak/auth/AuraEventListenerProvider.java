/*
 * Writes one log line for each Keycloak user event, picking a fixed message from the event's type,
 * and lets admin events pass without output. Keycloak calls onEvent for each user event. The
 * method reads only the type and looks it up in a single switch. Every listed type logs at INFO,
 * including the _ERROR variants, and any other type logs at WARN. No state is shared between
 * calls: the constructor keeps nothing and close does nothing, so calling order affects only the
 * order of log lines.
 */
package com.privelor.keycloak.auth;

import org.jboss.logging.Logger;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.models.KeycloakSession;

/**
 * Implements both onEvent callbacks and close of EventListenerProvider; only the user-event
 * callback produces output.
 */
public class AuraEventListenerProvider implements EventListenerProvider {

    /**
     * One static logger named after this class serves all instances, so filtering these messages
     * in the server's log configuration uses this class's fully qualified name as the category.
     */
    private static final Logger log = Logger.getLogger(AuraEventListenerProvider.class);
    
    /**
     * The session is neither stored nor used. Because the provider has no fields besides the
     * static logger, any number of instances can log without coordinating.
     */
    public AuraEventListenerProvider(KeycloakSession session) {
    }

    /**
     * Maps the event type to a fixed message. For example, a LOGIN_ERROR event skips the LOGIN
     * label, matches the next one, logs "Login error occurred" at INFO and leaves the switch.
     */
    @Override
    public void onEvent(Event event) {
        // Only the type is read; the user, client, realm and details the event carries never reach
        // the log, so two different users' logins produce identical lines.
        EventType eventType = event.getType();
        // A switch on an enum throws NullPointerException when the value is null, so an event with
        // no type fails here instead of reaching default. Every case label must be a constant of
        // the EventType enum the build compiles against, or the class does not compile.
        switch (eventType) {
            // Cases come in pairs: the operation first, then its _ERROR counterpart. Both halves
            // log at INFO, so a failure can be told from a success in the log only by the "error
            // occurred" wording, not by the level.
            case LOGIN:
                log.info("User logged in");
                // Each break stops fall-through; without it, a LOGIN event would also print the
                // next case's "Login error occurred" line.
                break;
            case LOGIN_ERROR:
                log.info("Login error occurred");
                break;
            // Case order only affects readability: an enum switch jumps straight to the matching
            // label, so moving pairs around does not change which message is logged.
            case REGISTER:
                log.info("User registered");
                break;
            case REGISTER_ERROR:
                log.info("Registration error occurred");
                break;
            case LOGOUT:
                log.info("User logged out");
                break;
            case LOGOUT_ERROR:
                log.info("Logout error occurred");
                break;
            case CODE_TO_TOKEN:
                log.info("Code to token exchange");
                break;
            case CODE_TO_TOKEN_ERROR:
                log.info("Code to token exchange error occurred");
                break;
            case CLIENT_LOGIN:
                log.info("Client logged in");
                break;
            case CLIENT_LOGIN_ERROR:
                log.info("Client login error occurred");
                break;
            case REFRESH_TOKEN:
                log.info("Token refreshed");
                break;
            case REFRESH_TOKEN_ERROR:
                log.info("Token refresh error occurred");
                break;
            case VALIDATE_ACCESS_TOKEN:
                log.info("Access token validated");
                break;
            case VALIDATE_ACCESS_TOKEN_ERROR:
                log.info("Access token validation error occurred");
                break;
            case INTROSPECT_TOKEN:
                log.info("Token introspected");
                break;
            case INTROSPECT_TOKEN_ERROR:
                log.info("Token introspection error occurred");
                break;
            case FEDERATED_IDENTITY_LINK:
                log.info("Federated identity linked");
                break;
            case FEDERATED_IDENTITY_LINK_ERROR:
                log.info("Federated identity link error occurred");
                break;
            case REMOVE_FEDERATED_IDENTITY:
                log.info("Federated identity removed");
                break;
            case REMOVE_FEDERATED_IDENTITY_ERROR:
                log.info("Federated identity removal error occurred");
                break;
            case UPDATE_EMAIL:
                log.info("Email updated");
                break;
            case UPDATE_EMAIL_ERROR:
                log.info("Email update error occurred");
                break;
            case UPDATE_PROFILE:
                log.info("Profile updated");
                break;
            case UPDATE_PROFILE_ERROR:
                log.info("Profile update error occurred");
                break;
            case UPDATE_PASSWORD:
                log.info("Password updated");
                break;
            case UPDATE_PASSWORD_ERROR:
                log.info("Password update error occurred");
                break;
            case UPDATE_TOTP:
                log.info("TOTP updated");
                break;
            case UPDATE_TOTP_ERROR:
                log.info("TOTP update error occurred");
                break;
            case VERIFY_EMAIL:
                log.info("Email verified");
                break;
            case VERIFY_EMAIL_ERROR:
                log.info("Email verification error occurred");
                break;
            case VERIFY_PROFILE:
                log.info("Profile verified");
                break;
            case VERIFY_PROFILE_ERROR:
                log.info("Profile verification error occurred");
                break;
            case REMOVE_TOTP:
                log.info("TOTP removed");
                break;
            case REMOVE_TOTP_ERROR:
                log.info("TOTP removal error occurred");
                break;
            case GRANT_CONSENT:
                log.info("Consent granted");
                break;
            case GRANT_CONSENT_ERROR:
                log.info("Consent grant error occurred");
                break;
            case UPDATE_CONSENT:
                log.info("Consent updated");
                break;
            case UPDATE_CONSENT_ERROR:
                log.info("Consent update error occurred");
                break;
            case REVOKE_GRANT:
                log.info("Grant revoked");
                break;
            case REVOKE_GRANT_ERROR:
                log.info("Grant revocation error occurred");
                break;
            case SEND_VERIFY_EMAIL:
                log.info("Verification email sent");
                break;
            case SEND_VERIFY_EMAIL_ERROR:
                log.info("Verification email sending error occurred");
                break;
            case SEND_RESET_PASSWORD:
                log.info("Password reset email sent");
                break;
            case SEND_RESET_PASSWORD_ERROR:
                log.info("Password reset email sending error occurred");
                break;
            case SEND_IDENTITY_PROVIDER_LINK:
                log.info("Identity provider link sent");
                break;
            case SEND_IDENTITY_PROVIDER_LINK_ERROR:
                log.info("Identity provider link sending error occurred");
                break;
            case RESET_PASSWORD:
                log.info("Password reset");
                break;
            case RESET_PASSWORD_ERROR:
                log.info("Password reset error occurred");
                break;
            case RESTART_AUTHENTICATION:
                log.info("Authentication restarted");
                break;
            case RESTART_AUTHENTICATION_ERROR:
                log.info("Authentication restart error occurred");
                break;
            // INVALID_SIGNATURE and INVALID_SIGNATURE_ERROR have distinct texts even though both
            // describe a signature problem, so log searches can tell which of the two types
            // arrived.
            case INVALID_SIGNATURE:
                log.info("Invalid signature");
                break;
            case INVALID_SIGNATURE_ERROR:
                log.info("Invalid signature error occurred");
                break;
            case REGISTER_NODE:
                log.info("Node registered");
                break;
            case REGISTER_NODE_ERROR:
                log.info("Node registration error occurred");
                break;
            case UNREGISTER_NODE:
                log.info("Node unregistered");
                break;
            case UNREGISTER_NODE_ERROR:
                log.info("Node unregistration error occurred");
                break;
            case USER_INFO_REQUEST:
                log.info("User info request");
                break;
            case USER_INFO_REQUEST_ERROR:
                log.info("User info request error occurred");
                break;
            case IDENTITY_PROVIDER_LINK_ACCOUNT:
                log.info("Identity provider account linked");
                break;
            case IDENTITY_PROVIDER_LINK_ACCOUNT_ERROR:
                log.info("Identity provider account link error occurred");
                break;
            case IDENTITY_PROVIDER_LOGIN:
                log.info("Identity provider login");
                break;
            case IDENTITY_PROVIDER_LOGIN_ERROR:
                log.info("Identity provider login error occurred");
                break;
            case IDENTITY_PROVIDER_FIRST_LOGIN:
                log.info("Identity provider first login");
                break;
            case IDENTITY_PROVIDER_FIRST_LOGIN_ERROR:
                log.info("Identity provider first login error occurred");
                break;
            case IDENTITY_PROVIDER_POST_LOGIN:
                log.info("Identity provider post login");
                break;
            case IDENTITY_PROVIDER_POST_LOGIN_ERROR:
                log.info("Identity provider post login error occurred");
                break;
            case IDENTITY_PROVIDER_RESPONSE:
                log.info("Identity provider response");
                break;
            case IDENTITY_PROVIDER_RESPONSE_ERROR:
                log.info("Identity provider response error occurred");
                break;
            case IDENTITY_PROVIDER_RETRIEVE_TOKEN:
                log.info("Identity provider token retrieved");
                break;
            case IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR:
                log.info("Identity provider token retrieval error occurred");
                break;
            // Impersonation logs the same neutral kind of INFO line as any other success; neither
            // the acting user nor the target user appears in it.
            case IMPERSONATE:
                log.info("User impersonated");
                break;
            case IMPERSONATE_ERROR:
                log.info("User impersonation error occurred");
                break;
            case CUSTOM_REQUIRED_ACTION:
                log.info("Custom required action");
                break;
            case CUSTOM_REQUIRED_ACTION_ERROR:
                log.info("Custom required action error occurred");
                break;
            case EXECUTE_ACTIONS:
                log.info("Actions executed");
                break;
            case EXECUTE_ACTIONS_ERROR:
                log.info("Actions execution error occurred");
                break;
            case EXECUTE_ACTION_TOKEN:
                log.info("Action token executed");
                break;
            case EXECUTE_ACTION_TOKEN_ERROR:
                log.info("Action token execution error occurred");
                break;
            case CLIENT_INFO:
                log.info("Client info");
                break;
            case CLIENT_INFO_ERROR:
                log.info("Client info error occurred");
                break;
            case CLIENT_REGISTER:
                log.info("Client registered");
                break;
            case CLIENT_REGISTER_ERROR:
                log.info("Client registration error occurred");
                break;
            case CLIENT_UPDATE:
                log.info("Client updated");
                break;
            case CLIENT_UPDATE_ERROR:
                log.info("Client update error occurred");
                break;
            case CLIENT_DELETE:
                log.info("Client deleted");
                break;
            case CLIENT_DELETE_ERROR:
                log.info("Client deletion error occurred");
                break;
            case CLIENT_INITIATED_ACCOUNT_LINKING:
                log.info("Client initiated account linking");
                break;
            case CLIENT_INITIATED_ACCOUNT_LINKING_ERROR:
                log.info("Client initiated account linking error occurred");
                break;
            case TOKEN_EXCHANGE:
                log.info("Token exchanged");
                break;
            case TOKEN_EXCHANGE_ERROR:
                log.info("Token exchange error occurred");
                break;
            case OAUTH2_DEVICE_AUTH:
                log.info("OAuth2 device authentication");
                break;
            case OAUTH2_DEVICE_AUTH_ERROR:
                log.info("OAuth2 device authentication error occurred");
                break;
            case OAUTH2_DEVICE_VERIFY_USER_CODE:
                log.info("OAuth2 device user code verified");
                break;
            case OAUTH2_DEVICE_VERIFY_USER_CODE_ERROR:
                log.info("OAuth2 device user code verification error occurred");
                break;
            case OAUTH2_DEVICE_CODE_TO_TOKEN:
                log.info("OAuth2 device code to token");
                break;
            case OAUTH2_DEVICE_CODE_TO_TOKEN_ERROR:
                log.info("OAuth2 device code to token error occurred");
                break;
            case AUTHREQID_TO_TOKEN:
                log.info("Auth request ID to token");
                break;
            case AUTHREQID_TO_TOKEN_ERROR:
                log.info("Auth request ID to token error occurred");
                break;
            case PERMISSION_TOKEN:
                log.info("Permission token");
                break;
            case PERMISSION_TOKEN_ERROR:
                log.info("Permission token error occurred");
                break;
            case DELETE_ACCOUNT:
                log.info("Account deleted");
                break;
            case DELETE_ACCOUNT_ERROR:
                log.info("Account deletion error occurred");
                break;
            // This is the last listed pair. A type added to the list needs its own case before
            // default, or it falls into the WARN branch.
            case PUSHED_AUTHORIZATION_REQUEST:
                log.info("Pushed authorization request");
                break;
            case PUSHED_AUTHORIZATION_REQUEST_ERROR:
                log.info("Pushed authorization request error occurred");
                break;
            // Reached for any EventType constant without a case above. The type's toString value
            // is appended to the message, so the unmatched type is visible in the WARN line.
            default:
                log.warn("Unknown event type: " + eventType);
                break;
        }
    }

    /**
     * Admin events produce no log output, whatever the value of includeRepresentation.
     */
    @Override
    public void onEvent(AdminEvent event, boolean includeRepresentation) {
        
    }

    /**
     * There is nothing to release: the provider holds no resources of its own, and the static
     * logger outlives every instance.
     */
    @Override
    public void close() {
        
    }

}
