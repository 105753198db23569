/*
 * Requires a non-blank app_secret entry in the login parameters, failing with the same invalid app
 * credentials result code as app_key.
 */
package com.wellato.api.gateway.validators;

import com.wellato.api.auth.common.ResultCode;

public class GatewayAppSecretParamValidator extends
		AbstractGatewayLoginParamsValidator {

	static final String APPSECRET_IS_NULL_OR_EMPTY = "appsecret is null or empty";

	public GatewayAppSecretParamValidator() {
		super("app_secret", APPSECRET_IS_NULL_OR_EMPTY,
				ResultCode.FAILURE_INVALID_APP_CREDENTIALS);
	}
}
