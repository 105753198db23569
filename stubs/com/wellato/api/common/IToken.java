package com.wellato.api.common;

import java.security.SignatureException;
import java.util.Date;

/**
 * Stand-in for the maker's common library: a parsed claims token (a signed JWT).
 */
public interface IToken {

    Object getClaim(String name);

    String getId();

    String getIssuer();

    String getUserId();

    long getPuid();

    /**
     * The "_authz" claim: JSON text in the format the README describes.
     */
    String getAuthzClaims();

    Date getExpiresAt();

    boolean isValid();

    Object getSignature();

    String build() throws SignatureException;
}
