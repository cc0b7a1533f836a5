/*
 * Base activity that loads the saved session, applies the stored orientation and reads the launch
 * extras into orderDetails. It rejects empty extras, or a repeat of the last order id and token,
 * with a PENDING result. It owns the session store, order logger and response handler that
 * subclasses use, and routes back presses through an optional confirmation dialog to a CANCELLED
 * result. logPaymentEvent records an event and posts the whole event log to the analytics request.
 * onCreate must run first, since it creates sessionStore and, through startPayment, orderLogger.
 */
package app.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import api.AnalyticsSender;
import api.ErrorCallback;
import events.OrderLogger;
import storage.SessionStore;
import util.SdkConstants;
import util.SdkLogger;

/**
 * Activity which manages the payment request from the merchant application
 */
public class CheckoutActivity extends AppCompatActivity {
    public SessionStore sessionStore;
    public HashMap<String, String> orderDetails;
    public OrderLogger orderLogger;
    public PaymentResponseHandler responseHandler = new PaymentResponseHandler();
    public AlertDialog exitDialog;
    private static final String TAG = "v1.a";

    public static String getTag() {
        return TAG;
    }

    /**
     * Checks whether the given order differs from the last order and token stored in the session
     */
    private boolean isNewOrder(HashMap<String, String> map) {
        // The order counts as new unless both orderId and tokenData are present and equal the
        // values saved by the last accepted startOrder. A null map or a missing key counts as new.
        boolean isNew = true;
        if (map != null && map.containsKey("orderId") && map.containsKey("tokenData")) {
            String orderId = map.get("orderId");
            String tokenData = map.get("tokenData");
            String lastOrderId = this.sessionStore.getValue("lastOrderID", "");
            String lastTokenData = this.sessionStore.getValue("lastTokenData", "");
            if (lastOrderId.equals(orderId) && lastTokenData.equals(tokenData)) {
                isNew = false;
            }
        }
        return isNew;
    }


    public boolean isConfirmOnExit() {
        return Boolean.parseBoolean(this.sessionStore.getValue("confirmOnExit", Boolean.TRUE.toString()));
    }



    /**
     * Start parsing the parameters passed to the activity
     */
    public void startPayment() {
        // Runs the repeat-launch check. Call startOrder(true) to skip it.
        this.startOrder(false);
    }

    /**
     * Start parsing the parameters passed to the activity
     *
     */
    public void startOrder(Boolean skipRestartCheck) {
        SdkLogger.debug(CheckoutActivity.getTag(), "Getting values from extras bundle");
        // Non-null extras replace orderDetails outright.
        HashMap<String, String> hashmapOfExtras = this.sessionStore.getExtras();
        if (hashmapOfExtras != null) {
            this.orderDetails = hashmapOfExtras;
        }
        // Empty extras produce a logger with placeholder ids and a PENDING result, and the
        // activity finishes through sendResult.
        if (this.orderDetails.size() == 0) {
            this.orderLogger = new OrderLogger("not_available", "1.7.28", "not_available", this, "app-sdk");
            this.orderLogger.logEvent(SdkConstants.EventType.ORDER_DETAILS_EMPTY_ERROR, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
            this.logPaymentEvent(SdkConstants.EventType.PENDING.name());
            this.responseHandler = new PaymentResponseHandler();
            this.responseHandler.sendPending(this, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
            return;
        }
        this.orderLogger = new OrderLogger(this.orderDetails.get("appId"), "1.7.28", this.orderDetails.get("orderId"), this, this.orderDetails.get("source"));
        // The same orderId and tokenData as the last accepted launch are treated as a restart.
        // That is reported as PENDING instead of starting the order again.
        if (!skipRestartCheck && !this.isNewOrder(this.orderDetails)) {
            this.orderLogger.logEvent(SdkConstants.EventType.ACTIVITY_RESTART_ERROR, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
            this.logPaymentEvent(SdkConstants.EventType.PENDING.name());
            this.responseHandler = new PaymentResponseHandler();
            this.responseHandler.sendPending(this, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
            return;
        }
        // A missing currency defaults to INR.
        if (!this.orderDetails.containsKey("orderCurrency")) {
            this.orderDetails.put("orderCurrency", "INR");
        }
        // The remembered ids are written only after both checks pass, so a rejected launch leaves
        // them unchanged.
        this.sessionStore.putValue("lastOrderID", this.orderDetails.get("orderId"));
        this.sessionStore.putValue("lastTokenData", this.orderDetails.get("tokenData"));
        this.sessionStore.save(this);
    }



    public int getOrientation() {
        return Integer.parseInt(this.sessionStore.getValue("orientation", "0"));
    }

    public String getStage() {
        // Reads stage from the launch extras. BaseCheckoutActivity overrides this to read the
        // session store instead.
        if (this.orderDetails.containsKey("stage")) {
            return this.orderDetails.get("stage");
        }
        return "PROD";
    }

    public void logPaymentEvent(String string) {
        // The argument must be the exact name of an EventType constant, or valueOf throws
        // IllegalArgumentException; callers pass TxStatus names and PENDING. The logger's full
        // text is then sent as eventLog, and a send error is only logged.
        this.orderLogger.logEvent(SdkConstants.EventType.valueOf(string), this.toString());
        String string2 = this.orderLogger.toString();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("eventLog", string2);
        SdkLogger.debug(CheckoutActivity.getTag(), "Payment events Logged : " + string2);
        new AnalyticsSender().send(this.getApplicationContext(), this.getStage(), hashMap, null, new ErrorCallback(){

            @Override
            public void onError(String string) {
                SdkLogger.debug(CheckoutActivity.getTag(), "Analytics Error: " + string);
            }
        });
    }

    public void showExitDialog() {
        // On Yes, handleCancel sets a CANCELLED result with RESULT_CANCELED and finishes, and the
        // superclass back handling runs. Only after that are NAV_BACK_EXIT and the CANCELLED
        // payment event logged.
        this.exitDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exiting payment").setMessage("Are you sure you want to exit payment?").setPositiveButton("Yes", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int n2) {
                CheckoutActivity.this.responseHandler.handleCancel(CheckoutActivity.this);
                CheckoutActivity.super.onBackPressed();
                CheckoutActivity.this.orderLogger.logEvent(SdkConstants.EventType.NAV_BACK_EXIT, CheckoutActivity.this.toString());
                CheckoutActivity.this.logPaymentEvent(SdkConstants.TxStatus.CANCELLED.toString());
            }
        }).setNegativeButton("No", null).create();
        if (!this.isFinishing()) {
            this.exitDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.isConfirmOnExit()) {
            this.showExitDialog();
        } else {
            // Without confirmation the result is CANCELLED at once, and super.onBackPressed is not
            // called.
            this.responseHandler.handleCancel(this);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Logger setup and the session load must come before startPayment, which reads
        // sessionStore and logs events.
        SdkLogger.init(this);
        this.sessionStore = new SessionStore();
        this.sessionStore.load(this);
        try {
            // A non-numeric stored orientation throws here and is ignored, leaving the default
            // orientation, and startPayment still runs.
            this.setRequestedOrientation(this.getOrientation() == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } catch (Exception exception) {
            // empty catch block
        }
        this.startPayment();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.exitDialog != null && this.exitDialog.isShowing()) {
            this.exitDialog.dismiss();
        }
        // The session is saved on every stop, along with the lastOrderID and lastTokenData written
        // by startOrder.
        this.sessionStore.save(this);
    }


}
