/*
 * Builds and takes apart ASN.1/DER structures on top of Bouncy Castle. It covers certificate
 * signing requests with challenge-password and extension-request attributes, PKCS#7 signed and
 * enveloped messages, and X.509 certificate fields such as DN components, subject alternative
 * names and the issuer/serial pair. Builders nest through getSet, getSequence and the
 * SeqWrapper/SetWrapper subclasses, so a signed message is assembled from getSignedAttrs,
 * getDERCerts and getIAS before generatePKCS7 serializes it. Parsing runs the other way:
 * parsePKCS7 and decryptPKCS7 return maps keyed by short strings, and the DN helpers read raw
 * values with the small TLV parser. The only shared state is the logger and one X.509
 * CertificateFactory created at class load.
 */
package com.fentelor.mobile.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;

/**
 *
 * A utility library for working with ASN.1, BouncyCastle, DER, PKCS, X.509
 * Certificates, etc.
 *
 */
public class ASN1 {

	/**
	 * Declared before the static block that builds certFactory, so it is already set when that
	 * block logs a failure.
	 */
	private static final Logger logger = Logger.getInstance(ASN1.class);

	/**
	 * Utility to convert signed 8-bit byte to unsigned
	 *
	 * @param b
	 * @return
	 */
	public static int unsigned(byte b) {
		// Masking with 0xFF undoes sign extension, e.g. byte -96 becomes 160 (0xA0).
		return b & 0xFF;
	}

	/**
	 * Wrapper around Bouncy Castles ASN1 library to avoid littering code with
	 * weird constructs
	 *
	 * @param stuff
	 * @return
	 */
	public static ASN1Set getSet(ASN1Encodable... stuff) {

		// Fills the set one element at a time through SetWrapper.add; with no arguments the result
		// is an empty set, which getTBSCSR relies on when no attributes are given.
		SetWrapper set = new SetWrapper();

		for (ASN1Encodable ae : stuff) {
			set.add(ae);
		}
		return set;
	}

	/**
	 * Copies every element of each input set, in argument order, into one new set.
	 * generatePKCS7Object uses it to put the signer's own certificate ahead of the extra ones.
	 */
	public static ASN1Set joinSets(ASN1Set... sets) {
		SetWrapper target = new SetWrapper();

		for (ASN1Set s : sets) {
			@SuppressWarnings("unchecked")
			Enumeration<ASN1Encodable> enumeration = s.getObjects();
			while (enumeration.hasMoreElements()) {
				target.add(enumeration.nextElement());
			}
		}

		return target;
	}

	/**
	 * Wrapper around Bouncy Castles ASN1 library to avoid littering code with
	 * weird constructs
	 *
	 * @param stuff
	 * @return
	 */
	public static ASN1Sequence getSequence(ASN1Encodable... stuff) {
		return new SeqWrapper(stuff);
	}

