/*
 * Covers the rules and failure branches the jobs rest on: login inputs per login type, config
 * params, mapping of an HTTP 401, reasons for rejecting a token, resource path parsing, token and
 * attribute caching, LRU eviction, integrity prerequisites, identity service inputs and unknown
 * environments. Each failure is checked through StandIn.assertFails, which compares the ResultCode
 * code inside the thrown GatewayException.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.LoginTypes;
import com.wellato.api.gateway.util.GatewayCacheManager;
import com.wellato.api.gateway.util.LRUCache;
import com.wellato.api.gateway.util.LRUCacheManager;
import com.wellato.api.gateway.util.ServiceType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class GatewayRulesTest {

    @Test
    void loginValidatorsRequireTheKeysOfEachLoginType() throws Exception {
        GatewayConfig config = config();
        // A null login map fails as invalid user credentials under the default login type.
        assertFails(ResultCode.FAILURE_INVALID_USER_CREDENTIALS, () -> GatewayHelper.login(config, null, "r"));
        Map<String, String> noSecret = alice();
        noSecret.remove("app_secret");
        // An APP login without app_secret fails as invalid app credentials.
        assertFails(ResultCode.FAILURE_INVALID_APP_CREDENTIALS, () -> GatewayHelper.login(config, noSecret, "r", LoginTypes.APP));
        Map<String, String> blankProvider = alice();
        blankProvider.put("provider", " ");
        // A blank provider gets its own code rather than counting as missing credentials.
        assertFails(ResultCode.FAILURE_INVALID_PROVIDER, () -> GatewayHelper.login(config, blankProvider, "r"));
        Map<String, String> noPassword = owner();
        noPassword.put("password", "");
        // An empty password counts as missing for an ACCOUNTS login.
        assertFails(ResultCode.FAILURE_INVALID_USER_CREDENTIALS,
                () -> GatewayHelper.login(config, noPassword, "r", LoginTypes.ACCOUNTS));
    }

    @Test
    void configRejectsMissingOrMalformedParams() {
        assertFails(ResultCode.FAILURE_GATEWAY_INVALID_MAP, () -> config(null));
        // Each case changes one param of the valid set from params(), so the code reported belongs
        // to that param alone.
        Map<String, String> badUrl = params();
        badUrl.put("TRUST_AUTH_URL", "not a url");
        GatewayException e = assertFails(ResultCode.FAILURE_GATEWAY_INVALID_AUTH_URL, () -> config(badUrl));
        // The error message quotes the rejected URL text.
        assertTrue(e.getMessage().contains("not a url"), e.getMessage());
        Map<String, String> noAccount = params();
        noAccount.remove("ACCOUNT_ID_KEY");
        assertFails(ResultCode.FAILURE_GATEWAY_INVALID_ACCOUNT_ID, () -> config(noAccount));
        // A blank tenant fails even when all params are valid.
        assertFails(ResultCode.FAILURE_GATEWAY_INVALID_TENANT,
                () -> GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, " ", params()));
    }

    @Test
    void serviceAnswering401IsReportedAsUnauthorized() throws Exception {
        Map<String, String> wrongPassword = alice();
        wrongPassword.put("password", "wrong");
        GatewayException e = assertFails(ResultCode.FAILURE_GATEWAY_UNAUTHORIZED,
                () -> GatewayHelper.login(config(), wrongPassword, "r"));
        // A 401 from the identity service becomes FAILURE_GATEWAY_UNAUTHORIZED carrying that
        // status, and the mfCode is "GWY" followed by the numeric code.
        assertEquals(401, e.getError().getHttpStatus());
        assertEquals("GWY" + ResultCode.FAILURE_GATEWAY_UNAUTHORIZED.getCode(), e.getError().getMfCode());
    }

    @Test
    void rejectsUntrustedIssuersBadSignaturesExpiredTokensAndMalformedHeaders() throws Exception {
        GatewayConfig config = config();
        String token = GatewayHelper.login(config, alice(), "r");
        Map<String, String> otherAccount = params();
        otherAccount.put("ACCOUNT_ID_KEY", "999");
        GatewayConfig other = config(otherAccount);
        // A config for account 999 rejects a token issued under ACCOUNT_ID as coming from an
        // untrusted issuer.
        assertFails(ResultCode.FAILURE_GATEWAY_ISSUER_NOT_TRUSTED, () -> GatewayHelper.createGateway(other, token, "r"));

        // A token signed with a newly generated key, though it names the trusted issuer URL, fails
        // the signature check with FAILURE_INVALID_TOKEN.
        String forged = GatewayHelper.generateKonyToken(GatewayHelper.generateTokenSigningKey(ACCOUNT_ID, false),
                StandIn.trustUrl(), "/metadata");
        assertFails(ResultCode.FAILURE_INVALID_TOKEN, () -> GatewayHelper.createGateway(config(), forged, "r"));

        Map<String, String> kiosk = alice();
        kiosk.put("app_key", "kiosk-key");
        kiosk.put("app_secret", "kiosk-secret");
        // A login through the kiosk app is expected to return a token that validation already
        // reports as expired.
        String expired = GatewayHelper.login(config, kiosk, "r");
        assertFails(ResultCode.FAILURE_GATEWAY_TOKEN_EXPIRED, () -> GatewayHelper.createGateway(config, expired, "r"));

        // Basic credentials without the key:secret colon, and a Bearer prefix with no token, both
        // fail token deserialization.
        String noColon = Base64.getEncoder().encodeToString("orders-key".getBytes(StandardCharsets.UTF_8));
        assertFails(ResultCode.FAILURE_GATEWAY_ERR_TOKEN_DESER,
                () -> GatewayHelper.createGateway(config, "Basic " + noColon, "r"));
        assertFails(ResultCode.FAILURE_GATEWAY_ERR_TOKEN_DESER, () -> GatewayHelper.createGateway(config, "Bearer", "r"));
    }

    @Test
    void resolvesResourcePathsAndWildcardGrants() throws Exception {
        GatewayConfig config = config();
        Gateway alice = aliceGateway(config);
        // A path may name its namespace before the slash, as in "acme.integration/reports", or
        // begin with the slash.
        assertTrue(alice.hasPermission("acme.integration/reports", "read"));
        assertFalse(alice.hasPermission("/reports", "write"));
        // An empty path, a null permission and a namespace containing a space each fail with a
        // different code.
        assertFails(ResultCode.FAILURE_GATEWAY_INVALID_RES_PATH, () -> alice.hasPermission("", "read"));
        assertFails(ResultCode.FAILURE_GATEWAY_INVALID_RES_PERM, () -> alice.hasPermission("/orders", null));
        assertFails(ResultCode.FAILURE_GATEWAY_INVALID_RESOURCE, () -> alice.hasPermission("bad ns/orders", "read"));
        Gateway owner = GatewayHelper.createGateway(config,
                GatewayHelper.login(config, owner(), "r", LoginTypes.ACCOUNTS), "r");
        // The accounts owner is expected to read any path and write none under the default
        // namespace, yet delete under "acme.accounts".
        assertTrue(owner.hasPermission("/anything", "read"));
        assertFalse(owner.hasPermission("/anything", "write"));
        assertTrue(owner.hasPermission("acme.accounts/users", "delete"));
    }

    @Test
    void secondCheckTakesTheExchangedTokenFromTheCacheUnlessCachingIsOff() throws Exception {
        Map<String, String> oneMinute = params();
        // With a one-minute token cache, the check after logout still passes because the exchanged
        // token comes from the cache, and the 1.5 s sleep stays well inside that minute.
        oneMinute.put("IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS", "1");
        GatewayConfig config = config(oneMinute);
        String token = GatewayHelper.login(config, alice(), "r");
        assertTrue(GatewayHelper.hasPermission(config, token, "r", "/orders", "read"));
        GatewayHelper.logout(config, token, "r");
        Thread.sleep(1500);
        assertTrue(GatewayHelper.hasPermission(config, token, "r", "/orders", "read"));

        Map<String, String> noCache = params();
        // A CACHE_CAPACITY of -1 turns caching off, so the same check after logout returns false.
        noCache.put("CACHE_CAPACITY", "-1");
        GatewayConfig uncached = config(noCache);
        String other = GatewayHelper.login(uncached, alice(), "r");
        assertTrue(GatewayHelper.hasPermission(uncached, other, "r", "/orders", "read"));
        GatewayHelper.logout(uncached, other, "r");
        assertFalse(GatewayHelper.hasPermission(uncached, other, "r", "/orders", "read"));
    }

    @Test
    void securityAttributesComeFromTheCacheUnlessRefreshed() throws Exception {
        Gateway gateway = aliceGateway(config());
        String key = gateway.getClaimsToken().getId() + "userstore_SECURITY_ATTRIBUTES";
        // Puts a stale value under id + "userstore_SECURITY_ATTRIBUTES". A read with false returns
        // it, a read with true fetches again and overwrites it, and a later read with false then
        // sees the fresh value.
        GatewayCacheManager.getCache().set(key, Collections.singletonMap("clearance", "stale"), null);
        assertEquals("stale", gateway.getSecurityAttributes("userstore", false).get("clearance"));
        assertEquals("confidential", gateway.getSecurityAttributes("userstore", true).get("clearance"));
        assertEquals("confidential", gateway.getSecurityAttributes("userstore", false).get("clearance"));
    }

    @Test
    void lruCacheEvictsTheLeastRecentlyUsedEntry() {
        LRUCacheManager.initialize(2000);
        LRUCache cache = LRUCacheManager.getCache();
        // reset empties whatever earlier tests stored in the shared cache, so the count below
        // starts from zero.
        cache.reset();
        for (int i = 0; i < 2000; i++) {
            cache.set("k" + i, i, null);
        }
        // 2000 entries fill the cache. Reading k0 makes it the most recently used, so inserting
        // k2000 evicts k1, the oldest untouched entry, while k0 and k2 stay.
        cache.get("k0", null);
        cache.set("k2000", 2000, null);
        assertEquals(Integer.valueOf(0), cache.get("k0", null));
        assertNull(cache.get("k1", null));
        assertEquals(Integer.valueOf(2), cache.get("k2", null));
    }

    @Test
    void integrityNeedsTheClaimAndEnvironmentAndAWellFormedHeader() throws Exception {
        GatewayConfig config = config();
        Gateway owner = GatewayHelper.createGateway(config,
                GatewayHelper.login(config, owner(), "r", LoginTypes.ACCOUNTS), "r");
        // The accounts owner's token needs no integrity check; the alice() token does.
        assertFalse(owner.isIntegrityCheckOrEncryptionRequired());
        Gateway alice = aliceGateway(config);
        assertTrue(alice.isIntegrityCheckOrEncryptionRequired());
        // Malformed headers fail with separate codes for checking a request and for generating a
        // response.
        assertFails(ResultCode.FAILURE_VALIDATE_INTEGRITY_HEADER,
                () -> alice.checkRequestIntegrity("no-hash", new ByteArrayInputStream(new byte[0]), false));
        assertFails(ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER,
                () -> alice.generateResponseIntegrity("a;b;c", "{}", false));
        Map<String, String> noEnv = params();
        noEnv.remove("ENV_GUID_KEY");
        Gateway withoutEnv = aliceGateway(config(noEnv));
        // Without ENV_GUID_KEY the integrity details cannot be fetched, so asking whether
        // integrity is required throws instead of returning false.
        assertFails(ResultCode.FAILURE_FETCH_INTEGRITY_DETAIL, withoutEnv::isIntegrityCheckOrEncryptionRequired);
    }

    @Test
    void identityServiceRejectsMissingInputsAndUnknownApps() throws Exception {
        IdentityService identity = aliceGateway(config()).getIdentityService();
        // A blank service name and a null query map fail as empty inputs; an unknown app id and a
        // null provider type each have their own code.
        assertFails(ResultCode.FAILURE_GATEWAY_GET_APPS_EMPTY_SERVICE_INPUTS,
                () -> identity.getAppsByServiceNameAndType("", "Identity"));
        assertFails(ResultCode.FAILURE_GATEWAY_GET_APPS_EMPTY_SERVICE_INPUTS, () -> identity.getAppsList(null));
        assertFails(ResultCode.FAILURE_GATEWAY_GET_PROVIDERS_OF_APPS, () -> identity.getProvidersOfApp("no-such-app"));
        assertFails(ResultCode.FAILURE_GATEWAY_FILTER_PROVIDERS_NULL_PROVIDER_TYPE, () -> identity.filterProvidersByType(null));
        // A name and type that match no app give an empty list, not an error.
        assertEquals(0, identity.getAppsByServiceNameAndType("userstore", "Integration").getAppDTOList().size());
    }

    @Test
    void trustedUrlsFailForAnUnknownEnvironment() throws Exception {
        config();
        // An environment id the trust service does not know fails as FAILURE_EXCEPTION.
        assertFails(ResultCode.FAILURE_EXCEPTION,
                () -> GatewayHelper.getTrustedServerUrl(StandIn.trustUrl(), "runtime.acme.test", "env-unknown"));
    }
}
