package com.wellato.api.auth.exceptions;

/**
 * Stand-in for the maker's auth library: a token that can't be parsed or verified.
 */
public class InvalidTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }
}
