/*
 * Builds a home-screen web clip payload whose URL, Label, IsRemovable and optional Icon are stored
 * directly in contents. The constructors set the type, the default ID and a description naming the
 * label, then fill the fields through init; reading a dictionary through init(DictObject) stores
 * nothing.
 */
package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;

public class WebClipPayload extends Payload
{
    public static final String type = "com.apple.webClip.managed";
    public static final String defaultID = "com.lanretro.payloads.webclip";

    public WebClipPayload()
    {
        super();
    }

    /**
     * The description embeds the label: for example, label "Mail" gives "Adds the 'Mail' home
     * screen icon."
     */
    public WebClipPayload(String label, String URL, boolean removable, byte[] iconData)
    {
        super(type, defaultID, "Adds the '" + label + "' home screen icon.");
        init(label, URL, removable, iconData);
    }

    /**
     * Same as the four-argument form with removable set to true.
     */
    public WebClipPayload(String label, String URL, byte[] iconData)
    {
        super(type, defaultID, "Adds the '" + label + "' home screen icon.");
        init(label, URL, true, iconData);
    }

    /**
     * A null iconData writes no Icon entry and leaves any earlier one in place; setIcon(null) is
     * the way to remove it.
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

    public void setURL(String url)
    {
        contents.put("URL", url);
    }

    public void setLabel(String label)
    {
        contents.put("Label", label);
    }

    public String getURL()
    {
        return contents.getString("URL");
    }

    public String getLabel()
    {
        return contents.getString("Label");
    }

    public byte[] getIcon()
    {
        return (byte[])contents.get("Icon");
    }

    public void setIcon(byte[] iconData)
    {
        if (iconData == null)
        {
            contents.remove("Icon");
        }
        else
        {
            contents.put("Icon", iconData);
        }
    }

    @Override
    public void init(DictObject inObj)
    {
    	return;
    }
}
