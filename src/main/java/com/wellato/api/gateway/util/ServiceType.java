package com.wellato.api.gateway.util;

/**
 * Type of the service that embeds the gateway
 *
 */
public enum ServiceType {

    INTEGRATION("integration");

    private final String name;

    private ServiceType(String name) {
        this.name = name;
    }

    /**
     * Joined to the tenant for the default resource namespace, e.g. "acme.integration".
     */
    @Override
    public String toString() {
        return this.name;
    }
}
