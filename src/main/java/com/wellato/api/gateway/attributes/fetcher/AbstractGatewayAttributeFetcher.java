/*
 * Fetches one kind of session attributes from the trusted auth service with an authenticated GET
 * and caches the result. Subclasses fix the cache key suffix, the request path and the failure
 * code. The token, serialized token, base URL and TokenUtils are read from a
 * GatewayAttributeHelper in the constructor, so the helper must be filled before a fetcher is
 * built. fetchAttribute builds the cache key and URL, calls TokenUtils, then overwrites the cache
 * entry with the response.
 */
package com.wellato.api.gateway.attributes.fetcher;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.IToken;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.util.ExceptionUtils;
import com.wellato.api.gateway.util.GatewayCacheManager;
import com.wellato.api.gateway.util.TokenUtils;
import com.wellato.api.gateway.util.URIUtils;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public abstract class AbstractGatewayAttributeFetcher implements IGatewayAttributeFetcher{

	private final String attributeSuffix;
	private final boolean refresh;
	private final String attributePath;
	private final ResultCode failureCode;
	private final IToken token;
	private final String serializedToken;
	private final TokenUtils tokenUtils;
	private final URI trustedAuthUrl;

	private static final Logger LOGGER = Logger.getLogger(AbstractGatewayAttributeFetcher.class);
	protected AbstractGatewayAttributeFetcher(String attributeSuffix, String attributePath, boolean refresh, ResultCode failureCode, GatewayAttributeHelper attrHelper)  {
		this.attributeSuffix=attributeSuffix;
		this.refresh=refresh;
		this.attributePath=attributePath;
		this.failureCode=failureCode;
		// Values are copied here, so later setter calls on the helper do not reach this fetcher.
		this.token=attrHelper.getToken();
		this.serializedToken=attrHelper.getSerializedToken();
		this.trustedAuthUrl=attrHelper.getTrustedAuthUrl();
		this.tokenUtils=attrHelper.getTokenUtils();
	}
	
	@Override
	public Map<String, Object> fetchAttribute(String providerId, TenantContext tenantContext) throws GatewayException {
		LOGGER.debug(CustomLogger.logMsg(tenantContext, "Enter-getAttributes::"));
		try {

			String jwtId = token.getId();
			// Uses the same jwtId + provider + suffix form as ClaimsResponseAttributeExtractor; an
			// empty providerId gives jwtId + suffix.
			String cacheKey = jwtId.concat(providerId).concat(this.attributeSuffix);
			
			URIBuilder builder = URIUtils.concat(trustedAuthUrl, attributePath);
			// The provider query parameter is added only for a non-blank id.
			builder = StringUtils.isNotBlank(providerId) ? builder.addParameter("provider", providerId) : builder;
			if (this.refresh) {
				LOGGER.debug(CustomLogger.logMsg(tenantContext, "with refresh"));
				// The refresh flag goes both into the query string and into the request call
				// below.
				builder.addParameter("refresh", Boolean.TRUE.toString());
			}

			Map<String, Object> attributesResponse = tokenUtils.doAutheticatedHttpGetRequest(token, serializedToken, cacheKey, this.refresh, URIUtils.buildQuietly(builder), failureCode);

			// Replaces any cached entry under the same key with the fresh response.
			GatewayCacheManager.getCache().set(cacheKey, attributesResponse, tenantContext);

			LOGGER.debug(CustomLogger.logMsg(tenantContext, "Exit-getAttributes::"));
			return attributesResponse;

		} catch (IllegalStateException e) {
			// Turns IllegalStateException into a GatewayException carrying the subclass's failure
			// code.
			ExceptionUtils.throwGatewayException(failureCode, e, tenantContext);
		}

		return null;

	}

}
