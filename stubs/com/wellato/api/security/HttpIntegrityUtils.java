package com.wellato.api.security;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.auth.exceptions.IntegrityException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's security library: the integrity header "random;hash", where hash is
 * the base64 HMAC-SHA256, keyed by the app's salt, of the random string followed by the body.
 * A multi-part body is hashed whole, like any other.
 */
public final class HttpIntegrityUtils {

    private HttpIntegrityUtils() {
    }

    /**
     * Computes the integrity of the request body for the header's random string; a hash that
     * does not match is reported by Integrity.isValid, not thrown.
     */
    public static Integrity validateRequestIntegrity(String integrityHeader, InputStream requestBody, String salt,
            boolean isMultiPart) throws IntegrityException, IOException {
        byte[] body = requestBody == null ? new byte[0] : requestBody.readAllBytes();
        String computed = compute(integrityHeader, body, salt);
        Integrity integrity = new Integrity(computed, computed.equals(integrityHeader));
        integrity.setInputStream(getByteArrayInputStream(body));
        return integrity;
    }

    public static Integrity generateResponseIntegrity(byte[] responseBody, String salt, String integrityHeader,
            String mimeType) throws IntegrityException {
        return new Integrity(compute(integrityHeader, responseBody, salt), true);
    }

    public static Integrity generateResponseIntegrity(String responseBody, String salt, String integrityHeader,
            boolean isMultiPart) throws IntegrityException {
        return generateResponseIntegrity(responseBody.getBytes(StandardCharsets.UTF_8), salt, integrityHeader, null);
    }

    public static InputStream getByteArrayInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    private static String compute(String integrityHeader, byte[] body, String salt) throws IntegrityException {
        String[] parts = integrityHeader == null ? new String[0] : integrityHeader.split(";", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new IntegrityException("Integrity header is not \"random;hash\": " + integrityHeader);
        }
        if (salt == null || salt.isEmpty()) {
            throw new IntegrityException("No integrity salt for this session");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(parts[0].getBytes(StandardCharsets.UTF_8));
            return parts[0] + ";" + Base64.getEncoder().encodeToString(mac.doFinal(body == null ? new byte[0] : body));
        } catch (GeneralSecurityException e) {
            throw new IntegrityException(e.getMessage());
        }
    }
}
