package com.wellato.api.gateway.util;

import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.ReadOnlyKonyToken;
import com.wellato.api.common.LoginTypes;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.forgerock.util.encode.Base64;

/**
 * Class that represents the token passed either via Auth headers or as an own parameter
 *
 */
public class GatewayToken extends ReadOnlyKonyToken {

    /**
     * BASIC, BEARER or JWT from the header scheme; INVALID only from the no-argument constructor.
     */
    private GatewayTokenType type;
    private String value;

    /**
     * Constructor of the Gateway Token
     *
     * @param authHeaderValue string value of the token being passed
     * @throws InvalidTokenException
     * @throws GatewayException
     */
    public GatewayToken(GatewayConfig config, String authHeaderValue, String requestId) throws InvalidTokenException, GatewayException {

        gatewayTokenInstance(config, authHeaderValue, requestId);

    }

    /**
     * Leaves value null and no claims parsed.
     */
    GatewayToken() {

        this.type = GatewayTokenType.INVALID;
    }

    void gatewayTokenInstance(GatewayConfig config, String authHeaderValue, String requestId) throws InvalidTokenException, GatewayException {

        // Keeps the raw header, including any "Basic " or "Bearer " prefix.
        this.value = authHeaderValue;

        // The prefix match ignores case but needs the trailing space; "Basic" alone falls through
        // to the JWT branch.
        if (StringUtils.startsWithIgnoreCase(authHeaderValue, "Basic ")) {
            this.type = GatewayTokenType.BASIC;

            // this token should be a basic one, hence get the credentials in the authorization header
            // the value of the header should be decoded and split into app key & app secret
            String decodedValue = new String(Base64.decodeFast(getValueFromAuthHeader(authHeaderValue)));
            // Commons split drops empty tokens: "key:" gives one part and is rejected,
            // "key::secret" gives two and passes, and a secret containing ":" gives three and is
            // rejected.
            String[] appCreds = StringUtils.split(decodedValue, ":");

            // if the decoded value doesn't have two values split by ":" there is an error
            if (appCreds == null || appCreds.length != 2) {
                throw new InvalidTokenException("Invalid basic auth header passed");
            }

            // if so, get the token by an app login and parse the JWT token from the response
            String jwtToken = getAnonymousLoginToken(config, appCreds[0], appCreds[1], requestId);
            super.parseJWTToken(jwtToken);

        } else if (StringUtils.startsWithIgnoreCase(authHeaderValue, "Bearer ")) {
            this.type = GatewayTokenType.BEARER;

            // the bearer token is removed and passed on to the super token
            String jwtToken = getValueFromAuthHeader(authHeaderValue);
            super.parseJWTToken(jwtToken);

        } else {
            this.type = GatewayTokenType.JWT;

            // Any other value, including an unknown scheme, is parsed as a bare JWT.
            super.parseJWTToken(authHeaderValue);
        }
    }

    String getValueFromAuthHeader(String authHeaderValue) throws InvalidTokenException {

        // Splits on whitespace, so "Bearer   abc" gives "abc"; tokens after the second are
        // ignored, and fewer than two are rejected.
        String[] authHeader = StringUtils.split(authHeaderValue);

        if (authHeader.length < 2) {
            throw new InvalidTokenException("Invalid basic/bearer auth header passed: " + authHeaderValue);
        }

        return authHeader[1];
    }

    private String getAnonymousLoginToken(GatewayConfig config, String appKey, String appSecret, String requestId) throws GatewayException {

        Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("app_key", appKey);
        loginParams.put("app_secret", appSecret);

        return GatewayHelper.login(config, loginParams, requestId, LoginTypes.APP);
    }

    /**
     * Function that returns the type of GatewayToken
     *
     * @return GatewayTokenType
     */
    public GatewayTokenType getType() {
        return type;
    }

    /**
     * Function to return value of the token being passed to the gateway for authorization
     *
     * @return A string value of the token passed
     */
    public String getValue() {
        return value;
    }
}
