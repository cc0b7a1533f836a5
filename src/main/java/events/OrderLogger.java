package events;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.SdkConstants;

/**
 * The event log of one order, kept in memory and read as JSON text
 */
public class OrderLogger {
    private final JSONObject log = new JSONObject();
    private final JSONArray events = new JSONArray();

    public OrderLogger(String appId, String sdkVersion, String orderId, Context context, String source) {
        try {
            this.log.put("appId", appId).put("sdkVersion", sdkVersion).put("orderId", orderId).put("packageName", context.getPackageName()).put("source", source).put("events", this.events);
        }
        catch (JSONException jSONException) {
            throw new IllegalStateException(jSONException);
        }
    }

    public void logEvent(SdkConstants.EventType eventType, String text) {
        this.logEventDetails(eventType, text, null);
    }

    public void logEventDetails(SdkConstants.EventType eventType, String text, Map<String, String> details) {
        try {
            JSONObject event = new JSONObject().put("event", eventType.name()).put("text", text).put("time", System.currentTimeMillis());
            if (details != null) {
                event.put("details", new JSONObject(details));
            }
            this.events.put(event);
        }
        catch (JSONException jSONException) {
            throw new IllegalStateException(jSONException);
        }
    }

    @Override
    public String toString() {
        return this.log.toString();
    }
}
