package com.wellato.api.auth.jwt.common;

import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.common.IToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's JWT library: a signed JWT (header.payload.signature, each part base64url
 * JSON) read from its serialized form. Times are in seconds since the epoch.
 */
public class ReadOnlyKonyToken implements IToken {

    protected Map<String, Object> claims = new HashMap<>();
    private String serialized;
    private String signature;

    public void parseJWTToken(String jwt) throws InvalidTokenException {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.", -1);
        if (parts.length != 3 || parts[2].isEmpty()) {
            throw new InvalidTokenException("Token is not a signed JWT");
        }
        try {
            decode(parts[0]);
            claims = decode(parts[1]);
        } catch (IllegalArgumentException | JSONException e) {
            throw new InvalidTokenException("Token is not a signed JWT: " + e.getMessage());
        }
        serialized = jwt;
        signature = parts[2];
    }

    protected static String encode(Map<String, ?> json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> decode(String part) {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8)).toMap();
    }

    /**
     * The java.security.Signature algorithm for a key algorithm, such as SHA256withRSA.
     */
    protected static String signatureAlgorithm(String keyAlgorithm) {
        return "SHA256with" + keyAlgorithm;
    }

    byte[] signingInput() {
        return serialized.substring(0, serialized.lastIndexOf('.')).getBytes(StandardCharsets.US_ASCII);
    }

    byte[] signatureBytes() {
        return Base64.getUrlDecoder().decode(signature);
    }

    @Override
    public Object getClaim(String name) {
        return claims.get(name);
    }

    @Override
    public String getId() {
        return (String) claims.get("jti");
    }

    @Override
    public String getIssuer() {
        return (String) claims.get("iss");
    }

    @Override
    public String getUserId() {
        return (String) claims.get("sub");
    }

    @Override
    public long getPuid() {
        Object puid = claims.get("_puid");
        return puid == null ? 0 : ((Number) puid).longValue();
    }

    @Override
    public String getAuthzClaims() {
        return (String) claims.get("_authz");
    }

    @Override
    public Date getExpiresAt() {
        Object exp = claims.get("exp");
        return exp == null ? null : new Date(((Number) exp).longValue() * 1000);
    }

    /**
     * True until the expiry; a token without one does not expire.
     */
    @Override
    public boolean isValid() {
        Date expiresAt = getExpiresAt();
        return expiresAt == null || expiresAt.after(new Date());
    }

    @Override
    public Object getSignature() {
        return signature;
    }

    @Override
    public String build() throws java.security.SignatureException {
        return serialized;
    }
}
