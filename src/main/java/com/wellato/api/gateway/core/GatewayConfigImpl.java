/*
 * Builds the gateway configuration from a string parameter map plus a service type, tenant and
 * default resource namespace, validating as it goes. The main constructor reads the auth URLs,
 * account id, offline flag and PEM certificates from the map. It then requires a tenant, derives
 * the service identifier and configures HTTP timeout, retries and concurrent sessions. Last, it
 * initializes the static GatewayCacheManager with the given CacheDirector and capacity. The
 * shorter constructors fill in the GatewayHttpParameters singleton and a null director. A failed
 * required check raises GatewayException before HTTP parameters or the cache are touched.
 */
package com.wellato.api.gateway.core;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayConstants;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.util.ExceptionUtils;
import com.wellato.api.gateway.util.GatewayCacheManager;
import com.wellato.api.gateway.util.GatewayHttpParameters;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.api.gateway.util.URIUtils;
import com.wellato.api.util.AuthUtils;
import com.wellato.api.util.CommonUtils;
import com.wellato.mobilefabric.cache.director.CacheDirector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.util.io.pem.PemReader;

public class GatewayConfigImpl implements GatewayConfig {

	private static final Logger LOGGER = Logger.getLogger(GatewayConfigImpl.class);

	private static final String SVC_TYPE_SEPARATOR = ".";

	private Map<String, String> params;

	private URI accountsAuthUrl;
	private URI tenantTrustAuthUrl;
	private String serviceIdentifier;
	private String tenant;
	private String accountId;
	private String accountGuid;
	private String envGuid;
	private boolean isOffline = false;
	private String serviceToIdentitySecret;
	private Map<String, X509Certificate> certificateStore = new HashMap<>();

	public GatewayConfigImpl(ServiceType serviceType, String tenant, String defaultResourceNs, Map<String, String> params) throws GatewayException {
		this(serviceType, tenant, defaultResourceNs, params, GatewayHttpParameters.getInstance());
	}

	public GatewayConfigImpl(ServiceType serviceType, String tenant, String defaultResourceNs, Map<String, String> params, CacheDirector cacheDirector) throws GatewayException {
		this(serviceType, tenant, defaultResourceNs, params, GatewayHttpParameters.getInstance(), cacheDirector);
	}


	GatewayConfigImpl(ServiceType serviceType, String tenant, String defaultResourceNs, Map<String, String> params, GatewayHttpParameters httpParams) throws GatewayException {
		this(serviceType, tenant, defaultResourceNs, params, httpParams, null);

	}

