package com.wellato.api.auth.jwt.core;

import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.ReadOnlyKonyToken;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for the maker's JWT library: a token built from claims and signed with a private key
 * (RSA or DSA, SHA-256) when it is built.
 */
public class KonyToken extends ReadOnlyKonyToken {

    private final PrivateKey signingKey;

    public KonyToken(Map<String, Object> claims, PrivateKey signingKey) {
        this.claims.putAll(claims);
        this.signingKey = signingKey;
    }

    @Override
    public String build() throws SignatureException {
        String alg = ("DSA".equals(signingKey.getAlgorithm()) ? "DS" : "RS") + "256";
        String input = encode(Map.of("alg", alg, "typ", "JWT")) + "." + encode(claims);
        try {
            Signature signer = Signature.getInstance(signatureAlgorithm(signingKey.getAlgorithm()));
            signer.initSign(signingKey);
            signer.update(input.getBytes(StandardCharsets.US_ASCII));
            String jwt = input + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
            parseJWTToken(jwt);
            return jwt;
        } catch (GeneralSecurityException | InvalidTokenException e) {
            throw new SignatureException("Unable to sign the token", e);
        }
    }
}