	/**
	 * Determine whether or not given string can be represented as a
	 * DERPrintableString
	 *
	 * @param s
	 * @return
	 */
	public static boolean isPrintableString(String s) {
		// Returns true only when every character appears in the alphabet below, so an empty string
		// passes; getChallengeString uses the answer to pick the string type.
		for (int i = 0; i < s.length(); i++) {
			if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 '()+,-./:=?\""
					.indexOf(s.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This should ensure we use the best DER-encoding for a given String
	 *
	 * @param s
	 * @return
	 */
	private static ASN1Encodable getChallengeString(String s) {
		// Example: "abc-1" uses only listed characters and becomes a PrintableString, while "a_b"
		// fails on the underscore and becomes a UTF8String.
		return (isPrintableString(s)) ? new DERPrintableString(s)
				: new DERUTF8String(s);
	}

	/**
	 * Builds the PKCS#9 challenge-password attribute as a SEQUENCE of its OID and a SET holding
	 * the single encoded password string.
	 */
	public static ASN1Encodable getChallenge(String pw) {

		return new SeqWrapper(new ASN1ObjectIdentifier("1.2.840.113549.1.9.7"),
				new DERSet(getChallengeString(pw)));
	}

	/**
	 * Generates an ExtensionRequest for CSRs
	 *
	 * @param exts
	 * @return
	 */
	public static ASN1Encodable getExtensionRequest(ASN1Encodable... exts) {
		// Produces the extension-request attribute: the OID followed by a SET whose one member is
		// a SEQUENCE of all given extensions, such as those from getExtension or getKeyUsage.
		return new SeqWrapper(
				new ASN1ObjectIdentifier("1.2.840.113549.1.9.14"),
				getSet(getSequence(exts)));
	}

	/**
	 * The value is DER-encoded into an OCTET STRING, giving SEQUENCE { OID, OCTET STRING } with
	 * the critical flag left out, which DER reads as not critical.
	 */
	public static ASN1Encodable getExtension(String oid, ASN1Encodable value) {

		return getSequence(new ASN1ObjectIdentifier(oid), new DEROctetString(value));
	}

	/**
	 * Algorithm identifiers built here always carry an explicit NULL parameter.
	 */
	public static ASN1Encodable getAlgorithmID(String oid) {

		return getSequence(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE);
	}

	public static ASN1Encodable getExtension(String oid, byte[] value) {
		return getSequence(new ASN1ObjectIdentifier(oid), new DEROctetString(value));
	}

	/**
	 * A critical extension gets BOOLEAN TRUE between the OID and the value; a non-critical one
	 * delegates to the two-field form, since DER omits a default FALSE.
	 */
	public static ASN1Encodable getExtension(String oid, boolean isCrit,
			byte[] value) {
		if (isCrit) {
			return getSequence(new ASN1ObjectIdentifier(oid),
					new DERBoolean(true), new DEROctetString(value));
		} else {
			return getExtension(oid, value);
		}
	}

	/**
	 * Each int is taken as an unsigned byte 0..255 and narrowed with signed; the bytes become a
	 * BIT STRING whose DER encoding is wrapped as a critical KeyUsage extension. Example:
	 * getKeyUsage(0xA0) stores byte -96, which sets bits 0 and 2 of the first octet.
	 */
	@SuppressWarnings("unused")
	public static ASN1Encodable getKeyUsage(int... bits) {
		// we're used to working with unsigned ints, java is stupid like that
		byte[] u = new byte[bits.length];
		for (int i = 0; i < bits.length; i++)
			u[i] = ASN1.signed(bits[i]);

		return getExtension(OID.KeyUsage, true,
				(new DERBitString(u)).getDEREncoded());
	}

	/**
	 * Prints the unsigned value in lowercase hex without padding, e.g. byte -96 gives "0xa0" and
	 * byte 5 gives "0x5".
	 */
	public static String hex(byte b) {
		return "0x" + Integer.toString(unsigned(b), 16);
	}

	/**
	 * Utility to convert unsigned byte to signed
	 *
	 * @param val
	 * @return
	 */
	public static byte signed(int val) {
		// Maps 0..255 back to a Java byte, e.g. 160 becomes -96; other inputs are not
		// range-checked, and the cast keeps only the low eight bits.
		return (byte) (val < 128 ? val : val - 256);
	}

	/**
	 * Expects a non-negative value, since Integer.toString prints negatives with a leading minus.
	 */
	public static String hex(int val) {
		return "0x" + Integer.toString(val, 16);
	}

	/**
	 * Given certain data, create a new DER TLV with the new data.
	 *
	 * @param tag
	 * @param data
	 * @return
	 */
	public static byte[] tagWrap(int tag, byte[] data) {

		// Builds tag, length and value in one array, using short-form length below 128 bytes and
		// long form otherwise. The tag is written as given, so callers pass the whole identifier
		// octet, such as 0xA0 for a constructed context-specific [0].
		int rawDataLen = data.length;

		if (rawDataLen < 128) {
			// Example: 36 data bytes give a 38-byte array of tag, 0x24, then the data copied from
			// index 2.
			byte[] target = new byte[rawDataLen + 2];

			System.arraycopy(data, 0, target, 2, rawDataLen);

			// by convention:
			// target[0] is A0 tag: 0xA0 => signed(0xA0) => signed(160) =>
			// -96
			target[0] = signed(tag);

			// target[1] is length of data
			// e.g. 0x24 or 36
			target[1] = ASN1.signed(target.length - 2);

			return target;
		} else {
			// Counts the base-256 digits of the length: 300 gives floor(log 300 / log 256) + 1 =
			// 2, so 300 bytes become tag, 0x82, 0x01, 0x2C and the data from index 4.
			int lenDataLen = (int) (Math.floor(Math.log(rawDataLen)
					/ Math.log(256)) + 1);
			byte[] target = new byte[rawDataLen + lenDataLen + 2];

			System.arraycopy(data, 0, target, lenDataLen + 2, rawDataLen);

			// by convention:
			// target[0] is A0 tag: 0xA0 => signed(0xA0) => signed(160) =>
			// -96
			target[0] = signed(tag);

			// Long form: the high bit plus the number of length octets that follow, e.g. 128 + 2 =
			// 0x82.
			target[1] = signed(128 + lenDataLen);

			// length of data, big-endian
			int cntr = rawDataLen;

			// Fills the length octets from the last one back to index 2, taking the low byte each
			// time, so the most significant byte ends up first.
			for (int i = lenDataLen - 1; i >= 0; i--) {
				target[i + 2] = signed(cntr & 0xFF);
				cntr >>= 8;
			}

			return target;
		}
	}

	/**
	 * Builds the PKCS#1 RSAPublicKey body, SEQUENCE { modulus, publicExponent }, which getTBSCSR
	 * places in the SubjectPublicKeyInfo.
	 */
	private static byte[] getKeyData(RSAPublicKey kek) {
		return getSequence(new DERInteger(kek.getModulus()),
				new DERInteger(kek.getPublicExponent())).getDEREncoded();
	}

	/**
	 * Walks the key's X.509 SubjectPublicKeyInfo encoding by hand and returns the bytes inside its
	 * BIT STRING, which for an RSA key is the RSAPublicKey SEQUENCE. The encoding must start with
	 * a SEQUENCE tag (0x30), or a RuntimeException is thrown.
	 */
	public static byte[] getDERKey(PublicKey pk) {
		int offset = 0;

		// get the DER encoding for the public key
		byte[] pkDerBytes = pk.getEncoded();

		// DER object is a sequence, 0x10 is sequence, 0x20 is the constructed
		// flag
		if (unsigned(pkDerBytes[offset]) != 0x10 + 0x20) {
			throw new RuntimeException("Unexpected tag at offset " + offset
					+ ":" + hex(unsigned(pkDerBytes[offset])));
		}

		// Moves past the outer tag to its length octet.
		offset++;

		// skip the length of the outer sequence
		int len = unsigned(pkDerBytes[offset]);

		offset++;

		// A long-form length such as 0x82 means two length octets follow; they are only stepped
		// over, because the outer length is not needed to find the BIT STRING.
		if (len > 128) {
			int l = len - 128;

			for (int i = 0; i < l; i++) {
				offset++;
			}
		}

		// advance offset to data bits
		// note, the first data bit may be unused
		int nextBytePtr = offset;
		byte nextByteVal;

		// skip substructures until the DER BIT STRING is found
		while ((nextByteVal = pkDerBytes[nextBytePtr]) != 3) {
			// Any element before the BIT STRING (tag 3), normally the AlgorithmIdentifier
			// SEQUENCE, is skipped whole; this step moves from its tag to its length octet.
			nextBytePtr++;

			// get the DER length of this sub section
			int l = unsigned(pkDerBytes[nextBytePtr]);
			nextBytePtr++;

			// Long-form length: accumulates the next len2 octets big-endian, e.g. 82 01 0A gives
			// 266.
			if (l > 128) {
				int len2 = l - 128;
				int v = 0;

				for (int i = 0; i < len2; i++) {
					v = (v << 8) + unsigned(pkDerBytes[nextBytePtr]);
					nextBytePtr++;
				}

				l = v;
			}

			// Jumps over the contents, e.g. an AlgorithmIdentifier 30 0D lands 13 bytes after its
			// length octet, on the next tag.
			nextBytePtr += l;
		}

		// step over the BIT STRING tag
		nextBytePtr++;

		// the BIT STRING length, possibly in long form
		int bs = nextBytePtr + 1;
		int bsLen = unsigned(pkDerBytes[nextBytePtr]);

		// bs starts just past the BIT STRING's length octet; with a long-form length such as 0x82
		// it also moves over the extra length octets.
		if (bsLen > 128) {
			bs += bsLen - 128;
		}

		// skip the unused-bits byte, by convention a zero byte
		bs++;

		// Takes everything after the unused-bits octet up to the end, which works because the BIT
		// STRING is the last element of a SubjectPublicKeyInfo.
		return Arrays.copyOfRange(pkDerBytes, bs, pkDerBytes.length);
	}

	/**
	 * Each getAttribute overload builds SEQUENCE { type OID, SET { value } } with exactly one
	 * value.
	 */
	public static Attribute getAttribute(String oid, ASN1Encodable value) {
		return new Attribute(new ASN1ObjectIdentifier(oid), getSet(value));
	}

	/**
	 * The String value is parsed as a dotted OID, not stored as text; getSignedAttrs uses this for
	 * the content-type attribute.
	 */
	public static Attribute getAttribute(String oid, String value) {
		return new Attribute(new ASN1ObjectIdentifier(oid),
				getSet(new ASN1ObjectIdentifier(value)));
	}

	/**
	 * Decodes the DER bytes into an ASN.1 object first; malformed input surfaces as a
	 * RuntimeException wrapping the parse error.
	 */
	public static Attribute getAttribute(String oid, byte[] value) {
		try {
			return new Attribute(new ASN1ObjectIdentifier(oid),
					getSet(ASN1Object.fromByteArray(value)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Labels the key as rsaEncryption with NULL parameters and fills the key bits from getDERKey.
	 */
	public static SubjectPublicKeyInfo getSPKI(PublicKey publicKey) {

		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(
				new ASN1ObjectIdentifier("1.2.840.113549.1.1.1"),
				DERNull.INSTANCE), getDERKey(publicKey));
	}

	/**
	 * Re-decodes the issuer's DER name so the pair matches the certificate's own encoding, which
	 * is how a CMS SignerIdentifier names the signing certificate.
	 */
	public static IssuerAndSerialNumber getIAS(X509Certificate cert) {
		try {
			return new IssuerAndSerialNumber(new X509Name((ASN1Sequence) ASN1Sequence.fromByteArray(cert.getIssuerX500Principal().getEncoded())), cert.getSerialNumber());
		} catch (IOException ioe) {
			logger.error(ioe, "Error getting IssuerAndSerialNumber");
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Any argument that is not an ASN1Encodable fails with ClassCastException.
	 */
	public static ASN1Encodable[] getEncodable(Object... obj) {
		ASN1Encodable[] result = new ASN1Encodable[obj.length];

		for (int i = 0; i < obj.length; i++)
			result[i] = (ASN1Encodable) obj[i];

		return result;
	}

	/**
	 * Re-parses each certificate's encoding into an ASN.1 object for a CMS certificate set; a
	 * failure is logged and rethrown as an Error, which ends the whole build.
	 */
	public static ASN1Encodable[] getDERCerts(Certificate... certs) {
		ASN1Encodable[] result = new ASN1Encodable[certs.length];

		for (int i = 0; i < certs.length; i++) {
			try {
				result[i] = ASN1Object.fromByteArray(certs[i].getEncoded());
			} catch (Exception e) {
				logger.error(e,
						"Error converting certificate %s to an ASN1Encodable",
						certs[i].toString());
				throw new Error(e);
			}
		}

		return result;
	}

	/**
	 * Same conversion as getIAS, applied to the subject name.
	 */
	public static X509Name getSubject(X509Certificate cert) {
		try {
			return new X509Name((ASN1Sequence) ASN1Sequence.fromByteArray(cert.getSubjectX500Principal().getEncoded()));
		} catch (Exception e) {
			logger.error(e, "Error getting X509 Subject from certificate...");
			throw new RuntimeException(e);
		}
	}

	public static X509Name getIssuer(X509Certificate cert) {
		try {
			return new X509Name((ASN1Sequence) ASN1Sequence.fromByteArray(cert.getIssuerX500Principal().getEncoded()));
		} catch (Exception e) {
			logger.error(e, "Error getting X509 Issuer from certificate...");
			throw new RuntimeException(e);
		}
	}

	/**
	 * The signature in generatePKCS7Object covers these three attributes; the signing time is read
	 * from the clock on each call, so equal hashes still produce different bytes.
	 */
	public static ASN1Set getSignedAttrs(byte[] hash) {

		// content type, message digest and signing time
		return getSet(getAttribute("1.2.840.113549.1.9.3", "1.2.840.113549.1.7.1"),
				getAttribute("1.2.840.113549.1.9.4", new DEROctetString(hash)),
				getAttribute("1.2.840.113549.1.9.5", new DERUTCTime(new Date())));
	}

	/**
	 * String content becomes bytes in the platform default charset.
	 */
	public static ContentInfo generatePKCS7Object(KeyPair kp, String data,
			X509Certificate... certs) {
		return generatePKCS7Object(kp, data.getBytes(), certs);
	}

	/** Signed and Enveloped Data are always modeled by ContentInfo */
	public static ContentInfo generatePKCS7Object(KeyPair kp, byte[] data,
			X509Certificate... certs) {
		// Digests the content, builds the signed attributes around that digest and signs the DER
		// of the attribute SET, so the signature covers the content only through the
		// message-digest attribute. The result nests SignedData with SHA-1 as digest algorithm,
		// the content embedded as Data, the key pair's certificate followed by certs, no CRLs, and
		// one SignerInfo naming that certificate by issuer and serial number.
		try {
			final byte[] hash = Crypto.getSHA1Digest(data);
			final ASN1Set signedAttrs = getSignedAttrs(hash);

			// NOTE: this is on the DER encoding of the signed attrs
			final byte[] signature = kp.sign(signedAttrs.getEncoded());
			final X509Certificate myCert = kp.getCertificate();

			ContentInfo ci = new ContentInfo(
					// PKCS7 SignedData = 1.2.840.113549.1.7.2
					new ASN1ObjectIdentifier("1.2.840.113549.1.7.2"),
					new SignedData(
							getSet(getAlgorithmID("1.3.14.3.2.26")),
							new ContentInfo(
									// PKCS7 Data = 1.2.840.113549.1.7.1
									new ASN1ObjectIdentifier(
											"1.2.840.113549.1.7.1"),
									new DEROctetString(data)),
							joinSets(getSet(getDERCerts(myCert)),
									getSet(getDERCerts(certs))),
							null,

							getSet(new SignerInfo(new SignerIdentifier(getIAS(myCert)),
									new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"),
											DERNull.INSTANCE), signedAttrs,
									new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1"),
											DERNull.INSTANCE),
									new DEROctetString(signature), null))));
			return ci;
		} catch (IOException ioe) {
			logger.error(ioe, "Fatal error generating PKCS7");
			// The IOException is rethrown as IOError, so callers get an unchecked error instead of
			// a declared exception.
			throw new IOError(ioe);
		}
	}

	public static byte[] generatePKCS7(KeyPair kp, String data,
			X509Certificate... certs) {
		return generatePKCS7(kp, data.getBytes(), certs);
	}

	public static byte[] generatePKCS7(KeyPair kp, byte[] data,
			X509Certificate... certs) {
		try {
			return generatePKCS7Object(kp, data, certs).getEncoded();
		} catch (IOException ioe) {
			logger.error(ioe, "Fatal error generating PKCS7");
			throw new IOError(ioe);
		}
	}

	/**
	 * Opens enveloped CMS data with the private key through the "BC" provider and returns a map of
	 * "content" (decrypted bytes), "parser", "data" (the input) and "rcpt" (the recipient that
	 * decrypted).
	 */
	@SuppressWarnings("deprecation")
	public static Map<String, Object> decryptPKCS7(byte[] data, PrivateKey pk) {
		CMSEnvelopedDataParser ed;

		try {
			ed = new CMSEnvelopedDataParser(data);
		} catch (Exception e) {
			logger.error(e, "Error parsing PKCS7");
			throw new RuntimeException(e);
		}

		byte[] content = null;
		Throwable throwable = null;

		RecipientInformation rcpt = null;
		// Tries recipients in order and stops at the first one the key can decrypt; each failure
		// is logged and its deepest cause kept to attach if none succeed.
		Iterator<?> it = ed.getRecipientInfos().getRecipients().iterator();

		while (it.hasNext()) {
			rcpt = (RecipientInformation) it.next();
			try {
				content = rcpt.getContent(pk, "BC");
			} catch (Exception e) {
				throwable = e;

				// Unwraps the cause chain so that a nested InvalidKeyException is recognized.
				while (throwable.getCause() != null)
					throwable = throwable.getCause();

				if (throwable instanceof InvalidKeyException) {
					logger.error("Received java.security.InvalidKeyException while trying to decrypt payload -- this usually means that the Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files are not installed.");
				}

				logger.error(e, "Warning -- failed to decrypt PKCS7 content for RecipientInfo %s", rcpt.getRID().toString());
				continue;
			}

			break;
		}

		// Reached with no content when there were no recipients, in which case throwable is null,
		// or when every recipient failed.
		if (content == null) {
			// the root cause of the last failure, if any, is probably relevant
			throw new RuntimeException("Could not decrypt content", throwable);
		}

		Map<String, Object> decryptionResults = new HashMap<String, Object>();

		decryptionResults.put("content", content);
		decryptionResults.put("parser", ed);
		decryptionResults.put("data", data);
		decryptionResults.put("rcpt", rcpt);

		return decryptionResults;
	}

	/**
	 * Given an X500Principal (DN), return a List of pairs of
	 *
	 * (String <OID>, byte buf <DERRaw Data>);
	 *
	 * @param name
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static List<Pair<String, byte[]>> getDNList(X500Principal name) {
		// The principal is turned into its string form and re-parsed as an X500Name. Each
		// attribute of a multi-valued RDN becomes its own pair, in RDN order, keyed by the dotted
		// OID of its type.
		RDN[] rdns;
		List<Pair<String, byte[]>> result;

		result = new ArrayList<Pair<String, byte[]>>();

		rdns = (new X500Name(name.toString())).getRDNs();

		for (RDN rdn : rdns) {
			for (AttributeTypeAndValue atav : rdn.getTypesAndValues()) {
				result.add(new Pair<String, byte[]>(atav.getType().toString(),
						atav.getValue().getDEREncoded()));
			}
		}

		return result;
	}

	/**
	 * Convert a List of DN pairs to a Map of keys: String and values: String
	 *
	 * @param list
	 * @return
	 */
	public static Map<String, String> getDNMap(List<Pair<String, byte[]>> list) {
		// Keys are dotted OIDs such as 2.5.4.3. Each value is the contents of its DER TLV decoded
		// in the platform default charset, so the string tag is dropped. Example: two OU entries
		// "a" and "b" give the single value "a+b".
		Map<String, String> result = new HashMap<String, String>();

		// the byte buf is a DER encoded value; repeated keys are joined by "+"
		for (Pair<String, byte[]> kv : list) {
			String k = kv.getFirst();
			String v = new String(new ASN1.TLV(kv.getSecond()).getValue());

			if (!result.containsKey(k)) {
				result.put(k, v);
			} else {
				result.put(k, result.get(k) + "+" + v);
			}
		}

		return result;
	}

	/**
	 * Convert a X500Principal (DN) to a Map of keys: String and values: String
	 *
	 * @param name
	 * @return
	 */
	public static Map<String, String> getDNMap(X500Principal name) {
		return getDNMap(getDNList(name));
	}

	/**
	 * Given an X500Principal (DN), return the value for CN
	 *
	 * @param name
	 * @return
	 */
	public static String getCommonName(X500Principal name) {
		return getDNMap(name).get("2.5.4.3");
	}

	/**
	 * Given an X509Cert, return the value for CN
	 *
	 * @param cert
	 * @return
	 */
	public static String getCommonName(X509Certificate cert) {
		return getCommonName(cert.getSubjectX500Principal());
	}

	/**
	 * Return the CN attribute if set from the the X500Principal. If not, return
	 * the first element of the Principal in String representation.
	 *
	 * @param name
	 * @return
	 */
	public static String getShortName(X500Principal name) {
		// The list is kept so the fallback can use its first pair when no common name exists.
		List<Pair<String, byte[]>> list = ASN1.getDNList(name);
		Map<String, String> subj = ASN1.getDNMap(list);

		if (subj.containsKey(OID.CommonName)) {
			return subj.get(OID.CommonName);
		} else {
			// Fallback: the first DN pair's value, decoded the same way as in getDNMap.
			return new String((new ASN1.TLV(list.get(0).getSecond())).getValue());
		}
	}

	/**
	 * Return the CN attribute if set from the the X509Certificate. If not,
	 * return the first element of the Principal in String representation.
	 *
	 * @param cert
	 * @return
	 */
	public static String getShortName(X509Certificate cert) {
		return ASN1.getShortName(cert.getSubjectX500Principal());
	}

	/**
	 * Parses the signed PKCS7 message in data, verifies its signers and
	 * returns the content.
	 *
	 * @param data
	 * @return
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static Map<String, Object> parsePKCS7(byte[] data)
			throws IOException, GeneralSecurityException {
		try {
			// The signed content is read whole as a string in the platform default charset, and
			// the stream drained, before certificates and signer infos are read from the streaming
			// parser.
			CMSSignedDataParser ed = new CMSSignedDataParser(data);

			String content = IOUtils.toString(ed.getSignedContent().getContentStream());
			ed.getSignedContent().drain();

			Certificate signer = null;

			CertStore allCerts = null;

			try {
				// Gathers the message's certificates and CRLs into a collection-backed CertStore
				// through "BC"; a missing algorithm or provider is treated as fatal.
				allCerts = ed.getCertificatesAndCRLs("Collection", "BC");
			} catch (NoSuchAlgorithmException nsae) {
				logger.error(nsae);
				throw new Error(nsae);
			} catch (NoSuchProviderException nspe) {
				logger.error(nspe);
				throw new Error(nspe);
			}

			// Each signer needs at least one certificate in the message matching its SID, and each
			// matching certificate must verify the signature, or a GeneralSecurityException is
			// thrown. After the loop, signer holds the last verified certificate of the last
			// signer.
			for (SignerInformation signerInfo : (Collection<SignerInformation>) ed.getSignerInfos().getSigners()) {
				boolean verified = false;
				try {
					for (Certificate c : allCerts.getCertificates(signerInfo.getSID())) {
						if (!signerInfo.verify(c.getPublicKey(), "BC")) {
							logger.warning(
									"Error verifying signer %s",
									signerInfo.getSID() + "");
							throw new GeneralSecurityException(
									"Error verifying signer "
											+ signerInfo.getSID());
						}
						signer = c;
						verified = true;
					}
				} catch (CertStoreException e) {
					logger.error(e);
					throw new IOException(e);
				} catch (NoSuchAlgorithmException nsae) {
					logger.error(nsae);
					throw new IOException(nsae);
				}

				if (!verified) {
					logger.warning(
							"No certificate found for signer %s",
							signerInfo.getSID() + "");
					throw new GeneralSecurityException(
							"No certificate found for signer "
									+ signerInfo.getSID());
				}
			}

			// "signer" is present only when at least one signer verified; "content", "certs",
			// "parser" and "data" are always set.
			Map<String, Object> result = new HashMap<String, Object>();

			if (signer != null) {
				result.put("signer", signer);
			}
			result.put("content", content);
			result.put("certs", allCerts);
			result.put("parser", ed);
			result.put("data", data);

			return result;
		} catch (CMSException cmsex) {
			logger.error(cmsex, "Error parsing PKCS7");
			// CMS parse errors reach callers as IOException.
			throw new IOException(cmsex);
		}
	}

	/**
	 * Envelopes content for the given recipient certificate and returns the
	 * DER encoding.
	 *
	 * @param recipient
	 * @param content
	 * @return
	 */
	public static byte[] toEnvelopedPKCS7(X509Certificate recipient,
			final byte[] content) {
		// Encrypts content for one key-transport recipient, the given certificate, with triple-DES
		// in CBC mode through "BC".
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addKeyTransRecipient(recipient);

		ASN1InputStream ais = null;

		try {
			byte[] encoded = gen.generate(new CMSProcessable() {
				@Override
				public Object getContent() {
					return content;
				}

				@Override
				public void write(OutputStream out) throws IOException,
						CMSException {
					out.write(content);
				}
			}, CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC").getEncoded();

			// The generated structure is read back as an ASN.1 object and re-serialized with
			// getDEREncoded, so the returned bytes are in DER form.
			ais = new ASN1InputStream(encoded);

			return ais.readObject().getDEREncoded();
		} catch (Exception e) {
			logger.error(e, "Error generating CMSEnvelopedData");
			throw new RuntimeException(e);
		} finally {
			// A failure to close is only logged and neither replaces the result nor hides an
			// exception already thrown.
			if (ais != null) {
				try {
					ais.close();
				} catch (IOException ioe) {
					logger.warning("IOException trying to close ASN1InputStream: %s", ioe.toString());
				}
			}
		}
	}

	/**
	 * Groups a certificate's subject alternative names by GeneralName type, keeping each entry's
	 * bytes in the order given.
	 */
	public static class SubjectAltName {
		/**
		 * The constants follow the GeneralName CHOICE tag order, otherName = 0 through
		 * registeredID = 8, so the ordinal equals the type number from
		 * X509Certificate.getSubjectAlternativeNames.
		 */
		@SuppressWarnings("deprecation")
		public static enum GeneralNameType {
			otherName,
			rfc822Name,
			dNSName,
			x400Address,
			directoryName,
			ediPartyName,
			uniformResourceIdentifier,
			iPAddress,
			registeredID;

			private final int val;

			GeneralNameType() {
				val = super.ordinal();
			}

			/**
			 * Linear lookup by tag number; numbers outside 0..8 throw IllegalArgumentException,
			 * which the constructor catches to skip that entry.
			 */
			public static GeneralNameType valueOf(int n) {
				for (GeneralNameType gnt : GeneralNameType.values()) {
					if (gnt.val == n) return gnt;
				}

				throw new IllegalArgumentException(
						"Illegal GeneralNameType value '" + n + "'");
			}
		}

		/**
		 * Lists are created on demand per type, so a type with no entries has no key.
		 */
		private final Map<GeneralNameType, Collection<byte[]>> entries = new HashMap<ASN1.SubjectAltName.GeneralNameType, Collection<byte[]>>();

		public SubjectAltName(Collection<List<?>> altNames) {
			// A certificate without the extension gives null: no names.
			if (altNames == null) return;
			for (List<?> alt : altNames) {
				GeneralNameType gnt;
				// Each entry is a two-element list: an Integer type number, then a String for text
				// types or a byte[] DER encoding for the others, such as otherName.
				int n = (Integer) alt.get(0);
				try {
					gnt = GeneralNameType.valueOf(n);
				} catch (IllegalArgumentException iae) {
					logger.warning(iae.toString());
					continue;
				}

				Object data = alt.get(1);
				byte[] bytes = null;

				// The list for a known type is created before the value is examined, so even an
				// unusable value leaves the type present.
				Collection<byte[]> c = this.entries.get(gnt);

				if (c == null) {
					c = new ArrayList<byte[]>();
					this.entries.put(gnt, c);
				}

				if (data instanceof byte[]) {
					bytes = (byte[]) data;
				} else if (data instanceof String) {
					// Strings are stored as bytes in the platform default charset, which getString
					// decodes back the same way.
					bytes = ((String) data).getBytes();
				} else if (data == null) {
					/* a null entry is added */
				} else {
					logger.warning(
							"Unknown SubjectAltName entry type: %s (%s)",
							data.getClass().getName(), data + "");
				}

				// For a null or unrecognized value, bytes is still null here, so a null element is
				// added.
				c.add(bytes);
			}
		}

		/**
		 * Gives the first entry of the type, or null when there is none; that first entry may
		 * itself be null.
		 */
		public byte[] getBytes(GeneralNameType gnt) {
			Collection<byte[]> all = getAllBytes(gnt);
			return all == null ? null : all.iterator().next();
		}

		public String getEmail() {
			return getString(GeneralNameType.rfc822Name);
		}

		public String getURI() {
			return getString(GeneralNameType.uniformResourceIdentifier);
		}

		public String getString(GeneralNameType gnt) {
			byte[] bytes = getBytes(gnt);
			return bytes == null ? null : new String(bytes);
		}

		/**
		 * An empty list is reported as null, the same as an absent type.
		 */
		public Collection<byte[]> getAllBytes(GeneralNameType gnt) {
			Collection<byte[]> ret = this.entries.get(gnt);

			if ((ret == null) || (ret.size() == 0)) return null;

			return ret;
		}

		/**
		 * Decodes every entry of the type in the platform default charset, keeping their order.
		 */
		public Collection<String> getAllStrings(GeneralNameType gnt) {
			if (getAllBytes(gnt) == null) return null;
			Collection<String> ret = new ArrayList<String>(
					this.getAllBytes(gnt).size());

			for (byte[] bytes : getAllBytes(gnt)) {
				ret.add(new String(bytes));
			}

			return ret;
		}
	}

	/**
	 * Shared by getCert and getCerts; built once when the class loads.
	 */
	private static final CertificateFactory certFactory;

	/*
	 * Set up X.509 CertificateFactory
	 */
	static {
		// Failing to obtain an X.509 factory is thrown as an Error, so class initialization fails.
		try {
			certFactory = CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			logger.error(e, "Error creating CertFactory");
			throw new Error(e);
		}
	}

	/**
	 * Assembles the to-be-signed part of a CSR: the subject parsed from the DN string, the RSA key
	 * under OID.RSA with NULL parameters, and the attributes, or an empty SET when attrs is null.
	 */
	public static CertificationRequestInfo getTBSCSR(RSAPublicKey kek,
			String dn, ASN1Set attrs) {
		if (attrs == null) attrs = getSet();

		try {
			return new CertificationRequestInfo(
					new X509Name(dn),
					new SubjectPublicKeyInfo(new AlgorithmIdentifier(
							new DERObjectIdentifier(OID.RSA),
							DERNull.INSTANCE), getKeyData(kek)), attrs);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Signs the DER of the request info with the key pair and labels the signature
	 * OID.SHA1WithRSA. The fqdn argument is used as the whole subject DN string, and a public key
	 * that is not an RSAPublicKey fails the cast, rethrown as RuntimeException.
	 */
	public static CertificationRequest getSignedCSR(KeyPair clientPDK,
			String fqdn,
			ASN1Set attrs) {
		try {
			CertificationRequestInfo tbscsr = getTBSCSR(
					(RSAPublicKey) clientPDK.getPublicKey(), fqdn, attrs);
			byte[] sig = clientPDK.sign(tbscsr.getEncoded());

			return new CertificationRequest(
					tbscsr,
					new AlgorithmIdentifier(new DERObjectIdentifier(OID.SHA1WithRSA), DERNull.INSTANCE),
					new DERBitString(sig));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generates a CSR object, which is an Request for a Certificate
	 *
	 * @param der
	 *            DER Blob to Make into CSR
	 * @return <CertificationRequest> CertificationRequest reflecting DER blob
	 */
	public static CertificationRequest getCSR(byte[] der) {
		try {
			// The input must decode to a SEQUENCE; any other type fails the cast with a
			// ClassCastException, which this catch does not handle.
			ASN1Sequence derObject = (ASN1Sequence) ASN1Sequence.fromByteArray(der);
			return new CertificationRequest(derObject);
		} catch (IOException ioe) {
			logger.error(ioe, "Error decoding CSR");
			throw new RuntimeException(ioe);
		}
	}

	public static X509Certificate readCert(String fileName) {
		return getCert(Util.readFileBytes(fileName));
	}

	public static List<X509Certificate> readCerts(String fileName) {
		return getCerts(Util.readFileBytes(fileName));
	}

	/**
	 * Reads the first certificate in data; any failure, including a certificate that is not X.509,
	 * becomes a RuntimeException.
	 */
	public static X509Certificate getCert(byte[] data) {
		try {
			ByteArrayInputStream certData = new ByteArrayInputStream(data);
			return (X509Certificate) certFactory.generateCertificate(certData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static List<X509Certificate> getCerts(byte[] data) {
		try {
			List<X509Certificate> certs = new ArrayList<X509Certificate>();

			ByteArrayInputStream certData = new ByteArrayInputStream(data);

			// Each certificate the factory finds in data is added in the order read.
			for (Certificate cert : certFactory.generateCertificates(certData)) {
				certs.add((X509Certificate) cert);
			}

			return certs;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Check for equality of two certs by comparing their subjects and their
	 * encodings.
	 *
	 * @param a
	 *            first certificate
	 * @param b
	 *            second certificate
	 * @return true if logically equal, false otherwise.
	 */
	public static boolean certsEqual(X509Certificate a, X509Certificate b) {
		// The same reference short-circuits; otherwise subjects are compared first as a cheap
		// filter, then the full encodings, so two certificates count as equal only when their DER
		// bytes are identical.
		if (a == b) return true;

		byte[] ba = a.getSubjectX500Principal().getEncoded();
		byte[] bb = b.getSubjectX500Principal().getEncoded();

		if (ba.length != bb.length) return false;

		if (!Arrays.equals(ba, bb)) return false;

		try {
			ba = a.getEncoded();
			bb = b.getEncoded();

			if (ba.length != bb.length) return false;

			return Arrays.equals(ba, bb);
		} catch (Exception e) {
			/*
			 * A failure to encode either certificate counts as a mismatch.
			 */
			return false;
		}
	}

	public static boolean isRoot(X509Certificate trust) {
		// A root here is self-issued and self-signed: subject and issuer names equal, and the
		// signature verifies with the certificate's own public key. A verify failure is logged and
		// answers false.
		if (!trust.getSubjectDN().equals(trust.getIssuerDN())) return false;

		try {
			trust.verify(trust.getPublicKey());

			return true;
		} catch (Exception e) {
			logger.error(
					e,
					"WARNING: Certificate's issuer + subject name matched, but public key didn't match signature.");
			return false;
		}
	}

	public static SubjectAltName getSubjectAltName(X509Certificate cert) {
		try {
			// getSubjectAlternativeNames returns null when the extension is absent, which the
			// constructor treats as having no names.
			return new SubjectAltName(cert.getSubjectAlternativeNames());
		} catch (CertificateParsingException e) {
			logger.error(
					e,
					"Got CertificateParsingException while trying to pull session ID from session cert");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Looks for an otherName (tag 0) among the subject alternative names whose type OID is
	 * 1.3.6.1.4.1.311.20.2.3 and returns its value's string form; null when the extension is
	 * absent or no entry matches.
	 */
	public static String getUPN(X509Certificate signer) {
		try {
			byte[] san = signer.getExtensionValue(OID.SubjectAltName);

			// getExtensionValue yields an OCTET STRING wrapping the DER of GeneralNames, so it is
			// unwrapped twice before GeneralNames can be built.
			if (san != null) {
				// XXX: REALLY hacked.
				ASN1Sequence s = (ASN1Sequence) ASN1Sequence.fromByteArray(((DEROctetString) DEROctetString.fromByteArray(san)).getOctets());
				GeneralNames gns = new GeneralNames(s);

				for (GeneralName cursor : gns.getNames()) {
					if (cursor.getTagNo() == 0) {
						// An otherName is SEQUENCE { type-id, [0] EXPLICIT value }: element 0 is
						// the OID, element 1 the tagged value.
						ASN1Sequence x = (ASN1Sequence) cursor.getName();
						if (((ASN1ObjectIdentifier) x.getObjectAt(0).getDERObject()).toString().equals("1.3.6.1.4.1.311.20.2.3")) {
							return ((DERTaggedObject) x.getObjectAt(1)).getObject().toString();
						}
					}
				}
			}

			return null;
		} catch (Exception e) {
			logger.error(e, "Error getting UPN");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Minimal DER tag-length-value holder; the parser reads a single tag byte and a length that
	 * must fit an int.
	 */
	public static class TLV {
		/**
		 * Unsigned tag byte in the range 0..255.
		 */
		final int tag;

		final byte[] value;

		public TLV(int tag, byte[] value) {
			this.tag = tag;
			this.value = value;
		}

		public TLV(int tag) {
			this.tag = tag;
			this.value = new byte[0];
		}

		public TLV(byte[] der) {
			int pos = 0;
			// Parses only the first TLV in der; any bytes after it are ignored.
			int tag = unsigned(der[pos++]);

			int len = unsigned(der[pos++]);

			// Long form: the low seven bits count the length octets that follow, read big-endian,
			// e.g. 81 C8 gives 200.
			if (len > 128) {
				int len2 = len - 128;
				int v = 0;

				for (int i = 0; i < len2; i++) {
					v = v * 256 + unsigned(der[pos++]);
				}

				len = v;
			}

			byte[] value = new byte[len];

			// Copies exactly len bytes; a der array shorter than the declared length makes
			// arraycopy throw.
			System.arraycopy(der, pos, value, 0, len);

			this.tag = tag;
			this.value = value;
		}

		/**
		 * Inverse of the byte[] constructor, with the same length rule as tagWrap: short form
		 * below 128, otherwise 0x80 plus the octet count. Example: 200 value bytes give tag, 0x81,
		 * 0xC8, then the value.
		 */
		public byte[] getDER() {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			baos.write(ASN1.signed(this.tag));

			byte[] value = this.value;

			if (value.length < 128) {
				baos.write(ASN1.signed(value.length));
			} else {
				int len = value.length;
				int len2 = (int) (Math.floor(Math.log(len) / Math.log(256)) + 1);

				baos.write(ASN1.signed(128 + len2));

				// length bytes, big-endian
				for (int i = len2 - 1; i >= 0; i--) {
					// Writes each length octet from the most significant down by shifting, e.g.
					// len 300 with len2 2 gives 0x01 then 0x2C.
					baos.write((len >> (8 * i)) & 0xFF);
				}
			}

			try {
				baos.write(this.value);
			} catch (IOException ioe) {
				// NSO, it's a ByteArrayOutputStream for crying out loud.
				throw new RuntimeException(ioe);
			}

			return baos.toByteArray();
		}

		/**
		 * Returns the stored array itself, so changes made through it affect this TLV.
		 */
		public byte[] getValue() {
			return this.value;
		}

		public int getTag() {
			return this.tag;
		}

		public int getLength() {
			return this.value.length;
		}
	}

	/**
	 * Exposes DERSequence.addObject through a varargs constructor, appending items in the order
	 * given.
	 */
	static class SeqWrapper extends DERSequence {
		public SeqWrapper(ASN1Encodable... stuff) {
			super();
			for (ASN1Encodable ae : stuff)
				this.addObject(ae);
		}
	}

	/**
	 * The public add lets getSet and joinSets fill a DERSet one element at a time.
	 */
	public static class SetWrapper extends DERSet {
		public void add(ASN1Encodable a) {
			this.addObject(a);
		}
	}
}
