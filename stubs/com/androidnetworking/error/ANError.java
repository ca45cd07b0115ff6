// Stand-in for Fast Android Networking's ANError (com.androidnetworking, not served by any registry):
// the failure handed to a listener's onError, with the HTTP status, the answer's body and the kind of
// failure.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    /**
     * errorCode is the HTTP status (0 when no answer came), errorBody the answer's text (null when
     * none), errorDetail the kind: "connectionError", "responseFromServerError" or "parseError".
     */
    public ANError(String message, int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
