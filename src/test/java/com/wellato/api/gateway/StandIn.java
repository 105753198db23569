/*
 * Starts one identity server when the class is first loaded, and builds the URLs, params, configs
 * and login maps that both test classes share. Each map helper returns a new HashMap, so a test
 * can change its own copy without affecting other tests. assertFails wraps assertThrows and checks
 * the code of the ResultCode inside the error.
 */
package com.wellato.api.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.identity.IdentityServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.function.Executable;

/**
 * The identity service stand-in, started once in the test JVM on a free loopback port, and the
 * configs and logins the tests share.
 */
final class StandIn {

    static final String ACCOUNT_ID = "100000001";
    /**
     * Initialized after ACCOUNT_ID in static order; a start failure is rethrown as
     * IllegalStateException, so loading StandIn fails and so does every test that uses it.
     */
    private static final IdentityServer SERVER = start();

    private StandIn() {
    }

    private static IdentityServer start() {
        try {
            IdentityServer server = new IdentityServer(0);
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String accountsUrl() {
        return SERVER.getBaseUrl() + IdentityServer.ACCOUNTS_PATH;
    }

    static String trustUrl() {
        return SERVER.getBaseUrl() + IdentityServer.TRUST_PATH;
    }

    static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("ACCOUNTS_AUTH_URL", accountsUrl());
        params.put("TRUST_AUTH_URL", trustUrl());
        params.put("ACCOUNT_ID_KEY", ACCOUNT_ID);
        // ENV_GUID_KEY is needed for integrity checks and the trusted URL lookups.
        params.put("ENV_GUID_KEY", "env-1");
        return params;
    }

    static GatewayConfig config(Map<String, String> params) throws GatewayException {
        return GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, "acme", params);
    }

    static GatewayConfig config() throws GatewayException {
        return config(params());
    }

    static Map<String, String> alice() {
        Map<String, String> login = new HashMap<>();
        login.put("app_key", "orders-key");
        login.put("app_secret", "orders-secret");
        login.put("userid", "alice");
        login.put("password", "alice-pw");
        login.put("provider", "userstore");
        return login;
    }

    /**
     * Has no app key or provider: only the ACCOUNTS login type accepts a map this short.
     */
    static Map<String, String> owner() {
        Map<String, String> login = new HashMap<>();
        login.put("userid", "owner@acme.test");
        login.put("password", "owner-pw");
        return login;
    }

    static Gateway aliceGateway(GatewayConfig config) throws GatewayException {
        // Each call logs in again, so each gateway comes from a token of its own.
        return GatewayHelper.createGateway(config, "Bearer " + GatewayHelper.login(config, alice(), "r-login"), "r-1");
    }

    static String certificatePem() throws Exception {
        // Reads the PEM text from the trust URL's /certificate path with the JDK HTTP client.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(trustUrl() + "/certificate")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static GatewayException assertFails(ResultCode expected, Executable call) {
        GatewayException e = assertThrows(GatewayException.class, call);
        // Compares numeric codes, not exception types or texts; the message appears only when the
        // assertion fails.
        assertEquals(expected.getCode(), e.getError().getCode(), e.getMessage());
        return e;
    }
}
