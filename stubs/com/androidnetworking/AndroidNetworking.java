// Stand-in for Fast Android Networking's AndroidNetworking (com.androidnetworking, not served by any
// registry): the entry points that start a request builder; the requests run on OkHttp.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * No initialize or cancel here, unlike the library.
 */
public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.PutRequestBuilder put(String url) {
        return new ANRequest.PutRequestBuilder(url);
    }

    public static ANRequest.DeleteRequestBuilder delete(String url) {
        return new ANRequest.DeleteRequestBuilder(url);
    }
}
