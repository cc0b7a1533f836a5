/*
 * Turns a payment outcome into the activity result and finishes the activity. handleResponse,
 * handleCancel, sendFailure and sendPending each build a string map holding txStatus and, when one
 * is found, the stored order id. Each then passes the map to sendResult. sendResult writes every
 * entry as an intent extra, picks the result code from txStatus, clears the saved session and
 * finishes.
 */
package app.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import core.SdkCleanup;
import storage.SessionStore;
import util.SdkConstants;
import util.SessionUtils;

public class PaymentResponseHandler {
    public void handleResponse(Activity activity, Map<String, String> map) {
        // A null map, or one without txStatus, becomes FAILED with the default message.
        if (map == null || !map.containsKey("txStatus")) {
            Log.d("CFResponseHandler", "Payment failed");
            this.sendFailure(activity, null);
            return;
        }
        Log.d("CFResponseHandler", "Payment " + map.get("txStatus"));
        // Only a missing orderId is filled in. The caller's map is changed in place, so it must be
        // mutable.
        if (!map.containsKey("orderId")) {
            String string2 = SessionUtils.getOrderId(new SessionStore());
            if (string2 != null) {
                map.put("orderId", string2);
            }
        }
        this.sendResult(activity, map);
    }

    public void handleCancel(Activity activity) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String string2 = SessionUtils.getOrderId(new SessionStore());
        if (string2 != null) {
            hashMap.put("orderId", string2);
        }
        hashMap.put("txStatus", SdkConstants.TxStatus.CANCELLED.name());
        this.sendResult(activity, hashMap);
    }

    /**
     * A null or empty message is replaced by a default, so txMsg is always set.
     */
    public final void sendFailure(Activity activity, String string) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String string2 = SessionUtils.getOrderId(new SessionStore());
        if (string2 != null) {
            hashMap.put("orderId", string2);
        }
        hashMap.put("txStatus", SdkConstants.TxStatus.FAILED.name());
        if (string == null || string.isEmpty()) {
            string = "Unable to process your request";
        }
        hashMap.put("txMsg", string);
        this.sendResult(activity, hashMap);
    }

    /**
     * Unlike the other builders, this loads the session from the activity before reading the order
     * id. A null message leaves txMsg out.
     */
    public void sendPending(Activity activity, String string) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        SessionStore sessionStore = new SessionStore();
        sessionStore.load(activity);
        String string2 = SessionUtils.getOrderId(sessionStore);
        if (string2 != null) {
            hashMap.put("orderId", string2);
        }
        hashMap.put("txStatus", SdkConstants.TxStatus.PENDING.name());
        if (string != null) {
            hashMap.put("txMsg", string);
        }
        this.sendResult(activity, hashMap);
    }

    public final void sendResult(Activity activity, Map<String, String> map) {
        Intent intent = new Intent();
        // Map entries are added after the type extra, so a map key named type overrides it.
        intent.putExtra("type", "CashFreeResponse");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // SUCCESS, INCOMPLETE and PENDING return RESULT_OK; every other status, including
        // FAILED and CANCELLED, returns RESULT_CANCELED. A map without "txStatus" throws
        // NullPointerException.
        int resultCode = map.get("txStatus").equalsIgnoreCase(SdkConstants.TxStatus.SUCCESS.name()) || map.get("txStatus").equalsIgnoreCase(SdkConstants.TxStatus.INCOMPLETE.name()) || map.get("txStatus").equalsIgnoreCase(SdkConstants.TxStatus.PENDING.name()) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        activity.setResult(resultCode, intent);
        SessionStore sessionStore = new SessionStore();
        sessionStore.clear();
        sessionStore.save(activity);
        activity.finish();
        SdkCleanup.reset();
    }
}
