package com.wellato.api.auth.exceptions;

/**
 * Stand-in for the maker's auth library: a token whose expiry has passed.
 */
public class ExpiredTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExpiredTokenException(String message) {
        super(message);
    }
}
