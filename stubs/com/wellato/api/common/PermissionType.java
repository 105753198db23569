package com.wellato.api.common;

import com.wellato.api.auth.common.AuthzClaims;
import com.wellato.api.util.CommonUtils;

/**
 * Stand-in for the maker's common library: checks a permission on a resource against a token's
 * authz claims.
 */
public final class PermissionType {

    private PermissionType() {
    }

    public static boolean isValidResourceAccess(String authzClaims, ServiceResource resource, String permission) {
        return !CommonUtils.isNullOrBlank(authzClaims) && new AuthzClaims(authzClaims)
                .grants(resource.getResourceNamespace(), resource.getResourcePath(), permission);
    }
}
