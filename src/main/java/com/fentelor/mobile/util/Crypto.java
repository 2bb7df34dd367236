/*
 * Builds and checks certificate trust paths and handles signed PKCS#7 data through BouncyCastle.
 * isSignedBy first matches issuer and subject names and then verifies the signature. getIssuerMap
 * applies it to every pair in a pool, and getChainsFromIssuerMap walks that map recursively into
 * issuer chains, capped by the shared maxTrustChainDepth. getLongestChainFrom,
 * getShortestCompleteChainFrom and findPathToTrustedCert choose among those chains. parsePKCS7
 * asks for the "BC" provider by name, so registerBouncyCastle must run first.
 */
package com.fentelor.mobile.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Cryptography and certificate management utilities to simplify and abstract
 * the underlying API.
 * 
 */
public class Crypto {

	private static final Logger logger = Logger.getInstance(Crypto.class);

	/**
	 * The depth is static and shared by every caller, so a change affects all later chain walks.
	 * With 20, a chain may hold 20 issuers, and entering a 21st throws.
	 */
	private static int maxTrustChainDepth = 20;

	/**
	 * Matches every certificate, so passing it to CertStore.getCertificates returns the whole
	 * store.
	 */
	public static final CertSelector SelectAll = new CertSelector() {
		@Override
		public Object clone() {
			// Stateless selector, so it can be shared
			return this;
		}

		@Override
		public boolean match(Certificate certificate) {
			return true;
		}
	};

	/*
	 * Get the maximum length that trust chains can extend.
	 */
	public static int getMaxTrustChainDepth() {
		return maxTrustChainDepth;
	}

	/*
	 * Set the maximum length that trust chains can extend.
	 */
	public static void setMaxTrustChainDepth(int maxTrustChainDepth) {
		Crypto.maxTrustChainDepth = maxTrustChainDepth;
	}

	/*
	 * Parse a PKCS#7 message into its constituent components.
	 */
	public static Map<String, Object> parsePKCS7(byte[] pkcs7Bytes)
			throws IOException, GeneralSecurityException {
		CMSSignedDataParser cmsc;
		try {
			cmsc = new CMSSignedDataParser(pkcs7Bytes);
			// The parser streams its input, so the content is read into a string (in the platform
			// default charset) and drained before certificates and signer infos are requested.
			// BouncyCastle's streaming parser needs the content consumed first.
			String content = IOUtils.toString(cmsc.getSignedContent()
					.getContentStream());

			cmsc.getSignedContent().drain();
			CertStore certStore = null;
			try {
				// Asks the provider named "BC" for a Collection store. If that provider was never
				// registered, the failure surfaces as an Error, not an IOException.
				certStore = cmsc.getCertificatesAndCRLs("Collection", "BC");
			} catch (NoSuchAlgorithmException e) {
				logger.error(e);
				throw new Error(e);
			} catch (NoSuchProviderException e) {
				logger.error(e);
				throw new Error(e);
			}

			Map<String, Object> ret = new HashMap<String, Object>();

			Collection<X509Certificate> signers = new LinkedList<X509Certificate>();
			// Each signer must verify against every certificate in the store that matches its
			// signer ID, and a single failure throws. A signer with no matching certificate adds
			// nothing and raises no error.
			for (SignerInformation signer : (Collection<SignerInformation>) cmsc.getSignerInfos().getSigners()) {
				try {
					for (Certificate cert : certStore.getCertificates(signer
							.getSID())) {
						if (!signer.verify(cert.getPublicKey(), "BC")) {
							logger.info("Error verifying signer %s",
									signer.getSID() + "");

							throw new GeneralSecurityException(
									"Error verifying signer " + signer.getSID());
						}
						signers.add((X509Certificate) cert);
					}
				} catch (CertStoreException e) {
					logger.error(e);
					throw new IOException (e);
				} catch (NoSuchAlgorithmException e) {
					logger.error(e);
					throw new IOException (e);
				}
			}
			// Callers read the result by three keys: the verified signer certificates, the content
			// string, and the CertStore of all embedded certificates and CRLs.
			ret.put("signers", signers);
			ret.put("content", content);
			ret.put("certs", certStore);
			return ret;
		} catch (CMSException e) {
			logger.error(e, "Error parsing PKCS7");
			throw new IOException(e);
		}
	}