	GatewayConfigImpl(ServiceType serviceType, String tenant, String defaultResourceNs, Map<String, String> params, GatewayHttpParameters httpParams, CacheDirector cacheDirector) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(null, "Enter::GatewayConfig.initialize"));

		// The map is checked first because every later step reads from it.
		if (params == null)
			ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_INVALID_MAP);

		logArguments(serviceType, tenant, defaultResourceNs, params);


		this.params = params;
		// A missing ENV_GUID_KEY leaves the guid null, while a missing secret becomes an empty
		// string.
		this.envGuid = params.containsKey("ENV_GUID_KEY") ? params.get("ENV_GUID_KEY") : null;
		this.serviceToIdentitySecret = params.containsKey("SERVICE_TO_IDENTITY_SECRET") ? params.get("SERVICE_TO_IDENTITY_SECRET") : "";

		// Account id is checked before tenant, so when both are missing the account id error is
		// the one raised.
		validateAndSetAccountsAuthUrl();
		validateAndSetTrustAuthUrl();
		validateAndSetAccountId();
		validateAndSetOfflineMode();
		validateAndSetCertificates();
		this.tenant = tenant;
		validateParam("tenant", this.tenant, ResultCode.FAILURE_GATEWAY_INVALID_TENANT);
		// Must run after tenant is set, because the default namespace is built from it.
		validateAndSetDefaultResourceNs(serviceType, defaultResourceNs);

		int timeout = CommonUtils.asInt(params.get("READ_TIMEOUT"), GatewayConstants.DEFAULT_TIMEOUT);
		logSetCall("timeout", timeout);

		int retryCount = CommonUtils.asInt(params.get("RETRY_COUNT"), GatewayConstants.DEFAULT_TIMEOUT_RETRIES);
		logSetCall("timeoutRetries", retryCount);

		// parseBoolean gives true only for "true" in any case; a missing key means false.
		boolean  isConcurrentSessionsDisabled = Boolean.parseBoolean(params.get("DISABLE_CONCURRENT_SESSIONS"));
		logSetCall("isConcurrentSessionsDisabled", isConcurrentSessionsDisabled );

		httpParams.init(timeout, retryCount, isConcurrentSessionsDisabled);

		LOGGER.debug(CustomLogger.logMsg(null, "Exit::GatewayConfig.initialize"));
		// Runs on every construction, so each new config reinitializes the shared cache manager.
		initCache(cacheDirector, params);
	}


	@Override
	public URI getAccountsAuthUrl() {
		return this.accountsAuthUrl;
	}

	@Override
	public String getServiceIdentifier() {
		return this.serviceIdentifier;
	}


	@Override
	public Map<String, String> getParams() {
		return this.params;
	}

	/**
	 * Returns the same value as getServiceIdentifier.
	 */
	@Override
	public String getDefaultResourceNamespace() {
		return this.serviceIdentifier;
	}

	@Override
	public URI getTrustAuthUrl() {
		return this.tenantTrustAuthUrl;
	}

	/**
	 * Returns the live map; both certificate keys are always present, but either value may be
	 * null.
	 */
	@Override
	public Map<String, X509Certificate> getCertificateStore() {
		return certificateStore;
	}

	@Override
	public String getEnvironmentGuid() {
		return this.envGuid;
	}

	/**
	 * Public setter that stores the URI as given; the URL validation happens only in the
	 * constructor path.
	 */
	public void setTrustAuthUrl(URI trustAuthUrl) throws GatewayException {
		logSetCall("tenantTrustAuthUrl", trustAuthUrl);
		tenantTrustAuthUrl = trustAuthUrl;
	}


	@Override
	public String getTenant() {
		return this.tenant;
	}


	@Override
	public String getAccountId() {
		return this.accountId;
	}

	public String getAcccountGuid() {
		return this.accountGuid;
	}

	private void validateAndSetAccountsAuthUrl() throws GatewayException {
		// A trailing slash is removed before validation, so a URL ending in "/" is stored without
		// it.
		String accAuthUrl = CommonUtils.removeFSlashFromEnd(params.get("ACCOUNTS_AUTH_URL"));
		logSetCall("accountsAuthUrl", accAuthUrl);
		this.accountsAuthUrl = URIUtils.validateAndGetUrl(accAuthUrl);
	}

	private void validateAndSetTrustAuthUrl() throws GatewayException {
		String trustAuthUrl = params.get("TRUST_AUTH_URL");
		// The trust URL is optional: a missing or empty value leaves tenantTrustAuthUrl null.
		if (!CommonUtils.isNullOrEmpty(trustAuthUrl)){
			setTrustAuthUrl(URIUtils.validateAndGetUrl(trustAuthUrl));
		}
	}

	private void validateAndSetAccountId() throws GatewayException {
		accountId = params.get("ACCOUNT_ID_KEY");
		validateParam("accountId", accountId, ResultCode.FAILURE_GATEWAY_INVALID_ACCOUNT_ID);
	}

	private void validateAndSetOfflineMode() {
		// Reads the lower-case key "offline"; anything other than "true" in any case means online.
		isOffline = Boolean.parseBoolean(params.get("offline"));
	}

	private void validateAndSetDefaultResourceNs(ServiceType svcType, String defaultResourceNs) {
		// With an empty defaultResourceNs and tenant "t1", the candidate is "t1." followed by
		// svcType.toString().
		String tmpServiceIdentifier = CommonUtils.isNullOrEmpty(defaultResourceNs)
				? tenant.concat(SVC_TYPE_SEPARATOR).concat(svcType.toString())
						: defaultResourceNs;

				// Segments of letters, digits or '*' joined by single '_', '.', '-' or '/' pass,
				// so "t1.svc" matches but "t1..svc" and "t1 svc" do not. On a mismatch
				// serviceIdentifier stays null and no error is raised.
				if(AuthUtils.matchPattern("^[0-9a-zA-Z\\*]+([_\\.\\-/][0-9a-zA-Z\\*]+?)*?$", tmpServiceIdentifier))
					serviceIdentifier = tmpServiceIdentifier;
	}

	private void validateAndSetCertificates() { 
		// A missing, blank or unparsable certificate is stored as null under its key.
		certificateStore.put("accounts_cert", getCertificate(params.get("accounts_cert")));
		certificateStore.put("trust_cert", getCertificate(params.get("trust_cert")));
	}

	private X509Certificate getCertificate(String encodedCert){
		// Blank or null input skips parsing and returns null.
		if (!CommonUtils.isNullOrBlank(encodedCert)) {
			ByteArrayInputStream is = null;
			PemReader pemReader = null;
			try {
				StringReader reader = new StringReader(encodedCert);
				pemReader = new PemReader(reader);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				is = new ByteArrayInputStream(pemReader.readPemObject().generate().getContent());
				// The PEM block is decoded to its binary content, which the X.509 factory then
				// parses. Any exception is logged and the method falls through to return null.
				return (X509Certificate) cf.generateCertificate(is);
			} catch (Exception ex) {
				LOGGER.error("Error while constrcuting Certificate", ex);
			} finally {
				// Runs on success and failure alike, closing whichever reader or stream was
				// opened.
				closeStreams(pemReader, is);
			}
		}
		return null;

	}

	private void closeStreams(PemReader pemReader, ByteArrayInputStream is){
		// Each close has its own try, so an error closing one does not skip closing the other.
		if(is != null){
			try {
				is.close();
			}catch(IOException ex){
				LOGGER.error(ex);
			}
		}
		if(pemReader != null){
			try {
				pemReader.close();
			}catch(IOException ex){
				LOGGER.error(ex);
			}
		}

	}

	private static void initCache(CacheDirector cacheDirector, Map<String, String> params) {
		String cacheCapacity = params.get("CACHE_CAPACITY");
		LOGGER.debug(CustomLogger.logMsg(null, "GatewayConfig.cacheCapacity:: " + cacheCapacity));
		// CACHE_CAPACITY is read with GatewayConstants.DEFAULT_CAPACITY as the default.
		int capacity = CommonUtils.asInt(cacheCapacity, GatewayConstants.DEFAULT_CAPACITY);
		GatewayCacheManager.initialize(cacheDirector, capacity);
	}

	private static void logArguments(ServiceType svcType, String tenant, String defaultResourceNs, Map<String, String> params) {
		// The guard avoids building these strings unless debug logging is on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ServiceType : " + svcType);
			LOGGER.debug("tenant : " + tenant);
			LOGGER.debug("defaultResourceNs : " + defaultResourceNs);
			LOGGER.debug("cacheCapacity : " + params.get("CACHE_CAPACITY"));
			LOGGER.debug("accountsAuthUrl : " + params.get("ACCOUNTS_AUTH_URL"));
			LOGGER.debug("trustAuthUrl : " + params.get("TRUST_AUTH_URL"));
			LOGGER.debug("accountId : " + params.get("ACCOUNT_ID_KEY"));
			LOGGER.debug("OfflineMode : " + params.get("offline"));
			LOGGER.debug("AccountsCertificate : " + params.get("accounts_cert"));
			LOGGER.debug("TrustCertificate : " + params.get("trust_cert"));
		}
	}

	/**
	 * To check if provide value is valid, else throw error
	 *
	 * @param paramName
	 * @param paramValue
	 * @param resultCode
	 * @throws GatewayException
	 */
	private static void validateParam(String paramName, String paramValue, ResultCode resultCode) throws GatewayException {
		// The value is logged before the null or blank check, so rejected values appear in the
		// debug log too.
		logSetCall(paramName, paramValue);
		if (CommonUtils.isNullOrBlank(paramValue)) {
			ExceptionUtils.throwGatewayException(resultCode);
		}
	}

	private static void logSetCall(String paramName, Object paramValue) {
		// Logged with a null tenant context because no tenant is known during configuration.
		LOGGER.debug(CustomLogger.logMsg(null, "set " + paramName + ":: " + paramValue));
	}

	@Override
	public boolean isOfflineMode() {
		// Set from the "offline" parameter during construction and never changed afterwards.
		return isOffline;
	}

	@Override
	public String getServiceToIdentitySecret() {
		// Empty string when SERVICE_TO_IDENTITY_SECRET was not supplied.
		return serviceToIdentitySecret;
	}

}
