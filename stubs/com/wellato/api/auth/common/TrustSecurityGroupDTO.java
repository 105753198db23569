package com.wellato.api.auth.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stand-in for the maker's auth library: an environment's trust security group, as the identity
 * service's trust endpoint returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrustSecurityGroupDTO {

    @JsonProperty("server_url")
    private String serverUrl;

    @JsonProperty("engagement_server_url")
    private String engagementServerUrl;

    public String fetchServerUrl() {
        return serverUrl;
    }

    public String fetchEngagementServerUrl() {
        return engagementServerUrl;
    }
}
