/*
 * Apps-listing query keys whose toString gives the URL parameter name: name, type or envguid.
 */
package com.wellato.api.gateway.dto;

public enum AppListApiQueryParams {

	SERVICE_NAME("name"), SERVICE_TYPE("type"), ENV_GUID("envguid");
	
	private final String param;
	
	private AppListApiQueryParams(String param) {
		this.param = param;
	}


    @Override
    public String toString() {
        return this.param;
    }
	
}
