/* Stand-in for Google Play services, compiled with the app (stubs/gms): only the members the app calls. */
package com.google.android.gms.common.api;

/** Names an API a client asks for; the stand-in has only the location API. */
public class Api {
}
