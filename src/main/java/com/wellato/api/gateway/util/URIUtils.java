package com.wellato.api.gateway.util;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.util.CommonUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

/**
 * URIUtils class to concat resource path to existing URI and validate the URI.
 */
public final class URIUtils {
    private static final Logger LOGGER = Logger.getLogger(URIUtils.class);

    public static URIBuilder concat(URI uri, String resourcePath) {
        URIBuilder uriBuilder = new URIBuilder(uri);
        // Appends to the existing path, then collapses "//". For example, "/auth/" plus "/profile"
        // gives "/auth/profile". Scheme and host are not touched.
        return uriBuilder.setPath(uriBuilder.getPath().concat(resourcePath).replace("//", "/"));
    }

    /**
     * Build URI with URIBuilder without any exception thrown. exception will be
     * logged.
     *
     * @param uribuilder
     *            the builder to build from
     * @return the built URI, or null if the build fails
     */
    public static URI buildQuietly(URIBuilder uribuilder) {
        URI url = null;
        try {
            url = uribuilder.build();
        } catch (URISyntaxException e) {
            LOGGER.error("URI build failed for " + uribuilder.toString(), e);
        }
        return url;
    }

    /**
     * Removes a trailing slash from the url, checks that it is a well formed
     * URL and URI and returns it as a URI; otherwise throws a GatewayException
     * with FAILURE_GATEWAY_INVALID_AUTH_URL.
     *
     * @param url
     * @throws GatewayException
     */
    public static URI validateAndGetUrl(String url) throws GatewayException {
        try {
            url = CommonUtils.removeFSlashFromEnd(url);
            // Built only to check the URL. It fails for a relative URL or an unknown protocol.
            new URL(url);
            return new URI(url);
        } catch (URISyntaxException e) {
            formatAndThrowGatewayException(ResultCode.FAILURE_GATEWAY_INVALID_AUTH_URL, url, e);
        } catch (MalformedURLException e) {
            formatAndThrowGatewayException(ResultCode.FAILURE_GATEWAY_INVALID_AUTH_URL, url, e);
        }
        return null;
    }

    private static void formatAndThrowGatewayException(ResultCode resultCode, String parameter, Exception innerException)
            throws GatewayException {
        String errorMsg = String.format(resultCode.getMessage(), parameter);
        // No tenant context is available here, so null is passed.
        ExceptionUtils.throwGatewayException(errorMsg, resultCode, innerException, null);
    }

    private URIUtils() {

    }
}
