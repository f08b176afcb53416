/*
 * Adds a Keycloak login step that sends a one-time code through an external HTTP service to a
 * contact attribute of the user, then checks the code the user enters. Both authenticate and
 * action lead into challenge. In live mode with no error to show, challenge looks up the
 * configured OTP item, retries an earlier transaction when a resend was asked for, starts a new
 * send and stores the returned transaction id and retry duration as auth-session notes. It then
 * renders the configured form. action handles resend, cancel and confirm, and confirm passes the
 * stored transaction id and the typed code to the service.
 */
package com.privelor.keycloak.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;

/**
 * Instances keep no flow state in fields. Everything that must survive between the form render and
 * the form post lives in the OTP_TRANSACTION_ID and RETRY_DURATION auth notes.
 */
public class AuraAuthenticator implements Authenticator {
    private static final Logger log = Logger.getLogger(AuraAuthenticator.class);

    private final KeycloakSession session;
    public AuraAuthenticator(KeycloakSession session){
        this.session=session;
    }

    /**
     * Runs on the first entry into the step. It prints the request's cookie names to standard
     * output, then renders the form with no error, so a live-mode visit sends a fresh code.
     * IOException and URISyntaxException from the service calls fail the flow with the
     * internalServerError message key.
     */
    @Override
    public void authenticate(AuthenticationFlowContext context) {
        try {
            HttpRequest request=context.getHttpRequest();
            Map<String, Cookie> cookies = request.getHttpHeaders().getCookies();
            if (cookies != null) {
                // Print the names of the request cookies
                for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
                    Cookie cookie = entry.getValue();
                    System.out.println("Cookie Name: " + cookie.getName());
                }
            }
            challenge(context,null);
        } catch (IOException e) {
            e.printStackTrace();
            context.failure(AuthenticationFlowError.GENERIC_AUTHENTICATION_ERROR, null, null, "internalServerError");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            context.failure(AuthenticationFlowError.GENERIC_AUTHENTICATION_ERROR, null, null, "internalServerError");
        }
    }

    /**
     * A non-null errorMessage skips every service call and only re-renders with that error. action
     * relies on this to report a wrong code without sending a new one. The authenticator config is
     * read without a check, so the execution must have one.
     */
    private void challenge(AuthenticationFlowContext context, FormMessage errorMessage) throws IOException, URISyntaxException {
        LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
        AuthenticatorConfigModel configModel = context.getAuthenticatorConfig();
        Map<String, String> config = configModel.getConfig();
        // A missing key counts as false. parseBoolean is true only for "true" in any case, so a
        // value such as "yes" means live mode.
        boolean isSimulation = Boolean.parseBoolean(config.getOrDefault(Constants.SIMULATION_MODE, "false"));
        log.debugf("SIMULATION MODE  : %s",Boolean.toString(isSimulation));

        if(!isSimulation && errorMessage == null) {
            MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();
            String otpTransactionId = context.getAuthenticationSession().getAuthNote(Constants.OTP_TRANSACTION_ID);
            // A resend needs a non-blank transaction id from an earlier send. Without one, for
            // example after cancel removed the notes, the request falls through to an ordinary
            // fresh send below.
            if (formData.containsKey("resend") && otpTransactionId != null && !otpTransactionId.trim().isEmpty()) {
                log.infof("Starting Generate retryOtpCode retryOtpCode");
                boolean retryOtpCode = retryOtpCode(context, otpTransactionId);
                log.infof("SuccessGenerate retryOtpCode retryOtpCode=%s", retryOtpCode);
                // When the service refuses the retry, the form is shown again with resendCodeBody
                // and the stored retry duration as its argument. The recursive call carries a
                // non-null error, so it skips this block and recursion stops after one level.
                if (!retryOtpCode) {
                    String retryDuration = context.getAuthenticationSession().getAuthNote(Constants.RETRY_DURATION);
                    challenge(context, new FormMessage(null,"resendCodeBody",retryDuration));
                    return;
                }
                // After an accepted retry the old notes are dropped, so the send below stores a
                // fresh transaction id and duration.
                resetSession(context);
            }
            log.debugf("Starting GET OTPITEM");

            // Throws a RuntimeException when no item matches the OTP name or the first match is
            // inactive, so in that case no code is sent.
            OtpItemResponse otpItemResponse = getOtpItem(context);
            log.debugf("Success GET OTPITEM");
            // Kept so that a later refused resend can show this duration in its message;
            // RetryDuration must be non-null here.
            context.getAuthenticationSession().setAuthNote(Constants.RETRY_DURATION, otpItemResponse.RetryDuration.toString());
            UserModel user = context.getUser();
            // The attribute name comes from config, and the factory defaults it to phoneNumber.
            // When the user has no non-blank value, only the contactNumberNotNound error is set,
            // and the form is still rendered below.
            String phoneAttribute = config.get(Constants.CONTACT_ATTRIBUTE_NAME);
            String phoneNumber = user.getFirstAttribute(phoneAttribute);
            if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                sendVerificationCode(context, form, phoneNumber);
            } else {
                form.setErrors(List.of(new FormMessage("contactNumberNotNound")));
            }
        }
        if (errorMessage != null) {
            form.setErrors(List.of(errorMessage));
        }
        // The template name is read from config on every render; the factory's default is
        // login-otp-code-form.ftl.
        String otpForm = context.getAuthenticatorConfig().getConfig().get(Constants.OTP_FORM);
        Response response = form.createForm(otpForm);
        context.challenge(response);

    }
    /**
     * Starts the send and stores the returned transaction id as an auth note. confirmOtpCode and
     * retryOtpCode later put that note into their URL paths.
     */
    private void sendVerificationCode(AuthenticationFlowContext context, LoginFormsProvider form, String phoneNumber) throws IOException, URISyntaxException {
        log.debugf("Starting Generate OTP");

        OtpResponse otpResponse = sendOtpCode(context,phoneNumber);
        log.debugf("Success Generate OTP");

        log.debugf("OTP_TRANSACTION_ID : "+otpResponse.Variables.transactionId);

        context.getAuthenticationSession().setAuthNote(Constants.OTP_TRANSACTION_ID, otpResponse.Variables.transactionId);

    }
    /**
     * Handles the form post. The checks run in this order: resend, then cancel, then confirm. So a
     * post carrying both a code and the resend field is treated as a resend.
     */
    @Override
    public void action(AuthenticationFlowContext context) {
        MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();

        AuthenticatorConfigModel configModel = context.getAuthenticatorConfig();
        Map<String, String> config = configModel.getConfig();
        boolean isSimulation = Boolean.parseBoolean(config.getOrDefault(Constants.SIMULATION_MODE,"false"));
        if(formData.containsKey("resend")) {
            try {
                log.debugf("resend start");
                challenge(context,null);
                log.debugf("resend end");
            } catch (IOException e) {
                e.printStackTrace();
                context.failure(AuthenticationFlowError.GENERIC_AUTHENTICATION_ERROR, null, null, "internalServerError");
            } catch (URISyntaxException e) {
                e.printStackTrace();
                context.failure(AuthenticationFlowError.GENERIC_AUTHENTICATION_ERROR, null, null, "internalServerError");
            }
            return;
        }
        if(formData.containsKey("cancel")) {
            log.infof("cancel start");
            resetSession(context);
            // After the notes are cleared, the whole flow restarts from its first step.
            context.resetFlow();
            return;
        }
        boolean valid = false;
        try {
            log.infof("confirm start");
            // In simulation mode the short-circuit skips confirmOtpCode, so any submitted code,
            // even an empty one, is accepted.
            valid = isSimulation || confirmOtpCode(context);
            log.infof("SuccessGenerate confirmOtpCode valid=%s",Boolean.toString(valid));
        } catch (NumberFormatException e) {
            e.printStackTrace();            valid = false;
        } catch (IOException e) {
            e.printStackTrace();            valid = false;
        } catch (URISyntaxException e) {
            e.printStackTrace();            valid = false;
        }
        if (!valid) {
            // The non-null error passed to challenge means no new code is sent. The stored
            // transaction id stays in place, so the user can try again against the same code.
            context.getEvent().error("invalid_user_credentials");
            try {
                challenge(context, new FormMessage("invalidAccessCodeMessage"));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return;
        }
        // Clearing the notes before success means a later run of this step starts without a stale
        // transaction.
        resetSession(context);

        context.success();
    }

    /**
     * Removes both notes that tie the session to a service transaction; cancel, success and an
     * accepted retry call it.
     */
    private void resetSession(AuthenticationFlowContext context) {
        context.getAuthenticationSession().removeAuthNote(Constants.OTP_TRANSACTION_ID);
        context.getAuthenticationSession().removeAuthNote(Constants.RETRY_DURATION);
    }

    @Override
    public boolean requiresUser() {
        // Must stay true, because challenge and every service call use context.getUser() for the
        // contact attribute and the locale.
        return true;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        // Reports the step as set up for every user, so Keycloak never skips it on that ground. A
        // user without a contact value still reaches the form and sees an error.
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {

    }

    @Override
    public void close() {

    }

    /**
     * POSTs to the create-instance endpoint with a JSON body that names the send-sms-otp-bpm
     * process and passes the phone number and OTP name as variables. It returns the parsed
     * OtpResponse, whose Variables.transactionId the caller stores.
     */
    private OtpResponse sendOtpCode(AuthenticationFlowContext context, String phoneNumber) throws IOException, URISyntaxException {
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        String environmentUrl = config.getConfig().get(Constants.ENVIRONMENT_URL);
        String otpName = config.getConfig().get(Constants.OTP_NAME);
        String accessToken = config.getConfig().get(Constants.ACCESS_TOKEN);
        // Guarantees exactly one slash between the configured base and the path. For example, a
        // base ending in "/api" becomes "/api/" and then ".../api/bpm-service/...". The same step
        // repeats in every service call.
        if (!environmentUrl.endsWith("/")) {
            environmentUrl = environmentUrl + "/";
        }
        URL url = new URI(environmentUrl + "bpm-service/by-bpmn-process-id/create-instance").toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // Accept-Language carries the locale Keycloak resolves for the user, in Locale.toString
        // form such as en or en_US.
        String locale = context.getSession().getContext().resolveLocale(context.getUser()).toString();
        conn.setRequestProperty("Accept-Language", locale);
        // The configured value is sent unchanged as the whole header, so it must include any
        // scheme prefix the service expects.
        conn.setRequestProperty("Authorization", accessToken);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setDoOutput(true);

        // JSON body of the create-instance request
        String jsonInputString = "{\"bpmnProcessId\": \"send-sms-otp-bpm\", \"variables\": {\"phoneNumber\":" + new ObjectMapper().writeValueAsString(phoneNumber) + ", \"otpName\":\"" + otpName + "\"}}";

        log.debugf("execute bpm body "+jsonInputString);

        // The body is written as UTF-8 to match the declared Content-Type charset, and closing the
        // stream completes the request body.
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        // A 200 body is read line by line and joined without newlines, which leaves JSON intact. A
        // 400 body is parsed as AuraErrorResponse, logged and rethrown as a RuntimeException, and
        // any other status also throws.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(response.toString(), OtpResponse.class);
            }
        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            // Read and handle the error response body
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
                ObjectMapper mapper = new ObjectMapper();
                AuraErrorResponse errorResponse = mapper.readValue(reader, AuraErrorResponse.class);
                log.errorf("Error Code: " + errorResponse.getError().getCode() + ", Message: " + errorResponse.getError().getMessage());
                throw new RuntimeException("Error Code: " + errorResponse.getError().getCode() + ", Message: " + errorResponse.getError().getMessage());
            }
        } else {
            log.errorf("Failed to generateOtpCode. HTTP Response Code: " + conn.getResponseCode());
            throw new RuntimeException("Failed to generateOtpCode. HTTP Response Code: " + conn.getResponseCode());
        }
    }

    /**
     * Confirms the typed code with a GET to the stored transaction's confirm endpoint. The code is
     * URL-encoded into the oneTimePassword query; for example, "12 34" becomes "12+34". If no code
     * field was posted, the query carries the text null.
     */
    private boolean confirmOtpCode(AuthenticationFlowContext context) throws IOException, URISyntaxException {
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();
        String environmentUrl = config.getConfig().get(Constants.ENVIRONMENT_URL);
        String accessToken = config.getConfig().get(Constants.ACCESS_TOKEN);
        String otpCode = formData.getFirst(Constants.VERIFICATION_CODE);
        String encodedOtpCode = otpCode == null ? null : URLEncoder.encode(otpCode, StandardCharsets.UTF_8);
        String otpTransactionId = context.getAuthenticationSession().getAuthNote(Constants.OTP_TRANSACTION_ID);
        if (!environmentUrl.endsWith("/")) {
            environmentUrl = environmentUrl + "/";
        }
        URL url = new URI(environmentUrl + "business-core-service/otp-items/by-transaction-id/" + otpTransactionId + "/confirm?oneTimePassword=" + encodedOtpCode).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        String locale = context.getSession().getContext().resolveLocale(context.getUser()).toString();
        conn.setRequestProperty("Accept-Language", locale);
        conn.setRequestProperty("Authorization", accessToken);
        // Only the trimmed first line of a 200 body counts, and only "true" in any case means
        // valid. A 400 is logged and returns false, so action shows an invalid-code form; other
        // statuses throw.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String booleanResponse = reader.readLine().trim();
                return Boolean.parseBoolean(booleanResponse);
            }
        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            // Read and handle the error response body
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
                ObjectMapper mapper = new ObjectMapper();
                AuraErrorResponse errorResponse = mapper.readValue(reader, AuraErrorResponse.class);
                log.errorf("Error Code: " + errorResponse.getError().getCode() + ", Message: " + errorResponse.getError().getMessage());
            }
            return false;
        } else {
            log.errorf("Failed to confirmOtpCode. HTTP Response Code: " + conn.getResponseCode());
            throw new RuntimeException("Failed to confirmOtpCode. HTTP Response Code: " + conn.getResponseCode());
        }
    }

    /**
     * Asks the service to resend for an existing transaction, using the same boolean reading as
     * confirmOtpCode. Unlike confirm, a 400 here throws instead of returning false.
     */
    private boolean retryOtpCode(AuthenticationFlowContext context, String otpTransactionId) throws IOException, URISyntaxException {
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        String environmentUrl = config.getConfig().get(Constants.ENVIRONMENT_URL);
        String accessToken = config.getConfig().get(Constants.ACCESS_TOKEN);
        if (!environmentUrl.endsWith("/")) {
            environmentUrl = environmentUrl + "/";
        }
        URL url = new URI(environmentUrl + "business-core-service/otp-items/by-transaction-id/" + otpTransactionId + "/retry").toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        String locale = context.getSession().getContext().resolveLocale(context.getUser()).toString();
        conn.setRequestProperty("Accept-Language", locale);
        conn.setRequestProperty("Authorization", accessToken);
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String booleanResponse = reader.readLine().trim();
                return Boolean.parseBoolean(booleanResponse);
            }
        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            // Read and handle the error response body
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
                ObjectMapper mapper = new ObjectMapper();
                AuraErrorResponse errorResponse = mapper.readValue(reader, AuraErrorResponse.class);
                log.errorf("Error Code: " + errorResponse.getError().getCode() + ", Message: " + errorResponse.getError().getMessage());
                throw new RuntimeException("Error Code: " + errorResponse.getError().getCode() + ", Message: " + errorResponse.getError().getMessage());
            }
        } else {
            log.errorf("Failed to retryOtpCode. HTTP Response Code: " + conn.getResponseCode());
            throw new RuntimeException("Failed to retryOtpCode. HTTP Response Code: " + conn.getResponseCode());
        }
    }

    /**
     * Finds the OTP item whose name equals the configured OTP name and returns the first match.
     * challenge uses its RetryDuration and requires it to be active.
     */
    private OtpItemResponse getOtpItem(AuthenticationFlowContext context) throws IOException, URISyntaxException {
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        String environmentUrl = config.getConfig().get(Constants.ENVIRONMENT_URL);
        String otpName = config.getConfig().get(Constants.OTP_NAME);
        String accessToken = config.getConfig().get(Constants.ACCESS_TOKEN);
        if (!environmentUrl.endsWith("/")) {
            environmentUrl = environmentUrl + "/";
        }
        // With the default OTP name "OTP", the filter becomes
        // {"expression":"x.Name==name","parameters":{"name":"OTP"}}.
        String originalQuery = "{\"expression\":\"x.Name==name\",\"parameters\":{\"name\":\"" + otpName + "\"}}";
        // Encoding the whole JSON turns braces, quotes and spaces into escapes, so it travels as a
        // single filter value and the URI constructor accepts it.
        String encodedQuery = URLEncoder.encode(originalQuery, StandardCharsets.UTF_8.toString());
        URL url = new URI(environmentUrl + "business-core-service/otp-items?filter=" + encodedQuery).toURL();

        log.debugf("execute url "+url.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        String locale = context.getSession().getContext().resolveLocale(context.getUser()).toString();
        conn.setRequestProperty("Accept-Language", locale);
        conn.setRequestProperty("Authorization", accessToken);
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                ObjectMapper mapper = new ObjectMapper();
                List<OtpItemResponse> otpItemResponseList = mapper.readValue(response.toString(), new TypeReference<List<OtpItemResponse>>() {});
                // An empty list and an inactive first item both end the send with the same
                // "passive" error. Later matches are never looked at.
                if (otpItemResponseList.isEmpty() || !otpItemResponseList.get(0).IsActive) {
                    log.errorf("OtpItem is passive ");
                    throw new RuntimeException("OtpItem is passive");
                }
                return otpItemResponseList.get(0);
            }
        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            // Read and handle the error response body
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
                ObjectMapper mapper = new ObjectMapper();
                AuraErrorResponse errorResponse = mapper.readValue(reader, AuraErrorResponse.class);
                log.errorf("Error Code: " + errorResponse.getError().getCode() + ", Message: " + errorResponse.getError().getMessage());
                throw new RuntimeException("Error Code: " + errorResponse.getError().getCode() + ", Message: " + errorResponse.getError().getMessage());
            }
        } else {
            log.errorf("Failed to getOtpItem. HTTP Response Code: " + conn.getResponseCode());
            throw new RuntimeException("Failed to getOtpItem. HTTP Response Code: " + conn.getResponseCode());
        }
    }


}
