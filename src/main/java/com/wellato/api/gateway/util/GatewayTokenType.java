package com.wellato.api.gateway.util;

/**
 * Enum for types of Gateway Tokens
 *
 */
public enum GatewayTokenType {
	/**
	 * INVALID is a regular constant, so every switch or lookup over this enum must handle it.
	 */
	JWT, BEARER, BASIC, INVALID;
}
