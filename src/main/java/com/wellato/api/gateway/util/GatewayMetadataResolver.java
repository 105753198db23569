/*
 * Fetches an issuer's metadata JSON, turns its encoded public key into a PublicKey, and checks the
 * metadata against a token. getMetadata looks in the shared GatewayCache by issuer URL, falls back
 * to a GET without the claims token, builds a Metadata and caches the raw map on success.
 * validateMetdataAgainstToken then compares issuer and ACS values, ignoring case.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.AlgorithmType;
import com.wellato.api.common.IToken;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.util.AuthUtils;
import com.wellato.api.util.CommonUtils;

import flexjson.JSONDeserializer;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;

public class GatewayMetadataResolver {

    private ServiceCallHelper svcHelper;

    public GatewayMetadataResolver() {
        this.svcHelper = new ServiceCallHelper();
    }

    public void validateMetdataAgainstToken(Metadata metadata, IToken token, String acs, URI resolvedIssuer, TenantContext tenantContext)
            throws GatewayException {

        // Issuers pass through removeFSlashFromEnd before comparison, while the ACS values are
        // compared as they stand.
        String metadataIssuerUrl = CommonUtils.removeFSlashFromEnd(metadata.getIssuerUrl());
        String resolvedIssuerStr = CommonUtils.removeFSlashFromEnd(resolvedIssuer.toString());
        String issuerStr = CommonUtils.removeFSlashFromEnd(token.getIssuer());
        String metaDataAcs = metadata.getAcsName();

        // All three pairs must match, ignoring case: the metadata issuer with the resolved issuer,
        // the metadata issuer with the token's issuer, and the metadata ACS with the given acs; a
        // null metadata value fails its check.
        if (!areEqualAndNotNull(metadataIssuerUrl, resolvedIssuerStr) || !areEqualAndNotNull(metadataIssuerUrl, issuerStr)
                || !areEqualAndNotNull(metaDataAcs, acs)) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_METADATA_ERR, null, tenantContext);
        }

    }

    public Metadata getMetadata(URI issuerUrl, TenantContext tenantContext) throws GatewayException {

        Map<String, String> metadataObj;

        // The cache key is the issuer URL's string form, and GatewayCacheManager.initialize must
        // have run because getCache() is used directly.
        Map<String, String> cachedMetadata = GatewayCacheManager.getCache().get(issuerUrl.toString(), tenantContext);

        metadataObj = cachedMetadata == null ? getPublicKeyOrCert(issuerUrl, tenantContext) : cachedMetadata;

        try {
            Metadata metadata = buildMetadata(metadataObj, tenantContext);
            // Stored only after a fetch and once buildMetadata succeeds, so undecodable key material
            // is never cached and a hit keeps the entry's expiry, after which the keys are refetched.
            if (cachedMetadata == null) {
                GatewayCacheManager.getCache().set(issuerUrl.toString(), metadataObj, tenantContext);
            }
            return metadata;
        } catch (GeneralSecurityException e) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_METADATA_ERR, e, tenantContext);
        } catch (Base64DecodingException e) {
            ExceptionUtils.throwGatewayException(ResultCode.FAILURE_GATEWAY_METADATA_ERR, e, tenantContext);
        }
        // This line is never reached because every throwGatewayException overload throws, but Java
        // still needs a return here.
        return null;
    }


    protected Metadata buildMetadata(Map<String, String> metadataObj, TenantContext tenantContext)
            throws NoSuchAlgorithmException, Base64DecodingException, InvalidKeySpecException {

        // The map must carry publicKeyOrCert with the Base64 key, and metadata, from which
        // AuthUtils reads the algorithm.
        String publicKeyCertificate = metadataObj.get("publicKeyOrCert");
        AlgorithmType algo = AuthUtils.getAlgorithmTypeFromMetadata(metadataObj.get("metadata"));

        return new Metadata(getPublicKeyFromKeySpec(publicKeyCertificate, algo), null, true, metadataObj);
    }

    private Map<String, String> getPublicKeyOrCert(URI issuerUrl, TenantContext tenantContext) throws GatewayException {

        HttpGet metadataReq = new HttpGet(URIUtils.buildQuietly(URIUtils.concat(issuerUrl, "")));
        metadataReq.addHeader("Accept", "application/json");
        // The request goes through getResponse with no claims token and asks for JSON; the body is
        // read as a flat string-to-string map.
        String response = this.svcHelper.getResponse(metadataReq, ResultCode.FAILURE_GATEWAY_METADATA_ERR, tenantContext);
        JSONDeserializer<Map<String, String>> deser = new JSONDeserializer<>();

        return deser.deserialize(response);
    }

    private static PublicKey getPublicKeyFromKeySpec(String encodedKey, AlgorithmType algo)
            throws NoSuchAlgorithmException, Base64DecodingException, InvalidKeySpecException {

        KeyFactory keyFactory = KeyFactory.getInstance(algo.toString());
        // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, and algo.toString()
        // must name a KeyFactory algorithm the JVM supports; otherwise InvalidKeySpecException or
        // NoSuchAlgorithmException follows.
        EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(encodedKey));

        return keyFactory.generatePublic(publicKeySpec);
    }

    private static boolean areEqualAndNotNull(String left, String right) {
        // equalsIgnoreCase returns false for a null right side, so two nulls also count as
        // unequal.
        return left != null && left.equalsIgnoreCase(right);
    }
}
