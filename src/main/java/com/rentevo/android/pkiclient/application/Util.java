package com.rentevo.android.pkiclient.application;

import android.app.Activity;
import android.content.Context;

import com.lanretro.android.common.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Util {
	
	/**
	 * The logger
	 */
	private static final Logger logger = Logger.getInstance(Util.class);

	/**
	 * Extract the Magnum policy OID from the certificate
	 * @param cert the certificate carrying the Magnum policy extension
	 * @return the Magnum policy OID as a string (i.e. "2.16.840.1.113733.1.16.3.1")
	 */
	public static String getMagnumPolicyFromCert(X509Certificate cert) {
		try {
			byte[] asn1 = ((DEROctetString) DEROctetString.fromByteArray(cert.getExtensionValue(OID_MAGNUM_POLICY))).getOctets();
			ASN1Sequence seq = (ASN1Sequence) ASN1Sequence.fromByteArray(asn1);
			ASN1ObjectIdentifier asn1OID = (ASN1ObjectIdentifier) seq.getObjectAt(0);
			return asn1OID.toString();
		} catch(Exception ex) {
			logger.error(ex,"Bad Magnum policy extension");
			throw new RuntimeException("Bad Magnum policy extension", ex);
		}
	}
	
	//The magnum policy's OID -- the first entry of the policy's sequence is the specific magnum root OID-- 2.16.840.1.113733.1.16.3.X
	public static final String OID_MAGNUM_POLICY = "2.16.840.1.113733.1.16.3";
	
    /**
     *  Convert JSONArray to JAVA list.
     */
    public static List<Object> jsonArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value;
            try {
                value = array.get(i);
                if (value instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject) value);
                }
                else if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                }
                list.add(value);
            } catch (JSONException e) {
                logger.error(e, "Unexpected JSONException converting to map");
                throw new RuntimeException(e);
            }
        }
        return list;
    }
    
   /**
    *  Convert JSONObject to JAVA Map.
    */
    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<String, Object>();
        JSONArray names = jsonObject.names();
        // An empty JSONObject has no names
        if (names == null) {
            return map;
        }
        List<String> keys = (List<String>) (List) jsonArrayToList(names);
        for (String key : keys) {
            Object value;
            try {
                value = jsonObject.get(key);
                if (value instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject) value);
                }
                else if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                }
                map.put(key, value);
            } catch (JSONException e) {
                logger.error(e, "Unexpected JSONException converting to map");
                throw new RuntimeException(e);
            }
        }
        return map;
    }

	private static String FILENAME = "pkitempdata";
    /**
     * Used by module clean up to clean up AnyConnect data.
     * 
     * @param activity the current activity
     */
    protected static void cleanupAnyConnect(Activity activity) {

        // Delete the temp file if it exists
        if(activity.getApplicationContext().deleteFile(FILENAME))
        {
            logger.trace("Temp data deleted.");
        }
        else
        {
            FileOutputStream out=null;
            try
            {
                // place some temp data into the PKI temp file
                out = activity.getApplicationContext()
                        .openFileOutput(FILENAME, Context.MODE_WORLD_READABLE);
                out.write("tempdata for PKI Client".getBytes());
            } catch (Exception e) {
                // There was a problem deleting the file
                logger.warning("Unable to delete the temp file '%s' in internal storage: %s", FILENAME, e.toString());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch(IOException e) {
                        // There was a problem closing the file
                        logger.warning("Error closing %s: %s", FILENAME, ""+e);
                    }
                }
            }
        }
    }
}
