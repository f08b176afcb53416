/*
 * Carries the transactionId that Jackson binds by field name from an OtpResponse's variables.
 */
package com.privelor.keycloak.auth;

public class OtpVariable {
    public String transactionId;
}
