/*
 * Exposes static entry points that keep callers away from the gateway core classes. Factory
 * overloads build a GatewayConfigImpl, and each gateway, login or logout call creates a new
 * GatewayImpl or GatewayLoginService configured with the given config and request id. Other
 * methods clear cached tokens through TokenUtils, compute request and response integrity through
 * HttpIntegrityUtils, generate a signing key pair and a server-to-server token, and fetch trusted
 * URLs. Checked failures from those libraries are logged and passed to
 * ExceptionUtils.throwGatewayException, together with a tenant context built from a tenant id and
 * a request id.
 */
package com.wellato.api.gateway;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.auth.common.TrustSecurityGroupDTO;
import com.wellato.api.auth.exceptions.IntegrityException;
import com.wellato.api.auth.jwt.core.KonyToken;
import com.wellato.api.auth.jwt.core.ServerToServerTokenBuilder;
import com.wellato.api.auth.manage.exceptions.InvalidInputException;
import com.wellato.api.common.LoginTypes;
import com.wellato.api.gateway.core.GatewayConfigImpl;
import com.wellato.api.gateway.core.GatewayImpl;
import com.wellato.api.gateway.core.GatewayLoginService;
import com.wellato.api.gateway.util.ExceptionUtils;
import com.wellato.api.gateway.util.GatewayUtils;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.api.gateway.util.TokenUtils;
import com.wellato.api.gateway.util.URIUtils;
import com.wellato.api.security.HttpIntegrityUtils;
import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;
import com.wellato.api.util.AuthUtils;
import com.wellato.mobilefabric.cache.director.CacheDirector;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper factory class for gateway
 *
 */
public final class GatewayHelper {

    private static final Logger LOGGER = LogManager.getLogger(GatewayHelper.class);
    
    /**
     * Private constructor, since every member is static.
     */
    private GatewayHelper(){
    }

    /**
     * @param serviceType
     * @param tenant
     * @param defaultResourceNs
     * @param params
     * @return GatewayConfig
     * @throws GatewayException
     */
    public static GatewayConfig createGatewayConfig(ServiceType serviceType, String tenant, String defaultResourceNs,
            Map<String, String> params) throws GatewayException {
        // The four overloads differ only in whether a default resource namespace and a
        // CacheDirector are given. A missing namespace becomes null, and a missing director
        // selects the constructor without one.
        return new GatewayConfigImpl(serviceType, tenant, defaultResourceNs, params);
    }

    /**
     * @param serviceType
     * @param tenant
     * @param defaultResourceNs
     * @param params
     * @param cacheDirector
     * @return GatewayConfig
     * @throws GatewayException
     */
    public static GatewayConfig createGatewayConfig(ServiceType serviceType, String tenant, String defaultResourceNs,
            Map<String, String> params, CacheDirector cacheDirector) throws GatewayException {
        return new GatewayConfigImpl(serviceType, tenant, defaultResourceNs, params, cacheDirector);
    }

    /**
     * @param serviceType
     * @param tenant
     * @param params
     * @return GatewayConfig
     * @throws GatewayException
     */
    public static GatewayConfig createGatewayConfig(ServiceType serviceType, String tenant, Map<String, String> params) throws GatewayException {
        return new GatewayConfigImpl(serviceType, tenant, null, params);
    }

    /**
     * @param serviceType
     * @param tenant
     * @param params
     * @param cacheDirector
     * @return GatewayConfig
     * @throws GatewayException
     */
    public static GatewayConfig createGatewayConfig(ServiceType serviceType, String tenant, Map<String, String> params, CacheDirector cacheDirector)
            throws GatewayException {
        return new GatewayConfigImpl(serviceType, tenant, null, params, cacheDirector);
    }

    public static Gateway createGateway(GatewayConfig config, String claimsToken, String requestId) throws GatewayException {
        // A new GatewayImpl is built on every call and nothing is kept here, so repeated calls
        // create repeated instances.
        return new GatewayImpl(config, claimsToken, requestId);
    }

    public static boolean hasPermission(GatewayConfig config, String claimsToken, String requestId, String resourcePath, String requestedPerm) {
        try {
            // Any GatewayException, whether from creating the gateway or from the check, yields
            // false, so a failed lookup and a denied permission return the same value. Other
            // exception types still propagate.
            return createGateway(config, claimsToken, requestId).hasPermission(resourcePath, requestedPerm);
        } catch (GatewayException e) {
            return false;
        }
    }

    public static String login(GatewayConfig config, Map<String, String> loginParams, String requestId) throws GatewayException {
        // Defaults the login type to APP_PROV.
        return login(config, loginParams, requestId, LoginTypes.APP_PROV);
    }

    public static String login(GatewayConfig config, Map<String, String> loginParams, String requestId, LoginTypes loginType) throws GatewayException {
        GatewayLoginService loginService = getGatewayLoginService(config, requestId);
        // The params are stored on the fresh service before login(loginType) is called on it.
        loginService.setLoginParams(loginParams);
        return loginService.login(loginType);
    }

    public static void logout(GatewayConfig config, String claimsToken, String requestId) throws GatewayException {
        GatewayLoginService loginService = getGatewayLoginService(config, requestId);
        loginService.logout(claimsToken);
    }

    public static void cleanupTokenInGatewayCache(final String authToken) throws GatewayException {
        TokenUtils tokenUtils = new TokenUtils();
        // Clears from the gateway cache the session ids carried inside the given token, using a
        // new TokenUtils.
        tokenUtils.cleanupSessionIdsInToken(authToken);
    }

