/*
 * A JPA entity keeping a subscriber's id together with two free-text sign-up answers, with the
 * column length of each answer set on its getter.
 */
package com.fenvaza.businessobjects;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class UserSignUpData extends AbstractBO {
    private static final long serialVersionUID = 9172534754510663599L;
    
    private long subscriberId;
    /**
     * Capitalised field name; the setter assigns it without "this." because the parameter name
     * differs in case.
     */
    private String HowYouFoundUs;
    private String intendedUse;

    public long getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(long subscriberId) {
        this.subscriberId = subscriberId;
    }

    /**
     * Limits this answer's column to 1000 characters, and the intended-use answer to 10000.
     */
    @Column(length = 1000)
    public String getHowYouFoundUs() {
        return HowYouFoundUs;
    }

    public void setHowYouFoundUs(String howYouFoundUs) {
        HowYouFoundUs = howYouFoundUs;
    }

    @Column(length = 10000)
    public String getIntendedUse() {
        return intendedUse;
    }

    public void setIntendedUse(String intendedUse) {
        this.intendedUse = intendedUse;
    }

}
