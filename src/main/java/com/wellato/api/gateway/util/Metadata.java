/*
 * Holds what was read from an issuer's metadata: public key, X.509 certificate, a boolean flag,
 * issuer URL, ACS name and signature algorithm type. The constructor takes issuer_url and acsName
 * from the given map and derives the algorithm type from the map's "metadata" entry through
 * AuthUtils. equals and hashCode both cover the same six fields.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.common.AlgorithmType;
import com.wellato.api.util.AuthUtils;
import com.wellato.mobilefabric.util.EqualsHelper;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;

public class Metadata {
	
	private PublicKey publicKey;
	private X509Certificate publicX509Cert;
	private boolean validationType;
	private String issuerUrl;
	private String acsName;
	private AlgorithmType algorithmType;
	
	final static String ISSUER_URL = "issuer_url";
	final static String ACS_NAME = "acsName";
	
	/**
	 * The map must be non-null; missing keys leave the matching fields null.
	 */
	public Metadata(PublicKey key, X509Certificate x509Cert, boolean valType, Map<String,String> metadataObject){
		publicKey = key;
		publicX509Cert = x509Cert;
		validationType = valType;
		issuerUrl = metadataObject.get(ISSUER_URL);
		acsName = metadataObject.get(ACS_NAME);
		String alg = metadataObject.get("metadata");
		algorithmType = AuthUtils.getAlgorithmTypeFromMetadata(alg);
	}
	public PublicKey getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}
	public X509Certificate getPublicX509Cert() {
		return publicX509Cert;
	}
	public void setPublicX509Cert(X509Certificate publicX509Cert) {
		this.publicX509Cert = publicX509Cert;
	}
	public boolean getValidationType() {
		return validationType;
	}
	public void setValidationType(boolean validationType) {
		this.validationType = validationType;
	}
	public String getIssuerUrl() {
		return issuerUrl;
	}
	public void setIssuerUrl(String issuerUrl) {
		this.issuerUrl = issuerUrl;
	}
	public String getAcsName() {
		return acsName;
	}
	public void setAcsName(String acsName) {
		this.acsName = acsName;
	}
	public AlgorithmType getAlgorithmType() {
		return algorithmType;
	}
	public void setAlgorithmType(AlgorithmType algorithmType) {
		this.algorithmType = algorithmType;
	}
	/**
	 * A non-null result from the pre-check decides the outcome directly; only otherwise is obj
	 * cast to Metadata and the six fields compared in pairs.
	 */
	public boolean equals(Object obj) {
		Boolean preCheck=EqualsHelper.preCheckEquals(this, obj);
		if(preCheck!=null)
			return preCheck;
		
		Metadata other = (Metadata) obj;

		return EqualsHelper.checkEquals(true, new Object[] { getAcsName(),
				other.getAcsName(), 
				getAlgorithmType(), other.getAlgorithmType(),
				getIssuerUrl(),other.getIssuerUrl(),
				getPublicKey(), other.getPublicKey(),
				getPublicX509Cert(), other.getPublicX509Cert(),
				getValidationType(), other.getValidationType()});
	}
	/**
	 * Built from the same six fields as equals, so equal instances get equal hash codes.
	 */
	public int hashCode() {
		return EqualsHelper.buildHashCode(new Object[] { getAcsName(),
				getAlgorithmType(),  getIssuerUrl(),
				getPublicKey(),  getPublicX509Cert(),
				getValidationType()});
	}

}
