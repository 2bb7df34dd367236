package com.fentelor.mobile.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;

/**
 * A class for handling RSA key pairs and keycerts using Java's built-in
 * java.security classes.
 * 
 * 
 */
public class KeyPair {
	/**
	 * PKCS12 bytes stored under getCacheKey strings. init and the setters clear it whenever a key
	 * or certificate changes. Callers get the stored array itself, so editing a returned array
	 * changes later results.
	 */
	private final Map<String, byte[]> cache = new HashMap<String, byte[]>();
	/**
	 * Only oldSign uses this shared instance. decrypt builds its own Cipher on each call.
	 */
	private Cipher cipher;
	public static final Logger logger = Logger.getInstance(KeyPair.class);

	/**
	 * Initializes an empty keypair object.
	 */
	public KeyPair() {
		init();
	}

	/**
	 * Initializes a keypair with the given private key. The public key is
	 * derived from the private key.
	 * 
	 * @param privKey
	 */
	public KeyPair(PrivateKey privKey) {
		init();
		key = privKey;
		// Only the modulus comes from the private key. The public exponent is fixed at 65537 (see
		// getPublicFromPrivate).
		getPublicFromPrivate();
	}

	/**
	 * Initializes the keypair with the given public and private keys.
	 * 
	 * @param pubKey
	 * @param privKey
	 */
	public KeyPair(PublicKey pubKey, PrivateKey privKey) {
		init(pubKey, privKey);
	}

	/**
	 * Initializes the keypair with the given private key and certificate
	 * 
	 * @param cert
	 * @param privKey
	 */
	public KeyPair(X509Certificate cert, PrivateKey privKey) {
		// The certificate's own public key becomes pubKey, so the two always match for this
		// constructor.
		init(cert.getPublicKey(), privKey);
		this.cert = cert;
	}

	/**
	 * Returns a string used to represent a unique identifier to cache the
	 * resulting PKCS12 data from calls to {@link #toPKCS12(String, String)} and
	 * {@link #toPKCS12(String, String, Collection)}.
	 * 
	 * @param alias
	 * @param password
	 * @param chain
	 * @return
	 */
	private String getCacheKey(String alias, String password,
			Collection<X509Certificate> chain) {
		// Combines the chain's hashCode, the alias and the password. For example, hash 12345,
		// alias "keypair" and password "pw" give "12345:keypair:pw". An equal chain with the same
		// alias and password reuses the stored bytes.
		return "" + chain.hashCode() + ":" + alias + ":" + password;
	}

	/**
	 * Clears associated caches for the keypair.
	 */
	private void clearCache() {
		cache.clear();
	}

	public void init() {
		// Clearing here stops a re-initialised object from returning PKCS12 bytes built from its
		// earlier keys.
		clearCache();
		try {
			cipher = Cipher.getInstance("RSA");
		} catch (Exception e) {
			logger.error(e, "Error loading PKCS12 data");
			throw new RuntimeException(e);
		}
	}

	public void init(PublicKey pubKey, PrivateKey privKey) {
		init();
		this.pubKey = pubKey;
		this.key = privKey;
	}

	public void getPublicFromPrivate() {
		// Throws ClassCastException for a non-RSA private key.
		RSAPrivateKey prk = (RSAPrivateKey) key;
		// Exponent 0x010001 = 65537 is assumed. The result matches the private key only if that
		// key was generated with this exponent.
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(prk.getModulus(),
				new BigInteger("010001", 16));
		KeyFactory kf;
		try {
			kf = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			logger.error(e, "FATAL ERROR -- NoSuchAlgorithm on RSA?");
			throw new Error(e);
		}
		try {
			pubKey = kf.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			logger.error(e,"Invalid key trying to generate public from private?");
			throw new RuntimeException(e);
		}
	}

	public void setPublicKey(PublicKey pubKey) {
		clearCache();
		this.pubKey = pubKey;
	}

	public void setPrivateKey(PrivateKey privKey) {
		clearCache();
		this.key = privKey;
	}

	public void setCertificate(X509Certificate cert) {
		clearCache();
		this.cert = cert;
	}

	public PublicKey getPublicKey() {
		return pubKey;
	}

