/*
 * Issues X.509 certificates from PKCS#10 requests using a held key pair, and builds signed
 * requests to submit. getCertificate runs getTBSCertificate, which fills the to-be-signed fields
 * from the request and from the key pair's certificate, and then signTBSCertificate, which signs
 * the DER bytes and wraps them into a certificate. keyPair must carry a certificate, because that
 * certificate's subject becomes the issuer name of every certificate issued here.
 */
package com.fentelor.mobile.util;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;


import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * A collection of minimal CA implementation functions.
 * 
 */
public class CA {

	public KeyPair keyPair;

	public CA(String pkcs12Path, String password) {
		keyPair = KeyPair.fromPKCS12(pkcs12Path, password);
	}

	public CA(KeyPair ksrPair) {
		this.keyPair = ksrPair;
	}

	/*
	 * Get a certificate to be signed from a CSR.
	 */
	public TBSCertificateStructure getTBSCertificate(CertificationRequest csr) {
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();

        CertificationRequestInfo ci = csr.getCertificationRequestInfo();
        gen.setIssuer(ASN1.getSubject(keyPair.cert));
        gen.setSubject(ci.getSubject());
        // The serial is a fresh non-negative random number in 0 to 2^128-1, drawn for each
        // certificate rather than counted.
        gen.setSerialNumber(new DERInteger(new BigInteger(128, new SecureRandom())));
        // Valid from now for twenty years.
        Date now = new Date();
        gen.setStartDate(new Time(now));
        // The long literals keep the product out of int range: 20*365*86400000 is 630,720,000,000
        // ms, far above 2,147,483,647. Leap days are not counted.
        gen.setEndDate(new Time(new Date(now.getTime() + 20 * 365L * 86400000L)));
        gen.setSubjectPublicKeyInfo(ci.getSubjectPublicKeyInfo());
        // The TBS declares this algorithm, and signTBSCertificate copies it into the outer
        // certificate.
        gen.setSignature(new AlgorithmIdentifier(OID.SHA1WithRSA));

        return gen.generateTBSCertificate();

	}

	/*
	 * Ask the CA to sign a certificate.
	 */
	public X509Certificate signTBSCertificate(TBSCertificateStructure tbs) {

        // The outer signature algorithm is taken from the TBS so that the two algorithm fields
        // agree.
        AlgorithmIdentifier algId = tbs.getSignature();
		byte[] signature = keyPair.sign(tbs.getDEREncoded());
		DERBitString bitSig = new DERBitString(signature);
		// The arguments follow the certificate's field order: TBS body, algorithm, signature bits.
		X509CertificateStructure xcs = new X509CertificateStructure(
				new SeqWrapper(tbs, algId, bitSig));
		return ASN1.getCert(xcs.getDEREncoded());
	}

	/*
	 * Sign the CSR with the CA's key pair and return the signed certificate.
	 */
	public X509Certificate getCertificate(CertificationRequest csr) {
		return signTBSCertificate(getTBSCertificate(csr));
	}
	
	/*
	 * DER sequence built from the given elements.
	 */
    static class SeqWrapper extends DERSequence {
    	/**
    	 * Elements are added in argument order, and that order is the encoded order.
    	 */
    	public SeqWrapper( DEREncodable... objs )
        {
    		for (DEREncodable obj : objs)
    		{
    			addObject(obj);
    		}
        }
    }
    
    /**
     * Parses subject as an X.500 name string and pairs it with the key's public key info. A
     * malformed name, or any other failure, comes back as an unchecked RuntimeException.
     */
    public static CertificationRequestInfo getTBSCSR (PublicKey publicKey, String subject) {
		try {
	    	X509Name subjectName = new X509Name(subject);
			return new CertificationRequestInfo(subjectName,  ASN1.getSPKI(publicKey), ASN1.getSet ());
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
    }
    
    /*
     * Get a CSR to send to the CA.
     */
    public static CertificationRequest getCSR (KeyPair keyPair, String subject) {
		try {
	    	CertificationRequestInfo ci = getTBSCSR(keyPair.pubKey, subject);
			// The request is signed by the same key pair whose public key it carries.
			byte[] signature = keyPair.sign(ci.getEncoded());
			// This identifier carries explicit NULL parameters, while the one built in
			// getTBSCertificate has none.
			AlgorithmIdentifier id = new AlgorithmIdentifier (new DERObjectIdentifier (OID.SHA1WithRSA), DERNull.INSTANCE);
			return new CertificationRequest(ci, id, new DERBitString(signature));
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
    }
    

}
