/*
 * Static helpers that build a gateway Error and always throw it as a GatewayException; the shorter
 * overloads fill in defaults and delegate to the six-argument one.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayException;

public final class ExceptionUtils {

    public static void throwGatewayException(String specificExceptionMessage, ResultCode errorCode, String mfCode,
                                             int externalHttpStatus, Exception innerException, TenantContext tenantContext)
            throws GatewayException {

        throw new GatewayException(com.wellato.api.gateway.Error.create(specificExceptionMessage, errorCode, mfCode,
                externalHttpStatus, innerException, tenantContext));
    }

    public static void throwGatewayException(String specificExceptionMessage, ResultCode errorCode, Exception innerException,
                                             TenantContext tenantContext) throws GatewayException {
        // When the caller has none, no mfCode and an external HTTP status of 0 are passed.
        throwGatewayException(specificExceptionMessage, errorCode, null, 0, innerException, tenantContext);
    }

    public static void throwGatewayException(ResultCode errorCode, Exception innerException, TenantContext tenantContext)
            throws GatewayException {
        // The message comes from the ResultCode itself.
        throwGatewayException(errorCode.getMessage(), errorCode, null, 0, innerException, tenantContext);
    }

    public static void throwGatewayException(ResultCode errorCode) throws GatewayException {
        // With only a code there is no inner exception and no tenant context, as in the input
        // checks made before any request.
        throwGatewayException(errorCode, null, null);
    }

    private ExceptionUtils() {

    }
}
