package com.wellato.api.common;

/**
 * Stand-in for the maker's common library: prefixes log messages with the tenant and request ids.
 */
public final class CustomLogger {

    private CustomLogger() {
    }

    public static String logMsg(TenantContext tenantContext, String message) {
        if (tenantContext == null) {
            return message;
        }
        return "[" + tenantContext.getTenantId() + "][" + tenantContext.getBackendRequestId() + "] " + message;
    }

    public static String logSentRequest(TenantContext tenantContext, String method, String url) {
        return logMsg(tenantContext, "Sent " + method + " " + url);
    }

    public static String logReceivedResponse(TenantContext tenantContext, String method, String url, int status) {
        return logMsg(tenantContext, "Received HTTP " + status + " for " + method + " " + url);
    }
}
