package com.wellato.api.auth.jwt.common;

import com.wellato.api.auth.exceptions.ExpiredTokenException;
import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.common.IToken;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the maker's JWT library: parses tokens and checks their signature, then their
 * expiry.
 */
public final class TokenValidator {

    private static final TokenValidator INSTANCE = new TokenValidator();

    private TokenValidator() {
    }

    public static TokenValidator getInstance() {
        return INSTANCE;
    }

    public IToken buildToken(String serializedToken) throws InvalidTokenException {
        ReadOnlyKonyToken token = new ReadOnlyKonyToken();
        token.parseJWTToken(serializedToken);
        return token;
    }

    public void verifyToken(IToken token, X509Certificate certificate)
            throws ExpiredTokenException, InvalidTokenException {
        if (certificate == null) {
            throw new InvalidTokenException("No certificate to verify the token with");
        }
        verifyToken(token, certificate.getPublicKey());
    }

    public void verifyToken(IToken token, PublicKey publicKey) throws ExpiredTokenException, InvalidTokenException {
        if (publicKey == null) {
            throw new InvalidTokenException("No public key to verify the token with");
        }
        ReadOnlyKonyToken jwt = (ReadOnlyKonyToken) token;
        boolean verified;
        try {
            Signature verifier = Signature.getInstance(ReadOnlyKonyToken.signatureAlgorithm(publicKey.getAlgorithm()));
            verifier.initVerify(publicKey);
            verifier.update(jwt.signingInput());
            verified = verifier.verify(jwt.signatureBytes());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidTokenException("Token signature can't be verified: " + e.getMessage());
        }
        if (!verified) {
            throw new InvalidTokenException("Token signature does not match the issuer's key");
        }
        if (!token.isValid()) {
            throw new ExpiredTokenException("Token expired at " + token.getExpiresAt());
        }
    }
}
