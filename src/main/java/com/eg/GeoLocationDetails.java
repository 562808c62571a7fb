/*
 * Reads the admin password from the RumPropsManager settings on every call instead of caching it,
 * so it always returns whatever those settings hold at that moment.
 */
package com.eg;

/**
 * Gives the admin credential that UserAuthenticate checks.
 */
public class GeoLocationDetails {

    /**
     * Returns the admin password set by admin_password in rum.properties, or null while it is
     * unset, so that every login fails.
     */
    public static String getCredentials() {
        return RumPropsManager.getProperty("admin_password");
    }
}
