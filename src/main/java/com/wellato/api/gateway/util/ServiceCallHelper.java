/*
 * Sends gateway HTTP requests to backend services and returns the response body as a string, or
 * raises a GatewayException when the call fails. getResponseWithAuthorization adds authorization
 * and content-type headers, then calls getResponse. getResponse adds the gateway version header
 * and the cached per-tenant service token, then calls makeHttpCallWithRetries. That method repeats
 * the call while the result is a timeout status. getResponseString then turns a non-200 status
 * into an error built from the caller's result code and the response's MF code header.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class ServiceCallHelper {

    private static final Logger LOGGER = Logger.getLogger(ServiceCallHelper.class);

    /**
     * The singleton supplies the retry count and the request config, and both are read again on
     * every attempt.
     */
    private GatewayHttpParameters gatewayHttpParams = GatewayHttpParameters.getInstance();

    public interface HttpCaller {
        HttpResponse makeHttpCall(HttpRequestBase request, RequestConfig requestConfig) throws IOException;
    }

    /**
     * The default caller builds and closes a new client for each call. It returns a detached copy
     * holding the status code, the headers and the body, so the result stays usable after the
     * client is gone.
     */
    private HttpCaller httpCaller = new HttpCaller() {
        @Override
        public HttpResponse makeHttpCall(HttpRequestBase request, RequestConfig requestConfig) throws IOException {
            try (CloseableHttpClient httpClient = HttpClients.custom().useSystemProperties()
                    .setDefaultRequestConfig(requestConfig).build()) {
                HttpResponse response = httpClient.execute(request);
                // Copy the response so it stays readable after the client is closed
                final HttpResponse copyOfResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1,
                        response.getStatusLine().getStatusCode(), null);
                copyOfResponse.setHeaders(response.getAllHeaders());
                // The body is read in full as UTF-8 before the client closes, and it is then
                // re-wrapped as a string entity that can still be read later.
                final String entityString = EntityUtils.toString(response.getEntity(), "utf-8");
                copyOfResponse.setEntity(new StringEntity(entityString, "utf-8"));
                return copyOfResponse;
            }
        }
    };

    /**
     * bearerToken becomes the entire Authorization header value, so the caller must include any
     * scheme prefix. addHeader appends, so sending the same request object twice duplicates both
     * headers.
     */
    public String getResponseWithAuthorization(HttpRequestBase request, String bearerToken, ResultCode failureErrorCode,
            TenantContext tenantContext) throws GatewayException {
        request.addHeader("Authorization", bearerToken);
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        return getResponse(request, failureErrorCode, tenantContext);
    }

    public String getResponse(HttpRequestBase request, ResultCode failureErrorCode, TenantContext tenantContext)
            throws GatewayException {
        request.addHeader("X-Kony-Gateway-Version", "8.3.0.4");
        // The service-to-identity token is looked up per tenant. When it is missing or blank the
        // header is left off, and setHeader replaces any earlier value rather than adding a second
        // one.
        String serviceAuthToken = GatewayCacheManager.getCache().get("service-auth-header", tenantContext);

        if (StringUtils.isNotBlank(serviceAuthToken)) {
            request.setHeader("X-Kony-Service-To-Identity-Auth", serviceAuthToken);
        }
        HttpResponse response = null;
        try {
            response = makeHttpCallWithRetries(request, tenantContext);
            return getResponseString(response, request.getURI(), failureErrorCode, tenantContext);

        } catch (IOException e) {
            ExceptionUtils.throwGatewayException(failureErrorCode, e, tenantContext);
        } finally {
            // This runs on success, on IOException and on GatewayException alike, so the entity of
            // the last response is always released once its body has been read.
            consumeQuietly(response);
        }
        return null;
    }

    private HttpResponse makeHttpCallWithRetries(HttpRequestBase request, TenantContext tenantContext)
            throws IOException {
        HttpResponse response = null;
        // Seeding the status with 504 makes the loop condition true on the first pass, so at least
        // one call is made whenever getRetries() is positive.
        int statusCode = 504;
        // getRetries() counts total attempts, not extra tries. With 3: a 504, then a 408, then a
        // 200 means three calls that return the 200. Three timeouts in a row return the last 504,
        // which getResponseString then reports as a failure.
        for (int i = 0; (i < this.gatewayHttpParams.getRetries() && isTimeout(statusCode)); i++) {
            if (i != 0) {
                LOGGER.warn(CustomLogger
                        .logMsg(tenantContext,
                                "Retrying (" + i + " / " + this.gatewayHttpParams.getRetries() + ") call to "
                                        + request.getURI().toString() + "]"));
                // Each retry gets a fresh backend request id derived from the global request id,
                // so every attempt is sent with a distinct X-Kony-RequestId.
                tenantContext.setBackendRequestId(GatewayUtils.getBackEndRequestId(tenantContext.getGlobalRequestId()));
            }
            // This frees the previous attempt's entity before it is overwritten; on the first pass
            // response is still null, so nothing happens.
            consumeQuietly(response);
            try {
                request.setHeader("X-Kony-RequestId", tenantContext.getBackendRequestId());
                LOGGER.debug(CustomLogger.logSentRequest(tenantContext, request.getMethod(), request.getURI().toString()));
                response = this.httpCaller.makeHttpCall(request, this.gatewayHttpParams.getRequestConfig());
                LOGGER.debug(CustomLogger.logReceivedResponse(tenantContext, request.getMethod(),
                        request.getURI().toString(), response.getStatusLine().getStatusCode()));
            } catch (SocketTimeoutException e) {
                LOGGER.error(CustomLogger.logMsg(tenantContext,
                        "Socket Timeout Exception occured while calling [" + request.getURI() + "]"), e);
                // A socket timeout becomes a synthetic 504 with an empty body, so it counts as a
                // timeout and is retried. Other IOExceptions end the loop and reach getResponse.
                response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 504, null);
                response.setEntity(new StringEntity("", "utf-8"));
            }
            statusCode = response.getStatusLine().getStatusCode();
        }
        return response;
    }

    private static String getResponseString(HttpResponse response, URI requestUrl, ResultCode failureErrorCode,
            TenantContext tenantContext) throws GatewayException, IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        String responseString = EntityUtils.toString(response.getEntity(), "utf-8");
        // Any status other than 200 is a failure, including other 2xx codes. The body is read
        // before this check so it can be logged. A 401 always maps to
        // FAILURE_GATEWAY_UNAUTHORIZED, whatever failureErrorCode the caller passed.
        if (statusCode != 200) {
            String mfCode = getMfCode(response);
            LOGGER.error(CustomLogger.logMsg(tenantContext,
                    "Endpoint [" + requestUrl + "] returned HTTP [" + statusCode + "], Response Body ["
                            + responseString + "]"));
            if (statusCode == 401) {
                ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_UNAUTHORIZED.getMessage(),
                        ResultCode.FAILURE_GATEWAY_UNAUTHORIZED, mfCode, statusCode, null, tenantContext);
            } else {
                ExceptionUtils.throwGatewayException(failureErrorCode.getMessage(), failureErrorCode, mfCode, statusCode,
                        null, tenantContext);
            }
        }
        return responseString;
    }

    private static void consumeQuietly(HttpResponse response) {
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    private static String getMfCode(HttpResponse response) {
        Header mfCodeHeader = response.getFirstHeader("X-Kony-MFCode");
        return mfCodeHeader == null ? null : mfCodeHeader.getValue();
    }

    private static boolean isTimeout(int statusCode) {
        return (statusCode == 504 || statusCode == 408);
    }

}
