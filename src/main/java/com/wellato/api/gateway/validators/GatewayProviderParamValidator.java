/*
 * Requires a non-blank provider entry in the login parameters, failing with the invalid provider
 * result code.
 */
package com.wellato.api.gateway.validators;

import com.wellato.api.auth.common.ResultCode;

public class GatewayProviderParamValidator extends
		AbstractGatewayLoginParamsValidator {

	 static final String PROVIDER_IS_NULL_OR_EMPTY = "provider is null or empty";
	 
	public GatewayProviderParamValidator() {
		super("provider", PROVIDER_IS_NULL_OR_EMPTY,
				ResultCode.FAILURE_INVALID_PROVIDER);
	}
}