	/*
	 * Create a PKCS#7 object containing some data and signed by the given key
	 * pair.
	 */
	public static byte[] generatePKCS7(KeyPair keyPair, byte[] data,
			X509Certificate... certificates) {
		return ASN1.generatePKCS7(keyPair, data, certificates);
	}

	/*
	 * Nicely format a certificate for purposes of error messages.
	 */
	public static String getCertID(X509Certificate cert) {
		String certSID = "";
		try {
			// The leading colon is part of certSID, so a certificate that fails to encode gives
			// {CERT(cn:serial:issuerCn)} instead of {CERT(cn:serial:issuerCn:hex)}.
			certSID = ":" + Util.toHex(Crypto.getSHA1Digest(cert.getEncoded()));
		} catch (CertificateEncodingException e) {
			logger.error(e, "Error encoding certificate");
		}
		return "{CERT(" + ASN1.getCommonName(cert) + ":"
				+ cert.getSerialNumber() + ":"
				+ ASN1.getCommonName(cert.getIssuerX500Principal()) + certSID
				+ ")}";
	}

	/*
	 * Check to see if cert is signed by issuer.
	 */
	public static boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
		// The byte comparison of encoded names is a cheap filter: the costly signature check runs
		// only when cert's issuer name equals the candidate's subject name exactly.
		if (Arrays.equals(cert.getIssuerX500Principal().getEncoded(), issuer
				.getSubjectX500Principal().getEncoded())) {
			try {
				cert.verify(issuer.getPublicKey());
				return true;
			} catch (SignatureException ex) {
				// A name match with a bad signature, or any other verification failure, is logged
				// and falls through to false rather than propagating.
				logger.warning("Certificate %s matches issuer of %s, but is not its signer",
										getCertID(issuer), getCertID(cert));
			} catch (Exception ex) {
				logger.error(ex, "Unexpected exception checking signature of %s with %s", getCertID(cert), getCertID(issuer));
			}
		}
		return false;
	}

	/*
	 * Get a map of each certificate to the set of its issuers.
	 */
	public static Map<X509Certificate, Set<X509Certificate>> getIssuerMap(
			Collection<X509Certificate> extraCertificates) {
		Map<X509Certificate, Set<X509Certificate>> ret = new CertificateMap<Set<X509Certificate>>();
		for (X509Certificate cert : extraCertificates) {
			Set<X509Certificate> issuers = new CertificateSet();
			for (X509Certificate possibleIssuer : extraCertificates) {
				// Each certificate is tested against every other one, n*(n-1) checks. A
				// certificate is never its own issuer here, so a self-signed root has no issuers
				// and ends chains.
				if (!cert.equals(possibleIssuer)
						&& isSignedBy(cert, possibleIssuer)) {
					issuers.add(possibleIssuer);
				}
			}
			// Every pool member becomes a key, with an empty set when nothing in the pool signed
			// it.
			ret.put(cert, issuers);
		}
		return ret;
	}

	/*
	 * Make a copy of a list prepended with entry.
	 */
	private static <T> List<T> prependedCopy(T entry, List<T> c) {
		// Always builds a new LinkedList, so the input list stays unchanged and callers may append
		// to the result.
		List<T> ret = new LinkedList<T>();
		ret.add(entry);
		ret.addAll(c);
		return ret;
	}

	/*
	 * Get the set of paths extending cert from the relationships contained in
	 * issuerMap.
	 */
	public static Set<List<X509Certificate>> getChainsFromIssuerMap(
			X509Certificate cert,
			Map<X509Certificate, Set<X509Certificate>> issuerMap) {
		return getChainsFromIssuerMap(cert, issuerMap, null);
	}

	/*
	 * Print out a certificate path.
	 */
	public static String getCertPathString(List<X509Certificate> path) {
		if (path == null) {
			return "{PATH:null}";
		}
		StringBuilder retsb = new StringBuilder();
		for (X509Certificate cert : path) {
			retsb.append(getCertID(cert) + " --> ");
		}
		// Each certificate is followed by an arrow and the path ends with (*), so an empty path
		// prints {PATH:(*)}.
		String ret = retsb.append("(*)").toString();
		return "{PATH:" + ret + "}";
	}

	/*
	 * Print out a certificate set.
	 */
	public static String getCertSetString(Collection<X509Certificate> set) {
		if (set == null) {
			return "{SET:NULL}";
		} else if (set.isEmpty()) {
			return "{SET:[]}";
		}
		StringBuilder retsb = null;
		for (X509Certificate cert : set) {
			if (retsb == null) {
				retsb = new StringBuilder();
				retsb.append(getCertID(cert));
			} else {
				retsb.append(", " + getCertID(cert));
			}
		}
		// retsb is non-null here because an empty set has already returned.
		return "{SET:[ " + retsb.toString() + " ]}";
	}

	/*
	 * Recursive method for getChainsFromIssuerMap.
	 */
	public static Set<List<X509Certificate>> getChainsFromIssuerMap(
			X509Certificate cert,
			Map<X509Certificate, Set<X509Certificate>> issuerMap,
			List<X509Certificate> currentPath) {
		// currentPath holds the issuers already on this branch, newest first. Top-level calls
		// start it empty.
		if (currentPath == null) {
			currentPath = new LinkedList<X509Certificate>();
		}
		if (currentPath.size() > maxTrustChainDepth) {
			logger.error("Path of length %d (%s) exceeded maximum (%d)",
					currentPath.size(), getCertPathString(currentPath),
					maxTrustChainDepth);
			throw new RuntimeException("Path too long");
		}
		Set<List<X509Certificate>> ret = new HashSet<List<X509Certificate>>();
		// issuerMap.get(cert) must be non-null. This holds for certificates drawn from the pool
		// that was given to getIssuerMap.
		for (X509Certificate issuer : issuerMap.get(cert)) {
			if (currentPath.contains(issuer)) {
				// Skip issuers already in the current path to avoid loops.
				continue;
			}
			// Each recursion gets its own copy of the path, so sibling branches do not see each
			// other's visits.
			Set<List<X509Certificate>> parentChains = getChainsFromIssuerMap(
					issuer, issuerMap, prependedCopy(issuer, currentPath));
			// An issuer with no further chains ends a chain. Example: A is signed by B, and B by
			// self-signed C. C yields no chains, so B's call returns {[C]} and A's returns {[B,
			// C]}. The starting certificate never appears in its own chains.
			if (parentChains.size() == 0) {
				ret.add(Arrays.asList(issuer));
			} else {
				for (List<X509Certificate> parentChain : parentChains) {
					ret.add(prependedCopy(issuer, parentChain));
				}
			}
		}
		return ret;
	}

	/*
	 * Get a map of each certificate to the set of chains that extend it.
	 */
	public static Map<X509Certificate, Set<List<X509Certificate>>> getChainMapFromIssuerMap(
			Map<X509Certificate, Set<X509Certificate>> issuerMap) {
		Map<X509Certificate, Set<List<X509Certificate>>> ret = new CertificateMap<Set<List<X509Certificate>>>();
		for (X509Certificate c : issuerMap.keySet()) {
			// Every key is mapped to its chains, which may be an empty set.
			ret.put(c, getChainsFromIssuerMap(c, issuerMap));
		}
		return ret;
	}

	/*
	 * Get a map of each certificate to the set of chains that extend it.
	 */
	public static Map<X509Certificate, Set<List<X509Certificate>>> getChains(
			Collection<X509Certificate> extraCertificates) {
		return getChainMapFromIssuerMap(getIssuerMap(extraCertificates));
	}

	/*
	 * Get the chain containing cert that contains the greatest number of other
	 * certs from extraCertificates.
	 */
	public static List<X509Certificate> getLongestChainFrom(X509Certificate cert,
			Collection<X509Certificate> extraCertificates) {
		// The whole chain map is rebuilt from the pool on every call.
		Set<List<X509Certificate>> chains = getChains(extraCertificates)
				.get(cert);
		// chains is null only when cert is not one of extraCertificates.
		if (chains == null) {
			logger.trace(
					"%s has no issuers in the pool -- so it is the longest chain",
					getCertID(cert));
			return Arrays.asList(cert);
		}
		List<X509Certificate> best = null;
		for (List<X509Certificate> chain : chains) {
			// On ties, the chain the HashSet yields first is kept, so equal-length results have no
			// fixed order.
			if (best == null || chain.size() > best.size()) {
				best = chain;
			}
		}
		// An empty chain set leaves best null, which also returns just [cert].
		if (best == null) {
			logger.trace("%s has no issuers in pool %s", getCertID(cert),
					getCertSetString(extraCertificates));
			return Arrays.asList(cert);
		}
		// cert is put in front because the chains list only its issuers.
		best = prependedCopy(cert, best);
		return best;
	}

	/*
	 * Get the shortest chain containing cert that terminates in a root.
	 */
	public static List<X509Certificate> getShortestCompleteChainFrom(
			X509Certificate cert, Collection<X509Certificate> extraCertificates) {
		Set<List<X509Certificate>> chains = getChains(extraCertificates)
				.get(cert);
		// The lookup goes through the pool's map, so cert must itself be one of extraCertificates.
		if (chains == null) {
			logger.error("%s is not among the extra certificates.", getCertID(cert));
			return null;
		}
		List<X509Certificate> best = null;
		for (List<X509Certificate> chain : chains) {
			// Only chains whose last certificate ASN1.isRoot accepts are counted. With none, the
			// result is null.
			if ((best == null || chain.size() < best.size())
					&& ASN1.isRoot(chain.get(chain.size() - 1))) {
				best = chain;
			}
		}
		if (best == null) {
			logger.error(
					"There were no complete chains starting with %s.",
					getCertID(cert));
			return null;
		}
		best = prependedCopy(cert, best);
		return best;
	}

	/*
	 * Get a copy of all without the certificates that also exist in exclude.
	 */
	public static Collection<X509Certificate> removeAllFromCopy(
			Collection<X509Certificate> exclude,
			Collection<X509Certificate> all) {
		Set<X509Certificate> conflicts = new CertificateSet();
		for (X509Certificate cert : all) {
			if (exclude.contains(cert)) {
				conflicts.add(cert);
			}
		}
		// When nothing overlaps, the same collection all is returned. Otherwise the result is a
		// new LinkedList.
		if (conflicts.size() == 0) {
			return all;
		}
		Collection<X509Certificate> ret = new LinkedList<X509Certificate>();
		ret.addAll(all);
		ret.removeAll(conflicts);
		return ret;
	}

	/*
	 * Get the shortest path from cert to any certificate from trustedCerts
	 * using any combination of the certificates from extraCertificates.
	 */
	public static List<X509Certificate> findPathToTrustedCert(
			X509Certificate cert,
			Collection<X509Certificate> extraCertificates,
			Collection<X509Certificate> trustedCerts) {
		// Anchors are checked in trustedCerts order. A target that is an anchor returns an empty
		// path, and a target signed by an anchor returns [anchor]. No returned path includes cert
		// itself.
		for (X509Certificate trustedCert : trustedCerts) {
			if (cert.equals(trustedCert)) {
				logger.trace("Target %s was an anchor.", getCertID(cert));
				return Arrays.asList();
			} else if (isSignedBy(cert, trustedCert)) {
				logger.trace("Target %s is signed by anchor %s",
						getCertID(cert), getCertID(trustedCert));
				return Arrays.asList(trustedCert);
			}
		}
		// Anchors are dropped from the pool, so the chains are built only from non-anchor extras,
		// and the step to an anchor comes from signedByTrusted.
		extraCertificates = removeAllFromCopy(trustedCerts, extraCertificates);
		Map<X509Certificate, Set<List<X509Certificate>>> chains = getChains(extraCertificates);
		// Maps each extra to an anchor that signed it. The keys are the only extras from which
		// trust can be reached.
		Map<X509Certificate, X509Certificate> signedByTrusted = new CertificateMap<X509Certificate>();
		for (X509Certificate c : extraCertificates) {
			for (X509Certificate trustedCert : trustedCerts) {
				if (isSignedBy(c, trustedCert)) {
					logger.trace("Extra %s is signed by anchor %s",
							getCertID(c), getCertID(trustedCert));
					signedByTrusted.put(c, trustedCert);
				}
			}
		}
		if (signedByTrusted.size() == 0) {
			logger.warning(
					"Target %s not signed by root, nor are any of the extras -- no path to root.",
					getCertID(cert));
			return null;
		}

		// Two-step case: the first anchor-signed extra in key order that also signs cert gives
		// [extra, anchor].
		for (X509Certificate partialTrust : signedByTrusted.keySet()) {
			if (isSignedBy(cert, partialTrust)) {
				X509Certificate anchor = signedByTrusted.get(partialTrust);
				logger.trace(
						"Target %s is signed by extra %s, which is signed by anchor %s",
						getCertID(cert), getCertID(partialTrust),
						getCertID(anchor));
				return Arrays.asList(partialTrust,
						signedByTrusted.get(partialTrust));
			}
		}
		// Collects the extras that have at least one chain ending at an anchor-signed certificate.
		// These are the only starting points for paths of three or more steps.
		Set<X509Certificate> extraPartialTrusts = new CertificateSet();
		for (X509Certificate certFrag : chains.keySet()) {
			for (List<X509Certificate> chain : chains.get(certFrag)) {
				if (signedByTrusted.containsKey(chain.get(chain.size() - 1))) {
					extraPartialTrusts.add(certFrag);
				}
			}
		}
		List<X509Certificate> best = null;
		X509Certificate bestExtra = null;

		// Example: T is signed by E1, E1 by E2, and E2 by anchor R. signedByTrusted is {E2: R} and
		// T is not signed by E2. chains[E1] is {[E2]}, so best becomes [E2] with bestExtra E1, and
		// the result is [E1, E2, R].
		for (X509Certificate extra : extraPartialTrusts) {
			if (isSignedBy(cert, extra)) {
				for (List<X509Certificate> chain : chains.get(extra)) {
					// Only a chain whose top certificate is signed by an anchor leads to trust.
					if ((best == null || chain.size() < best.size())
							&& signedByTrusted.containsKey(chain.get(chain.size() - 1))) {
						bestExtra = extra;
						best = chain;
					}
				}
			}
		}
		if (best == null) {
			logger.warning("No path to root found for certificate %s",
					getCertID(cert));
			return null;
		}
		best = prependedCopy(bestExtra, best);
		// best is a LinkedList from prependedCopy, so add works. The filter above guarantees that
		// its last certificate is a key of signedByTrusted.
		best.add(signedByTrusted.get(best.get(best.size() - 1)));
		return best;
	}

	/*
	 * Get the SHA1 digest of data.
	 */
	public static byte[] getSHA1Digest(byte[] data) {
		// A new digest is made per call, so calls share no state. The result is 20 bytes.
		SHA1Digest digest = new SHA1Digest();
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(hash, 0);
		return hash;
	}

	/*
	 * Register the BouncyCastle crypto provider.
	 */
	public static void registerBouncyCastle() {
        logger.info("Adding BouncyCastle provider...");
		try {
			// Security.addProvider returns -1 without throwing when a provider of that name is
			// already installed, so repeated calls leave one registration. Any other failure
			// becomes an Error.
			Security.addProvider(new BouncyCastleProvider());
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new Error(ex);
		}
	}
}
