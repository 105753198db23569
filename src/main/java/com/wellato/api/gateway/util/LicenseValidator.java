/*
 * Fetches the tenant's license information from the accounts service and keeps it in the gateway
 * cache under one fixed key. getLicenseStatusMapFromCacheOrFetch returns the license_status entry,
 * reading the cached map when it is present and unexpired and otherwise calling GET
 * /api/v1/license with the caller's token. The expiry is stored inside the map itself as a Date 15
 * minutes after the fetch and is checked on each read; an expired map is removed from the cache
 * and fetched again. setConfig and setTenantContext are expected before use, since fetching reads
 * the accounts URL and every cache call takes the tenant context.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;

import flexjson.JSONDeserializer;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class LicenseValidator {

    private static final Logger LOGGER = Logger.getLogger(LicenseValidator.class);

    /**
     * Deserializes the license response body into a HashMap so the "info" entry can be taken out.
     */
    private static final JSONDeserializer<HashMap<String, Object>> DESERIALIZER = new JSONDeserializer();
    private static final String LICENSE_VALIDATION_PATH = "/api/v1/license";
    private static final String LICENSE_MAP = "license_map";
    private static final String LICENSE_EXPIRATION_KEY = "exp";
    private static final String LICENSE_STATUS_KEY = "license_status";
    //15 mins
    private static final int LICENSE_CACHE_EXPIRY_TIME_IN_MILLIS = 15 * 60 * 1000;

    private TenantContext tenantContext;
    private GatewayConfig config;
    private ServiceCallHelper svcHelper = new ServiceCallHelper();

    public void setTenantContext(TenantContext tenantContext) {
        this.tenantContext = tenantContext;
    }

    private Map<String, Object> getLicenseMapFromCacheOrFetch(String token) throws GatewayException {
        Map<String, Object> cachedLicenseMap = getCachedLicenseMap();
        if (cachedLicenseMap != null)
            return cachedLicenseMap;
        LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "no valid license map in cache"));
        LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "trying to fetch restricted resources: "));
        // After a fetch the expiry stamp is written into the map itself, e.g. fetched at t ms it
        // expires at t + 900,000 ms.
        cachedLicenseMap = fetchLicenseMap(token);
        long t = System.currentTimeMillis();
        Date afterAddingFifteenMins = new Date(t + LICENSE_CACHE_EXPIRY_TIME_IN_MILLIS);
        cachedLicenseMap.put(LICENSE_EXPIRATION_KEY, afterAddingFifteenMins);
        // No cache lifetime is passed here; freshness rests on the "exp" entry checked by
        // getCachedLicenseMap.
        GatewayCacheManager.getCache().set(LICENSE_MAP, cachedLicenseMap, tenantContext);
        return cachedLicenseMap;
    }

    private Map<String, Object> getCachedLicenseMap() {
        Map<String, Object> licenseMap = (Map<String, Object>)GatewayCacheManager.getCache().get(LICENSE_MAP, tenantContext);
        if (licenseMap == null)
            return null;
        LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "getCachedLicenseMap:: license map found in cache. checking expiry"));
        // An expired map is removed so the next read fetches a fresh one.
        if (isLicenseMapValid(licenseMap)) {
            LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "getCachedLicenseMap:: license map not expired, returning cached license map"));
            return licenseMap;
        }
        LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "getCachedLicenseMap:: license map expired, removing cached license map"));
        GatewayCacheManager.getCache().remove(LICENSE_MAP, tenantContext);
        return null;
    }

    private Map<String, Object> fetchLicenseMap(String token) throws GatewayException {
        LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "fetching license map::"));
        URIBuilder builder = URIUtils.concat(config.getAccountsAuthUrl(), LICENSE_VALIDATION_PATH);
        URI licenseUri = URIUtils.buildQuietly(builder);
        HttpGet getRequest = new HttpGet(licenseUri);
        String response = svcHelper.getResponseWithAuthorization(getRequest, token, ResultCode.FAILURE_GATEWAY_FETCH_LICENSE_MAP, this.tenantContext);
        // Only the "info" object of the response is kept as the license map.
        return (Map<String, Object>) DESERIALIZER.deserialize(response).get("info");
    }

    private boolean isLicenseMapValid(Map<String, Object> licenseMap) {
        // The "exp" entry is expected to be the Date stored at fetch time.
        Date expiryTime = (Date)licenseMap.get(LICENSE_EXPIRATION_KEY);
        Date now= new Date();
        LOGGER.debug("Now :" + now);
        LOGGER.debug("Expires at :" + expiryTime);
        // A map expires once the current time reaches its stored expiry.
        return expiryTime.after(now);
    }

    public void setConfig(GatewayConfig config){
        this.config = config;
    }

    public Map<String, Object> getLicenseStatusMapFromCacheOrFetch(String serializedInputToken) throws GatewayException {
        Map<String, Object> licenseMap = getLicenseMapFromCacheOrFetch(serializedInputToken);
        return (Map<String, Object>)licenseMap.get(LICENSE_STATUS_KEY);
    }

    /**
     * Drops the cached map so the next status request fetches it again from the accounts service.
     */
    public void removeLicenseStatusFromCache() {
        LOGGER.debug(CustomLogger.logMsg(this.tenantContext, "removeLicenseStatusFromCache:: removing cached license map"));
        GatewayCacheManager.getCache().remove(LICENSE_MAP, tenantContext);
    }

}
