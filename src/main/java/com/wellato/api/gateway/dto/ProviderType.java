/*
 * Identity provider kinds, each tied to a lowercase provider string that isValidProviderType
 * checks input against.
 */
package com.wellato.api.gateway.dto;

public enum ProviderType {

	SF_IDP("salesforce"),			
	KONYADS_IDP("konyads"),
	KONY_ACCOUNTS("kony_accounts"),
	USERSTORE("userstore"),
	SAML_OVER_ADFS("adfs_over_saml"),
	SKY("sky"),
	CUSTOM("custom"),
	FACEBOOK("facebook"),
	SITEMINDER("siteminder"),
	OAUTH2("oauth2"),
	OPENLDAP("openldap"),
	AZURE_SAML("azure_saml"),
	KONY_ACCOUNTS_MFA("kony_accounts_mfa");
    private final String provider;

    private ProviderType(String provider) {
        this.provider = provider;
    }
    
    public static boolean isValidProviderType(String provider) {
	    if (provider == null) {
	        return false;
	    }
	    for (ProviderType providerType : ProviderType.values()) {
	        // This matches the provider string, ignoring case, and not the constant name:
	        // "SALESFORCE" passes and "SF_IDP" fails.
	        if (providerType.provider.equalsIgnoreCase(provider)) {
	            return true;
	        }
	    }
	    return false;
    }
    

}
