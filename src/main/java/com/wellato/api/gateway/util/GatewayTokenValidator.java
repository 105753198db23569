/*
 * Validates an incoming authorization token and, when needed, swaps it for a token scoped to a
 * service namespace. Validation builds or deserializes the token object, resolves the issuer from
 * its "_acs" claim, pings the issuer when it is the accounts service, and then checks the token
 * against the issuer metadata found at the "_issmeta" path. getAppropriateToken checks expiry and
 * the issuer host. It returns the input token when a trusted-issuer token already covers the
 * namespace; otherwise it uses a cached token keyed by token id plus namespace, or exchanges the
 * token at the trust service's /claims endpoint and caches and re-validates the result. The config
 * must be set before validating or exchanging, since those steps read its URLs, account id and
 * settings.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.IToken;
import com.wellato.api.common.ServiceResource;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayConstants;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.attributes.extractor.ClaimsResponseAttributeExtractor;
import com.wellato.api.util.CommonUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for validating the token available in the http request header
 *
 */
public class GatewayTokenValidator {

	private static final Logger LOGGER = Logger.getLogger(GatewayTokenValidator.class);
	private ServiceCallHelper svcHelper = new ServiceCallHelper();
	/**
	 * Kept in step with tokenUtils by setTenantContext, so it should be changed only through that
	 * setter.
	 */
	private TenantContext tenantContext;
	private GatewayConfig config;
	/**
	 * Shared helper that performs deserialization, issuer resolution, expiry checks, metadata
	 * verification and cache lookups for every path in this class.
	 */
	private TokenUtils tokenUtils = new TokenUtils();
	
	
	public GatewayConfig getConfig() {	    
	    return config;
	}

        public void setConfig(GatewayConfig config) {
	    this.config = config;
	}

	public TenantContext getTenantContext() {
		return tenantContext;
	}

	public void setTenantContext(TenantContext tenantContext) {

		this.tenantContext = tenantContext;
		// Passes the context on so the helper works under the same tenant as this validator.
		tokenUtils.setTenantContext(tenantContext);
	}
	
	public TokenUtils getTokenUtils() {
		return tokenUtils;
	}

