// Stand-in for Fast Android Networking's JSONObjectRequestListener (com.androidnetworking, not served by
// any registry): receives, on the main thread, the answer's body as a JSON object, or the failure.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import org.json.JSONObject;

public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
