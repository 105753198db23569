/*
 * Splits a claims response into per-provider attribute maps and caches each one under a key made
 * from the existing JWT id, a provider name and a type suffix. The public entry point handles user
 * attributes, then security attributes, then app attributes. Each one goes through
 * storeAttributesInCache, which turns the JSON object into a map and sets it in the shared gateway
 * cache with the tenant context. Nothing is stored for the "accounts" tenant. A missing section
 * raises JSONException, which stops the remaining steps and is logged as a warning.
 */
package com.wellato.api.gateway.attributes.extractor;

import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.util.GatewayCacheManager;

import flexjson.JSONDeserializer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimsResponseAttributeExtractor {

	private static final Logger LOGGER = Logger.getLogger(ClaimsResponseAttributeExtractor.class);

	private TenantContext tenantContext;
	private JSONObject claimsResponse;
	private String existingJWTId;
	private JSONDeserializer<HashMap<String, Object>> deser = new JSONDeserializer<HashMap<String, Object>>(); 
	

	public ClaimsResponseAttributeExtractor(String existingJWTId, JSONObject claimsResponse, TenantContext tenantContext) {
		this.existingJWTId = existingJWTId;
		this.claimsResponse = claimsResponse;
		this.tenantContext = tenantContext;
	}

	public void extractAndStoreSessionAttributesInCache() {
		// The tenant id is compared ignoring case; a null tenant context does not skip and goes on
		// to extract.
		if (tenantContext != null && "accounts".equalsIgnoreCase(tenantContext.getTenantId()))
			return;

		try {
			LOGGER.debug(CustomLogger.logMsg(tenantContext, "extracting session attributes from claims response"));
			// Order matters: if user_attributes is absent, the exception skips security and app
			// attributes, while maps already stored stay in the cache.
			extractAndStoreUserSecurityAttributes("user_attributes", "_USER_ATTRIBUTES");
			extractAndStoreUserSecurityAttributes("security_attributes", "_SECURITY_ATTRIBUTES");
			extractAndStoreAppAttributes();
			LOGGER.debug(CustomLogger.logMsg(tenantContext, "Done extracting session attributes from claims response"));
		} catch (JSONException e) {
			LOGGER.warn(CustomLogger.logMsg(tenantContext, "session attributes not found in claims response"), e);
		}
	}

	private void extractAndStoreUserSecurityAttributes(String attributeType, String cacheKeySuffix) {

		LOGGER.debug(CustomLogger.logMsg(tenantContext, "Entry - extract and store " + attributeType + " attributes from claims response"));

		// getJSONObject throws JSONException when the key is absent or its value is not an object.
		JSONObject attributesMap = claimsResponse.getJSONObject(attributeType);

		@SuppressWarnings("rawtypes")
		Iterator i = attributesMap.keySet().iterator();

		while (i.hasNext()) {
			// Each key is a provider name whose value must itself be a JSON object, or
			// getJSONObject throws.
			String providerName = (String) i.next();
			JSONObject providerAttributesJSON = attributesMap.getJSONObject(providerName);
			storeAttributesInCache(cacheKeySuffix, providerName, providerAttributesJSON);
		}

		LOGGER.debug(CustomLogger.logMsg(tenantContext, "Exit - extract and store " + attributeType + " attributes from claims response"));
	}

	private void extractAndStoreAppAttributes() {

		LOGGER.debug(CustomLogger.logMsg(tenantContext, "Entry - extract and store app attributes from claims response"));

		JSONObject attributesMap = claimsResponse.getJSONObject("app_attributes");
		// App attributes have no provider level, so the provider part is empty and the key is
		// jwtId + "_APP_ATTRIBUTES_MAP".
		storeAttributesInCache("_APP_ATTRIBUTES_MAP", "", attributesMap);

		LOGGER.debug(CustomLogger.logMsg(tenantContext, "Exit - extract and store app attributes from claims response"));
	}

	private void storeAttributesInCache(String cacheKeySuffix, String providerName, JSONObject providerAttributesJSON) {
		// With jwtId "abc", provider "p1" and suffix "_USER_ATTRIBUTES" the key is
		// "abcp1_USER_ATTRIBUTES", the same form the attribute fetchers build.
		String cacheKey = existingJWTId.concat(providerName).concat(cacheKeySuffix);
		// Goes through the JSON text so that flexjson yields plain maps and lists instead of
		// org.json objects.
		Map<String, Object> providerMap = deser.deserialize(providerAttributesJSON.toString()); 
		GatewayCacheManager.getCache().set(cacheKey, providerMap, tenantContext);
	}

}
