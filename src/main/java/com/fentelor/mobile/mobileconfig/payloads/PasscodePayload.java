/*
 * Builds a passcode-policy payload whose settings live in the inherited contents dictionary, keyed
 * by the names of the Keys constants. Each typed getter and setter goes through the put, get,
 * getInt, getBoolean and containsKey helpers, which turn a constant into its name() string, so
 * renaming a constant changes the key written into the profile. The constructor seeds allowSimple
 * and forcePIN. Every numeric limit stays absent until its setter runs, and callers test it with
 * the matching is...Set method before reading it. Reading a dictionary through init(DictObject)
 * leaves contents as it is.
 */
package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;

public class PasscodePayload extends Payload
{
    public static final String type = "com.apple.mobiledevice.passwordpolicy";
    public static final String defaultID = "com.lanretro.payloads.passcode";
    
    @Override
    public void init(DictObject inObj)
    {
    	return;
    }
    
    /**
     * Constant names are the literal dictionary keys, spelled and cased as the profile expects;
     * the helpers below use name(), not toString().
     */
    public enum Keys
    {
        allowSimple,
        forcePIN,
        maxFailedAttempts,
        maxGracePeriod,
        maxInactivity,
        maxPINAgeInDays,
        minComplexChars,
        minLength,
        pinHistory,
        requireAlphanumeric,
    }
  
    public void put(Keys key, Object value)
    {
        contents.put(key.name(), value);
    }
    
    public Object get(Keys key)
    {
        return contents.get(key.name());
    }
    
    public int getInt(Keys key)
    {
        return contents.getInt(key.name());
    }
    
    public String getString(Keys key)
    {
        return contents.getString(key.name());
    }

    public boolean getBoolean(Keys key)
    {
        return contents.getBoolean(key.name());
    }

    public boolean containsKey(Keys key)
    {
        return contents.containsKey(key.name());
    }

    /**
     * After the base init, allowSimple is set to true and forcePIN to false, so
     * isSimplePasscodeAllowed and isPasscodeRequired have stored values on a fresh payload.
     */
    public PasscodePayload()
    {
        init(type, defaultID, null, null);
        put(Keys.allowSimple, true);
        put(Keys.forcePIN, false);
    }

    /**
     * Puts URL, Label and IsRemovable into contents every time; Icon is added only when iconData
     * is non-null, so a null icon leaves any earlier Icon entry in place.
     */
    public void init(String label, String url, boolean removable, byte[] iconData)
    {
        contents.put("URL", url);
        contents.put("Label", label);
        contents.put("IsRemovable", removable);
        if (iconData != null)
        {
            contents.put("Icon", iconData);
        }
    }

    public boolean isSimplePasscodeAllowed()
    {
        return getBoolean(Keys.allowSimple);
    }

    public void setSimplePasscodeAllowed(boolean b)
    {
        put(Keys.allowSimple, b);
    }

    public boolean isPasscodeRequired()
    {
        return getBoolean(Keys.forcePIN);
    }

    public void setPasscodeRequired(boolean b)
    {
        put(Keys.forcePIN, b);
    }

    /**
     * Numeric limits have no default here; check this before calling getMaxFailedAttempts, since
     * only the key's presence tells an unset limit from a stored value.
     */
    public boolean isMaxFailedAttemptsSet()
    {
        return containsKey(Keys.maxFailedAttempts);
    }

    public int getMaxFailedAttempts()
    {
        return getInt(Keys.maxFailedAttempts);
    }

    public void setMaxFailedAttempts(int value)
    {
        put(Keys.maxFailedAttempts, value);
    }

    public void setGracePeriod(int v)
    {
        put(Keys.maxGracePeriod, v);
    }

    public boolean isGracePeriodSet()
    {
        return containsKey(Keys.maxGracePeriod);
    }

    public int getGracePeriod()
    {
        return getInt(Keys.maxGracePeriod);
    }

    public boolean isLockTimeoutSet()
    {
        return containsKey(Keys.maxInactivity);
    }

    public int getLockTimeout()
    {
        return getInt(Keys.maxInactivity);
    }

    public void setLockTimeout(int value)
    {
        put(Keys.maxInactivity, value);
    }

    public void setMaxPasscodeAge(int age)
    {
        put(Keys.maxPINAgeInDays, age);
    }

    public boolean isMaxPasscodeAgeSet()
    {
        return containsKey(Keys.maxPINAgeInDays);
    }

    public int getMaxPasscodeAge()
    {
        return getInt(Keys.maxPINAgeInDays);
    }

    public boolean isMinComplexCharsSet()
    {
        return containsKey(Keys.minComplexChars);
    }

    public int getMinComplexChars()
    {
        return getInt(Keys.minComplexChars);
    }

    public void setMinComplexChars(int value)
    {
        put(Keys.minComplexChars, value);
    }

    public void setMinPasscodeLength(int value)
    {
        put(Keys.minLength, value);
    }

    public boolean isMinPasscodeLengthSet()
    {
        return containsKey(Keys.minLength);
    }

    public int getMinPasscodeLength()
    {
        return getInt(Keys.minLength);
    }

    public boolean isHistorySizeSet()
    {
        return containsKey(Keys.pinHistory);
    }

    public int getHistorySize()
    {
        return getInt(Keys.pinHistory);
    }

    public void setHistorySize(int value)
    {
        put(Keys.pinHistory, value);
    }

    public boolean isLetterRequired()
    {
        return getBoolean(Keys.requireAlphanumeric);
    }

    public void setLetterRequired(boolean value)
    {
        put(Keys.requireAlphanumeric, value);
    }
}
