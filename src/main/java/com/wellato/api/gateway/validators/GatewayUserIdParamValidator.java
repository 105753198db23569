/*
 * Requires a non-blank userid entry in the login parameters, failing with the invalid user
 * credentials result code.
 */
package com.wellato.api.gateway.validators;

import com.wellato.api.auth.common.ResultCode;

public class GatewayUserIdParamValidator extends
		AbstractGatewayLoginParamsValidator {

	static final String USERID_IS_NULL_OR_EMPTY = "userid is null or empty";
	
	public GatewayUserIdParamValidator() {
		super("userid", USERID_IS_NULL_OR_EMPTY,
				ResultCode.FAILURE_INVALID_USER_CREDENTIALS);
	}

}
