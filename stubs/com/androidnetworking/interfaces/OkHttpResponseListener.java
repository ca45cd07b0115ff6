// Stand-in for Fast Android Networking's OkHttpResponseListener (com.androidnetworking, not served by any
// registry): receives, on the main thread, the OkHttp answer itself, whatever its status, or the failure.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import okhttp3.Response;

public interface OkHttpResponseListener {

    void onResponse(Response response);

    void onError(ANError anError);
}
