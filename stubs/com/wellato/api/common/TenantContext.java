package com.wellato.api.common;

/**
 * Stand-in for the maker's common library: the tenant and request ids that travel with a call.
 */
public class TenantContext {

    private String tenantId;
    private String globalRequestId;
    private String backendRequestId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getGlobalRequestId() {
        return globalRequestId;
    }

    public void setGlobalRequestId(String globalRequestId) {
        this.globalRequestId = globalRequestId;
    }

    public String getBackendRequestId() {
        return backendRequestId;
    }

    public void setBackendRequestId(String backendRequestId) {
        this.backendRequestId = backendRequestId;
    }
}
