/*
 * Fetcher for app attributes at /session/app_attributes, cached under the "_APP_ATTRIBUTES_MAP"
 * suffix that the claims extractor also uses.
 */
package com.wellato.api.gateway.attributes.fetcher;

import com.wellato.api.auth.common.ResultCode;

public class GatewayAppAttributeFetcher extends AbstractGatewayAttributeFetcher{

	public GatewayAppAttributeFetcher(GatewayAttributeHelper attrHelper, boolean refresh){
		super("_APP_ATTRIBUTES_MAP", "/session/app_attributes", refresh, ResultCode.FAILURE_GATEWAY_GET_APP_ATTRIBUTES, attrHelper);
	}

}
