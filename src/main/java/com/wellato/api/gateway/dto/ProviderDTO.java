/*
 * Holds one provider's name and type read from JSON, with the same Jackson rules as the other
 * DTOs: unknown properties skipped and nulls omitted on output.
 */
package com.wellato.api.gateway.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/*
    A provider of the identity service's providers list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProviderDTO {

    private String providerName;
    private String providerType;

    public String getProviderName() {
        return providerName;
    }

    public String getProviderType() {
        return providerType;
    }
}
