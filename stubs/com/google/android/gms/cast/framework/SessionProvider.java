/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. Sessions on non-Cast devices; the stand-in has none.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
