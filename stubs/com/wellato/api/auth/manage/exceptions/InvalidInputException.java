package com.wellato.api.auth.manage.exceptions;

/**
 * Stand-in for the maker's auth library: an input that a call can't take.
 */
public class InvalidInputException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message) {
        super(message);
    }
}
