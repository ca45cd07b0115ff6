// Stand-in for Fast Android Networking's ANRequest (com.androidnetworking, not served by any registry):
// the GET/POST/PUT/DELETE request builders and the getAs… calls, run over OkHttp. The call runs off the main
// thread (OkHttp enqueue); the listener is answered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Only JSON and OkHttp-response getAs… calls exist here. The library's ANRequest also offers
 * others, such as getAsString, and lets a request be cancelled by its tag. Here the tag only
 * reaches the OkHttp Request, and nothing cancels by it.
 */
public class ANRequest {

    private static final String CONNECTION_ERROR = "connectionError";
    private static final String RESPONSE_ERROR = "responseFromServerError";
    private static final String PARSE_ERROR = "parseError";

    /**
     * One default OkHttpClient serves every request, and nothing can replace it. In the library,
     * AndroidNetworking.initialize can install a custom client.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Null when the URL could not be read; every getAs… call then answers onError. */
    private final Request request;
    private final String url;

    private ANRequest(Request request, String url) {
        this.request = request;
        this.url = url;
    }

    private static Request toRequest(HttpUrl url, String method, Headers headers, Object tag, RequestBody body) {
        if (url == null) return null;
        return new Request.Builder().url(url).method(method, body).headers(headers).tag(tag).build();
    }

    public static class GetRequestBuilder {
        private final String url;
        private final HttpUrl.Builder urlBuilder;
        private final Headers.Builder headers = new Headers.Builder();
        private Object tag;

        public GetRequestBuilder(String url) {
            this.url = url;
            HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
            this.urlBuilder = parsed == null ? null : parsed.newBuilder();
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public GetRequestBuilder addHeaders(String name, String value) {
            headers.add(name, value);
            return this;
        }

        /** The value is URL-encoded into the query; a null value leaves the name alone. */
        public GetRequestBuilder addQueryParameter(String name, String value) {
            if (urlBuilder != null) urlBuilder.addQueryParameter(name, value);
            return this;
        }

        public ANRequest build() {
            HttpUrl built = urlBuilder == null ? null : urlBuilder.build();
            return new ANRequest(toRequest(built, "GET", headers.build(), tag, null), url);
        }
    }

    public static class PostRequestBuilder {
        private final String method;
        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private final FormBody.Builder form = new FormBody.Builder();
        private Object tag;
        private String contentType;
        private JSONObject jsonBody;

        public PostRequestBuilder(String url) {
            this("POST", url);
        }

        PostRequestBuilder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public PostRequestBuilder addHeaders(String name, String value) {
            headers.add(name, value);
            return this;
        }

        /** The media type of a JSON body; form parameters always go as application/x-www-form-urlencoded. */
        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** A form field (URL-encoded); a null value is left out. */
        public PostRequestBuilder addBodyParameter(String name, String value) {
            if (value != null) form.add(name, value);
            return this;
        }

        public PostRequestBuilder addUrlEncodeFormBodyParameter(String name, String value) {
            return addBodyParameter(name, value);
        }

        /** The body sent instead of the form fields. */
        public PostRequestBuilder addJSONObjectBody(JSONObject body) {
            this.jsonBody = body;
            return this;
        }

        public ANRequest build() {
            RequestBody body;
            if (jsonBody != null) {
                MediaType type = contentType == null ? null : MediaType.parse(contentType);
                if (type == null) type = MediaType.parse("application/json; charset=utf-8");
                body = RequestBody.create(jsonBody.toString(), type);
            } else {
                body = form.build();
            }
            HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
            return new ANRequest(toRequest(parsed, method, headers.build(), tag, body), url);
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder {
        public PutRequestBuilder(String url) {
            super("PUT", url);
        }
    }

    public static class DeleteRequestBuilder extends PostRequestBuilder {
        public DeleteRequestBuilder(String url) {
            super("DELETE", url);
        }
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        fetch(false, body -> new JSONObject(body),
            (response, parsed) -> listener.onResponse((JSONObject) parsed), listener::onError);
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        fetch(false, body -> new JSONArray(body),
            (response, parsed) -> listener.onResponse((JSONArray) parsed), listener::onError);
    }

    /** Every HTTP answer goes to onResponse, whatever its status; only a failed call goes to onError. */
    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        fetch(true, null, (response, parsed) -> listener.onResponse(response), listener::onError);
    }

    public void getAsOkHttpResponseAndJSONArray(final OkHttpResponseAndJSONArrayRequestListener listener) {
        fetch(false, body -> body.trim().isEmpty() ? null : new JSONArray(body),
            (response, parsed) -> listener.onResponse(response, (JSONArray) parsed), listener::onError);
    }

    public void getAsOkHttpResponseAndJSONObject(final OkHttpResponseAndJSONObjectRequestListener listener) {
        fetch(false, body -> body.trim().isEmpty() ? null : new JSONObject(body),
            (response, parsed) -> listener.onResponse(response, (JSONObject) parsed), listener::onError);
    }

    private interface Parser {
        Object parse(String body) throws JSONException;
    }

    private interface Success {
        void accept(Response response, Object parsed);
    }

    private interface Failure {
        void accept(ANError error);
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Enqueues the call. A failed call, a non-2xx status (unless anyStatus) and a body the parser
     * rejects go to failure; otherwise success gets the answer (its body kept readable) and the
     * parsed body.
     */
    private void fetch(final boolean anyStatus, final Parser parser, final Success success, final Failure failure) {
        if (request == null) {
            final ANError error = new ANError("Invalid URL: " + url, 0, null, CONNECTION_ERROR, null);
            onMain(() -> failure.accept(error));
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final ANError error = new ANError(String.valueOf(e), 0, null, CONNECTION_ERROR, e);
                onMain(() -> failure.accept(error));
            }

            @Override
            public void onResponse(Call call, Response raw) {
                final Response response;
                final String body;
                try (ResponseBody rawBody = raw.body()) {
                    MediaType type = rawBody == null ? null : rawBody.contentType();
                    byte[] bytes = rawBody == null ? new byte[0] : rawBody.bytes();
                    Charset charset = type == null ? StandardCharsets.UTF_8 : type.charset(StandardCharsets.UTF_8);
                    body = new String(bytes, charset);
                    response = raw.newBuilder().body(ResponseBody.create(bytes, type)).build();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                final int code = response.code();
                if (!anyStatus && !response.isSuccessful()) {
                    final ANError error = new ANError("HTTP " + code, code, body, RESPONSE_ERROR, null);
                    onMain(() -> failure.accept(error));
                    return;
                }
                Object parsed = null;
                if (parser != null) {
                    try {
                        parsed = parser.parse(body);
                    } catch (JSONException e) {
                        final ANError error = new ANError(e.getMessage(), code, body, PARSE_ERROR, e);
                        onMain(() -> failure.accept(error));
                        return;
                    }
                }
                final Object result = parsed;
                onMain(() -> success.accept(response, result));
            }
        });
    }
}
