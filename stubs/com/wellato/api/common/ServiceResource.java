package com.wellato.api.common;

import com.wellato.api.auth.common.AuthzClaims;

import java.util.regex.Pattern;

/**
 * Stand-in for the maker's common library: a resource path resolved into a namespace and a path.
 * A path that starts with "/" lies in the service's own namespace; otherwise its first segment
 * names the namespace ("t1.accounts/roles" is namespace "t1.accounts", path "/roles").
 */
public class ServiceResource {

    private static final Pattern NAMESPACE = Pattern.compile("[0-9a-zA-Z*]+([_.\\-][0-9a-zA-Z*]+)*");
    private static final Pattern PATH = Pattern.compile("(/[^/\\s]+)*/?");

    private final String resourceNamespace;
    private final String resourcePath;

    public ServiceResource(String serviceIdentifier, String resourcePath) {
        int slash = resourcePath.indexOf('/');
        this.resourceNamespace = slash == 0 ? serviceIdentifier
                : slash < 0 ? resourcePath : resourcePath.substring(0, slash);
        this.resourcePath = slash < 0 ? "/" : resourcePath.substring(slash);
        if (resourceNamespace == null || !NAMESPACE.matcher(resourceNamespace).matches()
                || !PATH.matcher(this.resourcePath).matches()) {
            throw new IllegalArgumentException("Malformed resource: " + resourcePath);
        }
    }

    public String getResourceNamespace() {
        return resourceNamespace;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * True when the claims hold permissions for the namespace.
     */
    public static boolean isScopeValidForClaims(String authzClaims, String scope) {
        return new AuthzClaims(authzClaims).coversNamespace(scope);
    }
}
