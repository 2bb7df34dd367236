package com.fentelor.mobile.mobileconfig;

import com.fentelor.mobile.mobileconfig.payloads.CompoundPayload;
import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.CertificateSet;
import com.fentelor.mobile.util.KeyPair;
import com.fentelor.mobile.util.Logger;
import com.fentelor.mobile.util.Util;
import com.fentelor.mobile.util.XML;

import java.io.IOException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*****************************************
 * Represents a Payload wrapped in the DOCTYPE declaration and
 * that <plist> tag. This is the most common form in which a profile is seen as a
 * final product ready to be delivered to end users. This class also performs operations
 * typically done on profiles (and which cannot be done on Payloads) such as verifying,
 * signing and encrypting.
 * 
 */
public class Profile {

	static private final Logger logger = Logger.getInstance(Profile.class);
	
	/** The payload that comprises the profile */
	Payload payload;
	
	/**
	 * Creates a Profile from a Payload
	 * @param payload The Payload
	 */
	public Profile(Payload payload) { this.payload = payload; }
	
	/**
	 * Creates a profile from a blob of data which could be signed or unsigned;
	 * this is the primary way of creating a payload from an incoming blob of
	 * data.
	 * 
	 * @param data The data
	 */
	public Profile(byte[] data) {
		super();
		// Tries to parse the data as PKCS7 first; any exception means it is treated as plain plist
		// XML. The signature is not checked here, so use getVerifiedPayload when the signer must
		// be trusted.
		try {
			Map<String,Object> contents = com.fentelor.mobile.util.Crypto.parsePKCS7(data);
			payload = Payload.fromXML((String)contents.get("content"));
		} catch (Exception e) {
			logger.info("Got an exception parsing PKCS7 (" + e.toString() + "); treating as unsigned.");
			// The fallback decodes the bytes with the platform default charset.
			payload = Payload.fromXML(new String(data));
		}
	}

	
	/**
	 * Returns verified the contents of a PKCS7-signed profile, checking it against
	 * a list of trusted certificates.
	 * 
	 * @param data The signed PKCS7 content
	 * @param trustedCertificates the list of trusted certificates
	 * @param extraCerts More certificates which can be used to help build the trust path
	 * @return The parsed XML contents
	 */
	public static CompoundPayload getVerifiedPayload (byte[] data, Collection<X509Certificate> trustedCertificates, Collection<X509Certificate> extraCerts) {
	
		// Null becomes an empty set. Otherwise the extras are copied into a new set, so adding the
		// embedded certificates below never changes the caller's collection.
		if (extraCerts == null) {
			extraCerts = new CertificateSet();
		} else {
			Collection<X509Certificate> newExtras = new CertificateSet();
			newExtras.addAll(extraCerts);
			extraCerts = newExtras;
		}
		
		// Built only for the log messages.
		String anchorString = com.fentelor.mobile.util.Crypto.getCertSetString(trustedCertificates);

		Map<String, Object> parsedContent;
		try {
			// Parse the PKCS7.
			parsedContent = com.fentelor.mobile.util.Crypto.parsePKCS7(data);
		} catch (Exception e) {
			logger.error(e, "Error parsing PKCS7 payload -- was it signed?");
			throw new RuntimeException(e);
		}

		// Load up the "extra" certs that were packed into the PKCS7
		CertStore ps = (CertStore) parsedContent.get("certs");
		try {
			// Every certificate embedded in the PKCS7 is passed as an extra for path building,
			// never as an anchor. Anchors come only from trustedCertificates.
			for (Certificate cert : ps.getCertificates(com.fentelor.mobile.util.Crypto.SelectAll)) {
				extraCerts.add((X509Certificate) cert);
			}
		} catch (CertStoreException e) {
			logger.error(e, "Error pulling extras from PKCS7");
			throw new RuntimeException(e);
		}

		// Get the list of all of the "signers" from the authenticated PKCS7, and
		// for each of them try to build a trust path to one of the trust anchors.
		boolean verified = false;

		Collection<X509Certificate> signers = (Collection<X509Certificate>)parsedContent.get("signers");

		String extraString = com.fentelor.mobile.util.Crypto.getCertSetString(extraCerts);
		String signerString = com.fentelor.mobile.util.Crypto.getCertSetString(signers);

		logger.trace("Need to find a path from one of %d signers to one of the anchors (%s), with extras (%s)", signers.size(), anchorString, extraString);

		// One signer with a path to an anchor is enough. A signer that fails or throws is logged
		// and skipped, and the loop still visits every signer so each result is logged.
		for (X509Certificate signer : signers) {
			String signerID = com.fentelor.mobile.util.Crypto.getCertID(signer);
			try {
				logger.trace("Trying to build path from %s to an anchor...", signerID);
				List<X509Certificate> certList = com.fentelor.mobile.util.Crypto.findPathToTrustedCert(signer, extraCerts, trustedCertificates);
				if (certList != null) {
					logger.trace("Found path from signer %s to anchor: %s", signerID, com.fentelor.mobile.util.Crypto.getCertPathString(certList));
					verified = true;
				} else {
					logger.warning("Could not build a path from signer %s to a trust anchor.", signerID);
				}
			} catch (Exception e) {
				logger.error(e, "Error building path to from profile-signer %s to trust anchor", signerID);
			}
		}
		// This also throws when the PKCS7 has no signers at all.
		if (!verified) {
			logger.error("Could not find a trusted path from any of the signers (%s) through extras (%s) to any of the anchors (%s)",
					signerString, extraString, anchorString);
			throw new RuntimeException("Could not find a trusted signer.");
		}

		// The content is parsed only after verification succeeds. Content that is not a
		// CompoundPayload fails the cast with ClassCastException.
		return (CompoundPayload)Payload.fromXML((String) parsedContent.get("content"));
	}

