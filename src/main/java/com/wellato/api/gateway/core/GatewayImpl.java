/*
 * Decides whether the caller of one service request may use a resource, and serves that caller's
 * token data, license state and HTTP integrity checks. The constructor validates the authorization
 * header into a token, reads its integrity flag and re-serializes it for later outbound calls.
 * hasPermission and getAccountsRoles both turn a resource path into a ServiceResource, let the
 * token validator choose which token's authorization claims apply, and then read those claims.
 * Attribute, profile and identity lookups reuse the same token and its serialized form. The
 * integrity salt stays null until isIntegrityCheckOrEncryptionRequired succeeds, so that call must
 * come before the integrity methods.
 */
package com.wellato.api.gateway.core;

import com.wellato.api.auth.common.AuthzClaims;
import com.wellato.api.auth.common.BaseProfile;
import com.wellato.api.auth.common.Integrity;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.auth.exceptions.IntegrityException;
import com.wellato.api.common.AccountsRole;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.IToken;
import com.wellato.api.common.PermissionType;
import com.wellato.api.common.ServiceResource;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.IdentityService;
import com.wellato.api.gateway.attributes.fetcher.GatewayAppAttributeFetcher;
import com.wellato.api.gateway.attributes.fetcher.GatewayAttributeHelper;
import com.wellato.api.gateway.attributes.fetcher.GatewaySecurityAttributeFetcher;
import com.wellato.api.gateway.attributes.fetcher.GatewayUserAttributeFetcher;
import com.wellato.api.gateway.attributes.fetcher.IGatewayAttributeFetcher;
import com.wellato.api.gateway.util.ExceptionUtils;
import com.wellato.api.gateway.util.GatewayCacheManager;
import com.wellato.api.gateway.util.GatewayTokenValidator;
import com.wellato.api.gateway.util.GatewayUtils;
import com.wellato.api.gateway.util.LicenseValidator;
import com.wellato.api.gateway.util.ServiceCallHelper;
import com.wellato.api.gateway.util.URIUtils;
import com.wellato.api.security.HttpIntegrityUtils;
import com.wellato.api.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayImpl implements Gateway {

	private static final Logger LOGGER = Logger.getLogger(GatewayImpl.class);

	/**
	 * Each validator is given the config and tenant context in the constructor before any other
	 * use.
	 */
	private GatewayTokenValidator tokenValidator;
	private LicenseValidator licenseValidator;
	private GatewayConfig config;
	private TenantContext tenantContext;
	/**
	 * Set once by the token validator in the constructor; the serialized form beside it comes from
	 * build() and is sent on the integrity fetch, license lookups and attribute fetches.
	 */
	private IToken inputToken;
	private String serializedInputToken;
	/**
	 * Null until isIntegrityCheckOrEncryptionRequired parses the "salt" field of the integrity
	 * response.
	 */
	private String integritySalt;
	/**
	 * Taken from the "_integrity_hash" claim and false when that claim is absent.
	 */
	private boolean isIntegrityEnabled = false;
	private ServiceCallHelper svcHelper = new ServiceCallHelper();

	/**
	 * Public entry point that builds default validators; the package-private constructors below
	 * let a caller supply them.
	 */
	public GatewayImpl(GatewayConfig config, String authHeaderValue,
			String requestId) throws GatewayException {
		this(new GatewayTokenValidator(), new LicenseValidator(), config,
				authHeaderValue, requestId);
	}

	GatewayImpl(GatewayTokenValidator tokenValidator, GatewayConfig config,
			String authHeaderValue, String requestId) throws GatewayException {
		this(tokenValidator, new LicenseValidator(), config, authHeaderValue,
				requestId);
	}

	GatewayImpl(GatewayTokenValidator tokenValidator,
			LicenseValidator licenseValidator, GatewayConfig config,
			String authHeaderValue, String requestId) throws GatewayException {
		this.tokenValidator = tokenValidator;
		this.licenseValidator = licenseValidator;
		this.config = config;

		// A single tenant context, built from the configured tenant and the request id, is shared
		// by both validators and every log and error call.
		tenantContext = GatewayUtils.createTenantContext(config.getTenant(),
				requestId);

		// The validators are configured before validate runs below.
		this.tokenValidator.setConfig(config);
		this.tokenValidator.setTenantContext(tenantContext);
		this.licenseValidator.setConfig(this.config);
		this.licenseValidator.setTenantContext(tenantContext);

		LOGGER.debug(CustomLogger
				.logMsg(tenantContext, "API Gateway Initializing.."));
		inputToken = tokenValidator.validate(authHeaderValue, requestId);
		Object claimIntegrity = inputToken.getClaim("_integrity_hash");
		if (claimIntegrity == null) {
			isIntegrityEnabled = false;
		} else {
			// A claim value that is not a Boolean makes this cast throw ClassCastException, which
			// is not turned into a GatewayException.
			isIntegrityEnabled = (Boolean) claimIntegrity;
		}
		try {
			// A SignatureException from build() is reported with FAILURE_INVALID_JWT_SIGNATURE.
			serializedInputToken = inputToken.build();
		} catch (SignatureException e) {
			LOGGER.error("Invalid signature : " + e.getMessage());
			ExceptionUtils.throwGatewayException("Invalid signature",
					ResultCode.FAILURE_INVALID_JWT_SIGNATURE, e, tenantContext);
		}
		LOGGER.debug(CustomLogger
				.logMsg(tenantContext, "API Gateway Initialization done."));
	}

	@Override
	public boolean hasPermission(String resourcePath, String requestedPerm)
			throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "hasPermission::"));

		// Rejects an empty path or permission and combines the path with the configured service
		// identifier.
		ServiceResource serviceResource = validateInput(resourcePath,
				requestedPerm);
		LOGGER.debug(CustomLogger.logMsg(tenantContext,
				"resource path validated."));

		// The token validator chooses the token whose claims are checked, and is given both the
		// parsed and the serialized input token.
		IToken currentClaimsToken = tokenValidator.getAppropriateToken(
				serviceResource, this.inputToken, this.serializedInputToken);

		LOGGER.debug(CustomLogger
				.logMsg(tenantContext, "calling validateClaims."));
		boolean hasPerm = validateClaims(serviceResource, requestedPerm,
				currentClaimsToken);
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "" + hasPerm));

		return hasPerm;
	}

	@Override
	public Map<String, Object> getLicenseStatus() throws GatewayException {
		Map<String, Object> licenseStatusMap = licenseValidator
				.getLicenseStatusMapFromCacheOrFetch(serializedInputToken);
		// The status is compared case-insensitively. For example, "runtime_grace_period_expired"
		// gives is_license_valid false with reason LICENSE_EXPIRED. Any other status, including a
		// missing one, gives true with "valid".
		String licenseStatus = (String) licenseStatusMap.get("status");
		boolean isLicenseGracePeriodExpired = "CONSOLE_GRACE_PERIOD_EXPIRED"
				.equalsIgnoreCase(licenseStatus)
				|| "RUNTIME_GRACE_PERIOD_EXPIRED"
						.equalsIgnoreCase(licenseStatus);
		return isLicenseGracePeriodExpired ? getLicenseStatusResponseMap(false,
				"LICENSE_EXPIRED", licenseStatusMap) : getLicenseStatusResponseMap(
				true, "valid", licenseStatusMap);

	}

	@Override
	public void removeLicenseStatusFromCache() {
		licenseValidator.removeLicenseStatusFromCache();
	}

	@Override
	public Map<String, Object> getSecurityAttributes(String providerId,
			boolean refresh) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext,
				"getSecurityAttributes::"));

		GatewayAttributeHelper attrHelper = getAttrHelper();
		// Only the security fetcher receives the caller's refresh flag; the user and app fetchers
		// below are always given false.
		IGatewayAttributeFetcher attributeFetcher = new GatewaySecurityAttributeFetcher(
				attrHelper, refresh);

		return attributeFetcher.fetchAttribute(providerId, tenantContext);
	}

	@Override
	public Map<String, Object> getUserAttributes(String providerId)
			throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext,
				"getUserAttributes::"));

		GatewayAttributeHelper attrHelper = getAttrHelper();
		IGatewayAttributeFetcher attributeFetcher = new GatewayUserAttributeFetcher(
				attrHelper, false);

		return attributeFetcher.fetchAttribute(providerId, tenantContext);
	}

	@Override
	public Map<String, Object> getAppAttributes() throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext,
				"Enter getAppAttributes from cache::"));
		GatewayAttributeHelper attrHelper = getAttrHelper();
		IGatewayAttributeFetcher attributeFetcher = new GatewayAppAttributeFetcher(
				attrHelper, false);

		// App attributes have no provider, so an empty id is passed.
		return attributeFetcher.fetchAttribute("", tenantContext);
	}

	@Override
	public List<String> getAccountsRoles() throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "hasPermission::"));
		// For tenant "acme" this gives "acme.accounts", which is then used as the resource path.
		String accountsServiceIdentifier = String.format("%s.accounts",
				config.getTenant());
		// "dummy" only satisfies the non-empty permission check in validateInput; the permission
		// is not used after that.
		ServiceResource serviceResource = validateInput(
				accountsServiceIdentifier, "dummy");
		LOGGER.debug(CustomLogger.logMsg(tenantContext,
				"resource path validated."));

		IToken currentClaimsToken = tokenValidator.getAppropriateToken(
				serviceResource, this.inputToken, this.serializedInputToken);
		String authzClaims = currentClaimsToken.getAuthzClaims();

		AuthzClaims claims;
		// A parse failure is logged and swallowed. It gives the same fallback as a missing or
		// empty role list.
		try {
			claims = new AuthzClaims(authzClaims);
			if (claims.getRoles() != null && claims.getRoles().size() > 0) {
				return claims.getRoles();
			}
		} catch (Exception ex) {
			LOGGER.error("Error in parsing role", ex);
		}
		// Fallback is a single role made of the identifier, a colon and AccountsRole.None's string
		// form. It is returned as a fixed-size list.
		String noneRole = String.format("%s:%s", accountsServiceIdentifier,
				AccountsRole.None.toString());
		return Arrays.asList(noneRole);
	}

	@Override
	public long getPUID() {
		return this.inputToken.getPuid();
	}

	@Override
	public String getEmailId() {
		return (String) this.inputToken.getClaim("_email");
	}

	@Override
	public String getFirstName() {
		// The profile is fetched on every call and honours offline mode from the config. A null
		// profile gives a null name.
		BaseProfile profile = tokenValidator.getTokenUtils().getBaseProfile(
				this.inputToken, this.serializedInputToken,
				this.config.isOfflineMode());
		if (profile == null) {
			return null;
		} else {
			return profile.getFirstName();
		}
	}

	@Override
	public String getLastName() {
		BaseProfile profile = tokenValidator.getTokenUtils().getBaseProfile(
				this.inputToken, this.serializedInputToken,
				this.config.isOfflineMode());
		if (profile == null) {
			return null;
		} else {
			return profile.getLastName();
		}
	}

	@Override
	public IToken getClaimsToken() {
		return this.inputToken;
	}

	@Override
	public String getUserId() {
		return this.inputToken.getUserId();
	}

	@Override
	public IdentityService getIdentityService() {
		return new IdentityServiceImpl(this.config, this.inputToken,
				this.tenantContext);
	}

	@Override
	public boolean isIntegrityCheckOrEncryptionRequired()
			throws GatewayException {
		// With the claim off, the method returns before any cache write or remote call.
		if (!isIntegrityEnabled) {
			return false;
		}
		// Set the service auth header
		String svcType = config.getServiceIdentifier().substring(
				config.getServiceIdentifier().indexOf(".") + 1);
		// getEnvGuidFromConfig rejects a blank environment guid before the header is cached. The
		// header goes into the shared cache under a fixed key on every call that gets past the
		// claim check.
		String serviceAuthHeader = "svcType=" + svcType + ";envGuid="
				+ getEnvGuidFromConfig() + ";secret="
				+ config.getServiceToIdentitySecret();
		GatewayCacheManager.getCache().set("service-auth-header",
				serviceAuthHeader, tenantContext);

		Object appId = inputToken.getClaim("_app");
		// Without an "_app" claim the result is false even though the integrity claim is true, and
		// the salt stays null.
		if (appId == null) {
			return false;
		}
		// One cache entry per app, e.g. app "123" uses "123-integrity". It holds the raw JSON, so
		// later requests for that app skip the HTTP call.
		String cacheKey = appId.toString() + "-integrity";
		String integrityResponse = GatewayCacheManager.getCache()
				.get(cacheKey, tenantContext);
		try {
			if (integrityResponse == null) {
				integrityResponse = fetchIntegrityDetails();
				GatewayCacheManager.getCache().set(cacheKey, integrityResponse,
						tenantContext);
			}
			parseIntegrityResponse(new JSONObject(integrityResponse));
		} catch (Exception e) {
			LOGGER.error("Unable to get response from auth service : "
					+ e.getMessage());
			ExceptionUtils.throwGatewayException(
					"Unable to get response from auth service",
					ResultCode.FAILURE_FETCH_INTEGRITY_DETAIL, e, tenantContext);
		}
		// Reaching this line means the flag was true and the salt was parsed.
		return isIntegrityEnabled;
	}

	private String fetchIntegrityDetails() throws GatewayException,
			URISyntaxException, JSONException {
		// GET to the trust auth URL plus "/appconfig/integrity", authorized by the serialized
		// input token.
		HttpGet httpGet = new HttpGet(getIntegrityUri());
		httpGet.setHeader("X-Kony-Authorization", serializedInputToken);
		httpGet.setHeader("Content-Type", "application/json");
		httpGet.setHeader("Accept", "application/json");
		return svcHelper.getResponse(httpGet,
				ResultCode.FAILURE_FETCH_INTEGRITY_DETAIL, tenantContext);
	}

	@Override
	public Integrity checkRequestIntegrity(String integrityHeader,
			final InputStream requestBody, boolean isMultiPart)
			throws GatewayException {
		Integrity integrity = null;
		try {
			// Checks the header against the body using the salt. Any exception, runtime ones
			// included, is reported with FAILURE_VALIDATE_INTEGRITY_HEADER.
			integrity = HttpIntegrityUtils.validateRequestIntegrity(
					integrityHeader, requestBody, integritySalt, isMultiPart);
		} catch (Exception e) {
			LOGGER.error("Failed to validate request integrity : "
					+ e.getMessage());
			ExceptionUtils.throwGatewayException(
					ResultCode.FAILURE_VALIDATE_INTEGRITY_HEADER, e,
					tenantContext);
		}
		return integrity;
	}

	@Override
	public Integrity generateResponseIntegrity(String integrityHeader,
			final byte[] responseBody, String mimeType)
			throws GatewayException, IOException {
		Integrity integrity = null;
		try {
			integrity = HttpIntegrityUtils.generateResponseIntegrity(
					responseBody, integritySalt, integrityHeader, mimeType);
			// A fresh stream over the same bytes is attached so the caller can still read the
			// body. Only IntegrityException is converted here; other exceptions propagate as they
			// are.
			integrity.setInputStream(new ByteArrayInputStream(responseBody));
		} catch (IntegrityException e) {
			LOGGER.error("Failed to generate response integrity : "
					+ e.getMessage());
			ExceptionUtils.throwGatewayException(
					ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER, e,
					tenantContext);
		}
		return integrity;
	}

	@Override
	public Integrity generateResponseIntegrity(String integrityHeader,
			String respBody, boolean isMultiPart)
			throws GatewayException, IOException {
		Integrity integrity = null;
		try {
			// Unlike the byte-array variant, no input stream is attached to the result.
			integrity = HttpIntegrityUtils.generateResponseIntegrity(
					respBody, integritySalt, integrityHeader, isMultiPart);
		} catch (IntegrityException e) {
			LOGGER.error("Failed to generate response integrity : "
					+ e.getMessage());
			ExceptionUtils.throwGatewayException(
					ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER, e,
					tenantContext);
		}
		return integrity;
	}

	private boolean validateClaims(ServiceResource serviceResource,
			String requestedPerm, IToken claimsToken) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "validateClaims::"));

		String claims = claimsToken.getAuthzClaims();
		// PermissionType decides access from the chosen token's authorization-claims string, the
		// resource and the requested permission.
		boolean isValidResAccess = PermissionType.isValidResourceAccess(claims,
				serviceResource, requestedPerm);
		LOGGER.debug(CustomLogger.logMsg(tenantContext,
				"Exit-validateClaims:: isValidResAccess -" + isValidResAccess));

		return isValidResAccess;
	}

	private ServiceResource validateInput(String resourcePath,
			String requestedPerm) throws GatewayException {
		// The path is checked before the permission, so FAILURE_GATEWAY_INVALID_RES_PATH is the
		// code reported when both are empty.
		if (CommonUtils.isNullOrEmpty(resourcePath)) {
			ExceptionUtils.throwGatewayException(
					ResultCode.FAILURE_GATEWAY_INVALID_RES_PATH, null,
					tenantContext);
		}

		if (CommonUtils.isNullOrEmpty(requestedPerm)) {
			ExceptionUtils.throwGatewayException(
					ResultCode.FAILURE_GATEWAY_INVALID_RES_PERM, null,
					tenantContext);
		}

		ServiceResource serviceResource = null;

		try {
			// Any exception while parsing the path is reported as
			// FAILURE_GATEWAY_INVALID_RESOURCE.
			serviceResource = new ServiceResource(
					config.getServiceIdentifier(), resourcePath);
		} catch (Exception ex) {
			ExceptionUtils.throwGatewayException(
					ResultCode.FAILURE_GATEWAY_INVALID_RESOURCE, ex,
					tenantContext);
		}

		return serviceResource;
	}

	private GatewayAttributeHelper getAttrHelper() {
		// A new helper is built for each call, carrying the current token, its serialized form,
		// the trust auth URL and the validator's token utils.
		GatewayAttributeHelper attrHelper = new GatewayAttributeHelper();
		attrHelper.setSerializedToken(serializedInputToken);
		attrHelper.setToken(this.inputToken);
		attrHelper.setTrustedAuthUrl(config.getTrustAuthUrl());
		attrHelper.setTokenUtils(tokenValidator.getTokenUtils());
		return attrHelper;
	}

	private Map<String, Object> getLicenseStatusResponseMap(
			boolean isLicenseValid, String message,
			Map<String, Object> licenseStatusMap) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("is_license_valid", isLicenseValid);
		result.put("reason", message);
		result.put("license_status", licenseStatusMap);
		return result;
	}

	private String getEnvGuidFromConfig() throws GatewayException {
		String envGuid = config.getEnvironmentGuid();
		// StringUtils.isBlank treats null, empty and whitespace-only values alike.
		if (StringUtils.isBlank(envGuid)) {
			LOGGER.error("Failed to get integrity details due to null/empty env guid");
			ExceptionUtils.throwGatewayException(
					"Failed to get integrity details due to null/empty env guid",
					ResultCode.FAILURE_FETCH_INTEGRITY_DETAIL, null,
					tenantContext);
		}
		return envGuid;
	}

	private void parseIntegrityResponse(JSONObject response)
			throws JSONException {
		// getString throws JSONException when "salt" is absent or null, and the caller reports
		// that as a fetch failure.
		integritySalt = response.getString("salt");
	}

	private URI getIntegrityUri() throws GatewayException, URISyntaxException {
		URIBuilder builder = URIUtils.concat(config.getTrustAuthUrl(),
				"/appconfig/integrity");
		return URIUtils.buildQuietly(builder);
	}
}
