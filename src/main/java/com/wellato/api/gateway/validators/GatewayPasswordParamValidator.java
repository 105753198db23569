/*
 * Requires a non-blank password entry in the login parameters, failing with the invalid user
 * credentials result code.
 */
package com.wellato.api.gateway.validators;

import com.wellato.api.auth.common.ResultCode;

public class GatewayPasswordParamValidator extends
		AbstractGatewayLoginParamsValidator {

	static final String PASSWORD_IS_NULL_OR_EMPTY = "password is null or empty";
	
	public GatewayPasswordParamValidator() {
		super("password", PASSWORD_IS_NULL_OR_EMPTY,
				ResultCode.FAILURE_INVALID_USER_CREDENTIALS);
	}
}
