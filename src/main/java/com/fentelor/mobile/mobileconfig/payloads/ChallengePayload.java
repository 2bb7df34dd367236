package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictArray;
import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;

/**
 * Represents a <code>Profile Service</code> challenge payload. This payload instructs the
 * iOS device to send a plist containing certain attributes to the URL you've passed.
 * 
 */
public class ChallengePayload extends Payload {

	public static final String type = "Profile Service";
	public static final String defaultID = "com.lanretro.payloads.challenge";
	public static final String [] defaultAttributes = { "UDID","IMEI","ICCID","VERSION","PRODUCT" };

	/**
	 * Leaves content and attributes empty until one of the init methods fills them.
	 */
	public ChallengePayload() {
		super();
	}

	/**
	 * Instantiates a new <code>Profile Service</code> payload with a URL and challenge string,
	 * using the default attributes.
	 * @param url The URL to POST the data to
	 * @param challenge The challenge
	 */
	public ChallengePayload(String url,String challenge) {
		super(type,defaultID);
		init(url, challenge, null);
	}
	
	public ChallengePayload(String url,String challenge,String[] attributes) {
		super(type,defaultID);
		init(url,challenge,attributes);
	}
	
	/**
	 * These initializers run after the superclass constructor and before the constructor body, so
	 * init(url, challenge, attributes) always starts from new objects.
	 */
	DictArray attributes = new DictArray();
	DictObject content = new DictObject();

	@Override
	public void init (DictObject contents) {
		// Replaces both fields with the parsed dictionaries, so later setChallenge calls edit the
		// parsed content.
		content = contents.getDict("PayloadContent");
		this.attributes = content.getArray("DeviceAttributes");
	}
	
    /**
     * Null attributes mean the defaults, and a null challenge leaves the key out. Each call
     * appends to the existing attributes, so calling it twice duplicates entries.
     */
    public void init(String url,String challenge,String []additionalAttributes) {
        
        content.put("URL",url);
        if (challenge != null) { content.put("Challenge",challenge); }

        // Fill the attributes array, put it in the content dictionary,
        // and then put the content into the payload's contents.
        if (additionalAttributes == null) { additionalAttributes = defaultAttributes; }
        for (String a : additionalAttributes) {
            attributes.add(a);
        }
        
        content.put("DeviceAttributes",attributes);
        contents.put("PayloadContent",content);
    }
    
    public void setChallenge(String challenge) {
    	// Null removes the Challenge key instead of storing null.
    	if (challenge == null) {content.remove("Challenge"); }
    	else { content.put("Challenge",challenge); }
    }
    public String getChallenge() {
    	return content.getString("Challenge");
    }
    public String getURL() {
    	return content.getString("URL");
    }

}
