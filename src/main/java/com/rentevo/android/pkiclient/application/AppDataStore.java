/*
 * Stores enrolled certificates as rows of a SQLite table named CertInfo, and stores their session
 * key pairs in a key store under numbered slots. Each row's sessionCert column holds the slot
 * number, so a row leads to its key pair. Each key pair is encoded as gzip over one length byte, a
 * random password and PKCS#12 data protected by that password. addEnrolledCert writes the slot
 * first and then the row, replacing earlier rows with the same profile ID. getEnrolledCerts reads
 * the rows back as CertInfo objects, and getSessionCert finds a row by exact certificate bytes and
 * decodes its slot.
 */
package com.rentevo.android.pkiclient.application;

import android.content.Context;

import com.lanretro.android.common.KeyStoreAccess;
import com.lanretro.android.common.Logger;
import com.lanretro.android.common.SQLAccess;
import com.fentelor.mobile.util.KeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class AppDataStore implements IAppDataStore {

    private static final Logger logger = Logger.getInstance(AppDataStore.class);

    /**
     * Opened with the init SQL below, which creates the CertInfo table on first use.
     */
    protected final SQLAccess db;
    protected final KeyStoreAccess keystore;
    
    /**
     * AppDataManager keeps one instance, so one database handle is open per process through that
     * factory.
     */
    public AppDataStore(Context context) {
        super();
        keystore = KeyStoreAccess.getInstance();
        db = SQLAccess.getDatabase(context, SQLITE_APP_DATABASE_NAME, SQLITE_APP_DATABASE_VERSION, SQLITE_APP_DATABASE_INIT_SQL);
    }

    /**
     * Get the enrolled certificates
     *
     * @return an array of ICertInfo objects
     */
    @Override
    public ICertInfo[] getEnrolledCerts() {
        // Every row is read; an empty table gives a zero-length array, and array order follows
        // query order.
        List<SQLAccess.Row> results = db.query("SELECT * FROM CertInfo");
        int nRows = results.size();
        ICertInfo infos[] = new ICertInfo[nRows];
        for (int rowN = 0; rowN < nRows; rowN++) {
            SQLAccess.Row row = results.get(rowN);
            // extra holds the JSON text built by addEnrolledCert; if it is null or fails to parse,
            // extra stays null and the defaults below apply.
            String extraData = (String) row.get("extra");
            JSONObject extra = null;
            if (extraData != null) {
                try {
                    extra = new JSONObject(extraData);
                } catch (JSONException jsonException) {
                    logger.warning("JSON parse error in extra data: %s", jsonException.toString());
                }
            }
            // Each key is read on its own, so a missing renewalWindow still lets profileName be
            // read, and the reverse.
            int renewalWindowDays = 30;
            String profileName = null;
            if (extra != null) {
                try {
                    renewalWindowDays = extra.getInt("renewalWindow");
                } catch (JSONException jsonException) {
                    logger.warning("Unexpected JSONException getting renewalWindow: %s", jsonException.toString());
                }
                try {
                    profileName = extra.getString("profileName");
                } catch (JSONException jsonException) {
                    logger.warning("Unexpected JSONException getting profileName: %s", jsonException.toString());
                }
            } else {
                logger.warning("No extra data available -- using default data (no profile name, 30-day renewal window)");
            }
            // CertInfo parses the certificate bytes, so one malformed certificate throws and ends
            // the whole call.
            infos[rowN] = new CertInfo((byte[]) row.get("certificate"), renewalWindowDays, profileName);
        }
        return infos;
    }

    /**
     * Static and set only by getAppID, so every instance in the process shares one value.
     */
    private static String APP_ID;

    /**
     * Shared prefix for key store IDs and the database name.
     */
    private static final String KEYSTORE_ID_PREFIX = "SYMC_PKICLIENT_V1_";

    private static final String KEYSTORE_ID_APPID = KEYSTORE_ID_PREFIX + "APPID";

    /**
     * Session slots append an integer to this ID, for example the ID followed by "3" for slot 3.
     */
    private static final String KEYSTORE_ID_SESSION = KEYSTORE_ID_PREFIX + "SESSION";

    private static final String SQLITE_APP_DATABASE_NAME = KEYSTORE_ID_PREFIX + "DATA";

    private static final int SQLITE_APP_DATABASE_VERSION = 1;

    /**
     * sessionCert holds a key store slot number, profileID is the key used for replacement,
     * certificate holds encoded certificate bytes, and extra holds JSON.
     */
    private static final String SQLITE_APP_DATABASE_INIT_SQL = "CREATE TABLE CertInfo(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "timestamp INTEGER," +
            "status VARCHAR," +
            "sessionCert INTEGER," +
            "profileID VARCHAR," +
            "certificate BLOB," +
            "extra TEXT" +
            ")";



    private String generateAppID() {
        // A random UUID string is always 36 characters long.
        String appID = UUID.randomUUID().toString();
        logger.trace("Generated app ID: %s", appID);
        return appID;
    }

    /** Get the app ID, generating it if it isn't already available
     *
     * @return the app ID string
     */
    @Override
    public String getAppID() {
        // Generated on first call and then reused for the life of the process.
        if (APP_ID == null) {
            APP_ID = generateAppID();
        }
        return APP_ID;
    }

    /**
     * Encode a key pair as a gzipped byte array: one length byte, a random password,
     * then the PKCS#12 data protected by that password.
     *
     * @param sessionCert the key pair to encode
     * @return the gzipped encoding
     */
    public static byte[] encodeSessionCert(KeyPair sessionCert) {
        // A fresh password is made for each encoding; UUID text is ASCII, so passwordBytes has 36
        // bytes and the length byte stores 36.
        String password = UUID.randomUUID().toString();
        byte[] passwordBytes = password.getBytes();
        byte[] certBytes = sessionCert.toPKCS12(password);
        // For example, with a 36-byte password and 2000 bytes of PKCS#12: 2037 bytes total, byte 0
        // is 36, bytes 1 to 36 are the password, and bytes 37 onward are the PKCS#12 data.
        byte[] unzipped = new byte[1 + passwordBytes.length + certBytes.length];
        unzipped[0] = (byte)passwordBytes.length;
        System.arraycopy(passwordBytes, 0, unzipped, 1, passwordBytes.length);
        System.arraycopy(certBytes, 0, unzipped, passwordBytes.length + 1, certBytes.length);
        byte[] zipped = null;
        ByteArrayOutputStream baos = null;
        GZIPOutputStream gzos = null;
        try {
            baos = new ByteArrayOutputStream();
            gzos = new GZIPOutputStream(baos);
            gzos.write(unzipped);
            // finish writes the gzip trailer before the buffer is read; without it the output
            // would be incomplete.
            gzos.finish();
            zipped = baos.toByteArray();
        } catch (IOException ioException) {
            logger.error(ioException, "Unexpected fatal IOException encoding session cert");
            throw new RuntimeException(ioException);
        } finally {
            // Close failures are only logged, because the result has already been copied out.
            if (gzos != null) {
                try {
                    gzos.close();
                } catch (IOException ioException) {
                    logger.warning("Error closing GZIPOutputStream (%s)", ioException.toString());
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ioException) {
                    logger.warning("Error closing ByteArrayOutputStream (%s)", ioException.toString());
                }
            }
        }
        return zipped;
    }

    /**
     * Decode a KeyPair from a gzipped byte array
     * @param encoded the output of encodeSessionCert
     * @return the decoded key pair
     */
    public static KeyPair decodeSessionCert(byte[] encoded) {
        KeyPair kp = null;
        GZIPInputStream gzis = null;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(encoded);
            gzis = new GZIPInputStream(bais);
            byte[] inflated = IOUtils.toByteArray(gzis);
            // Reads back the length byte written by encodeSessionCert.
            byte passBytesLen = inflated[0];
            // With a length of 36, the password is inflated[1..37) and the PKCS#12 data is
            // inflated[37..end).
            String password = new String(Arrays.copyOfRange(inflated, 1, passBytesLen + 1));
            kp = KeyPair.fromPKCS12(Arrays.copyOfRange(inflated, passBytesLen + 1, inflated.length), password);
        } catch (IOException e) {
            logger.error(e, "Unexpected IOException decoding session cert");
            throw new RuntimeException(e);
        } finally {
            if (gzis != null) {
                try {
                    gzis.close();
                } catch (IOException ioException) {
                    logger.warning("Error closing GZIPInputStream (%s)", ioException.toString());
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ioException) {
                    logger.warning("Error closing ByteArrayInputStream (%s)", ioException.toString());
                }
            }
        }
        return kp;
    }

    // Stores the key pair under KEYSTORE_ID_SESSION + the first free ID, and returns that ID.
    private int insertSessionCert(KeyPair keyPair) {
        // Scans up from 1 for the first free slot, so freed slots are reused; if slots 1 and 2 are
        // taken, the new ID is 3.
        int newID = 1;
        while (keystore.contains(KEYSTORE_ID_SESSION + newID)) newID++;
        logger.trace("Putting session certificate in slot %d",
                newID);
        // put reports failure by returning false, and getLastError gives the code that is logged.
        if (!keystore.put(KEYSTORE_ID_SESSION + newID, encodeSessionCert(keyPair))) {
            logger.error("Keystore error storing session certificate: 0x%x", keystore.getLastError());
            throw new RuntimeException("Keystore error");
        }
        return newID;
    }

    /**
     * Delete a session cert from the key store
     *
     * @param sessionCertID the ID of the session certificate
     */
    private void deleteSessionCert(int sessionCertID) {
        logger.trace("Deleting session certificate with ID %d", sessionCertID);
        // Failure throws; addEnrolledCert catches this so that a replacement can continue.
        if (!keystore.delete(KEYSTORE_ID_SESSION + sessionCertID)) {
            int err = keystore.getLastError();
            logger.error("Keystore error deleting session certificate with id %d: 0x%x", sessionCertID, err);
            throw new RuntimeException("Keystore error");
        } else {
            logger.trace("Successfully deleted session certificate with ID %d", sessionCertID);
        }
    }

    /**
     * Add an enrolled certificate to the data store.
     *
     * Existing rows with this certificate's profile ID are replaced. Their session
     * certificates are deleted from the key store unless another profile still uses them.
     *
     * @param certInfo the certificate info
     * @param sessionCert the session certificate key pair
     */
    @Override
    public void addEnrolledCert(ICertInfo certInfo, KeyPair sessionCert) {
        long timestamp = System.currentTimeMillis() / 1000; // seconds since the epoch
        // Stored first so that its slot number can be written into the new row.
        int sessionCertID = insertSessionCert(sessionCert);
        X509Certificate cert = certInfo.getCertificate();
        byte[] certBytes;
        try {
            certBytes = cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException encodingException) {
            logger.error(encodingException, "Fatal error -- failed to encode certificate");
            throw new RuntimeException(encodingException);
        }
        // Rows are grouped and replaced by this profile ID, which is taken from the certificate.
        String profileID = Util.getMagnumPolicyFromCert(cert);
        JSONObject extraJson = new JSONObject();
        try {
            extraJson.put("profileName", certInfo.getProfileName());
            extraJson.put("renewalWindow", certInfo.getRenewalWindowDays());
        } catch (JSONException jsonException) {
            logger.error(jsonException, "Unexpected JSONException while building 'extra' field");
            throw new RuntimeException(jsonException);
        }
        String extra = extraJson.toString(); // extra(Json) {"profileName": profileName, "renewalWindow": renewalWindowDays}
        List<SQLAccess.Row> existingRows = db.query("SELECT * FROM CertInfo WHERE profileID = ?", profileID);
        if (existingRows.size() > 0) {
            logger.trace("Deleting %d session certs associated with profile ID %s", existingRows.size(), profileID);
            // A set, because several rows may share one slot and each slot should be checked once.
            Set<Integer> oldSessionCertIDs = new HashSet<Integer>();
            for (SQLAccess.Row existingRow : existingRows) {
                oldSessionCertIDs.add(existingRow.getInt("sessionCert"));
            }
            for (int oldSessionCertID : oldSessionCertIDs) {
                // Lists other profiles that still use this slot; for example, if slot 2 is used by
                // profiles A and B and A is being replaced, B is returned and slot 2 is kept.
                List<SQLAccess.Row> otherRows = db.query("SELECT DISTINCT profileID FROM CertInfo WHERE sessionCert = ? AND profileID != ?", ""+oldSessionCertID, profileID); // equivalent to "SELECT count(DISTINCT profileID)"
                if (otherRows.size() == 0) {
                    logger.trace("There are no other rows using session certificate with ID %d -- it will be deleted.", oldSessionCertID);
                    try {
                        // A failed delete is logged and skipped, so the old rows are still removed
                        // and the new row is still inserted.
                        deleteSessionCert(oldSessionCertID);
                    } catch (RuntimeException rte) {
                        logger.error(rte, "Error deleting session certificate.");
                    }
                } else {
                    logger.trace("There are %d other profiles using session certificate with ID %d -- not deleting it.", otherRows.size(), oldSessionCertID);
                }
            }
            // Finally, delete the old rows associated with the same Cert Info's profile ID
            logger.trace("Deleting existing rows with profileID %s", profileID);
            // This is the only insert in the class, so removing the profile's old rows here leaves
            // one row per profile after each add.
            db.getWritableDatabase().execSQL("DELETE FROM CertInfo WHERE profileID = ?", new Object[] {profileID});
        }
        logger.trace("Inserting CertInfo row for profile ID %s", profileID);
        // The new row is marked "active" and points at the slot stored at the start of this
        // method.
        db.getWritableDatabase().execSQL("INSERT INTO CertInfo" +
                "(timestamp, status, sessionCert, profileID, certificate, extra)" +
                " VALUES(?, ?, ?, ?, ?, ?)",
                new Object[]{timestamp, "active", sessionCertID, profileID, certBytes, extra});
    }

    /**
     * Compares the encoded certificate bytes against every row; the first match wins, and finding
     * none throws.
     */
    private SQLAccess.Row getRowMatchingCert(byte[] expectedCertData) {
        List<SQLAccess.Row> existingRows = db.query("SELECT * FROM CertInfo");
        for (SQLAccess.Row existingCertRow : existingRows) {
            byte[] existingCertData = existingCertRow.getBytes("certificate");
            if (Arrays.equals(expectedCertData, existingCertData)) {
                return existingCertRow;
            }
        }
        throw new RuntimeException("Certificate not found");
    }

    private KeyPair getSessionCertWithID(int sessionCertID) {
        // A null result from get is treated as an error.
        byte[] keystoreData = keystore.get(KEYSTORE_ID_SESSION+sessionCertID);
        if (keystoreData == null) {
            int err = keystore.getLastError();
            logger.error("Unexpected fatal keystore error trying to get session certificate: 0x%x", err);
            throw(new RuntimeException("KeyStore error"));
        }
        return decodeSessionCert(keystoreData);
    }

    /**
     * Get the session cert associated with the given certificate
     *
     * @param cert the certificate
     * @return the private key session certificate
     */
    @Override
    public KeyPair getSessionCert(X509Certificate cert) {
        byte[] certData;
        try {
            certData = cert.getEncoded();
        } catch (CertificateEncodingException encodingException) {
            logger.error(encodingException, "Unexpected fatal error encoding user certificate");
            throw new RuntimeException(encodingException);
        }
        // Throws if the certificate was never added through addEnrolledCert, because no row will
        // match.
        int sessionCertID = this.getRowMatchingCert(certData).getInt("sessionCert");
        return getSessionCertWithID(sessionCertID);
    }
}
