package com.privelor.keycloak.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedHashMap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.Authenticator;
import org.keycloak.events.EventBuilder;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;

/**
 * Runs AuraAuthenticator, as AuraAuthenticatorFactory creates it, against a loopback HTTP server
 * that plays the Aura API: each answer is keyed by the last segment of the called path.
 */
class AuraAuthenticatorTest {

    private final Map<String, String[]> answers = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> config = new HashMap<>();
    private final Map<String, String> notes = new HashMap<>();
    private final MultivaluedHashMap<String, String> formData = new MultivaluedHashMap<>();
    private final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
    private final LoginFormsProvider form = mock(LoginFormsProvider.class);
    private final UserModel user = mock(UserModel.class);
    private final EventBuilder event = mock(EventBuilder.class);
    private HttpServer server;
    private Authenticator authenticator;

    @BeforeEach
    void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] answer = answers.getOrDefault(path.substring(path.lastIndexOf('/') + 1), new String[] {"404", "{}"});
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        config.put(Constants.SIMULATION_MODE, "false");
        config.put(Constants.ENVIRONMENT_URL, "http://localhost:" + server.getAddress().getPort());
        config.put(Constants.ACCESS_TOKEN, "token");
        config.put(Constants.OTP_NAME, "OTP");
        config.put(Constants.OTP_FORM, "login-otp-code-form.ftl");
        config.put(Constants.CONTACT_ATTRIBUTE_NAME, "phoneNumber");
        AuthenticatorConfigModel configModel = new AuthenticatorConfigModel();
        configModel.setConfig(config);
        when(context.getAuthenticatorConfig()).thenReturn(configModel);
        when(context.getExecution()).thenReturn(new AuthenticationExecutionModel());
        when(context.form()).thenReturn(form);
        when(form.setExecution(any())).thenReturn(form);

        HttpRequest request = mock(HttpRequest.class);
        when(request.getHttpHeaders()).thenReturn(mock(HttpHeaders.class));
        when(request.getDecodedFormParameters()).thenReturn(formData);
        when(context.getHttpRequest()).thenReturn(request);

        AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
        when(authSession.getAuthNote(anyString())).thenAnswer(i -> notes.get(i.getArgument(0)));
        doAnswer(i -> notes.put(i.getArgument(0), i.getArgument(1))).when(authSession).setAuthNote(anyString(), anyString());
        doAnswer(i -> notes.remove(i.getArgument(0))).when(authSession).removeAuthNote(anyString());
        when(context.getAuthenticationSession()).thenReturn(authSession);

        KeycloakSession session = mock(KeycloakSession.class, org.mockito.Mockito.RETURNS_DEEP_STUBS);
        when(session.getContext().resolveLocale(any())).thenReturn(Locale.ENGLISH);
        when(context.getSession()).thenReturn(session);
        when(user.getFirstAttribute("phoneNumber")).thenReturn("+15550100");
        when(context.getUser()).thenReturn(user);
        when(context.getEvent()).thenReturn(event);

        authenticator = new AuraAuthenticatorFactory().create(session);
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    @Test
    void errorBodyOfBadRequestIsReported() {
        answers.put("confirm", new String[] {"200", "false"});
        answers.put("otp-items", new String[] {"200", "[{\"name\":\"OTP\",\"retryDuration\":60,\"isActive\":true}]"});
        answers.put("create-instance", new String[] {"400", "{\"error\":{\"code\":\"E42\",\"message\":\"No such number\"}}"});
        formData.putSingle(Constants.VERIFICATION_CODE, "123456");

        RuntimeException e = assertThrows(RuntimeException.class, () -> authenticator.action(context));

        assertEquals("Error Code: E42, Message: No such number", e.getMessage());
    }
}