	/**
	 * Returns the contents of a PKCS7-signed profile, checking it against
	 * a list of trusted certificates.
	 * @param data The signed PKCS7 content
	 * @param trustedCertificates the list of trusted certificates
	 * @return The parsed XML contents
	 */
	public static CompoundPayload getVerifiedPayload (byte[] data, Collection<X509Certificate> trustedCertificates) {
		// With null extras, only the certificates embedded in the PKCS7 help build the path.
		return getVerifiedPayload(data,trustedCertificates,null);
	}
	
	/**
	 * Returns the payload from which this profile was created.
	 * @return The payload
	 */
	public Payload getPayload() {
		return payload;
	}

	/**
	 * This is like the opposite of parsing: surrounds a Payload's XML with
	 * the plist tag and DOCTYPE declaration, to produce a self-contained block
	 * of XML that another device could parse.
	 * 
	 * @param xml the Payload XML to be wrapped
	 * @return the wrapped payload
	 */
	public static String wrapXML(String xml) {
		// Line endings are CRLF. The xml is inserted verbatim with no escaping, so it must already
		// be a well-formed plist value.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n<plist version=\"1.0\">\r\n" +
				xml + "\r\n</plist>";
	}
	
	@Override
	public String toString() {
		return wrapXML(payload.toString());
	}
	
	/** An interface which allows Profiles to be encrypted and signed, but without
	 * the Profile class actually knowing anything about crypto. */
	public interface Crypto {
		/**
		 * Callers may pass no signing certificates; toSignedEncryptedPayload does so.
		 */
		byte[] sign(String string, X509Certificate... signingCerts);
		byte[] encrypt(String string, X509Certificate destinationCert);
	}
		
	/**
	 * Returns a copy of the profile, with <code>PayloadContent</code> encrypted to a destination
	 * certificate.
	 * @param cert The destination certificate 
	 * @param crypto the Crypto class to use for encryption
	 * @return the encrypted copy of this profile
	 */
	public Profile toEncryptedProfile(X509Certificate cert, Crypto crypto) {
		
		// Get the string representation of the PayloadContent item, wrapped as a plist.
		String decrypted = wrapXML(DictObject.getXMLString(payload.get(Payload.PayloadKey.PayloadContent)));
		// Only PayloadContent is encrypted, wrapped as its own plist document. The other top-level
		// keys of the copy stay readable.
		logger.trace("to-be-encrypted data: [=[%s]=]",decrypted);

		// Encrypt the data by delegating
		byte[] crypted = crypto.encrypt(decrypted,cert);

		logger.trace("encrypted data: base64.decode('%s')",Util.toBase64(crypted));
				
		Payload copy = new Payload(payload.getContents());
		// The copy ends up holding only EncryptedPayloadContent, never both keys.
		copy.remove(Payload.PayloadKey.PayloadContent);
		copy.put(Payload.PayloadKey.EncryptedPayloadContent, crypted);
		return new Profile(copy);
		
	}

	/**
	 * Returns whether this profile has an encrypted portion to it
	 * @return Whether the profile has an EncryptedPayloadContent key
	 */
	public boolean isEncrypted() {
		return getPayload().containsKey(Payload.PayloadKey.EncryptedPayloadContent);
	}
	
	/**
	 * The inverse of toEncryptedProfile, and it changes this profile in place. It requires
	 * EncryptedPayloadContent, else it throws IllegalStateException. The decrypted bytes must be a
	 * plist, and the first element under it becomes the new PayloadContent.
	 */
	public void decrypt(KeyPair keypair) {

		if (!getPayload().containsKey(Payload.PayloadKey.EncryptedPayloadContent)) {
			throw new IllegalStateException("Attempt to decrypt profile without EncryptedPayloadContent");
		} else {
			
			byte[] enclosedContent = (byte[])getPayload().get(Payload.PayloadKey.EncryptedPayloadContent);
			logger.trace("Decrypting %d bytes...",enclosedContent.length);
			
			Map<String,Object> decryptedData = ASN1.decryptPKCS7(enclosedContent,keypair.getPrivateKey());
			byte[] decryptedBytes = (byte[])decryptedData.get("content");
			String content = new String(decryptedBytes);
			logger.trace("Successfulyl decrypted: PayloadContent = {{ %s }}",content);

			
			Document doc;
			try {
				doc = XML.parse(content);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			NodeList nodes = doc.getElementsByTagName("plist");
			// The decrypted content must contain a plist element.
			Node rootNode = nodes.item(0);
			nodes = rootNode.getChildNodes();
			Element newContentElement = null;
			// Text nodes such as whitespace are skipped; only the first element child is used.
			for (int i=0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					newContentElement = (Element)node;
					break;
				}
			}
			if (newContentElement == null) {
				throw new RuntimeException("Couldn't find any elements under plist!");
			}

			Object newContent = DictObject.getObject(newContentElement);
			logger.trace("New PayloadContent element = %s {{%s}}",newContent.getClass().getName(),""+newContent);
			// Removing the key before putting keeps the payload from holding both the encrypted
			// and the plain content.
			getPayload().remove(Payload.PayloadKey.EncryptedPayloadContent);
			getPayload().put(Payload.PayloadKey.PayloadContent, newContent);
		}
		
	}
	
