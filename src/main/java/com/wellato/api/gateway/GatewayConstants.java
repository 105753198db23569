/*
 * Holds the string keys, request paths, parameter names, cache key suffixes, defaults and fixed
 * values shared by the gateway code, as public static final fields. Nothing here has behaviour.
 * The only derived values are the time conversions, where the default session token duration is
 * computed from the minute-to-second factor.
 */
package com.wellato.api.gateway;

/**
 * Constants for the gateway
 *
 */
public final class GatewayConstants {
    
    /**
     * Private constructor, so this class of static constants is never instantiated.
     */
    private GatewayConstants() {
    }
    
    public static final String WILDCARD_STAR = "*";
    /**
     * Matches the longest run that has no slash or hyphen and ends in .jar; for gateway-9.0.jar
     * the match is 9.0.jar.
     */
    public static final String REGEX_VERSION_EXTRACTOR = "[^/-]*\\.jar";
    public static final String GLOBAL_PREFIX = "g";
    public static final String CLASS_EXTENSION = ".class";
    public static final String VALUE_KEY = "value";
    public static final String CLAIMS_TOKEN_KEY = "claims_token";
    /**
     * Java charset lookups ignore case, so the lowercase name resolves to UTF-8.
     */
    public static final String UTF_8_ENCODING = "utf-8";
    public static final String REFRESH_PARAM = "refresh";
    public static final String AUTH_BACKEND_TOKEN_PATH = "/backend_token";
    public static final String SCOPE_PARAM = "scope";
    public static final String AUTH_LOGIN_PATH = "/login";
    public static final String AUTH_LOGOUT_PATH = "/logout";
    public static final String AUTH_CLAIMS_PATH = "/claims";
    public static final String AUTH_TRUST_PATH = "/trust";
    public static final String SERVICE_ID_PARAM = "serviceid";
    public static final String ACCOUNT_ID_PARAM = "accountid";
    public static final String ACCOUNT_GUID_PARAM = "account_guid";
    public static final String ENV_GUID_PARAM = "env_guid";
    public static final String PROVIDERID = "provider";
    public static final String AUTH_APP_PATH = "/api/v1/apps";
    public static final String AUTH_PROVIDER_PATH = "/api/v1/providers";
    public static final String SERVICE_NAME_PARAM = "name";
    public static final String SERVICE_TYPE_PARAM = "type";
    public static final String PROVIDER_URI_FILTER_PARAM = "$filter";
    /**
     * Template for String.format: the arguments name and abc yield name eq 'abc', with the second
     * value wrapped in single quotes.
     */
    public static final String PROVIDER_URI_QUERY_FORMAT = "%s eq '%s'";
    public static final String ORG_AUTH_URL = "org_auth_url";

    // Caching
    public static final String CACHE_CAPACITY_KEY = "CACHE_CAPACITY";
    public static final int DEFAULT_CAPACITY = 2000;
    /**
     * A string, not an int like DEFAULT_CAPACITY, so comparing it with a parsed integer needs a
     * conversion.
     */
    public static final String CACHE_DISABLE = "-1";

    // Read time out
    public static final String READ_TIMEOUT_KEY            = "READ_TIMEOUT";
    public static final int DEFAULT_TIMEOUT                = 15000;

    // Retry count
    public static final String RETRY_COUNT                 = "RETRY_COUNT";
    public static final int DEFAULT_TIMEOUT_RETRIES        = 3;

    /**
     * Starts with an underscore, like the cache key suffixes below, so appending it to an
     * identifier such as abc gives abc_PROFILE.
     */
    public static final String BASE_PROFILE_CACHE_KEY      = "_PROFILE";
    public static final String ACCOUNT_ID                  = "ACCOUNT_ID_KEY";
    public static final String ACCOUNT_GUID                = "ACCOUNT_GUID_KEY";
    public static final String ENV_GUID                    = "ENV_GUID_KEY";

    public static final String ACCOUNTS_HOST               = "accounts";
    public static final String ACCOUNTS_AUTH_URL           = "ACCOUNTS_AUTH_URL";
    public static final String TRUST_AUTH_URL              = "TRUST_AUTH_URL";
    /**
     * TRUST_AUTH_URL and TRUSTED_AUTH_URL are distinct keys that differ in spelling and case, so
     * they are not interchangeable.
     */
    public static final String TRUSTED_AUTH_URL            = "TrustedAuthUrl";
    public static final String PUBLIC_KEY_OR_CERT_STR      = "publicKeyOrCert";
    public static final String METADATA_KEY_IN_METADATA_RESPONSE = "metadata";
    public static final String IS_OFFLINE                  = "offline";

    // Gateway JAR version
    public static final String GATEWAY_VERSION             = "9.0.0.18";
    public static final String GATEWAY_VERSION_HEADER      = "X-Kony-Gateway-Version";

    /**
     * Despite the REGEX prefix, this is the plain text //, which has no regex metacharacters and
     * so matches the same either literally or as a pattern.
     */
    public static final String REGEX_DOUBLE_F_SLASH        = "//";

