// Stand-in for Fast Android Networking's JSONArrayRequestListener (com.androidnetworking, not served by any
// registry): receives, on the main thread, the answer's body as a JSON array, or the failure.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import org.json.JSONArray;

public interface JSONArrayRequestListener {

    void onResponse(JSONArray response);

    void onError(ANError anError);
}
