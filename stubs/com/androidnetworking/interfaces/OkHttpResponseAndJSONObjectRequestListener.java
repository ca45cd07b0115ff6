// Stand-in for Fast Android Networking's OkHttpResponseAndJSONObjectRequestListener (com.androidnetworking,
// not served by any registry): receives, on the main thread, the OkHttp answer and its body as a JSON
// object (null for an empty body), or the failure.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import okhttp3.Response;
import org.json.JSONObject;

public interface OkHttpResponseAndJSONObjectRequestListener {

    void onResponse(Response okHttpResponse, JSONObject response);

    void onError(ANError anError);
}
