/*
 * Builds a fresh array of validators for a login type, to be run in array order. Every array
 * begins with the null-map check so later key lookups get a map. APP checks the app key and
 * secret, and ACCOUNTS checks userid and password.
 */
package com.wellato.api.gateway.validators;

import com.wellato.api.common.LoginTypes;

public final class GatewayLoginServiceValidatorFactory {

	public static IGatewayLoginServiceValidator[] getValidators(LoginTypes loginType) {
		// A null loginType throws NullPointerException at this switch.
		switch (loginType) {
		case APP:
			return new IGatewayLoginServiceValidator[] {
					new GatewayLoginParamsValidator(),
					new GatewayAppKeyParamValidator(),
					new GatewayAppSecretParamValidator() };
		case ACCOUNTS:
			return new IGatewayLoginServiceValidator[] {
					new GatewayLoginParamsValidator(),
					new GatewayUserIdParamValidator(),
					new GatewayPasswordParamValidator() };
		case APP_PROV:
			return new IGatewayLoginServiceValidator[] {
					new GatewayLoginParamsValidator(),
					new GatewayUserIdParamValidator(),
					new GatewayPasswordParamValidator(),
					new GatewayAppKeyParamValidator(),
					new GatewayAppSecretParamValidator(),
					new GatewayProviderParamValidator() };
		
		// Any other type gets all six checks, the same as APP_PROV.
		default:
			return new IGatewayLoginServiceValidator[] {
					new GatewayLoginParamsValidator(),
					new GatewayUserIdParamValidator(),
					new GatewayPasswordParamValidator(),
					new GatewayAppKeyParamValidator(),
					new GatewayAppSecretParamValidator(),
					new GatewayProviderParamValidator() };
		}
	}

	private GatewayLoginServiceValidatorFactory() {
	}
}
