/*
 * Calls the trust authority's REST API to list apps, list an app's identity services and filter
 * identity providers, and turns the JSON replies into DTOs. The constructor derives the apps and
 * providers base URIs once from the configured trust URL. Each method then checks its input,
 * builds a GET with query parameters, sends it through ServiceCallHelper with a freshly built
 * claims token and the tenant context, and deserializes the body. Bad input raises a
 * GatewayException with a specific ResultCode before any request is made, and any failure during
 * the call is rethrown under that method's own ResultCode.
 */
package com.wellato.api.gateway.core;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.IToken;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.IdentityService;
import com.wellato.api.gateway.dto.AppListApiQueryParams;
import com.wellato.api.gateway.dto.AppListDTO;
import com.wellato.api.gateway.dto.AppProviderDTO;
import com.wellato.api.gateway.dto.FilterProvidersBy;
import com.wellato.api.gateway.dto.ProviderDTO;
import com.wellato.api.gateway.dto.ProviderType;
import com.wellato.api.gateway.util.ExceptionUtils;
import com.wellato.api.gateway.util.JsonUtils;
import com.wellato.api.gateway.util.ServiceCallHelper;
import com.wellato.api.gateway.util.URIUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class IdentityServiceImpl implements IdentityService {

    private static final Logger LOGGER = Logger.getLogger(IdentityServiceImpl.class);
    private IToken claimsToken;
    private URI trustAuthUrl;
    private URI appsURI;
    private URI providersURI;
    private ServiceCallHelper svcHelper = new ServiceCallHelper();
    private TenantContext tenantContext;

    public IdentityServiceImpl(GatewayConfig config, IToken claimsToken, TenantContext tenantContext) {
        this.claimsToken = claimsToken;
        this.trustAuthUrl = config.getTrustAuthUrl();
        this.tenantContext = tenantContext;

        // Both endpoints hang off trustAuthUrl; getProvidersOfApp extends appsURI further with the
        // app id.
        this.appsURI = URIUtils.buildQuietly(URIUtils.concat(this.trustAuthUrl, "/api/v1/apps"));
        this.providersURI = URIUtils.buildQuietly(URIUtils.concat(this.trustAuthUrl, "/api/v1/providers"));
    }

    @Override
    public AppListDTO getAppsByServiceNameAndType(String serviceName, String serviceType) throws GatewayException {

        LOGGER.debug("Provided Input Details - ServiceName:" + serviceName
		        + " ServiceType:" + serviceType);

        // Both values are required, and null or an empty string for either stops here because
        // throwGatewayException always throws.
        if (StringUtils.isEmpty(serviceName) || StringUtils.isEmpty(serviceType)) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_GET_APPS_EMPTY_SERVICE_INPUTS);
        }
        // ENV_GUID is not set, so getAppsList adds only name and type: ("crm", "svc") asks for
        // apps?name=crm&type=svc, with the two parameters in HashMap order.
        Map<AppListApiQueryParams, String> queryParamMap = new HashMap<AppListApiQueryParams, String>();
        queryParamMap.put(AppListApiQueryParams.SERVICE_NAME, serviceName);
        queryParamMap.put(AppListApiQueryParams.SERVICE_TYPE, serviceType);

        return getAppsList(queryParamMap);
    }

    @Override
    public AppListDTO getAppsList(Map<AppListApiQueryParams, String> queryParamMap) throws GatewayException {

        AppListDTO deserResponse = null;
        // A null map is rejected, but an empty map is allowed and asks for the app list with no
        // filter.
        if (queryParamMap == null) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_GET_APPS_EMPTY_SERVICE_INPUTS);
        }
        try {
            URIBuilder uriBuilder = new URIBuilder(this.appsURI);
            LOGGER.debug("Query params provided by the user: ");
            for (Map.Entry<AppListApiQueryParams, String> entry : queryParamMap.entrySet()) {
                {

                    // Null, empty or whitespace-only values add no parameter; the key's toString
                    // supplies the wire name, so ENV_GUID becomes envguid.
                    if (StringUtils.isNotBlank(entry.getValue())) {
                        LOGGER.debug(entry.getKey().toString() + "=" + entry.getValue());
                        uriBuilder.addParameter(entry.getKey().toString(), entry.getValue());
                    }
                }

            }
            HttpGet httpGetReq = new HttpGet(URIUtils.buildQuietly(uriBuilder));
            String response = this.svcHelper.getResponseWithAuthorization(httpGetReq, this.claimsToken.build(),
                    ResultCode.FAILURE_GATEWAY_GET_APPS, tenantContext);
            deserResponse = JsonUtils.extractDTOFromJsonString(response, AppListDTO.class);
        } catch (Exception e) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_GET_APPS.getMessage(),
                    ResultCode.FAILURE_GATEWAY_GET_APPS, e, this.tenantContext);
        }
        return deserResponse;
    }

    @Override
    public List<AppProviderDTO> getProvidersOfApp(String appId) throws GatewayException {

        LOGGER.debug("Provided AppId: " + appId);
        if (StringUtils.isEmpty(appId)) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_GET_PROVIDERS_OF_APPS_EMPTY_APPID);
        }
        List<AppProviderDTO> deserResponse = null;
        try {
            // The app id goes in as a path segment, so appId a1 gives
            // .../api/v1/apps/a1/services?type=Identity and only identity-type services are
            // listed.
            URIBuilder uriBuilder = new URIBuilder(this.appsURI.toString() + "/" + appId + "/services");
            uriBuilder.addParameter("type", "Identity");

            HttpGet httpGetReq = new HttpGet(URIUtils.buildQuietly(uriBuilder));
            String response = this.svcHelper.getResponseWithAuthorization(httpGetReq, this.claimsToken.build(),
                    ResultCode.FAILURE_GATEWAY_GET_PROVIDERS_OF_APPS, tenantContext);
            deserResponse = JsonUtils.extractDTOListFromJsonString(response, AppProviderDTO.class);
        } catch (Exception e) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_GET_PROVIDERS_OF_APPS.getMessage(),
                    ResultCode.FAILURE_GATEWAY_GET_PROVIDERS_OF_APPS, e, this.tenantContext);
        }
        return deserResponse;
    }

    @Override
    public List<ProviderDTO> filterProvidersByType(ProviderType providerType) throws GatewayException {

        List<ProviderDTO> deserResponse = null;
        // This check comes before the debug line below, which dereferences providerType.
        if (providerType == null) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_FILTER_PROVIDERS_NULL_PROVIDER_TYPE);
        }
        LOGGER.debug("Requested provider type to filter: " + providerType.name());
        try {
            // ProviderType does not override toString, so the constant's name is sent: OAUTH2
            // yields the OData-style filter providerType eq 'OAUTH2', not its lowercase provider
            // string.
            String queryParamValue = String.format("%s eq '%s'", FilterProvidersBy.PROVIDERTYPE.toString(),
                    providerType.toString());
            URIBuilder uriBuilder = new URIBuilder(this.providersURI);
            // URIBuilder encodes the $filter value, including its spaces and quotes, when the URI
            // is built.
            uriBuilder.addParameter("$filter", queryParamValue);
            HttpGet httpGetReq = new HttpGet(URIUtils.buildQuietly(uriBuilder));
            String response = this.svcHelper.getResponseWithAuthorization(httpGetReq, this.claimsToken.build(),
                    ResultCode.FAILURE_GATEWAY_FILTER_PROVIDERS, tenantContext);
            deserResponse = JsonUtils.extractDTOListFromJsonString(response, ProviderDTO.class);
        } catch (Exception e) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_FILTER_PROVIDERS.getMessage(),
                    ResultCode.FAILURE_GATEWAY_FILTER_PROVIDERS, e, this.tenantContext);
        }

        return deserResponse;
    }
}
