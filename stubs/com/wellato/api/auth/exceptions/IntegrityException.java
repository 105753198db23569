package com.wellato.api.auth.exceptions;

/**
 * Stand-in for the maker's auth library: a malformed integrity header.
 */
public class IntegrityException extends Exception {

    private static final long serialVersionUID = 1L;

    public IntegrityException(String message) {
        super(message);
    }
}
