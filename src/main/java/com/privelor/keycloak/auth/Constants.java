/*
 * Gathers shared string keys and labels as static fields on a holder class that cannot be
 * instantiated. Only VERIFICATION_CODE is final; the rest are plain static Strings.
 */
package com.privelor.keycloak.auth;

public final class Constants {

    /**
     * Throwing, and not only being private, also stops instantiation through reflection.
     */
    private Constants() {
        // Private constructor to prevent instantiation
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static String SIMULATION_MODE = "Simulation";
    public static String OTP_TYPE = "OTP Type";
    public static final String VERIFICATION_CODE = "verificationCode";
    public static String OTP_NAME = "OTP Name";
    public static String OTP_FORM = "OTP Form";
    public static String CONTACT_ATTRIBUTE_NAME = "Contact Attribute Name";
    public static String ENVIRONMENT_URL = "Environment Url";
    public static String OTP_TRANSACTION_ID = "OtpTransactionId";
    public static String RETRY_DURATION = "RetryDuration";
    public static String ACCESS_TOKEN = "Access Token";
}
