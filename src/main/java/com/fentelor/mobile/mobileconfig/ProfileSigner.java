/*
 * Command-line tool that reads profile XML from a file, signs it with the PKCS#12 key pair, and
 * writes the PKCS#7 bytes to the input path plus ".signed".
 */
package com.fentelor.mobile.mobileconfig;

import com.fentelor.mobile.util.KeyPair;
import com.fentelor.mobile.util.Util;

public class ProfileSigner {

	public static void main(String[] args) {

		if (args.length < 3) {
			System.err.println("Usage: ProfileSigner [profile] [signer.p12] [password]");
			System.exit(1);
			return;
		}

		String inPath = args[0];
		String p12Path = args[1];
		String password = args[2];
		
		KeyPair signer = KeyPair.fromPKCS12(p12Path, password);
		
		Payload payload = Payload.fromXML(Util.readFile(inPath));
		Profile profile = new Profile(payload);
		// No extra certificates are passed to include with the signature.
		byte[] blob = profile.toSignedPKCS7(signer);
		Util.writeFile(inPath + ".signed",blob);
		
		System.err.println("Wrote " + blob.length + " bytes to " + inPath + ".signed");
	}
}
