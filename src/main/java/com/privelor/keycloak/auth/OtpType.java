/*
 * Holds the two OTP type strings "Sms" and "EMail" as static fields on a class whose constructor
 * always throws.
 */
package com.privelor.keycloak.auth;

public final class OtpType {
    
    private OtpType() {
        // Private constructor to prevent instantiation
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static String Sms = "Sms";
    public static String EMail = "EMail";
}
