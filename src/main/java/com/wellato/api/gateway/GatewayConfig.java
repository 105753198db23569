/*
 * Declares the read-only view of a gateway configuration: the accounts and trust URLs, tenant,
 * account, environment and namespace values, the raw params map, certificates keyed by string,
 * offline mode and a service secret.
 */
package com.wellato.api.gateway;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Interface for the gateway configuration
 *
 */
public interface GatewayConfig {

    public URI getAccountsAuthUrl();

    public URI getTrustAuthUrl();

    public String getServiceIdentifier();

    public String getDefaultResourceNamespace();

    public Map<String, String> getParams();

    public Map<String, X509Certificate> getCertificateStore();

    public String getEnvironmentGuid();

    public String getTenant();

    public String getAccountId();

    public boolean isOfflineMode();

    public String getServiceToIdentitySecret();
}
