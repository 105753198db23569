package com.wellato.api.gateway;

/**
 * Checked exception that carries the gateway Error back to callers.
 */
public class GatewayException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Error error;

    public GatewayException(Error error) {
        super(error.getMessage());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
