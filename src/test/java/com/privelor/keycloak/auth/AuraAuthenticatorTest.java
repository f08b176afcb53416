/*
 * Drives the OTP authenticator through authenticate and action calls against a loopback server
 * that replays canned answers. Each test checks the requests sent, the auth notes kept and the
 * calls made on the Keycloak context. The server records every request, in order, as method, URI
 * and body. The mocked context, form, auth session and user are backed by the test's own maps, so
 * setting answers, config or notes before a call changes what the authenticator sees. Tests call
 * authenticate first, which stores the transaction id and retry duration as notes, and then submit
 * form data through action.
 */
package com.privelor.keycloak.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.events.EventBuilder;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.mockito.ArgumentCaptor;

/**
 * Runs AuraAuthenticator, as AuraAuthenticatorFactory creates it, against a loopback HTTP server
 * that plays the Aura API: each answer is keyed by the last segment of the called path.
 */
class AuraAuthenticatorTest {

    /**
     * Each value is a two-element array of HTTP status and body, keyed by last path segment;
     * calling answer again for a segment replaces its reply, as the retry and confirm steps do
     * mid-test.
     */
    private final Map<String, String[]> answers = new HashMap<>();
    /**
     * Tests index this list directly, so in a normal sign-in entry 0 is the otp-items lookup,
     * entry 1 is create-instance and entry 2 is the confirm.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Tests change keys here after setUp, such as simulation mode or the URL, and expect the next
     * call to see the new value.
     */
    private final Map<String, String> config = new HashMap<>();
    /**
     * Lets tests read what the authenticator stored and assert it is empty after success or
     * cancel.
     */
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
        // Port 0 asks the system for a free port, which is read back below to build the
        // environment URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read before replying so it can be recorded; checks on the
            // create-instance payload search this text.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // getPath excludes the query, so "/business-core-service/otp-items?filter=..." keys to
            // "otp-items" and ".../by-transaction-id/t1/confirm" keys to "confirm"; an unset
            // segment gets 404 with "{}".
            String[] answer = answers.getOrDefault(path.substring(path.lastIndexOf('/') + 1), new String[] {"404", "{}"});
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // Passes the exact byte count; an empty body such as the 401 case gives 0, which
            // HttpServer treats as a chunked reply of unknown length.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        config.put(Constants.SIMULATION_MODE, "false");
        // The port is only known once the server is bound, so the URL is set after start.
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
        // Returning the same mock lets a chain such as setExecution(...).createForm(...) reach the
        // form that the verify calls check.
        when(form.setExecution(any())).thenReturn(form);

        HttpRequest request = mock(HttpRequest.class);
        when(request.getHttpHeaders()).thenReturn(mock(HttpHeaders.class));
        when(request.getDecodedFormParameters()).thenReturn(formData);
        when(context.getHttpRequest()).thenReturn(request);

        AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
        // Auth notes live in the notes map: get reads it, set and remove change it, so values
        // carry from authenticate to later action calls as in one auth session.
        when(authSession.getAuthNote(anyString())).thenAnswer(i -> notes.get(i.getArgument(0)));
        doAnswer(i -> notes.put(i.getArgument(0), i.getArgument(1))).when(authSession).setAuthNote(anyString(), anyString());
        doAnswer(i -> notes.remove(i.getArgument(0))).when(authSession).removeAuthNote(anyString());
        when(context.getAuthenticationSession()).thenReturn(authSession);

        // Deep stubs make every chained getter return a mock, so the nested locale lookup can be
        // stubbed in one line.
        KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
        when(session.getContext().resolveLocale(any())).thenReturn(Locale.ENGLISH);
        when(context.getSession()).thenReturn(session);
        // The number the code is sent to, looked up by the attribute name set as
        // CONTACT_ATTRIBUTE_NAME above.
        when(user.getFirstAttribute("phoneNumber")).thenReturn("+15550100");
        when(context.getUser()).thenReturn(user);
        when(context.getEvent()).thenReturn(event);

        authenticator = new AuraAuthenticatorFactory().create(session);
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    /**
     * One active item named like OTP_NAME; its retryDuration 60 is what the tests expect in the
     * RETRY_DURATION note and in the resend wait message.
     */
    private static final String ACTIVE_ITEM = "[{\"name\":\"OTP\",\"retryDuration\":60,\"validityDuration\":120,\"isActive\":true}]";

