/*
 * Requires a non-blank app_key entry in the login parameters, failing with the invalid app
 * credentials result code.
 */
package com.wellato.api.gateway.validators;

import com.wellato.api.auth.common.ResultCode;

public class GatewayAppKeyParamValidator extends
		AbstractGatewayLoginParamsValidator {

	static final String APPKEY_IS_NULL_OR_EMPTY = "appkey is null or empty";

	public GatewayAppKeyParamValidator() {
		super("app_key", APPKEY_IS_NULL_OR_EMPTY,
				ResultCode.FAILURE_INVALID_APP_CREDENTIALS);
	}
}
