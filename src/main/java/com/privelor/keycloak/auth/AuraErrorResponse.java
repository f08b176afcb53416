/*
 * Maps the JSON error body of a failed API call onto two nested objects; Jackson fills the private
 * fields by their @JsonProperty names, and callers read them through the getters.
 */
package com.privelor.keycloak.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the Aura API's 400 answers: {"error":{"code":"...","message":"..."}}.
 */
public class AuraErrorResponse {

    /**
     * Stays null when the body has no "error" key, so check getError before reading code or
     * message.
     */
    @JsonProperty("error")
    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {

        @JsonProperty("code")
        private String code;
        @JsonProperty("message")
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
