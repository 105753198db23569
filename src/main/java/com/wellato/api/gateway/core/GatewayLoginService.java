/*
 * Logs a caller in and out against the configured auth services. The config, login parameters and
 * request id are set through the setters before login or logout is called. login runs the
 * validators chosen for the login type over the parameters, then posts a form-encoded request
 * whose URL, headers and fields depend on that type. It then pulls the claims token out of the
 * JSON response. Failures other than GatewayException are wrapped with FAILURE_GATEWAY_ERR_LOGIN,
 * and a blank token is rejected the same way. logout posts to "/logout" with the supplied claims
 * token.
 */
package com.wellato.api.gateway.core;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.LoginTypes;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.util.ExceptionUtils;
import com.wellato.api.gateway.util.GatewayUtils;
import com.wellato.api.gateway.util.ServiceCallHelper;
import com.wellato.api.gateway.util.URIUtils;
import com.wellato.api.gateway.validators.GatewayLoginServiceValidatorFactory;
import com.wellato.api.gateway.validators.IGatewayLoginServiceValidator;
import com.wellato.api.util.CommonUtils;

import flexjson.JSONDeserializer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.log4j.Logger;

public class GatewayLoginService {

	private static final Logger LOGGER = Logger
			.getLogger(GatewayLoginService.class);

	private GatewayConfig config;
	private Map<String, String> loginParams;
	private String requestId;
	private ServiceCallHelper svcHelper = new ServiceCallHelper();
	/**
	 * Package-visible messages used when building login errors.
	 */
	static final String NULL_CLAIMS_TOKEN_IN_LOGIN_RESPONSE = "null claims token in login response";
	static final String EXCEPTION_IN_LOGIN = "exception in login: ";

	private void validate(LoginTypes loginType, TenantContext tenantContext)
			throws GatewayException {
		// The factory chooses the validators by login type; each one is run against the same
		// parameter map.
		IGatewayLoginServiceValidator[] validators = GatewayLoginServiceValidatorFactory
				.getValidators(loginType);
		for (IGatewayLoginServiceValidator validator : validators) {
			validator.validate(getLoginParams(), tenantContext);
		}
	}

	public String login() throws GatewayException {

		// The no-argument form defaults to APP_PROV.
		return login(LoginTypes.APP_PROV);

	}

	public String login(LoginTypes loginType) throws GatewayException {

		String token = null;
		// A new tenant context is built per call from the configured tenant and the stored request
		// id.
		TenantContext tenantContext = GatewayUtils.createTenantContext(
				config.getTenant(), requestId);

		// Validation runs before any request is built or sent.
		validate(loginType, tenantContext);

		LOGGER.debug(CustomLogger.logMsg(tenantContext, "login"));

		try {

			HttpPost request = buildLoginRequestMethod(loginType);

			String loginResponse = svcHelper.getResponse(request,
					ResultCode.FAILURE_GATEWAY_ERR_LOGIN, tenantContext);

			LOGGER.debug(CustomLogger.logMsg(tenantContext, "Exit: login"));

			token = extractTokenFromResponse(loginResponse);

		} catch (GatewayException e) {

			// A GatewayException is rethrown unchanged so its own result code survives. Other
			// exceptions, such as JSON or cast errors or a missing claims_token, are wrapped below
			// with the message prefix.
			throw e;

		} catch (Exception e) {

			ExceptionUtils.throwGatewayException(
					EXCEPTION_IN_LOGIN + e.getMessage(),
					ResultCode.FAILURE_GATEWAY_ERR_LOGIN, e, tenantContext);
		}

		// A response whose token value is null or blank is also a login failure.
		if (CommonUtils.isNullOrBlank(token)) {

			ExceptionUtils.throwGatewayException(
					NULL_CLAIMS_TOKEN_IN_LOGIN_RESPONSE,
					ResultCode.FAILURE_GATEWAY_ERR_LOGIN, null, tenantContext);
		}

		return token;
	}

	/**
	 * Expects {"claims_token":{"value":"..."}}. Without claims_token, claimsToken is null and the
	 * resulting exception is wrapped by login().
	 */
	private static String extractTokenFromResponse(String loginResponse) {
		JSONDeserializer<HashMap<String, Object>> deser = new JSONDeserializer<HashMap<String, Object>>();
		Map<String, Object> parsedResponse = deser
				.deserialize(loginResponse);
		// A "claims_token" value that is not a JSON object makes this cast throw. That error is
		// then wrapped by login().
		Map<?, ?> claimsToken = (Map<?, ?>) parsedResponse.get("claims_token");
		return (String) claimsToken.get("value");
	}

	public void logout(String claimsToken) throws GatewayException {
		TenantContext tenantContext = GatewayUtils.createTenantContext(
				config.getTenant(), requestId);
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "logout"));

		URIBuilder builder = URIUtils.concat(config.getTrustAuthUrl(),
				"/logout");
		// The POST carries no body; the claims token is handed to the helper for authorization.
		HttpPost request = new HttpPost(URIUtils.buildQuietly(builder));

		svcHelper.getResponseWithAuthorization(request, claimsToken,
				ResultCode.FAILURE_GATEWAY_ERR_LOGOUT, tenantContext);

		LOGGER.debug(CustomLogger.logMsg(tenantContext, "Exit: logout"));
	}

	public GatewayConfig getConfig() {
		return config;
	}

	public void setConfig(GatewayConfig config) {
		this.config = config;
	}

	public Map<String, String> getLoginParams() {
		return loginParams;
	}

	public void setLoginParams(Map<String, String> loginParams) {
		this.loginParams = loginParams;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	private HttpPost buildLoginRequestMethod(LoginTypes loginType) {
		String userid = loginParams.get("userid");
		String password = loginParams.get("password");

		String appkey = loginParams.get("app_key");
		String appsecret = loginParams.get("app_secret");

		String provider = loginParams.get("provider");

		// ACCOUNTS logins go to the accounts auth URL; every other type goes to the trust auth
		// URL.
		URI loginURI = config.getTrustAuthUrl();
		if (loginType == LoginTypes.ACCOUNTS) {
			loginURI = config.getAccountsAuthUrl();
		}

		URIBuilder builder = URIUtils.concat(loginURI, "/login");
		// The provider query parameter is added only for APP_PROV with a non-blank provider.
		if (loginType == LoginTypes.APP_PROV
				&& StringUtils.isNotBlank(provider)) {
			builder.addParameter("provider", provider);
		}
		HttpPost request = new HttpPost(URIUtils.buildQuietly(builder));
		request.addHeader("Content-Type",
				"application/x-www-form-urlencoded");

		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		// APP sends only the app key and secret headers, ACCOUNTS sends only the userid and
		// password form fields, and APP_PROV or any other type sends both.
		if (loginType != LoginTypes.ACCOUNTS) {
			request.addHeader("X-Kony-App-Key", appkey);
			request.addHeader("X-Kony-App-Secret", appsecret);
		}

		if (loginType != LoginTypes.APP) {
			urlParameters.add(new BasicNameValuePair("userid", userid));
			urlParameters.add(new BasicNameValuePair("password", password));
		}

		// For APP the parameter list is empty, so the body is an empty form.
		request.setEntity(new UrlEncodedFormEntity(urlParameters,
				HTTP.DEF_CONTENT_CHARSET));
		return request;
	}
}
