package com.wellato.api.gateway.util;

import com.wellato.api.common.TenantContext;

import java.util.Random;

/**
 * Gateway utility class
 */
public final class GatewayUtils {
	
	public static TenantContext createTenantContext(String tenantId, String requestId) {
		TenantContext tenantContext = new TenantContext();
		tenantContext.setTenantId(tenantId);
		tenantContext.setGlobalRequestId(requestId);
		tenantContext.setBackendRequestId(getBackEndRequestId(requestId));
		return tenantContext;
	}

	/**
	 *
	 * @param requestId
	 * @return request Id for making backend calls. A random request id is
	 *         appended to the global request id
	 */
	static String getBackEndRequestId(String requestId) {
		// nextInt(100) yields 0 to 99, so "req1" becomes e.g. "req1;42". Suffixes are random, so
		// two backend calls of one request may share one.
		int maxId = 100; // The maximum id for backend requests for a
							// particular request
		Random random = new Random();
		int backendRequestId = random.nextInt(maxId);
		return requestId + ";" + backendRequestId;
	}

	private GatewayUtils() {
	}
}
