/*
 * Stand-in for the Places SDK's AutocompleteSessionToken (see Places): a search session's token.
 */
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {

    private final String token;

    /**
     * No newInstance here, unlike the SDK, so no token can be made.
     */
    private AutocompleteSessionToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
