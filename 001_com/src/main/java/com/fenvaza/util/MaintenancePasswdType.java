/*
 * Purposes a maintenance password can be issued for. Each one carries an optional required
 * authorization function and a flag saying whether it permits web site login. A null purpose
 * stands for ALL: parse maps "ALL" or an empty string to null, getNoneNullType maps null back to
 * ALL, and isTargetPurpose treats an ALL or null argument as matching any purpose.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.authorization.AuthorizationFunction;

import java.util.ArrayList;

public enum MaintenancePasswdType {
    RELAY_LOGIN(AuthorizationFunction.UseEmailRelay, false),
    MAINTENANCE(null, true),
    API(null, false),
    ALL(null, true),
    SubAccountsManagement(null, true),
    SubAccountsAddManagement(null, true),

    /**
     * The allowed to view the sub-accounts listing
     */
    SubAccountsView(null, true),

    /**
     * Allowed to generate various reports
     */
    ObtainUsageReport(null, true);

    /**
     * Null for every constant except RELAY_LOGIN.
     */
    private AuthorizationFunction requiredAuth;

    private boolean canLogInWebSite;

    MaintenancePasswdType(AuthorizationFunction requiredAuth, boolean canLogInWebSite) {
        this.requiredAuth = requiredAuth;
        this.canLogInWebSite = canLogInWebSite;
    }

    public AuthorizationFunction getRequiredAuth() {
        return requiredAuth;
    }

    public boolean isCanLogInWebSite() {
        return canLogInWebSite;
    }

    /**
     * True when mpt is this same purpose, or is ALL or null. For example,
     * MAINTENANCE.isTargetPurpose(null) is true and MAINTENANCE.isTargetPurpose(API) is false.
     */
    public boolean isTargetPurpose(MaintenancePasswdType mpt) {
        return this.equals(mpt) || getNoneNullType(mpt).equals(ALL);
    }

    /**
     * "all" in any letter case gives null. Any other non-empty string must match a constant name
     * exactly, case included, or valueOf throws IllegalArgumentException.
     */
    public static MaintenancePasswdType parse(String purpose) {
        return "ALL".equalsIgnoreCase(purpose) || StringUtil.getInstance().isEmpty(purpose) ? null : MaintenancePasswdType.valueOf(purpose);
    }

    public static MaintenancePasswdType getNoneNullType(MaintenancePasswdType purpose) {
        return purpose == null ? ALL : purpose;
    }

    /** Get allowed login by web site */
    public static MaintenancePasswdType[] getCanLogInWebSiteTypes() {
        // Keeps the declaration order of the constants. With the constants declared here, six
        // qualify, and RELAY_LOGIN and API are left out.
        ArrayList<MaintenancePasswdType> al = new ArrayList<MaintenancePasswdType>();
        for (MaintenancePasswdType m : MaintenancePasswdType.values()) {
            if (m.isCanLogInWebSite()) {
                al.add(m);
            }
        }

        return al.toArray(new MaintenancePasswdType[al.size()]);
    }
}