	/*
	 * Validates the authorization header in the http request
	 */
	public IToken validate(String authHeaderValue, String requestId) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "validate auth header"));
		IToken tokenObjInternal = null;
		try {
			// The raw header value is parsed into a GatewayToken using the config and request id;
			// a parse failure arrives as InvalidTokenException and is reported as a token
			// deserialization error.
			tokenObjInternal = new GatewayToken(config, authHeaderValue, requestId);
			LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "Token de-serialization succeeded"));
			return validateAndReturnTokenObj(authHeaderValue, tokenObjInternal);
		} catch (InvalidTokenException e) {
			LOGGER.error(CustomLogger.logMsg(this.tenantContext, "InvalidToken Exception occured"), e);
			ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_ERR_TOKEN_DESER, e, tenantContext);
		}
		ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_ERR_TOKEN_DESER, null, tenantContext);
		return tokenObjInternal;

	}
	
	/**
	 * Validates an already serialized token, such as one read from cache or returned by the trust
	 * service, by deserializing it through TokenUtils instead of building a GatewayToken.
	 */
	public IToken validate(String authToken) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "validateToken"));
		// Reapplies the current tenant context to the helper before deserializing.
		tokenUtils.setTenantContext(tenantContext);
		IToken tokenObjInternal = tokenUtils.deserializeToken(authToken);
		return validateAndReturnTokenObj(authToken, tokenObjInternal);
	}

	/**
	 * The issuer URL is chosen from the "_acs" claim together with the configured accounts URL,
	 * trust URL and account id. The ping runs before the metadata check, and both receive the
	 * offline-mode flag. Both metadata and ping URLs are built relative to that resolved issuer.
	 */
	private IToken validateAndReturnTokenObj(String authToken, IToken tokenObjInternal) throws GatewayException {
		String acs = (String) tokenObjInternal.getClaim("_acs");
		String ismMeta = (String) tokenObjInternal.getClaim("_issmeta");
		URI issuer = tokenUtils.validateAndGetIssuerUrl(config.getAccountsAuthUrl(), config.getTrustAuthUrl(), acs, config.getAccountId(), tokenObjInternal);		
		URI issuerUriwithIsmMeta = URIUtils.buildQuietly(URIUtils.concat(issuer, ismMeta));
		URI authPingURI = URIUtils.buildQuietly(URIUtils.concat(issuer, "/ping"));
		tokenUtils.pingAuthServiceIfIssuerIsAccounts(issuer, config.isOfflineMode(), config.getAccountsAuthUrl(), authPingURI, authToken);
		tokenUtils.verifyTokenAgainstMetadata(issuerUriwithIsmMeta, config.isOfflineMode(), tokenObjInternal, acs, issuer, config.getCertificateStore());
		LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "Exit-validateSignature::- Signature - "
				+ tokenObjInternal.getSignature().toString()));
		return tokenObjInternal;
	}

	/**
	 * Exchanges the input token for a token with the given scope. The received
	 * token is not validated by this method.
	 *
	 * @param scope
	 * @param trustedAuthUrl
	 * @param serializedInputToken
	 * @param existingJwtId
	 * @return serialized token for the scope passed:: This is actual received scope, Ex-
	 *         If scope is ATMLocator scope, then ATMLocator scope will be in
	 *         token received from trust Auth
	 */

	public String exchangeForOrgToken(String scope, URI trustedAuthUrl, String serializedInputToken,
			String existingJwtId) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "exchangeForOrgToken::"));
		// Calls the private overload, which takes the URL first and the scope second, the reverse
		// of this method's parameter order.
		String trustResponse = exchangeForOrgToken(trustedAuthUrl, scope, serializedInputToken);		
		String receivedToken = null;
		try {
			JSONObject claimsResponseJSON = new JSONObject(trustResponse);
			LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "calling validateToken"));
			// The exchanged token is read from claims_token.value in the response; a missing key
			// raises JSONException, which is reported as a trusted-auth token failure.
			receivedToken = claimsResponseJSON.getJSONObject("claims_token").getString("value");
			// Session attributes carried in the same response are handed to the extractor along
			// with the original token's id.
			ClaimsResponseAttributeExtractor attributeExtractor = new ClaimsResponseAttributeExtractor(existingJwtId,
					claimsResponseJSON, tenantContext);
			attributeExtractor.extractAndStoreSessionAttributesInCache();
			LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "Exit-exchangeForOrgToken::"));
		} catch (JSONException e) {
			LOGGER.error(CustomLogger.logMsg(this.tenantContext, "Unable to parse trustResponse"), e);
			ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_GET_TRUSTED_AUTH_TOKEN, e, tenantContext);
		}
		return receivedToken;
	}

	
	/**
	 * It validates the inputToken for scope passed. if not valid scope, it checks the token in cache. if token exists
	 * in cache, that token will be returned. ohterwise, it exchanges the input token with scope passed and also it
	 * caches the received token.
	 *
	 * @param serviceResource
	 * @param inputToken
	 * @param serializedToken 
	 * @return IToken for the scope passed
	 * @throws GatewayException
	 */
	public IToken getAppropriateToken(ServiceResource serviceResource, IToken inputToken, String serializedToken) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "getAppropriateToken::"));

		String jwtId = inputToken.getId();
		//check expiry before checking anything else
		tokenUtils.validateExpiry(inputToken, jwtId);
		String issuer = null;
		try {
			// Only the host of the issuer is kept, so scheme, port and path play no part in the
			// issuer comparison below.
			issuer = new URI(inputToken.getIssuer()).getHost();
		} catch (URISyntaxException e) {
			LOGGER.error(CustomLogger.logMsg(tenantContext, "Unable to parse issuer of the token"), e);
			ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_GET_TRUSTED_AUTH_TOKEN, e, tenantContext);
		}
		
		// Host comparison ignores case.
		boolean isTrustedIssuer = config.getTrustAuthUrl().getHost()
				.equalsIgnoreCase(issuer);
		
		String serviceNS = serviceResource.getResourceNamespace();
		boolean getFromCacheOrExchange = false;

		// A trusted-issuer token whose authz claims already cover the namespace is returned
		// unchanged; one that does not must come from the cache or an exchange.
		if (isTrustedIssuer) {
			if (isTokenValidForScope(inputToken, serviceNS))
				return inputToken;
			getFromCacheOrExchange = true;
		}

		String accountsHost = config.getAccountsAuthUrl().getHost();
		// Accounts-issued tokens go to cache-or-exchange without any scope check.
		if (accountsHost.equalsIgnoreCase(issuer)) {
			getFromCacheOrExchange = true;
		}

		// The cache key is the token id followed directly by the namespace, e.g. id "abc" and
		// namespace "ns1" give "abcns1".
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "getAppropriateToken:: scope and trustedIssuer check didn't succeed, trying from cache. key: " + jwtId.concat(serviceNS)));

		if (getFromCacheOrExchange) {
			return getTokenFromCacheOrExchange(serviceResource, jwtId, serializedToken);
		}

		// An issuer matching neither configured host ends in an untrusted-issuer error.
		LOGGER.error(CustomLogger.logMsg(tenantContext, "failed"));
		ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_ISSUER_NOT_TRUSTED, null, tenantContext);
		return null;
	}

	/**
	 * Null or blank authz claims grant no scope, so such a token is treated as not valid for any
	 * namespace.
	 */
	private boolean isTokenValidForScope(IToken token, String scope) {
		String authzClaims = token.getAuthzClaims();
		if (CommonUtils.isNullOrBlank(authzClaims)) {
			LOGGER.debug("Token has empty authZ claims, returning false");
			return false;
		}
		return ServiceResource.isScopeValidForClaims(authzClaims, scope);
	}

	private IToken getTokenFromCacheOrExchange(ServiceResource serviceResource, String existingJwtId, String serializedInputToken) throws GatewayException {
		// Same key format as logged in getAppropriateToken: token id plus namespace with no
		// separator.
		String tokenKey = existingJwtId.concat(serviceResource.getResourceNamespace());
		String cachedToken = tokenUtils.getCachedToken(tokenKey);
		if (cachedToken != null) {
			// A cached token is still run through full validation before it is returned.
			return validate(cachedToken);
		}
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "no valid token in cache"));
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "check if the issuer matches the accounts.auth tenant or is trusted issuer succeeded"));
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "trying to exchange token for resource ns: " + serviceResource.getResourceNamespace()));

		// The trust service is asked for a token scoped to the resource namespace, authorized with
		// the original serialized token.
		String exchangedToken = exchangeForOrgToken(serviceResource.getResourceNamespace(), config.getTrustAuthUrl(), serializedInputToken, existingJwtId);
		// The setting is in minutes and is passed to the cache as seconds. The fallback is 15 minutes.
		int tokenCacheDurationInSeconds = CommonUtils.asInt(config.getParams().get("IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS"), 15) * GatewayConstants.CONVERT_MINUTE_TO_SECONDS;
		// The exchanged token is cached before it is validated; later cache hits return this same
		// string and validate it again.
		GatewayCacheManager.getCache().set(tokenKey, exchangedToken, tokenCacheDurationInSeconds, tenantContext);

		return validate(exchangedToken);
	}

	/**
	 *
	 * @return response body of the claims request to trust auth.
	 */
	private String exchangeForOrgToken(URI trustedAuthUrl, String scope, String inputToken) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "exchangeForOrgToken::"));
		URI exchangeForOrgTokenUrl = getExchangeTokenUrl(trustedAuthUrl, scope);
		HttpPost exchangeTokenReq = new HttpPost(exchangeForOrgTokenUrl);		
		return svcHelper.getResponseWithAuthorization(exchangeTokenReq, inputToken, ResultCode.FAILURE_GATEWAY_GET_TRUSTED_AUTH_TOKEN, this.tenantContext);
	}

	private URI getExchangeTokenUrl(URI trustedAuthUrl, String scope) throws GatewayException {
		// The scope is added as a query parameter on the /claims path, e.g. scope "ns1" adds
		// scope=ns1.
		URIBuilder builder = URIUtils.concat(trustedAuthUrl, "/claims").addParameter("scope", scope);
		URI exchangeForOrgTokenUrl = URIUtils.buildQuietly(builder);
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "exchangeForOrgToken:: url- " + exchangeForOrgTokenUrl));
		return exchangeForOrgTokenUrl;
	}
}
