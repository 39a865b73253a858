/*
 * Reads two config flags that govern custom subscriber data types. The "create" flag, when
 * non-empty, decides both questions. Otherwise the "allowed" flag is used, and otherwise the
 * caller's default.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;

public class SubscriberDataTypeUtils {

    private static String getAllowCreateCustomSubscriberDataType() {
        return PCNGConfig.getInstance().getConfig("quavibex.custom.subscriber.data.type.create");
    }

    public static boolean isAllowCreateCustomSubscriberDataType() {
        return PCNGUtil.isTrue(getAllowCreateCustomSubscriberDataType());
    }

    /**
     * With "create" unset and "allowed" set to "false", this returns false even when defaultVal is
     * true.
     */
    public static boolean isAllowCustomSubscriberDataType(boolean defaultVal) {
        String s = getAllowCreateCustomSubscriberDataType();
        if (!StringUtil.getInstance().isEmpty(s)) {
            return PCNGUtil.isTrue(s);
        }
        s = PCNGConfig.getInstance().getConfig("quavibex.custom.subscriber.data.type.allowed");
        if (!StringUtil.getInstance().isEmpty(s)) {
            return PCNGUtil.isTrue(s);
        }
        return defaultVal;
    }
}
