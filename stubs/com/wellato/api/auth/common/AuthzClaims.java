package com.wellato.api.auth.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's auth library: a token's "_authz" claim, JSON text of the form
 * {"perms": {namespace: {path: [permission, ...]}}, "roles": ["namespace:Role", ...]}, where "*"
 * as a namespace, path or permission matches any. Malformed text throws JSONException.
 */
public class AuthzClaims {

    private static final String WILDCARD = "*";

    private final JSONObject perms;
    private final List<String> roles = new ArrayList<>();

    public AuthzClaims(String authzClaims) {
        JSONObject json = new JSONObject(authzClaims);
        perms = json.optJSONObject("perms", new JSONObject());
        JSONArray roleArray = json.optJSONArray("roles", new JSONArray());
        for (int i = 0; i < roleArray.length(); i++) {
            roles.add(roleArray.getString(i));
        }
    }

    public List<String> getRoles() {
        return roles;
    }

    public boolean coversNamespace(String namespace) {
        return perms.has(namespace) || perms.has(WILDCARD);
    }

    public boolean grants(String namespace, String path, String permission) {
        for (String ns : new String[] { namespace, WILDCARD }) {
            JSONObject paths = perms.optJSONObject(ns);
            for (String p : new String[] { path, WILDCARD }) {
                JSONArray granted = paths == null ? null : paths.optJSONArray(p);
                for (int i = 0; granted != null && i < granted.length(); i++) {
                    if (granted.getString(i).equals(permission) || granted.getString(i).equals(WILDCARD)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
