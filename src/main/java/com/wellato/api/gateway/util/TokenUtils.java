/*
 * Validates inbound tokens and manages the per-session data the gateway keeps for them. It
 * deserializes tokens, checks their issuer, expiry and signature against issuer metadata or
 * offline certificates, and fetches user profiles and trust security groups. Fetched profiles and
 * trust groups are kept in the gateway cache, and cached entries are removed by session id.
 * Network calls go through ServiceCallHelper, and failures become GatewayException with specific
 * result codes. The tenant context has to be set on the instance before the methods that use the
 * field are called.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.auth.common.BaseProfile;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.auth.common.TrustSecurityGroupDTO;
import com.wellato.api.auth.exceptions.ExpiredTokenException;
import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.TokenValidator;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.IToken;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayConstants;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.util.CommonUtils;

import flexjson.JSONDeserializer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class TokenUtils {

    private static final Logger LOGGER = Logger.getLogger(TokenUtils.class);
    private GatewayMetadataResolver metadataResolver = new GatewayMetadataResolver();
    private TokenValidator tokenValidator = TokenValidator.getInstance();
    private ServiceCallHelper svcHelper = new ServiceCallHelper();
    private GatewayHttpParameters gatewayHttpParams = GatewayHttpParameters.getInstance();
    /**
     * This context is used by most methods for logging, tenant-scoped cache keys and error
     * reporting, so setTenantContext must run first. fetchTrustSecurityGroupInfo uses its own
     * parameter instead.
     */
    private TenantContext tenantContext;

    public TenantContext getTenantContext() {
        return tenantContext;
    }

    public void setTenantContext(TenantContext tenantContext) {
        this.tenantContext = tenantContext;
    }

    /**
     * When offline, only the certificate store is used and validationType stays false, so
     * verification uses a certificate. When online, the metadata is fetched from
     * issuerUriwithIsmMeta and checked against the token, acs and issuer before the signature
     * check. Expired and invalid tokens map to distinct result codes.
     */
    public void verifyTokenAgainstMetadata(URI issuerUriwithIsmMeta, boolean isOffline, IToken tokenObjInternal,
            String acs, URI issuer, Map<String, X509Certificate> certificateStore) throws GatewayException {
        Boolean validationType = false;
        PublicKey publicKey = null;
        X509Certificate cert = null;
        try {
            if (isOffline) {
                // An acs of "accounts" (ignoring case) selects the accounts certificate; any other
                // value selects the trust certificate.
                cert = "accounts".equalsIgnoreCase(acs) ? certificateStore.get("accounts_cert")
                        : certificateStore.get("trust_cert");
            } else {
                Metadata metadata = this.metadataResolver.getMetadata(issuerUriwithIsmMeta, tenantContext);
                this.metadataResolver.validateMetdataAgainstToken(metadata, tokenObjInternal, acs, issuer, tenantContext);
                validationType = metadata.getValidationType();
                publicKey = metadata.getPublicKey();
                cert = metadata.getPublicX509Cert();
            }
            // When metadata says so, the raw public key is used; otherwise the X.509 certificate
            // from metadata or the store is used.
            if (validationType) {
                this.tokenValidator.verifyToken(tokenObjInternal, publicKey);
            } else {
                this.tokenValidator.verifyToken(tokenObjInternal, cert);
            }
        } catch (ExpiredTokenException e) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_TOKEN_EXPIRED, e, tenantContext);
        } catch (InvalidTokenException e) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_INVALID_TOKEN, e, tenantContext);
        }

    }

    public IToken deserializeToken(String serializedToken) throws GatewayException {
        IToken tokenObjInternal = null;
        try {
            tokenObjInternal = this.tokenValidator.buildToken(serializedToken);
            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Token de-serialization succeeded"));
        } catch (InvalidTokenException e) {
            LOGGER.error(CustomLogger.logMsg(tenantContext, "InvalidToken Exception occured"), e);
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_ERR_TOKEN_DESER, e, tenantContext);
        }
        return tokenObjInternal;
    }

    /**
     * Returns the cached serialized token only while it is still valid. An expired token is
     * removed from the cache and null is returned. A cached string that no longer deserializes
     * throws ERR_TOKEN_DESER, and the entry is left in the cache.
     */
    public String getCachedToken(String key) throws GatewayException {
        String tokenInMap = (String) GatewayCacheManager.getCache().get(key, tenantContext);
        if (tokenInMap == null) {
            return null;
        } else {
            LOGGER.debug(CustomLogger.logMsg(tenantContext, "getCachedToken:: token found in cache. checking expiry"));
            IToken tokenObjInternal = deserializeToken(tokenInMap);
            if (tokenObjInternal.isValid()) {
                LOGGER.debug(
                        CustomLogger.logMsg(tenantContext, "getCachedToken:: token not expired, returning cached token"));
                return tokenInMap;
            } else {
                LOGGER.debug(
                        CustomLogger.logMsg(tenantContext, "getCachedToken:: token expired, removing cached token"));
                GatewayCacheManager.getCache().remove(key, tenantContext);
            }
            return null;
        }
    }

    /**
     * The token's issuer has any trailing slash removed before it is compared with URI.compareTo.
     * An acs of "accounts" must pair with accountsAuthUrl, and an acs equal to accountId (ignoring
     * case) must pair with trustAuthUrl. For example, acs "accounts" with a token issued by the
     * trust URL matches neither branch and throws ISSUER_NOT_TRUSTED. A blank acs throws before
     * either comparison.
     */
    public URI validateAndGetIssuerUrl(URI accountsAuthUrl, URI trustAuthUrl, String acs, String accountId,
            IToken tokenObjInternal) throws GatewayException {
        URI tokenIssuer = URIUtils.validateAndGetUrl(tokenObjInternal.getIssuer());
        if (CommonUtils.isNullOrBlank(acs)) {
            final String msg = String.format(ResultCode.FAILURE_GATEWAY_ISSUER_NOT_TRUSTED.getMessage(),
                    tenantContext.getTenantId(), tokenIssuer, trustAuthUrl, accountsAuthUrl);
            ExceptionUtils.throwGatewayException(msg, ResultCode.FAILURE_GATEWAY_ISSUER_NOT_TRUSTED, null,
                    tenantContext);
        }
        if (acs.equalsIgnoreCase("accounts") && tokenIssuer.compareTo(accountsAuthUrl) == 0) {
            return accountsAuthUrl;
        } else if (acs.equalsIgnoreCase(accountId) && tokenIssuer.compareTo(trustAuthUrl) == 0) {
            return trustAuthUrl;
        } else {
            final String msg = String.format(ResultCode.FAILURE_GATEWAY_ISSUER_NOT_TRUSTED.getMessage(),
                    tenantContext.getTenantId(), tokenIssuer, trustAuthUrl, accountsAuthUrl);
            ExceptionUtils.throwGatewayException(msg, ResultCode.FAILURE_GATEWAY_ISSUER_NOT_TRUSTED, null,
                    tenantContext);
        }
        return null;
    }

    /**
     * Expiry is checked before the cache, so an expired token removes the key and throws even when
     * a cached value exists. The HTTP result is not stored here; the caller decides whether to
     * cache it, as getBaseProfile does.
     */
    public Map<String, Object> doAutheticatedHttpGetRequest(IToken tokenObjInternal, String serializedInboundToken,
            String key, boolean isRefresh, URI requestURI, ResultCode failureErrorCode) throws GatewayException {
        validateExpiry(tokenObjInternal, key);
        Map<String, Object> objToReturn = GatewayCacheManager.getCache().get(key, tenantContext);

        if (objToReturn == null || isRefresh) {
            HttpGet request = new HttpGet(requestURI);
            String responseString = this.svcHelper.getResponseWithAuthorization(request, serializedInboundToken,
                    failureErrorCode, tenantContext);
            objToReturn = (Map<String, Object>) new JSONDeserializer().deserialize(responseString);
        }

        return objToReturn;
    }

    /**
     * Either returns true or throws TOKEN_EXPIRED after removing the key from the cache, so the
     * return value never carries false.
     */
    public boolean validateExpiry(IToken tokenObjInternal, String key) throws GatewayException {
        if (!tokenObjInternal.isValid()) {
            LOGGER.error(CustomLogger.logMsg(tenantContext, "Token Expired !! Expiry :" + tokenObjInternal.getExpiresAt()
                    + " Now :" + (new Date()).toString()));
            GatewayCacheManager.getCache().remove(key, tenantContext);

            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_TOKEN_EXPIRED, null, tenantContext);
        }

        return true;
    }

    /**
     * In account mode the profile comes from the token's own claim, with no network call.
     * Otherwise it is fetched from the issuer's "/profile" path and cached. Any URI or gateway
     * failure is only logged, so callers must handle a null return.
     */
    public BaseProfile getBaseProfile(IToken inboundTk, String serializedInboundToken, Boolean accountMode) {
        LOGGER.debug(CustomLogger.logMsg(tenantContext, "getBaseProfile::"));
        if (accountMode) {
            return getBaseProfile(inboundTk);
        }
        String id = inboundTk.getId();
        // The key starts with the token id, which is the session id. This lets
        // cleanupTokensInGatewayCacheBySessionId remove the profile by prefix.
        String key = id.concat("_PROFILE");
        BaseProfile baseProfile = null;
        try {
            URI getUserProfileUrl = URIUtils
                    .buildQuietly(URIUtils.concat(new URI(inboundTk.getIssuer()), "/profile"));
            Map<String, Object> baseProfileMap = doAutheticatedHttpGetRequest(inboundTk, serializedInboundToken, key,
                    false, getUserProfileUrl, ResultCode.FAILURE_GATEWAY_ERR_GET_PROFILE);

            baseProfile = constructBaseProfileFromResponse(baseProfileMap);
            saveBaseProfileInCache(baseProfileMap, key);
        } catch (URISyntaxException e) {
            LOGGER.error(CustomLogger.logMsg(tenantContext, "Exception while fetching User Profile"), e);
        } catch (GatewayException e) {
            LOGGER.error(CustomLogger.logMsg(tenantContext, "Gateway Exception while fetching User Profile"), e);
        }
        return baseProfile;
    }

    /**
     * Only these six lowercase keys are read. A missing key leaves that field null, and a value
     * that is not a String fails the cast with ClassCastException.
     */
    static BaseProfile constructBaseProfileFromResponse(Map<String, Object> baseProfileMap) {
        BaseProfile baseProfile = new BaseProfile();
        baseProfile.setEmail((String) baseProfileMap.get("email"));
        baseProfile.setFirstName((String) baseProfileMap.get("firstname"));
        baseProfile.setLastName((String) baseProfileMap.get("lastname"));
        baseProfile.setUserId((String) baseProfileMap.get("userid"));
        baseProfile.setImageUrl((String) baseProfileMap.get("imageurl"));
        baseProfile.setProfileUrl((String) baseProfileMap.get("profileurl"));
        return baseProfile;
    }

    private void saveBaseProfileInCache(Map<String, Object> baseProfile, String key) {
        LOGGER.debug(CustomLogger.logMsg(tenantContext, "getBaseProfile succeeded, putting it in cache: key -" + key));
        GatewayCacheManager.getCache().set(key, baseProfile, tenantContext);
        LOGGER.debug(CustomLogger.logMsg(tenantContext, "exit"));
    }

    /**
     * The ping runs only when the token came from the accounts issuer, concurrent sessions are
     * disabled and the gateway is online. Its body is ignored, and a non-200 reply throws, with
     * SESSION_INVALID or, for a 401, UNAUTHORIZED.
     */
    public void pingAuthServiceIfIssuerIsAccounts(URI issuer, boolean isOffline, URI accountsAuthUrl, URI authPingURI,
            String authRequestHeader) throws GatewayException {
        if (issuer.equals(accountsAuthUrl) && gatewayHttpParams.isConcurrentSessionsDisabled() && !isOffline) {
            HttpPost request = new HttpPost(authPingURI);
            svcHelper.getResponseWithAuthorization(request, authRequestHeader, ResultCode.FAILURE_SESSION_INVALID,
                    tenantContext);
        }
    }

    /**
     * Gets the environment's trust security group from the trust auth URL, and keeps it in the
     * gateway cache under "trustedIssuers::" + envGuid.
     */
    public TrustSecurityGroupDTO fetchTrustSecurityGroupInfo(String envGuid, URI trustAuthUrl, String hostName,
            TenantContext tenantContext) throws GatewayException {
        // A cache hit skips the network call entirely. Only a miss queries the trust endpoint,
        // with the env guid and host name as query parameters.
        String key = GatewayConstants.TRUST_SECURITY_GROUP_CACHE_PREFIX.concat(envGuid);
        TrustSecurityGroupDTO trustSecurityGroup = GatewayCacheManager.getCache().get(key, tenantContext);
        if (trustSecurityGroup == null) {
            URIBuilder builder = URIUtils.concat(trustAuthUrl, GatewayConstants.AUTH_TRUST_PATH)
                    .addParameter(GatewayConstants.ENV_GUID_PARAM, envGuid)
                    .addParameter(GatewayConstants.HOST_NAME, hostName);
            // This uses getResponse without an Authorization header. It is cached only after the
            // JSON parses, so a parse failure throws FAILURE_EXCEPTION and caches nothing.
            String response = this.svcHelper.getResponse(new HttpGet(URIUtils.buildQuietly(builder)),
                    ResultCode.FAILURE_EXCEPTION, tenantContext);
            try {
                trustSecurityGroup = JsonUtils.extractDTOFromJsonString(response, TrustSecurityGroupDTO.class);
            } catch (IOException e) {
                ExceptionUtils.throwGatewayException(ResultCode.FAILURE_EXCEPTION, e, tenantContext);
            }
            GatewayCacheManager.getCache().set(key, trustSecurityGroup, tenantContext);
        }
        return trustSecurityGroup;
    }

    /**
     * The token's id is its session's id.
     */
    public void cleanupSessionIdsInToken(String authToken) throws GatewayException {
        // A token that fails to deserialize throws ERR_TOKEN_DESER before any cache entry is
        // removed.
        IToken tokenObjInternal = deserializeToken(authToken);
        cleanupTokensInGatewayCacheBySessionId(tokenObjInternal.getId());
    }

    /**
     * The session id prefixes the keys of its exchanged tokens, attribute maps and profile. A blank
     * id would match every key, so it is rejected.
     */
    public void cleanupTokensInGatewayCacheBySessionId(String sessionId) throws GatewayException {
        if (CommonUtils.isNullOrBlank(sessionId)) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_INVALID_TOKEN, null, tenantContext);
        }
        LOGGER.debug(CustomLogger.logMsg(tenantContext, "removing cached entries of session " + sessionId));
        GatewayCacheManager.getCache().removeByPrefix(sessionId, tenantContext);
    }

    /**
     * Builds the profile from the token's "_profile" claim, or an empty profile if the claim is absent.
     */
    private BaseProfile getBaseProfile(IToken inboundTk) {
        BaseProfile baseProfile = new BaseProfile();
        Map<String, Object> baseProfileMap = (Map<String, Object>) inboundTk.getClaim("_profile");
        if (baseProfileMap != null) {
            baseProfile = constructBaseProfileFromResponse(baseProfileMap);
        }
        return baseProfile;
    }

}
