/*
 * Stand-in for the Places SDK's PlacesClient (see Places): fetchPlace asks the web API's place
 * details for the requested fields and answers a Task, completed with the place or with an
 * ApiException carrying the API's status.
 */
package com.google.android.libraries.places.api.net;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This is a concrete class built straight from the key, whereas the SDK's PlacesClient is an
 * interface that apps get from Places.createClient.
 */
public final class PlacesClient {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private final String apiKey;

    public PlacesClient(String apiKey) {
        this.apiKey = apiKey;
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        TaskCompletionSource<FetchPlaceResponse> result = new TaskCompletionSource<>();
        StringBuilder fields = new StringBuilder();
        for (Place.Field field : request.placeFields) {
            if (fields.length() > 0) fields.append(',');
            fields.append(field.apiName);
        }
        HttpUrl.Builder url = HttpUrl.get(System.getProperty("google.api.base", "https://maps.googleapis.com/maps/api")
                        + "/place/details/json").newBuilder()
                .addQueryParameter("place_id", request.placeId)
                .addQueryParameter("fields", fields.toString())
                .addQueryParameter("language", Locale.getDefault().getLanguage())
                .addQueryParameter("key", apiKey);
        if (request.sessionToken != null) {
            url.addQueryParameter("sessiontoken", request.sessionToken.toString());
        }
        HTTP.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                result.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    JSONObject body = new JSONObject(response.body().string());
                    String status = body.optString("status");
                    if (!"OK".equals(status)) {
                        // Every non-OK status becomes CommonStatusCodes.ERROR, with the status
                        // text in the message. The SDK instead reports such failures with their
                        // own PlacesStatusCodes values.
                        result.setException(new ApiException(new Status(CommonStatusCodes.ERROR,
                                status + " " + body.optString("error_message"))));
                        return;
                    }
                    result.setResult(new FetchPlaceResponse(parse(body.getJSONObject("result"))));
                } catch (JSONException e) {
                    result.setException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage())));
                } finally {
                    response.close();
                }
            }
        });
        return result.getTask();
    }

    private static Place parse(JSONObject json) {
        List<Place.Type> types = null;
        JSONArray typesJson = json.optJSONArray("types");
        if (typesJson != null) {
            types = new ArrayList<>();
            for (int i = 0; i < typesJson.length(); i++) {
                String type = typesJson.optString(i).toUpperCase(Locale.ROOT);
                // Only point_of_interest keeps its own value. Every other type, such as
                // restaurant, becomes OTHER, unlike the SDK, whose Place.Type names many more.
                types.add(type.equals(Place.Type.POINT_OF_INTEREST.name()) ? Place.Type.POINT_OF_INTEREST : Place.Type.OTHER);
            }
        }
        LatLng latLng = null;
        JSONObject geometry = json.optJSONObject("geometry");
        JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
        if (location != null) {
            latLng = new LatLng(location.optDouble("lat"), location.optDouble("lng"));
        }
        return new Place(json.optString("place_id", null), json.optString("name", null), types, latLng,
                json.optString("formatted_address", null));
    }
}
