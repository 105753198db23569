/*
 * Mutable holder for the token, its serialized form, the trusted auth URL and the TokenUtils that
 * the attribute fetcher constructor reads. It does no validation, and each field stays null until
 * set. All four should be set before a fetcher is created, because the fetcher copies them at that
 * moment.
 */
package com.wellato.api.gateway.attributes.fetcher;

import com.wellato.api.common.IToken;
import com.wellato.api.gateway.util.TokenUtils;

import java.net.URI;

public class GatewayAttributeHelper {

	private IToken token;
	private String serializedToken;
	private URI trustedAuthUrl;
	private TokenUtils tokenUtils;
	
	public IToken getToken() {
		return this.token;
	}
	public void setToken(IToken token) {
		this.token=token;
	}
	
	public String getSerializedToken() {
		return this.serializedToken;
	}
	public void setSerializedToken(String serializedToken) {
		this.serializedToken=serializedToken;
	}
	
	public URI getTrustedAuthUrl() {
		return this.trustedAuthUrl;
	}
	public void setTrustedAuthUrl(URI trustedAuthUrl) {
		this.trustedAuthUrl=trustedAuthUrl;
	}
	public TokenUtils getTokenUtils() {
		return this.tokenUtils;
	}
	public void setTokenUtils(TokenUtils tokenUtils) {
		this.tokenUtils=tokenUtils;
	}
	
}
