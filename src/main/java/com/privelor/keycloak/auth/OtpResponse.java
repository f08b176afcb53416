/*
 * Binds a JSON process-start response through Jackson. The nested "variables" object becomes an
 * OtpVariable, and absent numeric keys default to zero.
 */
package com.privelor.keycloak.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OtpResponse {

    @JsonProperty("processDefinitionKey")
    public long ProcessDefinitionKey;
    @JsonProperty("bpmnProcessId")
    public String BpmnProcessId;
    @JsonProperty("version")
    public int Version;
    @JsonProperty("processInstanceKey")
    public long ProcessInstanceKey;
    @JsonProperty("variables")
    public OtpVariable Variables;
}