    // Attribute API endpoints
    public static final String AUTH_SECURITY_ATTRIBUTES_PATH     = "/session/security_attributes";
    public static final String AUTH_USER_ATTRIBUTES_PATH         = "/session/user_attributes";
    public static final String AUTH_APP_ATTRIBUTES_PATH          = "/session/app_attributes";
    
    public static final String AUTH_USER_DATA_PATH		     	 = "/session/user_data";
    public static final String AUTH_PING_PATH            		 = "/ping";
    public static final String AUTH_PROFILE_PATH				 = "/profile";

    // PARAMS
    public static final String FEDERATION_ID                = "federation_id";
    public static final String FIRST_NAME                   = "first_name";
    public static final String LAST_NAME                    = "last_name";
    public static final String RAW_RESPONSE                 = "raw_response";
    public static final String CONTENT_TYPE                 = "content_type";
    public static final String ACCESS_TOKEN                 = "access_token";
    public static final String REFRESH_TOKEN                = "refresh_token";
    public static final String APP_KEY                      = "app_key";
    public static final String APP_SECRET                   = "app_secret";
    public static final String USERID                       = "userid";
    public static final String PASSWORD                     = "password";

    // CACHE APPEND KEY
    public static final String SECURITY_ATTRIBUTES_CACHE_KEY_SUFFIX = "_SECURITY_ATTRIBUTES";
    public static final String USER_ATTRIBUTES_CACHE_KEY_SUFFIX = "_USER_ATTRIBUTES";
    /**
     * Unlike the other two suffixes this one ends in _MAP, so keys built with it differ from a
     * plain _APP_ATTRIBUTES key.
     */
    public static final String APP_ATTRIBUTES_CACHE_KEY_SUFFIX     = "_APP_ATTRIBUTES_MAP";
    
    public static final String EMPTY_PROVIDER_NAME          = "";
    public static final String DISABLE_CONCURRENT_SESSIONS  = "DISABLE_CONCURRENT_SESSIONS";

    public static final String ACCOUNTS_AUTH_CERT           = "accounts_cert";
    public static final String TRUST_AUTH_CERT              = "trust_cert";

    // license status
    public static final String  LICENSE_STATUS_VALID        = "valid";
    /**
     * Compare status values exactly: valid is lowercase, while the expired markers are uppercase
     * with underscores.
     */
    public static final String  LICENSE_STATUS_EXPIRED      = "LICENSE_EXPIRED";
    public static final String  LICENSE_STATUS_CONSOLE_GRACEPERIOD_EXPIRED      = "CONSOLE_GRACE_PERIOD_EXPIRED";
    public static final String  LICENSE_STATUS_RUNTIME_GRACEPERIOD_EXPIRED      = "RUNTIME_GRACE_PERIOD_EXPIRED";
    
    /**
     * Both prefixes end with a space, so a token appends directly: Bearer plus abc gives Bearer
     * abc.
     */
    public static final String BEARER_HEADER_PREFIX = "Bearer ";
    public static final String BASIC_HEADER_PREFIX = "Basic ";

    // Identity session token cache duration
    public static final String IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS = "IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS";
    /**
     * The L suffix makes this a long. Multiplying a minute count by it gives milliseconds, for
     * example 15 minutes gives 900000.
     */
    public static final long CONVERT_MINS_TO_MILLIS = 60 * 1000L;
    public static final int CONVERT_MINUTE_TO_SECONDS = 60;
    /**
     * 15 * 60 gives 900 seconds, a compile-time constant that follows CONVERT_MINUTE_TO_SECONDS.
     */
    public static final int IDENTITY_SESSION_TOKEN_CACHE_DURATION_DEFAULT_SECONDS = 15 * CONVERT_MINUTE_TO_SECONDS;

    // Cache expiry
    public static final long CACHE_EXPIRY_DURATION_INFINITE = 0;
    /**
     * Duration and TTL share the value 0 as their infinite marker, so under these names a zero
     * value does not mean immediate expiry.
     */
    public static final long CACHE_EXPIRY_TTL_INFINITE = 0;

    // Cache names
    public static final String DEFAULT_CACHE_NAME = "GATEWAY_EHCACHE";
    /**
     * The two cache names differ, so a lookup by name tells the normal cache from the no-op one.
     */
    public static final String NOOP_CACHE_NAME = "GATEWAY_NOOP_CACHE";

    //Integrity Check
    public static final String SALT = "salt";

    // Encryption key variants
    public static final String PRIMARY = "primary";
    public static final String SECONDARY = "secondary";
    public static final String PRIMARY_DEPRECATED = "primary_deprecated";
    /**
     * The deprecated variants are separate names from primary and secondary, giving four distinct
     * key labels.
     */
    public static final String SECONDARY_DEPRECATED = "secondary_deprecated";

    // Trust security group issuers cache key prefix
    public static final String TRUST_SECURITY_GROUP_CACHE_PREFIX = "trustedIssuers::";
    
    // defaults ports
    public static final int DEFAULT_HTTPS_PORT = 443;
    /**
     * 443 and 80 are the standard ports for the https and http schemes defined below.
     */
    public static final int DEFAULT_HTTP_PORT = 80;

    // Server schemes
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_HTTP = "http";
    
    // host name
    public static final String HOST_NAME = "host_name";
}
