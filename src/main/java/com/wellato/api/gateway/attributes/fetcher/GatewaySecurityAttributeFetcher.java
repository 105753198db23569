/*
 * Fetcher for security attributes at /session/security_attributes, cached per provider under the
 * "_SECURITY_ATTRIBUTES" suffix.
 */
package com.wellato.api.gateway.attributes.fetcher;

import com.wellato.api.auth.common.ResultCode;

public class GatewaySecurityAttributeFetcher extends AbstractGatewayAttributeFetcher{

	public GatewaySecurityAttributeFetcher(GatewayAttributeHelper attrHelper, boolean refresh){
		super("_SECURITY_ATTRIBUTES", "/session/security_attributes", refresh, ResultCode.FAILURE_GATEWAY_ERR_GET_SECURITY_ATTRIBUTES, attrHelper);
	}
}
