package com.rentevo.android.pkiclient.application;

import com.lanretro.android.common.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Convenience class for storing CLM server exceptions (including the JSON structure).
 * 
 */
class WebServiceException extends Exception {
    
    private static final Logger logger = Logger.getInstance(WebServiceException.class);
    
    public static final int VERSION_INVALID = 48001;
    public static final int WRONG_APPLICATION =  48002;
    public static final int MISSING_FIELD = 48003;
    public static final int WRONG_PROFILE =  48004;
    public static final int WRONG_USER = 48005;
    public static final int PASSCODE_WRONG =  48006;
    public static final int PASSCODE_LOCKED = 48007;
    public static final int PASSCODE_WRONG_STATUS = 48008;
    public static final int PASSCODE_EXPIRED = 48009;
    public static final int INTERNAL_ERROR = 48010;
    
    protected final JSONObject data;
    
    // Code to description maps CLM error codes to description
    protected static final Map<Integer,String> codeToDescription =
            com.fentelor.mobile.util.Util.createMap(WebServiceException.VERSION_INVALID,"invalid version",WebServiceException.WRONG_APPLICATION,"wrong application",WebServiceException.MISSING_FIELD,"missing field",WebServiceException.WRONG_PROFILE,"wrong profile",WebServiceException.WRONG_USER,"wrong user",WebServiceException.PASSCODE_WRONG,"wrong passcode",WebServiceException.PASSCODE_LOCKED,"passcode locked",WebServiceException.PASSCODE_WRONG_STATUS,"wrong passcode status - reset required",WebServiceException.PASSCODE_EXPIRED,"passcode expired",WebServiceException.INTERNAL_ERROR,"internal error")
;
    
    public WebServiceException(String json) {
        super();
        try {
            data = new JSONObject(json);
        } catch(JSONException e) {
            logger.error(e, "Text '%s' wasn't a valid JSON object", json);
            throw new RuntimeException(e);
        }
        if(!data.has("errorCode")) {
            logger.error("WebServiceException JSON '%s' does not have 'errorCode' field", json);
            throw new RuntimeException("Invalid WebServiceException JSON object");
        }
    }
    
    /**
     * This 'hack' exists for legacy code.  New code should create the entire WebServiceException payload as JSON.
     * @param errorCode the CLM error code
     */
    @Deprecated
    public WebServiceException(int errorCode) {
        // Create a fake WebServiceException JSON object
        String json = "{errorCode:"+errorCode+"}";
        try {
            data = new JSONObject(json);
        } catch(JSONException e) {
            // Should never get here
            logger.error(e, "Unexpected error -- should not get here -- error parsing JSON object '%s'", json);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Get the data (corresponds to the contained JSONObject).  Usually just easiest to use {@link #toJSON()} instead.
     */
    public Object get(String key) {
        return data.opt(key);
    }
    
    /**
     * Get the data associated with the key as a String.  See {@link #get(String)}
     */
    public String getString(String key) {
        return data.optString(key,null);
    }
    
    /**
     * Get the data associated with the key as an int.  See {@link #get(String)}
     */
    public int getInt(String key) {
        return data.optInt(key,-1);
    }
    
    public boolean containsKey(String key) {
        return data.has(key);
    }
    
    public String getAdminContact() {
        return getString("adminContact");
    }
    
    public int getCode() {
        try {
            return data.getInt("errorCode");
        } catch(JSONException e) {
            // Should never get here
            logger.error(e, "Unexpected error -- should not get here -- error getting 'errorCode' from WebServiceException");
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Get the raw JSON associated with the exception
     */
    public String toJSON() {
        return data.toString();
    }
    
    public String getDescription() {
        return getDescriptionForCode(getCode());
    }
    
    public static String getDescriptionForCode(int code) {
        if(codeToDescription.containsKey(code)) {
            return codeToDescription.get(code);
        } else {
            return "unknown (0x"+Integer.toString(code,16)+")";
        }
    }

    @Override
    public String getMessage() {
        return "WebServiceException: 0x"+Integer.toString(getCode(),16)+"/"+getDescription();
    }
}
