/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. The receiver ids and their media route categories.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {}

    /** The route category of Cast devices that can run that receiver application. */
    public static String categoryForCast(String applicationId) {
        // A null applicationId gives a category ending in "/null" here, whereas the Cast SDK's
        // categoryForCast throws IllegalArgumentException for null.
        return CATEGORY_CAST + "/" + applicationId;
    }
}
