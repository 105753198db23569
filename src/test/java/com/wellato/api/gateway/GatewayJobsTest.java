/*
 * Exercises each public gateway job once, calling GatewayHelper, Gateway and IdentityService as a
 * caller would, against the identity server that StandIn starts. Tests build configs with
 * StandIn.config(), log in with the alice() or owner() maps, turn the token into a Gateway, then
 * assert on claims, permissions, attributes, integrity headers and cache contents. Several tests
 * read GatewayCacheManager.getCache() or LRUCacheManager directly, so their results depend on the
 * static caches that configs and gateways fill.
 */
package com.wellato.api.gateway;

import static com.wellato.api.gateway.StandIn.ACCOUNT_ID;
import static com.wellato.api.gateway.StandIn.alice;
import static com.wellato.api.gateway.StandIn.aliceGateway;
import static com.wellato.api.gateway.StandIn.assertFails;
import static com.wellato.api.gateway.StandIn.config;
import static com.wellato.api.gateway.StandIn.owner;
import static com.wellato.api.gateway.StandIn.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.auth.jwt.common.TokenValidator;
import com.wellato.api.common.IToken;
import com.wellato.api.common.LoginTypes;
import com.wellato.api.gateway.dto.AppListApiQueryParams;
import com.wellato.api.gateway.dto.AppProviderDTO;
import com.wellato.api.gateway.dto.ProviderType;
import com.wellato.api.gateway.util.GatewayCacheManager;
import com.wellato.api.gateway.util.LRUCache;
import com.wellato.api.gateway.util.LRUCacheManager;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;
import com.wellato.mobilefabric.cache.FabricCacheProvider;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cache.director.CacheDirectorBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * One short test a job of ../shared/JOBS.md, each called as a caller does.
 */
class GatewayJobsTest {

