/*
 * Wraps a root certificate as a credential payload of type com.apple.security.root, storing the
 * certificate bytes under PayloadContent. When built from an X509Certificate, the payload takes
 * its description from the subject DN and derives its ID and UUID from the SHA-1 digest of the DER
 * encoding.
 */
package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.util.Crypto;
import com.fentelor.mobile.util.Util;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.UUID;

public class RootPayload extends CredentialPayload
{
	public static final String type = "com.apple.security.root";
	public static final String defaultID = "com.lanretro.payloads.credential.root";
	public static final String displayName = "Root certificate";

	public RootPayload()
	{
		super();
	}
	
	public RootPayload(String description)
	{
		super(type, description);
		setID(defaultID);
	}

	public RootPayload(String description, byte[] data)
	{
		super(type, description, data, null);
		setID(defaultID);
	}

	/**
	 * ID and UUID come from the digest, so the same certificate always yields the same
	 * identifiers, defaultID plus "." plus the digest in hex; an encoding failure surfaces as an
	 * unchecked RuntimeException.
	 */
	public RootPayload(X509Certificate cert)
	{
		super(type, cert.getSubjectDN().getName(), null, null);
		byte[] data;
		try
		{
			data = cert.getEncoded();
		}
		catch ( CertificateEncodingException e )
		{
			throw new RuntimeException(e);
		}
		setData(data);
		byte[] digest = Crypto.getSHA1Digest(data); // 20 bytes
		setID(defaultID + "." + Util.toHex(digest));
		// nameUUIDFromBytes gives a name-based (version 3) UUID built from the 20 digest bytes.
		setUUID(UUID.nameUUIDFromBytes(digest).toString());
	}

	@Override
	public void setData(byte[] data)
	{
		contents.put("PayloadContent", data);
	}
}
