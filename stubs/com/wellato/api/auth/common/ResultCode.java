package com.wellato.api.auth.common;

/**
 * Stand-in for the maker's auth library: the result codes the gateway reports, each with a code
 * and a message.
 */
public enum ResultCode {
    FAILURE_EXCEPTION(1000, "Unexpected failure"),
    FAILURE_INVALID_TOKEN(1001, "Invalid token"),
    FAILURE_INVALID_JWT_SIGNATURE(1002, "Invalid JWT signature"),
    FAILURE_INVALID_USER_CREDENTIALS(1003, "Invalid user credentials"),
    FAILURE_INVALID_APP_CREDENTIALS(1004, "Invalid app credentials"),
    FAILURE_INVALID_PROVIDER(1005, "Invalid provider"),
    FAILURE_SESSION_INVALID(1006, "Session is no longer valid"),
    FAILURE_GATEWAY_UNAUTHORIZED(1010, "Unauthorized"),
    FAILURE_GATEWAY_INVALID_MAP(1011, "Gateway params map is null"),
    FAILURE_GATEWAY_INVALID_AUTH_URL(1012, "Invalid auth url: %s"),
    FAILURE_GATEWAY_INVALID_ACCOUNT_ID(1013, "Invalid account id"),
    FAILURE_GATEWAY_INVALID_TENANT(1014, "Invalid tenant"),
    FAILURE_GATEWAY_INVALID_RES_PATH(1015, "Invalid resource path"),
    FAILURE_GATEWAY_INVALID_RES_PERM(1016, "Invalid resource permission"),
    FAILURE_GATEWAY_INVALID_RESOURCE(1017, "Invalid resource"),
    FAILURE_GATEWAY_ISSUER_NOT_TRUSTED(1018,
            "Token issuer not trusted for tenant %s: issuer %s, trust auth url %s, accounts auth url %s"),
    FAILURE_GATEWAY_METADATA_ERR(1019, "Unable to get or verify the issuer's metadata"),
    FAILURE_GATEWAY_TOKEN_EXPIRED(1020, "Token expired"),
    FAILURE_GATEWAY_ERR_TOKEN_DESER(1021, "Unable to deserialize token"),
    FAILURE_GATEWAY_ERR_LOGIN(1022, "Login failed"),
    FAILURE_GATEWAY_ERR_LOGOUT(1023, "Logout failed"),
    FAILURE_GATEWAY_ERR_GET_PROFILE(1024, "Unable to get the user profile"),
    FAILURE_GATEWAY_ERR_GET_SECURITY_ATTRIBUTES(1025, "Unable to get security attributes"),
    FAILURE_GATEWAY_ERR_GET_USER_ATTRIBUTES(1026, "Unable to get user attributes"),
    FAILURE_GATEWAY_GET_APP_ATTRIBUTES(1027, "Unable to get app attributes"),
    FAILURE_GATEWAY_GET_TRUSTED_AUTH_TOKEN(1028, "Unable to get a token from trusted auth"),
    FAILURE_GATEWAY_FETCH_LICENSE_MAP(1029, "Unable to fetch the license map"),
    FAILURE_GATEWAY_GET_APPS(1030, "Unable to get apps"),
    FAILURE_GATEWAY_GET_APPS_EMPTY_SERVICE_INPUTS(1031, "Service name, service type or query params missing"),
    FAILURE_GATEWAY_GET_PROVIDERS_OF_APPS(1032, "Unable to get the providers of the app"),
    FAILURE_GATEWAY_GET_PROVIDERS_OF_APPS_EMPTY_APPID(1033, "App id missing"),
    FAILURE_GATEWAY_FILTER_PROVIDERS(1034, "Unable to filter providers"),
    FAILURE_GATEWAY_FILTER_PROVIDERS_NULL_PROVIDER_TYPE(1035, "Provider type missing"),
    FAILURE_FETCH_INTEGRITY_DETAIL(1036, "Unable to fetch integrity details"),
    FAILURE_VALIDATE_INTEGRITY_HEADER(1037, "Unable to validate the integrity header"),
    FAILURE_GENERATE_INTEGRITY_HEADER(1038, "Unable to generate the integrity header");

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