    private void answer(String segment, String status, String body) {
        answers.put(segment, new String[] {status, body});
    }

    /**
     * Sets up a full send: the lookup returns the active item and create-instance returns the
     * given id inside variables, from where it ends up as the transaction note.
     */
    private void sendsTransaction(String transactionId) {
        answer("otp-items", "200", ACTIVE_ITEM);
        answer("create-instance", "200", "{\"bpmnProcessId\":\"send-sms-otp-bpm\",\"variables\":{\"transactionId\":\"" + transactionId + "\"}}");
    }

    /**
     * Matches the text anywhere in method, URI or body, so calls("confirm") counts every confirm
     * request, whatever the transaction id.
     */
    private long calls(String segment) {
        return requests.stream().filter(r -> r.contains(segment)).count();
    }

    /**
     * getValue gives the list from the most recent setErrors call, and verify fails the test if
     * setErrors was never called.
     */
    private FormMessage shownError() {
        ArgumentCaptor<List<FormMessage>> errors = ArgumentCaptor.captor();
        verify(form, atLeastOnce()).setErrors(errors.capture());
        return errors.getValue().get(0);
    }

    /**
     * The single field name picks what the action does in these tests: "resend", "cancel" or the
     * verification code key with the typed code.
     */
    private void submit(String field, String value) {
        formData.clear();
        formData.putSingle(field, value);
        authenticator.action(context);
    }

    @Test
    void smsCodeSignsIn() {
        sendsTransaction("t1");
        authenticator.authenticate(context);

        assertEquals(1, calls("create-instance"));
        assertTrue(requests.get(0).startsWith("GET /business-core-service/otp-items?filter="), requests.get(0));
        // Compares the exact text of the create-instance body, so a change in field order or
        // spacing fails here.
        assertTrue(requests.get(1).contains("\"phoneNumber\":\"+15550100\", \"otpName\":\"OTP\""), requests.get(1));
        assertEquals("t1", notes.get(Constants.OTP_TRANSACTION_ID));
        assertEquals("60", notes.get(Constants.RETRY_DURATION));
        verify(form).createForm("login-otp-code-form.ftl");
        verify(context).challenge(any());

        answer("confirm", "200", "true");
        submit(Constants.VERIFICATION_CODE, "123456");

        // The confirm uses the stored t1 in the path and the typed code as a query parameter.
        assertTrue(requests.get(2).startsWith("GET /business-core-service/otp-items/by-transaction-id/t1/confirm?oneTimePassword=123456"), requests.get(2));
        verify(context).success();
        // Success leaves no auth notes behind.
        assertTrue(notes.isEmpty());
    }

    @Test
    void wrongCodeShowsInvalidMessageAndSendsNoCode() {
        sendsTransaction("t1");
        authenticator.authenticate(context);
        answer("confirm", "200", "false");
        submit(Constants.VERIFICATION_CODE, "000000");

        assertEquals("invalidAccessCodeMessage", shownError().getMessage());
        verify(event).error("invalid_user_credentials");

        // A 400 error body on confirm gives the same invalid-code message as a plain false, not an
        // exception.
        answer("confirm", "400", "{\"error\":{\"code\":\"E1\",\"message\":\"Unknown transaction\"}}");
        submit(Constants.VERIFICATION_CODE, "000000");

        assertEquals("invalidAccessCodeMessage", shownError().getMessage());
        // Neither failed confirm triggers a new send.
        assertEquals(1, calls("create-instance"));
        verify(context, never()).success();
    }

    @Test
    void resendWaitsForRetryDurationThenSendsNewCode() {
        sendsTransaction("t1");
        authenticator.authenticate(context);
        answer("retry", "200", "false");
        // With retry answering false the resend is refused: the message carries the stored 60 as
        // its only parameter and no new code goes out.
        submit("resend", "");

        FormMessage wait = shownError();
        assertEquals("resendCodeBody", wait.getMessage());
        assertArrayEquals(new Object[] {"60"}, wait.getParameters());
        assertEquals(1, calls("create-instance"));

        answer("retry", "200", "true");
        // Once retry answers true, the new send yields t2, which replaces t1 in the notes and is
        // used by the next confirm.
        sendsTransaction("t2");
        submit("resend", "");

        assertEquals(2, calls("create-instance"));
        assertEquals("t2", notes.get(Constants.OTP_TRANSACTION_ID));

        answer("confirm", "200", "true");
        submit(Constants.VERIFICATION_CODE, "654321");

        assertTrue(requests.get(requests.size() - 1).contains("/t2/confirm?oneTimePassword=654321"));
        verify(context).success();
    }

