package com.wellato.api.security;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Stand-in for the maker's security library: a token signing key pair and the ACS name it signs
 * for.
 */
public class KonyJWTTokenSigningKeyInfo {

    private final String acsName;
    private final KeyPair keyPair;

    public KonyJWTTokenSigningKeyInfo(String acsName, KeyPair keyPair) {
        this.acsName = acsName;
        this.keyPair = keyPair;
    }

    public String getAcsName() {
        return acsName;
    }

    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }
}