    @Test
    void createsConfigThroughEachOverload() throws Exception {
        // With no explicit namespace the service identifier is the tenant and the ServiceType
        // string joined by a dot: "acme" and "integration" give "acme.integration".
        assertEquals("acme.integration", config().getServiceIdentifier());
        // The overload that takes a namespace returns it as given instead of deriving one.
        assertEquals("acme.orders", GatewayHelper
                .createGatewayConfig(ServiceType.INTEGRATION, "acme", "acme.orders", params()).getServiceIdentifier());
        CacheDirector director = new CacheDirectorBuilder().withProperty("cacheName", "jobs-test")
                .withProperty("cacheType", FabricCacheProvider.EHCACHE.toString()).build();
        GatewayConfig withDirector = GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, "acme", params(), director);
        // Creating a config with a director is expected to install that same director in the
        // static GatewayCacheManager cache.
        assertSame(director, GatewayCacheManager.getCache().getCacheDirector());
        assertEquals(ACCOUNT_ID, withDirector.getAccountId());
        // A second config with its own namespace and the same director is created, and the first
        // config's trust URL is checked afterwards, so creating another config must not change an
        // earlier one.
        GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, "acme", "acme.reports", params(), director);
        assertEquals(StandIn.trustUrl(), withDirector.getTrustAuthUrl().toString());
    }

    @Test
    void logsInAsAppUserAppAndAccountsUser() throws Exception {
        GatewayConfig config = config();
        // With no login type, login yields an app-user token whose claims carry the userid from
        // the login map.
        IToken appUser = GatewayHelper.createGateway(config, GatewayHelper.login(config, alice(), "r"), "r").getClaimsToken();
        assertEquals("alice", appUser.getUserId());
        Map<String, String> app = alice();
        // Without userid the map still has app key, secret and provider, which the APP login type
        // accepts; that token has no user id and names the app in its _app claim.
        app.remove("userid");
        IToken appOnly = GatewayHelper.createGateway(config, GatewayHelper.login(config, app, "r", LoginTypes.APP), "r")
                .getClaimsToken();
        assertNull(appOnly.getUserId());
        assertEquals("app-orders", appOnly.getClaim("_app"));
        // The ACCOUNTS login uses only userid and password, and its token carries "accounts" in
        // the _acs claim.
        IToken accounts = GatewayHelper.createGateway(config,
                GatewayHelper.login(config, owner(), "r", LoginTypes.ACCOUNTS), "r").getClaimsToken();
        assertEquals("accounts", accounts.getClaim("_acs"));
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        Map<String, String> params = params();
        // With concurrent sessions disabled, the gateway built before logout succeeds, and the
        // same token is then expected to fail with FAILURE_SESSION_INVALID.
        params.put("DISABLE_CONCURRENT_SESSIONS", "true");
        GatewayConfig config = config(params);
        String token = GatewayHelper.login(config, owner(), "r", LoginTypes.ACCOUNTS);
        GatewayHelper.createGateway(config, "Bearer " + token, "r");
        GatewayHelper.logout(config, token, "r");
        assertFails(ResultCode.FAILURE_SESSION_INVALID, () -> GatewayHelper.createGateway(config, "Bearer " + token, "r"));
    }

    @Test
    void validatesBearerBareAndBasicHeaders() throws Exception {
        GatewayConfig config = config();
        String token = GatewayHelper.login(config, alice(), "r");
        assertEquals("alice", GatewayHelper.createGateway(config, "Bearer " + token, "r").getUserId());
        // The same token is accepted both with the Bearer prefix and bare.
        assertEquals("alice", GatewayHelper.createGateway(config, token, "r").getUserId());
        // Basic credentials are the base64 of "key:secret"; validating them yields a claims token
        // whose _app claim names the app.
        String basic = Base64.getEncoder().encodeToString("orders-key:orders-secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("app-orders", GatewayHelper.createGateway(config, "Basic " + basic, "r").getClaimsToken().getClaim("_app"));

        // A validation served from the cached metadata keeps the entry's expiry, so keys are refetched after it.
        String metadataKey = StandIn.trustUrl() + "/metadata";
        // Stores the current metadata entry again under the same key with an expiry of 1, shorter
        // than the 1500 ms sleep below, so the null check passes only if the validation did not
        // renew the entry.
        GatewayCacheManager.getCache().set(metadataKey, GatewayCacheManager.getCache().get(metadataKey, null), 1, null);
        GatewayHelper.createGateway(config, token, "r");
        Thread.sleep(1500);
        assertNull(GatewayCacheManager.getCache().get(metadataKey, null));
    }

    @Test
    void validatesOfflineAgainstTheConfiguredCertificate() throws Exception {
        Map<String, String> params = params();
        // Offline mode validates against the PEM certificate read from the trust URL and passed as
        // trust_cert.
        params.put("offline", "true");
        params.put("trust_cert", StandIn.certificatePem());
        GatewayConfig config = config(params);
        Gateway gateway = GatewayHelper.createGateway(config, GatewayHelper.login(config, alice(), "r"), "r");
        assertEquals("Alice", gateway.getFirstName());
        params.remove("trust_cert");
        GatewayConfig noCert = config(params);
        // Login still works without the certificate; only the offline validation depends on it and
        // fails with FAILURE_INVALID_TOKEN.
        String token = GatewayHelper.login(noCert, alice(), "r");
        assertFails(ResultCode.FAILURE_INVALID_TOKEN, () -> GatewayHelper.createGateway(noCert, token, "r"));
    }

    @Test
    void checksPermissionsOnResourcePaths() throws Exception {
        GatewayConfig config = config();
        String token = GatewayHelper.login(config, alice(), "r");
        // The alice() user is expected to hold write but not delete on /orders.
        assertTrue(GatewayHelper.createGateway(config, token, "r").hasPermission("/orders", "write"));
        assertFalse(GatewayHelper.hasPermission(config, token, "r", "/orders", "delete"));
        // The static hasPermission returns false for a string that is not a token; if it threw,
        // this test would fail.
        assertFalse(GatewayHelper.hasPermission(config, "not-a-token", "r", "/orders", "read"));
    }

    @Test
    void readsTheCallersIdentity() throws Exception {
        Gateway gateway = aliceGateway(config());
        // PUID, email, user id and both names are read from the token's claims, and the token's
        // issuer is the trust URL.
        assertEquals(1001L, gateway.getPUID());
        assertEquals("alice@acme.test", gateway.getEmailId());
        assertEquals("alice", gateway.getUserId());
        assertEquals(StandIn.trustUrl(), gateway.getClaimsToken().getIssuer());
        assertEquals("Alice", gateway.getFirstName());
        assertEquals("Archer", gateway.getLastName());
    }

    @Test
    void readsAccountsRoles() throws Exception {
        GatewayConfig config = config();
        Gateway owner = GatewayHelper.createGateway(config,
                GatewayHelper.login(config, owner(), "r", LoginTypes.ACCOUNTS), "r");
        // Roles are strings of the form namespace:role; the accounts owner has two, while the app
        // user gets the single role None.
        assertEquals(Arrays.asList("acme.accounts:Admin", "acme.accounts:Developer"), owner.getAccountsRoles());
        assertEquals(Collections.singletonList("acme.accounts:None"), aliceGateway(config).getAccountsRoles());
    }

    @Test
    void readsSessionAttributes() throws Exception {
        Gateway gateway = aliceGateway(config());
        // The provider name chooses whose attributes are read, and true asks for a fresh read
        // instead of a cached copy.
        assertEquals("confidential", gateway.getSecurityAttributes("userstore", true).get("clearance"));
        assertEquals("sales", gateway.getUserAttributes("userstore").get("department"));
        assertEquals("eu", gateway.getAppAttributes().get("region"));
    }

    @Test
    void readsAndDropsTheLicenseStatus() throws Exception {
        Gateway gateway = aliceGateway(config());
        Map<String, Object> status = gateway.getLicenseStatus();
        assertEquals(Boolean.FALSE, status.get("is_license_valid"));
        assertEquals("LICENSE_EXPIRED", status.get("reason"));
        // Removing the status is expected to clear the "license_map" entry of the shared cache.
        gateway.removeLicenseStatusFromCache();
        assertNull(GatewayCacheManager.getCache().get("license_map", null));
    }

    @Test
    void queriesAppsAndProviders() throws Exception {
        IdentityService identity = aliceGateway(config()).getIdentityService();
        // Apps are looked up by a service name and a type string; the first match here has id
        // "app-orders".
        assertEquals("app-orders", identity.getAppsByServiceNameAndType("OrdersService", "Integration")
                .getAppDTOList().get(0).getId());
        // The query map is keyed by AppListApiQueryParams; filtering by the service name
        // "userstore" counts two apps.
        assertEquals(Integer.valueOf(2), identity.getAppsList(
                Collections.singletonMap(AppListApiQueryParams.SERVICE_NAME, "userstore")).getCount());
        List<String> providers = identity.getProvidersOfApp("app-orders").stream().map(AppProviderDTO::getName)
                .collect(Collectors.toList());
        // The providers keep the order the service returns them in.
        assertEquals(Arrays.asList("userstore", "corp-ldap"), providers);
        assertEquals("corp-ldap", identity.filterProvidersByType(ProviderType.OPENLDAP).get(0).getProviderName());
    }

    @Test
    void checksRequestAndGeneratesResponseIntegrity() throws Exception {
        Gateway gateway = aliceGateway(config());
        // The alice() app is expected to require integrity checks.
        assertTrue(gateway.isIntegrityCheckOrEncryptionRequired());
        byte[] body = "{\"order\":1}".getBytes(StandardCharsets.UTF_8);
        // A request header built from the app's salt "orders-salt" and the random value "r1"
        // passes the gateway's check for the same body and fails for any other body.
        String header = GatewayHelper.computeRequestIntegrity("orders-salt", "r1", new ByteArrayInputStream(body), false,
                "acme", "r").getHttpHeaders().get(Integrity.INTEGRITY_HEADER);
        assertTrue(gateway.checkRequestIntegrity(header, new ByteArrayInputStream(body), false).isValid());
        assertFalse(gateway.checkRequestIntegrity(header, new ByteArrayInputStream(new byte[] { 1 }), false).isValid());
        Map<String, String> response = gateway.generateResponseIntegrity(header, body, "host").getHttpHeaders();
        // The header the gateway builds for the response equals the one computeResponseIntegrity
        // builds from the same salt, random value and body, and the String overload with false
        // gives the same headers.
        assertEquals(GatewayHelper.computeResponseIntegrity("orders-salt", "r1", body, "acme", "r").getHttpHeaders(), response);
        assertEquals(response, gateway.generateResponseIntegrity(header, "{\"order\":1}", false).getHttpHeaders());
    }

    @Test
    void computesIntegrityFromASalt() throws Exception {
        byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
        String request = GatewayHelper.computeRequestIntegrity("salt-a", "rnd", new ByteArrayInputStream(body), false, "t", "r")
                .getHttpHeaders().get(Integrity.INTEGRITY_HEADER);
        Integrity response = GatewayHelper.computeResponseIntegrity("salt-a", "rnd", body, "t", "r");
        // The header begins with the random value and a semicolon, and request and response
        // headers are equal for the same salt, random value and body. The response stream returns
        // the body unchanged, and a different salt changes the header.
        assertTrue(request.startsWith("rnd;"));
        assertEquals(request, response.getHttpHeaders().get(Integrity.INTEGRITY_HEADER));
        assertEquals("payload", new String(response.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertNotEquals(request, GatewayHelper.computeResponseIntegrity("salt-b", "rnd", body, "t", "r")
                .getHttpHeaders().get(Integrity.INTEGRITY_HEADER));
    }

    @Test
    void signsServerToServerTokens() throws Exception {
        // Runs once with useDSA false and once with true; each key signs a token that verifies
        // with its public key, has the given URL as issuer and holds the environment id in _acs.
        for (boolean useDSA : new boolean[] { false, true }) {
            KonyJWTTokenSigningKeyInfo key = GatewayHelper.generateTokenSigningKey("env-1", useDSA);
            String token = GatewayHelper.generateKonyToken(key, "https://svc.acme.test", "/metadata");
            IToken parsed = TokenValidator.getInstance().buildToken(token);
            TokenValidator.getInstance().verifyToken(parsed, key.getPublicKey());
            assertEquals("https://svc.acme.test", parsed.getIssuer());
            assertEquals("env-1", parsed.getClaim("_acs"));
        }
        // A blank environment id is rejected with FAILURE_EXCEPTION.
        assertFails(ResultCode.FAILURE_EXCEPTION, () -> GatewayHelper.generateTokenSigningKey(" ", false));
    }

    @Test
    void readsTrustedServerAndEngagementUrls() throws Exception {
        // The returned config is unused; the call only runs config creation before the static URL
        // lookups.
        config();
        // Both URLs are resolved from the trust URL, a host and an environment id.
        assertEquals("https://runtime.acme.test/services",
                GatewayHelper.getTrustedServerUrl(StandIn.trustUrl(), "runtime.acme.test", "env-1"));
        assertEquals("https://engage.acme.test/engagement",
                GatewayHelper.getTrustedEngagementUrl(StandIn.trustUrl(), "runtime.acme.test", "env-1"));
    }

    @Test
    void dropsASessionsEntriesFromTheCache() throws Exception {
        GatewayConfig config = config();
        Gateway first = aliceGateway(config);
        Gateway second = aliceGateway(config);
        Gateway other = aliceGateway(config);
        // One permission check per gateway fills the cache. Keys are the token id plus a suffix:
        // id + "acme.integration" for the namespace, and id + "userstore_USER_ATTRIBUTES" for a
        // provider's user attributes.
        for (Gateway gateway : Arrays.asList(first, second, other)) {
            gateway.hasPermission("/orders", "read");
        }
        String firstToken = first.getClaimsToken().getId() + "acme.integration";
        String secondAttributes = second.getClaimsToken().getId() + "userstore_USER_ATTRIBUTES";
        String otherToken = other.getClaimsToken().getId() + "acme.integration";
        for (String key : Arrays.asList(firstToken, secondAttributes, otherToken)) {
            assertNotNull(GatewayCacheManager.getCache().get(key, null), key);
        }
        // One cleanup goes by the built token and the other by a list of session ids; each must
        // remove only that session's keys, so the third gateway's entry stays.
        GatewayHelper.cleanupTokenInGatewayCache(first.getClaimsToken().build());
        GatewayHelper.cleanupSessionIdsInGatewayCache(Arrays.asList(second.getClaimsToken().getId()));
        assertNull(GatewayCacheManager.getCache().get(firstToken, null));
        assertNull(GatewayCacheManager.getCache().get(secondAttributes, null));
        assertNotNull(GatewayCacheManager.getCache().get(otherToken, null));
    }

    @Test
    void cachesForCallersInLeastRecentlyUsedOrder() {
        // Capacity 2000 gives a working cache; calling initialize again with 0 replaces it with
        // one that keeps nothing, so a get right after a set returns null.
        LRUCacheManager.initialize(2000);
        LRUCache cache = LRUCacheManager.getCache();
        cache.set("k", "v", null);
        assertEquals("v", cache.get("k", null));
        LRUCacheManager.initialize(0);
        LRUCacheManager.getCache().set("k", "v", null);
        assertNull(LRUCacheManager.getCache().get("k", null));
    }
}
