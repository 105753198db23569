package com.wellato.api.gateway.validators;

import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayException;

import java.util.Map;

/**
 * A normal return means the check passed. Failure is signalled only through GatewayException.
 */
public interface IGatewayLoginServiceValidator {

	/**
	 * This method validates the loginParams.
	 *
	 * @param loginParams
	 *            - K,V pairs of key for login such username, userid.
	 * @throws GatewayException
	 *             - when validation fails
	 */
	public void validate(Map<String, String> loginParams,
			TenantContext tenantContext) throws GatewayException;

}
