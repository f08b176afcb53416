/*
 * Binds one OTP item from JSON through Jackson, matching camelCase property names to capitalized
 * fields. Missing durations stay null, while a missing isActive becomes false.
 */
package com.privelor.keycloak.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class OtpItemResponse {

    @JsonProperty("id")
    public UUID Id;
    @JsonProperty("keyFormatId")
    public UUID KeyFormatId;
    @JsonProperty("name")
    public String Name;
    @JsonProperty("retryDuration")
    public Integer RetryDuration;
    @JsonProperty("validityDuration")
    public Integer ValidityDuration;
    @JsonProperty("isActive")
    public boolean IsActive;    
}
