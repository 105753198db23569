/*
 * Rejects a null login parameter map before any per-key check runs, logging the message with the
 * tenant context and passing it to ExceptionUtils with the invalid user credentials code for every
 * login type.
 */
package com.wellato.api.gateway.validators;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.util.ExceptionUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class GatewayLoginParamsValidator implements
		IGatewayLoginServiceValidator {

	static final String LOGIN_PARAMS_IS_NULL_OR_EMPTY = "loginParams is null or empty";
	private static final Logger LOGGER = Logger.getLogger(GatewayLoginParamsValidator.class);

	@Override
	public void validate(Map<String, String> loginParams,
			TenantContext tenantContext) throws GatewayException {
		// Only null is tested; an empty map passes here and is left to the per-key validators.
		if (loginParams == null) {
			LOGGER.error(CustomLogger.logMsg(tenantContext, LOGIN_PARAMS_IS_NULL_OR_EMPTY));
			ExceptionUtils.throwGatewayException(LOGIN_PARAMS_IS_NULL_OR_EMPTY,
					ResultCode.FAILURE_INVALID_USER_CREDENTIALS, null, tenantContext);
		}
	}
}
