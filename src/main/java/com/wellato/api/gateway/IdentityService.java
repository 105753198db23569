/*
 * Declares the queries a gateway runs against the identity service: apps by service name and type,
 * apps filtered by a map of query parameters, one app's providers, and providers of one type. Each
 * method declares GatewayException for its failures.
 */
package com.wellato.api.gateway;

import com.wellato.api.gateway.dto.AppListApiQueryParams;
import com.wellato.api.gateway.dto.AppListDTO;
import com.wellato.api.gateway.dto.AppProviderDTO;
import com.wellato.api.gateway.dto.ProviderDTO;
import com.wellato.api.gateway.dto.ProviderType;

import java.util.List;
import java.util.Map;

/**
 * Interface for the identity service's apps and providers
 *
 */
public interface IdentityService {

    public AppListDTO getAppsByServiceNameAndType(String serviceName, String serviceType) throws GatewayException;

    public AppListDTO getAppsList(Map<AppListApiQueryParams, String> queryParamMap) throws GatewayException;

    public List<AppProviderDTO> getProvidersOfApp(String appId) throws GatewayException;

    public List<ProviderDTO> filterProvidersByType(ProviderType providerType) throws GatewayException;
}
