package api;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends the checkout's event log to the payment gateway's analytics
 */
public class AnalyticsSender {

    public void send(Context context, String stage, HashMap<String, String> fields, ResponseCallback responseCallback, ErrorCallback errorCallback) {
        Gateway.post(stage, "/analytics", fields, responseCallback, errorCallback);
    }
}
