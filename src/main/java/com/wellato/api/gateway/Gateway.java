package com.wellato.api.gateway;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.common.IToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Interface for gateway
 *
 */
public interface Gateway {

    /**
     * This method check whether the current logged in user have specified permissions in input on particular resource context path
     * @param resourcePath
     * @param requestedPerm
     * @return
     * @throws GatewayException 
     */
    public boolean hasPermission(String resourcePath, String requestedPerm) throws GatewayException;

    /**
     * Per-tenant license status. removeLicenseStatusFromCache drops the cached entry for the
     * current tenant, so the next call does not reuse it.
     */
    public Map<String, Object> getLicenseStatus() throws GatewayException;
    
    /**
     * Removes license status for current tenant from the cache
     */
    public void removeLicenseStatusFromCache();
    
    /**
     * @return the PUID
     */
    public long getPUID();
    
    /**
     * Return logged in user's emailID
     * @return
     */
    public String getEmailId();

    /**
     * Return logged in user's user id 
     * @return
     */
    public String getUserId();

    /**
     * Return logged in user's first name
     * @return
     */
    public String getFirstName();

    /**
     * Return logged in user's last name
     * @return
     */
    public String getLastName();

    /**
     * Return logged in user's claims token
     * @return
     */
    public IToken getClaimsToken();

    /**
     * Return list of ACs access attributes
     * @return
     * @throws GatewayException
     */
    public List<String> getAccountsRoles() throws GatewayException ;

    /**
     * Return security attributes
     * @param key Provider name for map data type key is Identity Provider name. For other cases key is provider name.
     * @param isMapType isMapType paramlist map or not
     * @return
     * @throws GatewayException
     */
    public Map<String, Object> getSecurityAttributes(String key, boolean isMapType) throws GatewayException;
    
    /**
     * Return user attributes
     * @param key Provider name
     * @return
     * @throws GatewayException
     */
    public Map<String, Object> getUserAttributes(String key) throws GatewayException;

    /**
     * Unlike the security and user attribute calls, this takes no provider key.
     */
    public Map<String, Object> getAppAttributes() throws GatewayException;

    /**
     * Identity service bound to this gateway.
     */
    public IdentityService getIdentityService();

    /**
     * Check whether integrity check or encryption is required for current session
     * @return true or false
     */
    public boolean isIntegrityCheckOrEncryptionRequired() throws GatewayException;
    
    /**
     * Compute request integrity based on the input request body. 
     * 
     * This must be called only if {@link #isIntegrityCheckOrEncryptionRequired()} returned `true`.
     * 
     * @param reqMethod perform integrity check for which HTTP method (POST/PUT/PATCH/DELETE).
     * @param requestBody Input stream of the request body. Must be `null` if HTTP method is not POST/PUT/PATCH.
     * @param isMultiPart Whether this is multi part request.
     * @return Integrity
     * @throws GatewayException
     */
    public Integrity checkRequestIntegrity(String reqMethod, InputStream requestBody, boolean isMultiPart)
            throws GatewayException;

    /**
     * Generate response integrity based on the response body.
     *
     * Input
     * ------
     * This must be called only if {@link #isIntegrityCheckOrEncryptionRequired()} returned `true` and the response body
     * must be gzipped. If the response body is not modified previously in the code (for format check for example)
     * then {@link Integrity} object can be reused to get the gzipped input stream.
     *
     * Output
     * -------
     * It expects the response body after gzipping. Processes the gzipped input stream and generates response
     * integrity. It does not close the input stream. It resets the input stream so that it can be reused. The caller
     * will have to close the stream.
     *
     * @param reqMethod
     *            Request HTTP method (POST/PUT/PATCH/DELETE).
     * @param responseBody
     *            gzipped byte array of the response body.
     * @param hostName
     *            Host name or server name where request is served.
     * @return Integrity
     * @throws GatewayException
     * @throws IOException 
     */
    public Integrity generateResponseIntegrity(String reqMethod, byte[] responseBody, String hostName)
            throws GatewayException, IOException;
    
    /**
     * Generate response integrity based on the response body.
     *
     * Input
     * ------
     * This must be called only if {@link #isIntegrityCheckOrEncryptionRequired()} returned `true`.
     *
     * If the response body is not modified previously in the code (for format check for example) then populate
     * {@link Integrity#setInputStream(InputStream)} with the input stream and the flag `isMultiPart`. If the response
     * body is modified previously in the code (for format check for example) and multi part flag is true then
     * {@code Integrity#setInput(...)} has to be set.
     *
     * Output
     * -------
     * It expects the request body to be in format used for generating the integrity. The returned {@link Integrity}
     * object can be used to send integrity headers by the calling component. This means the calling component has to
     * ensure that the response output stream/blocks are managed properly.
     *
     * Processes the input stream and generates response integrity. It does not close the input stream.
     * It resets the input stream so that it can be reused after integrity generation. The caller will have to close
     * the stream.
     *
     * The caller need to send the headers returned by {@link Integrity#getHttpHeaders()} in the response.
     *
     * @param reqMethod
     *            HTTP request method (POST/PUT/PATCH/DELETE).
     * @param respBody
     *            Response body.
     * @param isMultiPart
     *            Whether to generate integrity for multi part response. Set it to true if response body is multi part.
     * @return Integrity
     * @throws GatewayException
     * @throws IOException 
     */
    public Integrity generateResponseIntegrity(String reqMethod, String respBody, boolean isMultiPart)
            throws GatewayException, IOException ;
}
