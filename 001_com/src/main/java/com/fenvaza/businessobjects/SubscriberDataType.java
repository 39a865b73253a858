/*
 * Enum-like set of string keys that classify subscriber data. Each constant built during class
 * initialization adds itself to a registry list. The static block then derives the sub-accounts
 * lists and freezes the registry, so any instance created later is left out. isCustomDataType
 * relies on that to tell custom types apart. fromString checks the registry, then may create a
 * custom type or ask a pluggable provider. getConfigs layers a custom type's subscriber settings
 * over those of its base type.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.ConfigProvider;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscriberDataType implements Serializable {
    private static final long serialVersionUID = -9091453627717034452L;
    /**
     * This list must be declared above the constants: static fields initialize in text order, and
     * the constructor adds to it, so moving it lower would hit a null list during class
     * initialization.
     */
    private static final List<SubscriberDataType> static_SUBSCRIBER_DATA_TYPES = new ArrayList<SubscriberDataType>();
    /**
     * Static SubscriberDataType to indicate the accumulated list of incoming email servers.
     */
    public static final SubscriberDataType WELL_KNOWN_INCOMING_EMAIL_SERVER = new SubscriberDataType("email-server");
    public static final SubscriberDataType WELL_KNOWN_SPONSORED_EMAIL_DOMAIN = new SubscriberDataType("email-domain");

    public static final SubscriberDataType WELL_KNOWN_REJECTED_EMAIL_SERVER = new SubscriberDataType("rejected-email-server");
    /**
     * The second argument is stored as exclusiveType and only handed back by getExclusiveType;
     * nothing else in this class reads it.
     */
    public static final SubscriberDataType WELL_KNOWN_EMAIL_SERVER_ALLOWED_LIST = new SubscriberDataType("ip-allowed-list", WELL_KNOWN_REJECTED_EMAIL_SERVER);

    public static final SubscriberDataType WELL_KNOWN_REJECTED_SENDER = new SubscriberDataType("rejected-sender");
    public static final SubscriberDataType WELL_KNOWN_PERMITTED_SENDER = new SubscriberDataType("permitted-sender", WELL_KNOWN_REJECTED_SENDER);

    public static final SubscriberDataType WELL_KNOWN_NO_FREE_TRIAL = new SubscriberDataType("no-free-trial");

    public static final SubscriberDataType WELL_KNOW_DUMMY_SELF_ACCOUNT = new SubscriberDataType("dummy-self-account");

    /**
     * This is an indicator to indicate that the subscriber can create new sub accounts and manage them
     * Always starts with this string
     */
    public static final SubscriberDataType WELL_KNOWN_SUB_ACCOUNTS = new SubscriberDataType("sub-accounts");
    public static final SubscriberDataType WELL_KNOWN_SUB_ACCOUNTS_HUMAN_TRANSCRIPTION = new SubscriberDataType("human-transcription-sub-accounts");
    public static final SubscriberDataType WELL_KNOWN_SUB_ACCOUNTS_HIPAA_HUMAN_TRANSCRIPTION = new SubscriberDataType("hipaa-human-transcription-sub-accounts");
    public static final SubscriberDataType WELL_KNOWN_SUB_ACCOUNTS_PLUS = new SubscriberDataType("sub-accounts-plus");
    public static final SubscriberDataType WELL_KNOWN_SUB_ACCOUNTS_FREE_EVAL = new SubscriberDataType("free-eval-sub-accounts");


    public static final SubscriberDataType WELL_KNOWN_TRACKED_KEY_PHRASE = new SubscriberDataType("tracked-key-phrase");

    public static final SubscriberDataType WELL_KNOWN_NO_SYNC_LIST = new SubscriberDataType("no-sync-list", WELL_KNOWN_SUB_ACCOUNTS);

    public static final List<SubscriberDataType> static_PAID_SUB_ACCOUNTS_DATA_TYPES = new ArrayList<SubscriberDataType>();
    public static final List<SubscriberDataType> static_SUB_ACCOUNTS_DATA_TYPES = new ArrayList<SubscriberDataType>();
    static {
        // Only values that begin with "sub-accounts" qualify, so of the constants above just
        // sub-accounts and sub-accounts-plus land in these lists; names that merely contain the
        // phrase, such as free-eval-sub-accounts, do not.
        for (SubscriberDataType sdt : static_SUBSCRIBER_DATA_TYPES) {
            if (sdt.isSubAccountsDataType()) {
                static_SUB_ACCOUNTS_DATA_TYPES.add(sdt);
                if (sdt.isPaidSubAccountsDataType()) {
                    static_PAID_SUB_ACCOUNTS_DATA_TYPES.add(sdt);
                }
            }
        }
        // The flag's declaration below has no initializer, so it is false while the constants are
        // built and keeps this true afterwards; giving it an "= false" initializer would reset it
        // after this block and let later instances join the registry.
        freezeStaticCollection = true;
    }

    /**
     * None-static type should return this type if it is the base type for customized type - for example, if subscriber has sub accounts that use audio encryption, we may express it as:
     * sub-accounts.one-audio-encryption-on   sub-accounts.all-audio-encryption-on   sub-accounts.others-audio-encryption-on
     * sub-accounts.enterprise
     */
    public static final SubscriberDataType CUSTOMABLE_SUBSCRIBER_DATA_TYPE = WELL_KNOWN_SUB_ACCOUNTS;


    /**
     * freeze the static collection to prevent further modification.
     */
    private static boolean freezeStaticCollection;



    /**
     * The returned view is read-only but backed by the registry, which no longer grows once class
     * initialization is complete.
     */
    public static Collection<SubscriberDataType> getStaticTypes() {
        return Collections.unmodifiableList(static_SUBSCRIBER_DATA_TYPES);
    }

    private final String value;

    private final String safeValue;

    private SubscriberDataType exclusiveType;

    private SubscriberDataType(String v) {
        this(v, null);
    }

    /**
     * Registration depends only on the freeze flag, so every instance created after class
     * initialization stays out of the registry and counts as custom.
     */
    private SubscriberDataType(String v, SubscriberDataType exclusiveType) {
        value = v;
        safeValue = PCNGUtil.toSafeTypeName(v);
        this.exclusiveType = exclusiveType;
        if (!freezeStaticCollection) {
            static_SUBSCRIBER_DATA_TYPES.add(this);
        }
    }

    @Override
    public String toString() {
        return value;
    }

    public String toSafeString() {
        return safeValue;
    }

    /**
     * This overload compares the raw value only and is chosen when the argument's static type is
     * String; fromString checks the safe form separately.
     */
    public boolean equals(String s) {
        return value.equals(s);
    }

    public boolean isSubAccountsDataType() {
        return isSubAccountsDataType(value);
    }

    /**
     * This is a prefix test, so "sub-accounts.enterprise" and "sub-accounts-plus" both count, and
     * a null argument throws NullPointerException.
     */
    public static boolean isSubAccountsDataType(String dataTypeString) {
        return dataTypeString.startsWith(WELL_KNOWN_SUB_ACCOUNTS.toString());
    }

    public boolean isPaidSubAccountsDataType() {
        return isSubAccountsDataType() && !toString().startsWith("free-");
    }

    public static SubscriberDataType fromString(String s) {
        if (StringUtil.getInstance().isEmpty(s)) {
            return null;            
        }
        // Creation is allowed only for values with the sub-accounts prefix, so an unknown
        // "sub-accounts.enterprise" becomes a new custom type, while other unknown values go to
        // the provider or yield null.
        return fromString(s, s.startsWith(WELL_KNOWN_SUB_ACCOUNTS.toString()));
    }

    public static SubscriberDataType fromString(String s, boolean create) {
        if (StringUtil.getInstance().isEmpty(s)) {
            return null;
        }
        // The registry is searched first, by raw or safe form, so neither a created type nor a
        // provider type can shadow a constant.
        for (SubscriberDataType sdt : static_SUBSCRIBER_DATA_TYPES) {
            if (sdt.equals(s) || sdt.toSafeString().equals(s)) {
                return sdt;
            }
        }
        if (create) {
            // The new instance is not cached, so each call returns a fresh object; equals and
            // hashCode compare values, so these objects still match each other.
            return new SubscriberDataType(s);
        }
        // The provider is asked only when creation is off. Any exception from obtain is rethrown
        // wrapped in a RuntimeException, and a null collection counts as no match.
        if (moreSubscriberDataTypeProvider != null) {
            Collection<SubscriberDataType> l;
            try {
                l = moreSubscriberDataTypeProvider.obtain();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (l != null) {
                for (SubscriberDataType sdt : l) {
                    if (sdt.equals(s) || sdt.toSafeString().equals(s)) {
                        return sdt;
                    }
                }
            }
        }
        return null;
    }

    public String getSafeString() {
        return safeValue;
    }

    public boolean isCustomDataType() {
        // contains uses equals(Object), which compares values, so an unregistered instance whose
        // value equals a constant's value still counts as static.
        return !static_SUBSCRIBER_DATA_TYPES.contains(this);
    }

    public String getCustomDataValue() {
        if (!isCustomDataType()) {
            throw new RuntimeException("This is a static data type: " + this);
        }
        // For a paid sub-accounts custom type this strips the base value and one separator
        // character: "sub-accounts.enterprise" gives "enterprise". Other custom types give null.
        if (isPaidSubAccountsDataType()) {
            return toString().substring(getBaseType().toString().length() + 1);
        } else {
            return null;
        }
    }

    /**
     * get the base type of a customized type. For example, if subscriber has sub accounts that use audio encryption, we may express it as:
     * sub-accounts.one-audio-encryption-on   sub-accounts.all-audio-encryption-on   sub-accounts.others-audio-encryption-on
     * sub-accounts.enterprise
     * The base types are:
     * sub-accounts
     * 
     *  So if this type has a customized value, then the base type is returned, otherwise, an exception is thrown.
     */
    public SubscriberDataType getBaseType() {
        if (!isCustomDataType()) {
            throw new RuntimeException("This is a static data type: " + this);
        }
        return getBaseTypeSafe();
    }
    /**
     * Registered types are their own base. Every custom type maps to sub-accounts whatever its
     * value, including a type supplied by the provider.
     */
    public SubscriberDataType getBaseTypeSafe() {
        if (!isCustomDataType()) {
            return this;
        }
        return CUSTOMABLE_SUBSCRIBER_DATA_TYPE;
    }

    @Override
    public int hashCode() {
        // The hash is taken from the value so that it agrees with equals(Object); distinct
        // instances with the same value therefore behave as one key in hash-based collections.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SubscriberDataType) {
            return toString().equals(obj.toString());
        }
        // Anything that is not a SubscriberDataType falls through to identity, so equals((Object)
        // "sub-accounts") is false even where equals(String) is true.
        return super.equals(obj);
    }

    /**
     * Returns a tri-state result. TRUE when the global "quavibex.always.show.<value>" flag is set.
     * Otherwise the subscriber's own property of that name, if non-empty, parsed by
     * PCNGUtil.isTrue. Otherwise null, meaning no setting. A global false never forces false; it
     * just falls through.
     */
    public Boolean isAllowedByConfig(SubscriberBO sbo) {
        String configName = "quavibex.always.show." + this.toString();
        if (PCNGConfig.getInstance().getConfigAsBoolean(configName, false)) {
            return true;
        } else if (sbo != null) {
            String specialConfig = sbo.getConfigProperty(configName);
            if (!StringUtil.getInstance().isEmpty(specialConfig)) {
                return PCNGUtil.isTrue(specialConfig);
            }
        }
        return null;
    }

    /**
     * This single static provider is shared by every caller; null means no extra types are looked
     * up.
     */
    private static ObjectObtainer<Collection<SubscriberDataType>> moreSubscriberDataTypeProvider;

    public static void setMoreSubscriberDataTypeProvider(ObjectObtainer<Collection<SubscriberDataType>> moreSubscriberDataTypeProvider) {
        SubscriberDataType.moreSubscriberDataTypeProvider = moreSubscriberDataTypeProvider;
    }

    /**
     * For example, "quavibex.attr.sub-accounts.enterprise.".
     */
    public String getConfigNameStart() {
        return "quavibex.attr." + this + ".";
    }

    /**
     * Strips the type prefix from matching subscriber config names:
     * "quavibex.attr.sub-accounts.enterprise.color" yields "color". A new set is built on each
     * call.
     */
    public Set<String> getSpecificConfigNames(SubscriberBO sbo) {
        HashSet<String> myConfigNames = new HashSet<String>();
        String nameStart = getConfigNameStart();
        for (String s : sbo.getConfigNames()) {
            if (s.startsWith(nameStart)) {
                myConfigNames.add(s.substring(nameStart.length()));
            }
        }
        return myConfigNames;
    }


    /**
     * The provider reads the subscriber's settings under this type's prefix. For custom types it
     * falls back to the base type's settings, with the base provider built lazily and kept. The
     * first getConfigNames result is cached, so later changes to the subscriber's names are not
     * seen through this object.
     */
    public ConfigProvider getConfigs(final SubscriberBO sbo) {
        return new ConfigProvider() {
            private Set<String> myConfigNames = null;
            private ConfigProvider baseTypeConfigProvider = null;

            private ConfigProvider getBaseTypeConfigProvider() {
                if (baseTypeConfigProvider == null) {
                    SubscriberDataType baseType = SubscriberDataType.this.getBaseTypeSafe();
                    // Registered types are their own base, so this check stops such a type from
                    // wrapping itself and recursing forever. For custom types the chain ends after
                    // one level, because sub-accounts has no base of its own.
                    if (baseType != null && !SubscriberDataType.this.equals(baseType)) {
                        baseTypeConfigProvider = baseType.getConfigs(sbo);
                    }
                }
                return baseTypeConfigProvider;
            }

            private String getConfigNameStart() {
                return SubscriberDataType.this.getConfigNameStart();
            }

            @Override
            public String getConfig(String key) {
                // For custom type "sub-accounts.enterprise" and key "color",
                // "quavibex.attr.sub-accounts.enterprise.color" is read first, then
                // "quavibex.attr.sub-accounts.color".
                String s = sbo.getConfig(getConfigNameStart() + key);
                // The fallback applies only when the result is null; any non-null value, even an
                // empty one, stops it.
                if (s == null && SubscriberDataType.this.isCustomDataType()) {
                    ConfigProvider base = getBaseTypeConfigProvider();
                    if (base != null) {
                        s = base.getConfig(key);
                    }
                }
                return s;
            }

            @Override
            public Set<String> getConfigNames() {
                if (myConfigNames == null) {

                    // getSpecificConfigNames returns a new set, so adding the base names here
                    // leaves the subscriber's own name collection untouched.
                    myConfigNames = SubscriberDataType.this.getSpecificConfigNames(sbo);
                    ConfigProvider base = getBaseTypeConfigProvider();
                    if (base != null) {
                        myConfigNames.addAll(base.getConfigNames());
                    }
                }
                return myConfigNames;
            }
        };
    }

    public SubscriberDataType getExclusiveType() {
        return exclusiveType;
    }
}