    @Test
    void cancelRestartsFlowAndClearsTransaction() {
        sendsTransaction("t1");
        authenticator.authenticate(context);
        // Cancel must reset the flow and drop every note, so a restarted flow cannot confirm
        // against t1.
        submit("cancel", "");

        verify(context).resetFlow();
        assertTrue(notes.isEmpty());
    }

    @Test
    void simulationSendsNothingAndAcceptsAnyCode() {
        // Changed after the authenticator was built; the test relies on the config being read at
        // call time.
        config.put(Constants.SIMULATION_MODE, "true");
        authenticator.authenticate(context);
        submit(Constants.VERIFICATION_CODE, "anything");

        // Not even the item lookup reaches the server, and the made-up code still succeeds.
        assertTrue(requests.isEmpty());
        verify(context).success();
    }

    @Test
    void noPhoneNumberShowsMessageAndSendsNoCode() {
        sendsTransaction("t1");
        // A number made only of spaces counts as missing.
        when(user.getFirstAttribute("phoneNumber")).thenReturn(" ");
        authenticator.authenticate(context);

        // The key is compared exactly as spelled, so it must match the key the authenticator uses.
        assertEquals("contactNumberNotNound", shownError().getMessage());
        assertEquals(0, calls("create-instance"));
        // The code form is still shown, carrying the error, though nothing was sent.
        verify(form).createForm("login-otp-code-form.ftl");
    }

    @Test
    void missingOrPassiveOtpItemStopsLogin() {
        // An empty list and an item without isActive both give the same passive error.
        for (String items : List.of("[]", "[{\"name\":\"OTP\",\"retryDuration\":60}]")) {
            answer("otp-items", "200", items);
            RuntimeException e = assertThrows(RuntimeException.class, () -> authenticator.authenticate(context));
            assertEquals("OtpItem is passive", e.getMessage());
        }
        // A non-200 status on the lookup throws with the status in the message instead.
        answer("otp-items", "401", "");
        RuntimeException e = assertThrows(RuntimeException.class, () -> authenticator.authenticate(context));
        assertEquals("Failed to getOtpItem. HTTP Response Code: 401", e.getMessage());
        // None of these cases gets as far as sending a code.
        assertEquals(0, calls("create-instance"));
    }

    @Test
    void errorBodyOfBadRequestIsReported() {
        answer("otp-items", "200", ACTIVE_ITEM);
        answer("create-instance", "400", "{\"error\":{\"code\":\"E42\",\"message\":\"No such number\"}}");

        // A 400 from create-instance is not swallowed: authenticate throws with the code and
        // message parsed from the body.
        RuntimeException e = assertThrows(RuntimeException.class, () -> authenticator.authenticate(context));

        assertEquals("Error Code: E42, Message: No such number", e.getMessage());
    }

    @Test
    void unreachableAuraApiFailsTheStepAndLeavesCertificateChecksOn() {
        sendsTransaction("t1");
        authenticator.authenticate(context);
        // Kept before stopping so the same host and port can be reused as an https URL below.
        String down = "localhost:" + server.getAddress().getPort();
        // With the server gone the resend cannot connect; the step must fail with
        // internalServerError rather than throw.
        server.stop(0);
        submit("resend", "");

        verify(context).failure(AuthenticationFlowError.GENERIC_AUTHENTICATION_ERROR, null, null, "internalServerError");

        // Captures the JVM-wide HTTPS defaults so the checks below prove a failed https call
        // leaves them the same objects.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        config.put(Constants.ENVIRONMENT_URL, "https://" + down);
        // The https call to the closed port fails the same way, now from authenticate, bringing
        // the failure count to two.
        authenticator.authenticate(context);

        verify(context, times(2)).failure(AuthenticationFlowError.GENERIC_AUTHENTICATION_ERROR, null, null, "internalServerError");
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(socketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