    public static void cleanupSessionIdsInGatewayCache(final List<String> sessionIds) {
        // A null list is ignored. Each id is cleared separately, and a GatewayException for one id
        // is logged with that id without stopping the rest.
        if (sessionIds != null) {
            TokenUtils tokenUtils = new TokenUtils();
            sessionIds.stream().forEach(sessionId -> {
                try {
                    tokenUtils.cleanupTokensInGatewayCacheBySessionId(sessionId);
                } catch (GatewayException e) {
                    LOGGER.error("Exception while clearing session id " + sessionId + " from gateway cache : {}", e.getMessage());
                }
            });
        }
    }

    public static Integrity computeRequestIntegrity(String salt, String randomStr, InputStream requestBody, boolean isMultiPart, String tenantId, String requestId)
            throws GatewayException {
        Integrity integrity = null;
        try {
            // Passes randomStr with the fixed text ;DUMMY12345 appended, then the body stream,
            // salt and multipart flag. Any exception is logged by its message and converted with
            // FAILURE_GENERATE_INTEGRITY_HEADER. If throwGatewayException returns instead of
            // throwing, null is returned.
            integrity = HttpIntegrityUtils.validateRequestIntegrity(randomStr + ";DUMMY12345", requestBody, salt, isMultiPart);
        } catch (Exception e) {
            LOGGER.error("Failed to compute request integrity : {}", e.getMessage());
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER, e, GatewayUtils.createTenantContext(tenantId, requestId));
        }
        return integrity;
    }

    public static Integrity computeResponseIntegrity(String salt, String randomStr, byte[] responseBody, String tenantId, String requestId)
            throws GatewayException, IOException {
        Integrity integrity = null;
        try {
            // Only IntegrityException is converted here, and other exceptions, including
            // IOException, leave the method unchanged. The same fixed suffix is appended to
            // randomStr, and null is passed as the last argument.
            integrity = HttpIntegrityUtils.generateResponseIntegrity(responseBody, salt, randomStr + ";DUMMY12345", null);
            // Attaches a fresh stream over responseBody, so a caller can read the body from the
            // returned Integrity.
            integrity.setInputStream(HttpIntegrityUtils.getByteArrayInputStream(responseBody));
        } catch (IntegrityException e) {
            LOGGER.error("Failed to generate response integrity : {}", e.getMessage());
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER, e, GatewayUtils.createTenantContext(tenantId, requestId));
        }
        return integrity;
    }

    public static KonyJWTTokenSigningKeyInfo generateTokenSigningKey(final String envGuid, final boolean useDSA) throws GatewayException {
        try {
            return AuthUtils.generateTokenSigningKeyPair(envGuid, useDSA);
        } catch (InvalidInputException e) {
            LOGGER.error("Failed to generate signing key : {}", e.getMessage());
            // No request id exists here, so envGuid serves as the tenant id and a random UUID as
            // the request id. The return null is reached only if throwGatewayException returns.
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_EXCEPTION, e, GatewayUtils.createTenantContext(envGuid, UUID.randomUUID().toString()));
            return null;
        }
    }

    public static String generateKonyToken(final KonyJWTTokenSigningKeyInfo tokenSigningKeyInfo, final String issuerUrl,
            final String metadataPathPrefix) throws GatewayException {
        ServerToServerTokenBuilder tokenBuilder = new ServerToServerTokenBuilder(tokenSigningKeyInfo, issuerUrl, metadataPathPrefix);
        // Token building runs outside the try, so only a SignatureException from build() is
        // converted. The ACS name of the key info becomes the tenant in the error context.
        KonyToken token = tokenBuilder.buildServerToServerToken();
        try {
            return token.build();
        } catch (SignatureException e) {
            LOGGER.error("Signature exception occurred while generating token : {}", e.getMessage());
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_EXCEPTION, e, GatewayUtils.createTenantContext(tokenSigningKeyInfo.getAcsName(), UUID.randomUUID().toString()));
            return null;
        }
    }

    public static String getTrustedServerUrl(final String trustAuthUrl, final String hostName, final String envGuid) throws GatewayException {
        TokenUtils tokenUtils = new TokenUtils();
        // trustAuthUrl is validated by URIUtils before the fetch, with envGuid as the tenant and a
        // random UUID as the request id in the context.
        TrustSecurityGroupDTO trustResponse = tokenUtils.fetchTrustSecurityGroupInfo(envGuid, URIUtils.validateAndGetUrl(trustAuthUrl), hostName,
                GatewayUtils.createTenantContext(envGuid, UUID.randomUUID().toString()));
        return trustResponse.fetchServerUrl();
    }

    public static String getTrustedEngagementUrl(final String trustAuthUrl, final String hostName, final String envGuid) throws GatewayException {
        TokenUtils tokenUtils = new TokenUtils();
        TrustSecurityGroupDTO trustResponse = tokenUtils.fetchTrustSecurityGroupInfo(envGuid, URIUtils.validateAndGetUrl(trustAuthUrl), hostName,
                GatewayUtils.createTenantContext(envGuid, UUID.randomUUID().toString()));
        // Same fetch as getTrustedServerUrl, but it reads the engagement server URL instead; each
        // call invokes the fetch again.
        return trustResponse.fetchEngagementServerUrl();
    }

    private static GatewayLoginService getGatewayLoginService(GatewayConfig config, String requestId) {
        // Each call returns a new service that carries only the config and request id; login
        // parameters are added by the caller.
        GatewayLoginService loginService = new GatewayLoginService();
        loginService.setConfig(config);
        loginService.setRequestId(requestId);
        return loginService;
    }

}
