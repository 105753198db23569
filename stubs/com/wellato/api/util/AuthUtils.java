package com.wellato.api.util;

import com.wellato.api.auth.manage.exceptions.InvalidInputException;
import com.wellato.api.common.AlgorithmType;
import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's util library: signing keys, key algorithms and pattern checks.
 */
public final class AuthUtils {

    private AuthUtils() {
    }

    /**
     * A 2048-bit RSA key pair, or DSA when asked, that signs for the environment's ACS name.
     */
    public static KonyJWTTokenSigningKeyInfo generateTokenSigningKeyPair(String envGuid, boolean useDSA)
            throws InvalidInputException {
        if (CommonUtils.isNullOrBlank(envGuid)) {
            throw new InvalidInputException("envGuid is null or blank");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(useDSA ? "DSA" : "RSA");
            generator.initialize(2048);
            return new KonyJWTTokenSigningKeyInfo(envGuid, generator.generateKeyPair());
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidInputException(e.getMessage());
        }
    }

    /**
     * The metadata names the token algorithm, such as "RS256" or "DS256".
     */
    public static AlgorithmType getAlgorithmTypeFromMetadata(String metadata) {
        return metadata != null && metadata.startsWith("DS") ? AlgorithmType.DSA : AlgorithmType.RSA;
    }

    public static boolean matchPattern(String regex, String input) {
        return input != null && Pattern.matches(regex, input);
    }
}
