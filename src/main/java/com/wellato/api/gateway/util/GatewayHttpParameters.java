/*
 * Process-wide HTTP client settings: init fills them, and every getter reads the single shared
 * INSTANCE.
 */
package com.wellato.api.gateway.util;

import org.apache.http.client.config.RequestConfig;

public class GatewayHttpParameters {

    private RequestConfig requestConfig;
    private int retries;
    private boolean isConcurrentSessionsDisabled;
    private static final GatewayHttpParameters INSTANCE = new GatewayHttpParameters();

    GatewayHttpParameters() {
    }

    public static GatewayHttpParameters getInstance() {
        return INSTANCE;
    }

    /**
     * This writes into INSTANCE whichever object it is called on, so even an instance made with
     * the package-private constructor updates the shared settings; one value serves as both the
     * connect and the socket timeout.
     */
    public void init(int socketTimeoutInMilliseconds, int retryCount, boolean isConcurrentSessionsDisabled) {
        INSTANCE.requestConfig = RequestConfig.custom()
                .setConnectTimeout(socketTimeoutInMilliseconds)
                .setSocketTimeout(socketTimeoutInMilliseconds)
                .build();
        INSTANCE.retries = retryCount;
        INSTANCE.isConcurrentSessionsDisabled = isConcurrentSessionsDisabled;
    }

    public RequestConfig getRequestConfig() {
        return INSTANCE.requestConfig;
    }

    /**
     * This reads as 0 until init runs.
     */
    public int getRetries() {
        return INSTANCE.retries;
    }

    public boolean isConcurrentSessionsDisabled() {
        return INSTANCE.isConcurrentSessionsDisabled;
    }

}
