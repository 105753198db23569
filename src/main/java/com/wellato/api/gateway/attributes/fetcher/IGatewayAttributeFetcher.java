/*
 * Contract for loading one kind of attribute map for a provider within a tenant context, reporting
 * failure as GatewayException.
 */
package com.wellato.api.gateway.attributes.fetcher;

import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayException;

import java.util.Map;

public interface IGatewayAttributeFetcher {
	Map<String, Object> fetchAttribute(String provider,  TenantContext ctx) throws GatewayException;
}
