/*
 * JPA entity that maps a generated lookup string to a target string. It records a creation time,
 * an optional expiry and a usage counter with an optional cap. isInvalidNow combines these rules,
 * but a grace window counted from creation overrides both expiry and the usage cap.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.RandomStringGenerator;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class StoredLookup extends AbstractBO {
    private static final long serialVersionUID = -2529585218803909398L;
    private Date createdAt;
    private Date expiresAt;
    private String lookup;
    private String lookupTarget;
    private int usedCount;
    private int maxUsedCount;

    public StoredLookup() {
    }

    /**
     * Builds the random part first and then appends the suffix, adding a leading dot if it is
     * missing: suffix "pdf" and suffix ".pdf" both end in ".pdf", while a null suffix leaves the
     * bare random string.
     */
    private static String makeLookup(int randomSize, String suffixSuggestion) {
        String lookup = RandomStringGenerator.generate(randomSize);
        if (suffixSuggestion != null) {
            if (!suffixSuggestion.startsWith(".")) {
                suffixSuggestion = "." + suffixSuggestion;
            }
            lookup += suffixSuggestion;
        }
        return lookup;
    }

    public StoredLookup(int randomSize, String lookupTarget,
            String suffixSuggestion) {
        this(lookupTarget, makeLookup(randomSize, suffixSuggestion));
    }

    public StoredLookup(String lookupTarget, String lookup) {
        // Setting createdAt here starts the grace window that isInvalidNow measures from.
        createdAt = new Date();
        this.lookupTarget = lookupTarget;
        this.lookup = lookup;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getLookup() {
        return lookup;
    }

    public void setLookup(String lookup) {
        this.lookup = lookup;
    }

    public String getLookupTarget() {
        return lookupTarget;
    }

    public void setLookupTarget(String lookupTarget) {
        this.lookupTarget = lookupTarget;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public int getMaxUsedCount() {
        return maxUsedCount;
    }

    public void setMaxUsedCount(int maxUsedCount) {
        this.maxUsedCount = maxUsedCount;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * Only increments the in-memory counter and returns this so calls can be chained; the cap is
     * not checked here.
     */
    public StoredLookup useOne() {
        usedCount++;
        return this;
    }

    @Transient
    public boolean isExpired() {
        // A null expiresAt means the lookup never expires; otherwise it is expired only once the
        // expiry time lies strictly in the past.
        return expiresAt != null
                && expiresAt.getTime() < System.currentTimeMillis();
    }

    @Transient
    public boolean isUsedTooManyTimes() {
        // A cap of 0 or less means unlimited use; with a cap of 3 the lookup counts as used up
        // once usedCount reaches 3.
        return maxUsedCount > 0 && usedCount >= maxUsedCount;
    }

    @Transient
    public boolean isInvalidNow() {
        // If this lookup was created recently, consider it valid.
        if (createdAt != null) {
            long age = System.currentTimeMillis() - createdAt.getTime();
            // The minutes value is multiplied by 60000 to get milliseconds; the default of 60
            // gives 3,600,000, so a lookup younger than one hour is valid even if expired or used
            // up. A null createdAt skips this window.
            if (age < PCNGConfig.getInstance().getConfigAsInt(
                    "quavibex.stored.lookup.valid.if.used.within.minutes", 60) * 60000L) {
                return false;
            }
        }
        return isExpired() || isUsedTooManyTimes();
    }

}
