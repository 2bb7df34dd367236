/*
 * Describes a SCEP enrollment payload whose request settings sit in a nested payloadContent
 * dictionary, which init(String, ...) stores under PayloadContent in contents. Every accessor keys
 * that nested dictionary by Keys.toString(), so KeyUsage and KeyType are written as "Key Usage"
 * and "Key Type" and the rest by constant name. Optional arguments select defaults: a null subject
 * gives CN=Test, a negative key size gives 2048, a negative key usage gives 0x05, and a null
 * challenge writes no Challenge entry. Retries and RetryDelay are read with fallbacks of 3 and 10
 * when absent.
 */
package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictArray;
import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.mobileconfig.SubjectNameArray;

public class SCEPPayload extends Payload
{
    /**
     * toString supplies the stored key; use it rather than name() for any new access, or the
     * spaced keys will not match.
     */
    public enum Keys
    {
        PayloadContent,
        URL,
        Name,
        Subject,
        Challenge,
        Keysize,
		KeyUsage("Key Usage"),
		KeyType("Key Type"),
        Retries,
        RetryDelay;

    	private String val;

    	Keys()
    	{
    		this.val = this.name();
    	}

    	Keys(String val)
    	{
    		this.val = val;
    	}

    	@Override
		public String toString()
    	{
    		return this.val;
    	}
    }
    
    public static final int defaultKeySize = 2048;
    public static final int defaultKeyUsage = 0x05;
    public static final String defaultSubject = "CN=Test";
    public static final String type = "com.apple.security.scep";
    public static final String defaultID = "com.lanretro.payloads.scep";

    public final static String defaultDisplayName = "Device Identity Enrollment";

    /**
     * Nested request dictionary; init(DictObject) replaces it with the incoming PayloadContent,
     * and init(String, ...) attaches it to contents.
     */
    protected DictObject payloadContent = new DictObject();
    protected String keyType = "RSA";

    public static final int defaultRetries = 3;
    public static final int defaultRetryDelay = 10;
    
    
    /**
     * Sets no type, ID or display name and leaves payloadContent empty, so only init(DictObject)
     * gives it content.
     */
    public SCEPPayload()
    {
    }

    public SCEPPayload(String URL, String caName)
    {
        super(type, defaultID, defaultDisplayName);
        // Passing -1 for key size and key usage makes init select 2048 and 0x05.
        init(URL, caName, null, null, -1, -1);
    }

    public SCEPPayload(String URL, String caName, String subject, String challenge, int keysize, int keyUsage)
    {
        super(type, defaultID, defaultDisplayName);
        init(URL, caName, subject, challenge, keysize, keyUsage);
    }

    public Object remove(Keys key)
    {
        return payloadContent.remove(key.toString());
    }
    
    public void put(Keys key, Object value)
    {
        payloadContent.put(key.toString(), value);
    }
    
    public Object get(Keys key)
    {
        return payloadContent.get(key.toString());
    }
    
    public boolean containsKey(Keys key)
    {
        return payloadContent.containsKey(key.toString());
    }
    
    public String getString(Keys key)
    {
        return payloadContent.getString(key.toString());
    }

    public int getInt(Keys key)
    {
        return payloadContent.getInt(key.toString());
    }

    public DictArray getArray(Keys key)
    {
        return payloadContent.getArray(key.toString());
    }


    @Override
    public void init(DictObject inObj)
    {
        // Only the nested dictionary is taken from inObj; contents is not touched here.
        payloadContent = inObj.getDict("PayloadContent");
    }

    public void init(String URL, String caName, String subject, String challenge, int keysize, int keyUsage)
    {
        put(Keys.URL, URL);
        put(Keys.Name, caName);
        if (subject == null)
        {
            subject = defaultSubject;
        }
        put(Keys.Subject, new SubjectNameArray(subject));
        if (challenge != null)
        {
            put(Keys.Challenge, challenge);
        }
        if (keysize < 0)
        {
            keysize = defaultKeySize;
        }
        put(Keys.Keysize, keysize);
        if (keyUsage < 0)
        {
            keyUsage = defaultKeyUsage;
        }
        put(Keys.KeyUsage, keyUsage);
        put(Keys.KeyType, keyType);

        // Runs last so the attached dictionary already holds every entry written above.
        contents.put("PayloadContent", payloadContent);
    }

    public String getURL()
    {
        return getString(Keys.URL);
    }

    public String getCAInstance()
    {
        return getString(Keys.Name);
    }

    public String getSubject()
    {
        return getArray(Keys.Subject).toDN();
    }

    public int getKeySize()
    {
        return getInt(Keys.Keysize);
    }

    public int getKeyUsage()
    {
        return getInt(Keys.KeyUsage);
    }

    public String getKeyType()
    {
        return getString(Keys.KeyType);
    }

    /**
     * An absent Retries returns defaultRetries (3) without reading the key; a stored 0 is returned
     * as 0.
     */
    public int getRetries()
    {
        if (!containsKey(Keys.Retries))
        {
            return defaultRetries;
        }
        return getInt(Keys.Retries);
    }

    public int getRetryDelay()
    {
        if (!containsKey(Keys.RetryDelay))
        {
            return defaultRetryDelay;
        }
        return getInt(Keys.RetryDelay);
    }
    
    public void setSubject(String s)
    {
        put(Keys.Subject, new SubjectNameArray(s));
    }

    /**
     * Null removes the entry instead of storing null, matching init, which writes no Challenge for
     * a null argument.
     */
    public void setChallenge(String s)
    {
        if (s == null)
        {
            remove(Keys.Challenge);
        }
        else
        {
            put(Keys.Challenge, s);
        }
    }

    public void setRetries(int v)
    {
        put(Keys.Retries, v);
    }

    public void setRetryDelay(int v)
    {
        put(Keys.RetryDelay, v);
    }

    public String getChallenge()
    {
        return getString(Keys.Challenge);
    }
}
