/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. A Cast device (a TV).
 */
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    /**
     * The Cast SDK has no public constructor taking a name; its devices come from a route's extras
     * through CastDevice.getFromBundle.
     */
    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
