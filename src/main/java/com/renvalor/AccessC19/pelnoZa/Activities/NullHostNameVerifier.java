/*
 * Hostname verifier that logs each hostname it checks and then returns the platform default
 * HttpsURLConnection verifier's result unchanged.
 */
package com.renvalor.AccessC19.pelnoZa.Activities;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {

    /**
     * Read once at class initialisation, so verdicts come from whichever default was installed at
     * that moment.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        Log.i("RestUtilImpl", "Verifying certificate for " + hostname);
        return PLATFORM_VERIFIER.verify(hostname, session);
    }

}