	public PrivateKey getPrivateKey() {
		return key;
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	/**
	 * Assigning these fields directly skips clearCache, so toPKCS12 may keep returning bytes built
	 * from the earlier values. The setters clear the cache.
	 */
	public PublicKey pubKey;
	public PrivateKey key;
	public X509Certificate cert;

	/**
	 * Generates a certificate with the given subject subject name as a
	 * self-signed certificate with this object's private and public key.
	 * 
	 * @param subject
	 *            for example, "CN=Subject,OU=Foo,O=Corp". This values is not
	 *            semantically validated during generation and is not for use in
	 *            production -- only for testing.
	 */
	public void generateCert(String subject) {
		// The certificate is about to be replaced, so any cached PKCS12 would still hold the old
		// one.
		clearCache();
		V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
		X509Name xname = new X509Name(subject);

		gen.setIssuer(xname);
		gen.setSubject(xname);
		// BigInteger(128, rnd) is never negative and lies in 0 to 2^128-1.
		gen.setSerialNumber(new DERInteger(
				new BigInteger(128, new Random())));
		// Valid from now for twenty years.
		Date now = new Date();
		gen.setStartDate(new Time(now));
		gen.setEndDate(new Time(new Date(now.getTime() + 20 * 365L * 86400000L)));
		// pubKey must already be set. The signature below uses key, so the two must belong
		// together.
		gen.setSubjectPublicKeyInfo(ASN1.getSPKI(pubKey));
		// This identifier has to name the algorithm sign() uses, because it is copied into the
		// outer certificate's signature field.
		gen.setSignature(new AlgorithmIdentifier(new DERObjectIdentifier(OID.SHA1WithRSA
				)));

		TBSCertificateStructure tbscert = gen.generateTBSCertificate();
		AlgorithmIdentifier tbsflag = tbscert.getSignature();

		byte[] hash = sign(tbscert.getDEREncoded());
		ASN1Sequence vec = ASN1.getSequence(tbscert, tbsflag,
				new DERBitString(
						hash
						));
		X509CertificateStructure certStructure = new X509CertificateStructure(
				vec);

		cert = ASN1.getCert(certStructure.getDEREncoded());
	}

	/**
	 * Generates the certificate associated with this KeyPair object with a
	 * generic subject on the certificate.
	 */
	public void generateCert() {
		generateCert("CN=Test");
	}

	/**
	 * Saves this KeyPair as a PKCS12 keystore in the form of a certificate and
	 * private key to the given path. If the KeyPair details are invalid for
	 * whatever reason, a RuntimeException will be thrown.
	 * 
	 * @param outPath
	 * @param password
	 */
	public void savePKCS12(String outPath, String password) {
		savePKCS12(outPath, password, null);
	}

	/**
	 * Saves this KeyPair as a PKCS12 keystore in the form of a certificate and
	 * private key to the given path. If the KeyPair details are invalid for
	 * whatever reason, a RuntimeException will be thrown.
	 * 
	 * @param outPath
	 * @param password
	 * @param extraCerts
	 */
	public void savePKCS12(String outPath, String password,
			Collection<X509Certificate> extraCerts) {
		// outPath is passed as the alias, so the key entry in the saved file is named after the
		// file path.
		byte[] keydata = toPKCS12(outPath, password, extraCerts);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outPath);
			fos.write(keydata);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.warning(
							"Warning: failed to close FileOutputStream for file %s: %s",
							outPath, e.toString());
				}
			}
		}
	}

	/**
	 * Returns the keypair in the form of a PKCS12-formatted keystore. This data
	 * should be saved and interpreted as a binary file. If the keypair details
	 * are invalid for whatever reason, a RuntimeException will be thrown.
	 * 
	 * @param password
	 * @return
	 */
	public byte[] toPKCS12(String alias, String password) {
		return toPKCS12(alias, password, null);
	}

	/**
	 * Returns the keypair in the form of a PKCS12-formatted keystore. This data
	 * should be saved and interpreted as a binary file. If the keypair details
	 * are invalid for whatever reason, a RuntimeException will be thrown.
	 * 
	 * @param password
	 * @return
	 */
	public byte[] toPKCS12(String alias, String password,
			Collection<X509Certificate> extraCerts) {
		// The extras and the end-entity certificate are pooled so that chain building can draw on
		// any of them.
		Set<X509Certificate> intermediateCertSet = new CertificateSet();
		if (extraCerts == null) {
			extraCerts = new CertificateSet();
		}
		for (X509Certificate cert : extraCerts) {
			intermediateCertSet.add(cert);
		}
		intermediateCertSet.add(cert);
		List<X509Certificate> list = Crypto.getLongestChainFrom(cert,
				intermediateCertSet);
		// Extras that do not link into the chain are dropped. This only logs that it happened and
		// carries on.
		if (list.size() != extraCerts.size() + 1) {
			logger.trace(
							"The longest chain that could be built from the end-entity certificate with the %d extraCerts was %d certificates long (%s)",
							extraCerts.size(),
							list.size() - 1,
						Crypto.getCertPathString(list));
		}

		// The key is built from the chain that was actually built, not from extraCerts. Extras
		// that add no links therefore hit the same cache entry.
		final String cacheKey = getCacheKey(alias, password, list);
		if (cache.containsKey(cacheKey)) {
			logger.trace("Returning cached PKCS12 data");
			return cache.get(cacheKey);
		} else {
			logger.trace(
					"No cached PKCS12 data for alias=%s/longest.length=%d",
					alias, list.size());
		}

		java.security.cert.Certificate[] chain = new java.security.cert.Certificate[list
				.size()];
		int j = 0;
		for (X509Certificate cert : list) {
			chain[j] = cert;
			j++;
		}

		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			KeyStore in = KeyStore.getInstance("PKCS12");

			// load(null) creates an empty keystore to fill.
			in.load(null);
			// The same password protects both the key entry and the store. A null password fails
			// here, wrapped in RuntimeException, before anything is cached.
			in.setKeyEntry(alias, key, password.toCharArray(), chain);
			in.store(outStream, password.toCharArray());
			outStream.close();
			byte[] returnedBytes = outStream.toByteArray();
			cache.put(cacheKey, returnedBytes);
			return returnedBytes;
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Returns the keypair in the form of a PKCS12-formatted keystore. This data
	 * should be saved and interpreted as a binary file. If the keypair details
	 * are invalid for whatever reason, a RuntimeException will be thrown.
	 * 
	 * @param password
	 * @return
	 */
	public byte[] toPKCS12(String password) {
		return toPKCS12("keypair", password);
	}

	/**
	 * Decrypts the given bytes using this KeyPair's private key.
	 * 
	 * @param raw
	 * @return
	 */
	public byte[] decrypt(byte[] raw) {
		try {
			// Uses a fresh Cipher, so decrypt does not disturb the shared instance used by
			// oldSign.
			Cipher cip = Cipher.getInstance("RSA");
			cip.init(Cipher.DECRYPT_MODE, getPrivateKey());
			cip.update(raw);
			return cip.doFinal();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Signs the given data with the SHA1withRSA method.
	 * 
	 * @param raw
	 * @return
	 */
	public byte[] sign(byte[] raw) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(key);
			sig.update(raw);
			return sig.sign();
		} catch (Exception e) {
			logger.error(e, "Error signing");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hashes the given data with SHA-1 and signs the digest with PKCS1 RSA.
	 * 
	 * @param raw
	 * @return
	 */
	public byte[] oldSign(byte[] raw) {
		try {
			// Encodes a SHA-1 DigestInfo with NULL parameters. The private-key RSA operation is
			// then applied to that encoding.
			byte[] hashInfo = new DigestInfo(new AlgorithmIdentifier(
					new DERObjectIdentifier(OID.SHA1), DERNull.INSTANCE),
					Crypto.getSHA1Digest(raw)).getEncoded();
			// Reinitialises the shared cipher on every call. Concurrent calls on one object
			// therefore interfere with each other.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The output length equals the modulus size, e.g. 256 bytes for a 2048-bit key.
			byte[] cipherText = new byte[cipher
					.getOutputSize(hashInfo.length)];
			cipher.doFinal(hashInfo, 0, hashInfo.length,
					cipherText, 0);
			return cipherText;
		} catch (Exception e) {
			logger.error(e, "Error signing");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generates a keypair of the given size, using an RSA algorithm.
	 * 
	 * @param subject
	 * @param keySize
	 * 
	 * @return
	 */
	public static KeyPair generate(String subject, int keySize) {
		java.security.KeyPair jsKeyPair;
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(keySize);
			jsKeyPair = kpg.generateKeyPair();
		} catch (Exception e) {
			logger.error(e, "Error generating RSA key pair");
			throw new RuntimeException(e);
		}

		KeyPair keyPair = fromJSKeyPair(jsKeyPair);
		// Every generated pair also gets a self-signed certificate for the subject.
		keyPair.generateCert(subject);
		return keyPair;
	}

	/**
	 * Generates a 2048-bit key pair with a dummy self-signed certificate on the
	 * keypair.
	 * 
	 * @return
	 */
	public static KeyPair generate() {
		return generate(defaultSubject, defaultKeySize);
	}

	/**
	 * Generates a keypair of the given size, using an RSA algorithm.
	 * 
	 * @param keySize
	 * 
	 * @return
	 */
	public static KeyPair generate(int keySize) {
		return generate(defaultSubject, keySize);
	}

	/**
	 * Generates a keypair of the default size with the given subject, using an
	 * RSA algorithm.
	 * 
	 * @param subject
	 * 
	 * @return
	 */
	public static KeyPair generate(String subject) {
		return generate(subject, defaultKeySize);
	}

	public static KeyPair fromPEMFile(String path, final String pwd) {
		KeyPair toreturn;
		FileReader reader = null;
		PEMReader pemReader = null;
		try {
			reader = new FileReader(path);
			// A null pwd supplies no PasswordFinder, which suits unencrypted PEM.
			if (pwd == null) {
				pemReader = new PEMReader(reader);
			} else {
				pemReader = new PEMReader(reader, new PasswordFinder() {

					public char[] getPassword() {
						return pwd.toCharArray();
					}

				});
			}
			// The first object in the file must be a key pair. A lone key or a certificate fails
			// the cast, and the failure is rethrown as RuntimeException.
			java.security.KeyPair keyPair = (java.security.KeyPair) pemReader.readObject();
			toreturn = fromJSKeyPair(keyPair);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The PEMReader is closed first, then the FileReader it wraps.
			if (pemReader != null) {
				try {
					pemReader.close();
				} catch (Exception e) {
					logger.error(e, "Error closing PEMReader");
				}
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					logger.error(e, "Error closing FileReader");
				}
			}
		}

		return toreturn;
	}

	/**
	 * 
	 * @param pkcs12
	 * @param password
	 * @return
	 */
	public static KeyPair fromPKCS12(byte[] pkcs12, final String password) {
		// Failures from each alias are collected. If no alias qualifies, one of them is rethrown.
		Set<Throwable> exceptions = new HashSet<Throwable>();

		KeyStore in;
		Enumeration<String> aliases;
		try {
			in = KeyStore.getInstance("pkcs12");
			in.load(new ByteArrayInputStream(pkcs12), password.toCharArray());
			aliases = in.aliases();
		} catch (Exception e1) {
			logger.error(e1, "Error loading PKCS12 data");
			throw new RuntimeException(e1);
		}

		// The first alias holding both a private key and a certificate is returned. Later aliases
		// are not examined.
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			try {
				PrivateKey pkey = (PrivateKey) in.getKey(alias,
						password.toCharArray());
				X509Certificate cert = (X509Certificate) in
						.getCertificate(alias);

				if (pkey == null) {
					logger.trace("Alias %s has no private key", alias);
				}

				if (cert == null) {
					logger.trace("Alias %s has no certificate", alias);
				}

				// Throwing here sends a missing key or certificate through the same
				// collect-and-continue path as other errors.
				if (pkey == null || cert == null) {
					throw new Exception("No cert/private key in " + alias);
				}

				return new KeyPair(cert, pkey);
			} catch (Throwable e) {
				logger.trace(
								"Problem with PKCS12 alias '%s': %s",
								alias, e.toString());
				exceptions.add(e);
			}
		}
		logger.error("Could not find a key/certificate pair in PKCS12:");
		for (Throwable t : exceptions) {
			logger.error(t);
		}
		throw new RuntimeException(exceptions.iterator().next());
	}

	public static KeyPair fromPKCS8(byte[] pkcs8) {
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPrivateKey privKey = (RSAPrivateKey) kf
					.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			// The public exponent is assumed to be 65537
			RSAPublicKeySpec publicKeySpec = new java.security.spec.RSAPublicKeySpec(privKey.getModulus(), new BigInteger("010001", 16));
			KeyPair kp = new KeyPair();
			kp.key = privKey;
			// No certificate is built, so cert stays null.
			kp.pubKey = kf.generatePublic(publicKeySpec);
			return kp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static KeyPair fromPKCS12(String p12file, String pwd) {
		return fromPKCS12(Util.readFileBytes(p12file), pwd);
	}

	public static KeyPair fromPKCS8(String path) {
		return fromPKCS8(Util.readFileBytes(path));
	}

	/**
	 * Generates a new KeyPair object from the given Java standard keypair
	 * 
	 * @param keyPair
	 * @return
	 */
	public static KeyPair fromJSKeyPair(java.security.KeyPair keyPair) {
		// A non-RSA pair throws ClassCastException.
		RSAPublicKey pubKey = (RSAPublicKey) keyPair.getPublic();
		RSAPrivateKey privKey = (RSAPrivateKey) keyPair
				.getPrivate();
		return new KeyPair(pubKey, privKey);
	}

	public static KeyPair fromFile(String path, String pwd) {
		KeyPair kp = null;
		// The suffix test is case-sensitive and has no dot, so "x.P12" falls through to content
		// sniffing.
		if (path.endsWith("p12") || path.endsWith("pfx")) {
			logger.info("Reading %s as a PKCS12 file...", path);
			kp = KeyPair.fromPKCS12(path, pwd);
		} else {
			byte[] raw = Util.readFileBytes(path);
			// PEM is recognised by the dashes that start its BEGIN line. Anything else is read as
			// DER PKCS8.
			if (((new String(raw)).startsWith("----"))) {
				logger.info("Reading %s as a PEM file...", path);
				kp = KeyPair.fromPEMFile(path, pwd);
			} else {
				logger.info("Reading %s as a DER PKCS8 file...", path);
				kp = KeyPair.fromPKCS8(raw);
			}
		}

		return kp;
	}

	/**
	 * Default key size (in bits) to use for new key pairs.
	 */
	public static final int defaultKeySize = 2048;

	/**
	 * Default subject DN to give to new key pairs.
	 */
	public static final String defaultSubject = "CN=Test";
}
