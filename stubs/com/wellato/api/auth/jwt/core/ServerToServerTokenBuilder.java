package com.wellato.api.auth.jwt.core;

import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the maker's JWT library: builds a short-lived server-to-server token whose issuer
 * publishes its key under the metadata path.
 */
public class ServerToServerTokenBuilder {

    private static final long LIFETIME_SECONDS = 15 * 60;

    private final KonyJWTTokenSigningKeyInfo signingKeyInfo;
    private final String issuerUrl;
    private final String metadataPathPrefix;

    public ServerToServerTokenBuilder(KonyJWTTokenSigningKeyInfo signingKeyInfo, String issuerUrl,
            String metadataPathPrefix) {
        this.signingKeyInfo = signingKeyInfo;
        this.issuerUrl = issuerUrl;
        this.metadataPathPrefix = metadataPathPrefix;
    }

    public KonyToken buildServerToServerToken() {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new HashMap<>();
        claims.put("iss", issuerUrl);
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("iat", now);
        claims.put("exp", now + LIFETIME_SECONDS);
        claims.put("_acs", signingKeyInfo.getAcsName());
        claims.put("_issmeta", metadataPathPrefix);
        return new KonyToken(claims, signingKeyInfo.getPrivateKey());
    }
}
