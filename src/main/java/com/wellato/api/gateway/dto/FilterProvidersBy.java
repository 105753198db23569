/*
 * Field names for provider $filter expressions; toString gives providerType or providerName.
 */
package com.wellato.api.gateway.dto;

public enum FilterProvidersBy {

	PROVIDERTYPE("providerType"), PROVIDERNAME("providerName"); 
	private String name;
	private FilterProvidersBy(String name) {
		this.name = name;
	}
	
    @Override
    public String toString(){
        return name;
    }
}
