/*
 * Builds gateway error records that carry a request id, an error domain, numeric and string codes,
 * an HTTP status, a message and the underlying exception. The static create method fills a new
 * instance through its setters and takes the request id from the tenant context when one is given.
 * It then logs the record as JSON, together with the exception, before returning it. getMfCode
 * derives a string code from the domain and numeric code when none was set, and caches it.
 */
package com.wellato.api.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.ErrorDomain;
import com.wellato.api.common.TenantContext;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Error implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER = LogManager.getLogger(Error.class);
    
    private String requestId;
    /**
     * Defaults to GWY, so the derived mfCode starts with this domain unless setDomain is called
     * before getMfCode first runs.
     */
    private ErrorDomain domain = ErrorDomain.GWY;
    private String mfCode;
    private int code;
    private int httpStatus;
    private String message;
    private Exception innerException;
    
    /**
     * errorCode must be non-null because its code is read. A null tenantContext leaves requestId
     * null and is still passed to the log formatter.
     */
    public static Error create(String message, ResultCode errorCode, String mfCode, 
            int externalHttpStatus, Exception innerException, TenantContext tenantContext) {
        Error error = new Error();
        error.setMessage(message);
        error.setCode(errorCode.getCode());
        error.setMfCode(mfCode);
        error.setHttpStatus(externalHttpStatus);
        error.setInnerException(innerException);
        if (tenantContext != null) {
            error.setRequestId(tenantContext.getGlobalRequestId());
        }
        // Jackson serializes through the public getters, so getMfCode runs here; when mfCode was
        // passed as null, it derives and stores the value at this point. If serialization fails,
        // asString returns null.
        LOGGER.error(CustomLogger.logMsg(tenantContext, asString(error)), innerException);
        return error;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }
    
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getInnerException() {
        return innerException;
    }

    public void setInnerException(Exception innerException) {
        this.innerException = innerException;
    }
    
    /**
     * @return the ErrorDomain
     */
    public ErrorDomain getDomain() {
        return domain;
    }

    public void setDomain(ErrorDomain domain) {
        this.domain = domain;
    }

    /**
     * @return the mfCode
     */
    public String getMfCode() {
        if (this.mfCode != null) {
            return this.mfCode;
        }
        
        // Example: with domain text GWY and code 1001 the result is GWY1001. The result is cached,
        // so later setCode or setDomain calls do not change it.
        this.mfCode = this.domain.toString() + this.code;
        return this.mfCode;
    }

    /**
     * @param mfCode the mfCode to set
     */
    public void setMfCode(String mfCode) {
        this.mfCode = mfCode;
    }

    /**
     * Custom Java String conversion using Jackson Mapper
     * @param obj Object to be converted to String
     * @return String
     */
    private static String asString(Object obj) {
        // A new mapper is built on each call. Any serialization exception is logged and swallowed,
        // leaving the null result.
        ObjectMapper mapper = new ObjectMapper();
        String objString = null;
        try {
            objString = mapper.writeValueAsString(obj);
        } catch (Exception e) {
            LOGGER.error("Exception while converting object to string", e);
        }
        return objString;
    }
}
