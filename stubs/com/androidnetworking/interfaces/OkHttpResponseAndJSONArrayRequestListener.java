// Stand-in for Fast Android Networking's OkHttpResponseAndJSONArrayRequestListener (com.androidnetworking,
// not served by any registry): receives, on the main thread, the OkHttp answer and its body as a JSON array
// (null for an empty body), or the failure.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import okhttp3.Response;
import org.json.JSONArray;

public interface OkHttpResponseAndJSONArrayRequestListener {

    void onResponse(Response okHttpResponse, JSONArray response);

    void onError(ANError anError);
}
