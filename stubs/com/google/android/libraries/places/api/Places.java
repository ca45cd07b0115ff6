/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places), which no registry
 * serves: Places.initialize / createClient. The client asks Google's web API (place details) over
 * HTTP, at the base URL of the system property "google.api.base" (the same setting PlacesService
 * reads), by default https://maps.googleapis.com/maps/api.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static String apiKey;

    private Places() {}

    /**
     * Ignores the context, unlike the SDK, which uses it.
     */
    public static void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(apiKey);
    }
}
