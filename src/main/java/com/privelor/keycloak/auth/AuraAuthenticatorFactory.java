/*
 * Registers the authenticator with Keycloak under the id aura-otp-authenticator. AutoService
 * generates the service-loader entry for AuthenticatorFactory. The factory declares the admin
 * settings that AuraAuthenticator reads by the same Constants keys: simulation flag, contact
 * attribute, form template, access token, OTP name and base URL, plus an OTP type list. create
 * builds a new authenticator for each session, and the lifecycle hooks do nothing.
 */
package com.privelor.keycloak.auth;

import com.google.auto.service.AutoService;

import java.util.Arrays;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

@AutoService(AuthenticatorFactory.class)
public class AuraAuthenticatorFactory implements AuthenticatorFactory {

    @Override
    public String getDisplayType() {
        return "Aura OTP";
    }

    @Override
    public String getReferenceCategory() {
        return null;
    }

    @Override
    public boolean isConfigurable() {
        // true makes the admin console offer the settings below. The authenticator needs them,
        // since it reads the config without a null check.
        return true;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    @Override
    public boolean isUserSetupAllowed() {
        return true;
    }

    @Override
    public String getHelpText() {
        return "Aura otp authenticator.";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        ProviderConfigProperty behaviourProperty = new ProviderConfigProperty();
        behaviourProperty.setName(Constants.OTP_TYPE);
        behaviourProperty.setLabel(Constants.OTP_TYPE);
        behaviourProperty.setHelpText(Constants.OTP_TYPE);
        behaviourProperty.setType(ProviderConfigProperty.LIST_TYPE);
        behaviourProperty.setDefaultValue(OtpType.Sms);
        behaviourProperty.setOptions(Arrays.asList(OtpType.Sms, OtpType.EMail));
        // Simulation defaults to true, so a new execution sends nothing and accepts any code until
        // it is switched off. The access token defaults to an empty string.
        return List.of(new ProviderConfigProperty(Constants.SIMULATION_MODE,"Simulation mode", "In simulation mode, the SMS/Email won't be sent, but printed to the server logs",ProviderConfigProperty.BOOLEAN_TYPE, true),
                new ProviderConfigProperty(Constants.CONTACT_ATTRIBUTE_NAME,Constants.CONTACT_ATTRIBUTE_NAME, Constants.CONTACT_ATTRIBUTE_NAME,ProviderConfigProperty.STRING_TYPE,"phoneNumber"),
                new ProviderConfigProperty(Constants.OTP_FORM,Constants.OTP_FORM, Constants.OTP_NAME,ProviderConfigProperty.STRING_TYPE,"login-otp-code-form.ftl"),
                new ProviderConfigProperty(Constants.ACCESS_TOKEN,Constants.ACCESS_TOKEN, Constants.ACCESS_TOKEN,ProviderConfigProperty.STRING_TYPE,""),
                new ProviderConfigProperty(Constants.OTP_NAME,Constants.OTP_NAME, Constants.OTP_NAME,ProviderConfigProperty.STRING_TYPE,"OTP"),
                new ProviderConfigProperty(Constants.ENVIRONMENT_URL,Constants.ENVIRONMENT_URL, Constants.ENVIRONMENT_URL,ProviderConfigProperty.STRING_TYPE,"https://apigateway.example"),behaviourProperty);

    }

    @Override
    public void close() {

    }

    @Override
    public Authenticator create(KeycloakSession keycloakSession) {
        // Returns a new instance for every call, bound to the given session.
        return new AuraAuthenticator(keycloakSession);
    }

    @Override
    public void init(Config.Scope scope) {

    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {

    }
    @Override
    public String getId() {
        // Flow executions refer to the authenticator by this id, so changing it breaks their link
        // to this provider.
        return "aura-otp-authenticator";
    }
}
