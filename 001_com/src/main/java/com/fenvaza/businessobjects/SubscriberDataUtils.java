/*
 * Helpers for custom attributes stored on SubscriberData as one JSON object string. They parse it
 * into a map, update single keys and write it back, and they treat empty input and "{}" as having
 * no attributes. getDisplayValue builds a label for a SubscriberDataType, first from Struts
 * message resources and otherwise from formatted values.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.CaseInsensitiveMap;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.struts.util.MessageResources;

public class SubscriberDataUtils {

    public static final String INTERNAL_CUSTOM_ATTR = "quavibex-internal-";

    /**
     * some custom attributes can be configured as required
     */
    public static boolean isCustomAttrRequired(String customAttrsKey) {
        // The global flag makes every key required; otherwise each key can be switched on alone
        // through "…required.<key>".
        if (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.subscriber-data.custom.attrs.required", false)) {
            return true;
        } else {
            return PCNGConfig.getInstance().getConfigAsBoolean("quavibex.subscriber-data.custom.attrs.required." + customAttrsKey, false);
        }
    }


    public static Map<String, String> getParsedCustomAttrs(SubscriberData sd) {
        return getParsedCustomAttrs(sd.getCustomAttrs());
    }

    public static Map<String, String> getParsedCustomAttrs(String customAttrs) {
        JSONObject m = getParsedCustomAttrs2(customAttrs);
        return new CaseInsensitiveMap(m);
    }

    public static JSONObject getParsedCustomAttrs2(String customAttrs) {
        // Null or empty input gives an empty JSONObject, so callers always get a map; non-empty
        // text goes straight to JSONObject.fromObject.
        if (StringUtil.getInstance().isEmpty(customAttrs)) {
            return new JSONObject();
        }
        return JSONObject.fromObject(customAttrs);
    }


    public static String toCustomAttrsString(Map<String, String> m) {
        // An empty map is stored as null rather than "{}", the same outcome
        // normalizeCustomAttrValue gives for "{}".
        if (m == null || m.size() == 0) {
            return null;
        }
        JSONObject j = new JSONObject();
        j.putAll(m);
        return j.toString();
    }

    public static String toCustomAttrsString(String k, String v) {
        JSONObject j = new JSONObject();
        j.put(k, v);
        return j.toString();
    }


    /**
     * This is read-modify-write of the whole string: it parses everything, replaces one key and
     * serializes again. A value of " {} " trims to "{}" and is put as null.
     */
    public static void updateCustomAttrs(SubscriberData sd, String k, String v) {
        Map<String, String> m = getParsedCustomAttrs(sd);
        m.put(k, normalizeCustomAttrValue(v));
        sd.setCustomAttrs(toCustomAttrsString(m));
    }

    public static String normalizeCustomAttrValue(String v) {
        if (v != null) {
            v = v.trim();
        }
        // Only an exact "{}" after trimming counts as empty; "{ }" is returned unchanged.
        if ("{}".equals(v)) {
            return null;
        } else {
            return v;
        }
    }
    public static boolean equals(String customAttrs1, String customAttrs2) {
        // null and "{}" both normalize to null before the comparison; the JSON is not parsed here.
        customAttrs1 = normalizeCustomAttrValue(customAttrs1);
        customAttrs2 = normalizeCustomAttrValue(customAttrs2);
        return StringUtil.getInstance().equals(customAttrs1, customAttrs2);
    }

    public static Collection<String> toValues(Collection<SubscriberData> sdd) {
        ArrayList<String> al = new ArrayList<String>();
        for (SubscriberData sd : sdd) {
            // Input order and duplicates are kept, and null data values are added as they are.
            al.add(sd.getDataValue());
        }
        return al;
    }



    public static String getDisplayValue(SubscriberDataType sdt, MessageResources messageResources) {
        String displayKey = "subscriber.data.display.name." + sdt;
        String displayVal = null;
        if (messageResources != null) {
            displayVal = messageResources.getMessage(displayKey);
        }
        // A custom type with no message of its own, or whose lookup returns the key itself, is
        // labelled from its base type plus " - " and the formatted custom part.
        if (sdt.isCustomDataType()) {
            if (displayVal == null || displayKey.equals(displayVal)) {
                if (messageResources != null) {
                    displayVal = messageResources.getMessage("subscriber.data.display.name." + sdt.getBaseType());
                } else {
                    displayVal = formatDisplayString(sdt.getBaseType().toString(), false);
                }
                displayVal += " - " + getCustomSubAccountsDisplayValue(sdt);
            }
        } else {
            if (displayVal == null) {
                // Without a message, a static value is formatted directly: "email-server" becomes
                // "Email-Server".
                displayVal = formatDisplayString(sdt.toString(), false);
            }
        }
        return displayVal;
    }

    public static String getCustomSubAccountsDisplayValue(SubscriberDataType sdt) {
        if (sdt.isCustomDataType()) {
            // A configured "Custom.SubscriberDataType.<value>" entry serves as the label unless it
            // is empty or reads as true or false.
            String configuredVal = PCNGConfig.getInstance().getConfig("Custom.SubscriberDataType." + sdt);
            if (!StringUtil.getInstance().isEmpty(configuredVal)) {
                if (!PCNGUtil.isTrueString(configuredVal)) {
                    // A true or false configured value is not a display value; fall back to the formatted data value
                    if (!PCNGUtil.isFalseString(configuredVal)) {
                        return configuredVal;
                    }
                }
            }
            String cust = sdt.getCustomDataValue();
            // With extra spacing, "sub-accounts.one-audio-encryption-on" gives a custom part of
            // "one-audio-encryption-on", formatted as "One - Audio - Encryption - On".
            return formatDisplayString(cust, true);
        } else {
            return null;
        }
    }

    private static String formatDisplayString(String s, boolean extraSpacing) {
        // s must be non-null and non-empty, since the first character is taken with substring(0,
        // 1).
        s = s.substring(0, 1).toUpperCase() + s.substring(1);
        // Insert a space between a lowercase and an uppercase letter
        s = s.replaceAll("([a-z])([A-Z])", "$1 $2").trim();
        // Each dash followed by a lowercase letter or digit is rewritten: the character after it
        // is upper-cased, and the dash becomes " - " when extraSpacing is set. Digits are left as
        // they are.
        Pattern p = Pattern.compile("-([a-z0-9])");
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (m.find(start)) {
            sb.append(s.substring(start, m.start()));
            if (extraSpacing) {
                sb.append(" - ");
            } else {
                sb.append("-");
            }
            sb.append(m.group(1).toUpperCase());
            start = m.end();
        }
        // The text after the last match is appended, so a string with no matching dash is returned
        // with only its first letter capitalized.
        sb.append(s.substring(start));
        return sb.toString();
    }
}
