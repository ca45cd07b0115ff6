// Stand-in for Firebase Performance's FirebasePerfUrlConnection (firebase-perf, not served by any
// registry): instrument hands the connection back as it is; no measuring service is rebuilt.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object urlConnection) {
        // Unwrapped here; Firebase wraps HTTP(S) connections to time them.
        return urlConnection;
    }
}
