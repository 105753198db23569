/*
 * Rejects a login parameter map whose entry under one fixed key is missing or blank, logging the
 * message with the tenant context and handing it and the result code to ExceptionUtils. Subclasses
 * supply the key, the message and the code through the constructor, so validate itself is shared.
 */
package com.wellato.api.gateway.validators;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.util.ExceptionUtils;
import com.wellato.api.util.CommonUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractGatewayLoginParamsValidator implements
		IGatewayLoginServiceValidator {

	private static final Logger LOGGER = Logger.getLogger(AbstractGatewayLoginParamsValidator.class);

	private final String key;
	private final String errorMsg;
	private final ResultCode resultCode;

	protected AbstractGatewayLoginParamsValidator(String key, String errorMsg,
			ResultCode resultCode) {
		this.key = key;
		this.errorMsg = errorMsg;
		this.resultCode = resultCode;
	}

	@Override
	public void validate(Map<String, String> loginParams,
			TenantContext tenantContext) throws GatewayException {
		// The map must be non-null here, and every factory array starts with
		// GatewayLoginParamsValidator, which checks for null.
		String valueToValidate = loginParams.get(key);
		if (CommonUtils.isNullOrBlank(valueToValidate)) {
			LOGGER.error(CustomLogger.logMsg(tenantContext, errorMsg));
			ExceptionUtils.throwGatewayException(errorMsg, resultCode, null, tenantContext);
		}
	}
}