	/**
	 * Returns the profile's content in encrypted form
	 * @param cert the destination certificate to encrypt the content with
	 * @return the XML string content, wrapped with a plist and DOCTYPE tag, but with
	 * all the content encrypted
	 */
	public String encrypt(X509Certificate cert, Crypto crypto) {
		return toEncryptedProfile(cert,crypto).toString();
	}
	
	/**
	 * Returns a signed and encrypted version of this profile. This method is analogous
	 * to the {@link #encrypt} method, but the result is then signed.
	 * @param cert the destination certificate to encrypt the content with
	 * @param crypto the Crypto class used to implement encryption and signing operations
	 * @return the signed, encrypted Profile
	 */
	public byte[] toSignedEncryptedPayload(X509Certificate cert, Crypto crypto) {
		// Encrypts first, then signs the wrapped XML of the encrypted profile, so the signature
		// covers the ciphertext.
		String encrypted = encrypt(cert,crypto);
		logger.trace("toSignedEncryptedPayload: encrypt() => [[%s]]",encrypted);
		
		byte[] out = crypto.sign(encrypted);

		logger.trace("toSignedEncryptedPayload: sign() => base64.decode('%s')",Util.toBase64(out));
		return out;
	}
	
	/**
	 * Returns the profile's content in encapsulated PKCS#7 form
	 * @param keypair the signer to sign with
	 * @param certs the certificates to include with the signature
	 * @return the PKCS7 byte array representing the signature for this profile
	 */
	public byte[] toSignedPKCS7(KeyPair keypair, X509Certificate... certs) {
		// The signed bytes are the full wrapped plist from toString, encoded with the platform
		// default charset.
		return com.fentelor.mobile.util.Crypto.generatePKCS7(keypair, toString().getBytes(), certs);
	}
	
    public String oldEncrypt(X509Certificate cert) {
		String out = DictObject.getXMLString(payload.getContents().get("PayloadContent"));
		// The tab indents the first line of the content inside the inner plist.
		out = "\t" + out;
		out = "\t<data>" + Util.toBase64(ASN1.toEnvelopedPKCS7(cert,
				("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
				"<plist version=\"1.0\">\n" + out + "</plist>").getBytes())) + "</data>\n";
		// Field values are escaped into the XML. PayloadRemovalDisallowed is always false and
		// PayloadVersion is always 1, whatever this payload holds.
		String description = "\t<string>" + XML.escape(payload.getDescription()) + "</string>\n";
		String displayName = "\t<string>" + XML.escape(payload.getDisplayName()) + "</string>\n";
		String id = "\t<string>" + XML.escape(payload.getID()) + "</string>\n";
		String organization = "\t<string>" + XML.escape(payload.getOrganization()) + "</string>\n";
		String type = "\t<string>" + XML.escape(payload.getPayloadType()) + "</string>\n";
		String uuid = "\t<string>" + XML.escape(payload.getUUID()) + "</string>\n";

        return "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                "<plist version=\"1.0\">\n" +
                "<dict>\n" +
                "\t<key>EncryptedPayloadContent</key>\n" + out +
                "\t<key>PayloadDescription</key>\n" + description +
                "\t<key>PayloadDisplayName</key>\n" + displayName +
                "\t<key>PayloadIdentifier</key>\n" + id +
                "\t<key>PayloadOrganization</key>\n" + organization +
                "\t<key>PayloadRemovalDisallowed</key>\n" +
                "\t<false/>\n" +
                "\t<key>PayloadType</key>\n" + type +
                "\t<key>PayloadUUID</key>\n" + uuid +
                "\t<key>PayloadVersion</key>\n" +
                "\t<integer>1</integer>\n" +
                "</dict>\n" +
                "</plist>\n";
    }

    /**
     * Signs the hand-built XML from oldEncrypt instead of toString.
     */
    public byte[] oldSignEncrypt(X509Certificate cert, KeyPair kp, X509Certificate... certs) {
       	return ASN1.generatePKCS7(kp, oldEncrypt(cert), certs);
    }
    
}
