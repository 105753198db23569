/*
 * Fetcher for user attributes at /session/user_attributes, cached per provider under the
 * "_USER_ATTRIBUTES" suffix.
 */
package com.wellato.api.gateway.attributes.fetcher;

import com.wellato.api.auth.common.ResultCode;

public class GatewayUserAttributeFetcher extends AbstractGatewayAttributeFetcher{

	public GatewayUserAttributeFetcher(GatewayAttributeHelper attrHelper, boolean refresh){
		super("_USER_ATTRIBUTES", "/session/user_attributes", refresh, ResultCode.FAILURE_GATEWAY_ERR_GET_USER_ATTRIBUTES, attrHelper);
	}
	
}
