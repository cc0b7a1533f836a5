/*
 * Drives a checkout activity through order creation, payment verification and cancellation by
 * calling the OrderCreator, PaymentVerifier and CancelRequester requests and reacting to their
 * callbacks. createOrder shows a loader and sends the order; on an OK response the transaction id
 * and token are stored in orderDetails and the subclass's onOrderCreated takes over. verifyPayment
 * polls the verify request, retrying statuses that are not final, and hands the final map to
 * handleResult, which either finishes with that result or falls back to cancelTransaction. Failure
 * and cancel paths end in finishWithResult, which sets the activity result, resets stored session
 * data and finishes the activity. The callbacks share the paymentState, paymentInProgress and
 * progressDialog fields.
 */
package app.payment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import api.CancelRequester;
import api.ErrorCallback;
import api.OrderCreator;
import api.OrderCreator.PaymentRequest;
import api.PaymentVerifier;
import api.ResponseCallback;
import core.SdkCleanup;
import storage.SessionStore;
import util.SdkConstants;
import util.SdkLogger;
import util.SessionUtils;

/**
 * The Base Activity class which manages the the payment request from the merchant application
 *
 * Calls the CreateOrder API, VerifyPayment API, and cancelTransaction API
 */
public abstract class  BaseCheckoutActivity extends CheckoutActivity {
    /**
     * Tag for debug logs, set to the runtime class name so that subclasses log under their own
     * name.
     */
    public final String logTag;
    public ProgressDialog progressDialog;
    /**
     * Starts null. cancelTransaction sets CANCEL and the result paths set FINISHED. A scheduled
     * verify retry runs only while the state is VERIFY, so any move to another state stops
     * polling.
     */
    public PaymentState paymentState;
    /**
     * True from the moment showLoader builds a dialog until that dialog's dismiss listener fires.
     */
    public boolean loaderShowing;
    /**
     * Counts verify responses that were retried. Once it reaches 5, a status that is not final is
     * no longer retried and goes on to handleResult.
     */
    private int retryCount;
    public PaymentRequest paymentRequest;
    /**
     * Set while a create-order or verify request is outstanding and cleared by their callbacks.
     * onSaveInstanceState writes it to the state bundle.
     */
    public boolean paymentInProgress;

    public BaseCheckoutActivity() {
        this.logTag = this.getClass().getName();
        this.paymentState = null;
        // Shared error callback for both the verify and the create-order requests. A create-order
        // network error is therefore also logged as VERIFY_TRANSACTION_FAILURE and ends as a
        // FAILED result.
        this.verifyFailureCallback = new ErrorCallback(){

            @Override
            public void onError(String errorMessage) {
                BaseCheckoutActivity.this.dismissProgressDialog();
                BaseCheckoutActivity.this.markNotInProgress();
                BaseCheckoutActivity.this.orderLogger.logEventDetails(SdkConstants.EventType.VERIFY_TRANSACTION_FAILURE, this.toString(), Collections.singletonMap("failure_message", errorMessage));
                // A verify network error is reported as FAILED with showToast false, so no toast is
                // shown.
                BaseCheckoutActivity.this.handleFailure("Unable to process request.", false);
            }
        };
        this.verifySuccessCallback = new ResponseCallback(){

            @Override
            public void onResponse(String response) {
                SdkLogger.debug(BaseCheckoutActivity.this.logTag, "On Response payment verification" + response);
                BaseCheckoutActivity.this.markNotInProgress();
                HashMap<String, String> responseMap = new HashMap<String, String>();
                try {
                    JSONObject jSONObject = new JSONObject(response);
                    // Any status other than SUCCESS, FAILURE, FAILED or CANCELLED is treated as
                    // not final and is retried while retryCount is below 5. Counts 0 to 4 each
                    // schedule a retry, so a sixth non-final response is passed on. A missing
                    // txStatus makes get throw JSONException, which lands in the catch below.
                    if (!jSONObject.get("txStatus").equals(SdkConstants.TxStatus.SUCCESS.name()) && !jSONObject.get("txStatus").equals(SdkConstants.TxStatus.FAILURE.name()) && !jSONObject.get("txStatus").equals(SdkConstants.TxStatus.FAILED.name()) && !jSONObject.get("txStatus").equals(SdkConstants.TxStatus.CANCELLED.name()) && BaseCheckoutActivity.this.retryCount < 5) {
                        BaseCheckoutActivity.this.retryCount++;
                        SdkLogger.debug(BaseCheckoutActivity.this.logTag, "paymentVerification retryCount : " + BaseCheckoutActivity.this.retryCount);
                        BaseCheckoutActivity.this.orderLogger.logEvent(SdkConstants.EventType.VERIFY_TRANSACTION_RETRYING, this.toString());
                        // The retry runs on the current thread's looper after 2500 ms, and the
                        // loader is left up during the wait. If the state has left VERIFY by then,
                        // for example after cancelTransaction, the retry does nothing.
                        new Handler().postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                if (BaseCheckoutActivity.this.paymentState == PaymentState.VERIFY) {
                                    BaseCheckoutActivity.this.verifyPayment();
                                }
                            }
                        }, 2500L);
                    } else {
                        // Final statuses, and non-final ones once retries run out, are copied into
                        // a string map. Nested JSON values become their JSON text through
                        // toString.
                        Iterator<String> iterator = jSONObject.keys();
                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            if (key == null) continue;
                            responseMap.put(key, jSONObject.get(key).toString());
                        }
                        BaseCheckoutActivity.this.dismissProgressDialog();
                        BaseCheckoutActivity.this.orderLogger.logEvent(SdkConstants.EventType.VERIFY_TRANSACTION_SUCCESS, this.toString());
                        // handleResult finishes for SUCCESS, FAILURE or FAILED. It sends
                        // CANCELLED, or a status still pending after five retries, to
                        // cancelTransaction.
                        BaseCheckoutActivity.this.handleResult(responseMap);
                    }
                }
                catch (JSONException jSONException) {
                    jSONException.printStackTrace();
                    BaseCheckoutActivity.this.orderLogger.logEventDetails(SdkConstants.EventType.VERIFY_TRANSACTION_FAILURE, this.toString(), Collections.singletonMap("failure_message", jSONException.getMessage()));
                    SdkLogger.error(BaseCheckoutActivity.this.logTag, "onResponse(): Error in verification response JSON");
                    // Parse errors and a missing txStatus both become a FAILED result carrying
                    // this message.
                    BaseCheckoutActivity.this.handleFailure("Error in payment verification", false);
                }
            }
        };
        // Handles the create-order response. Status OK stores transactionId, and the jwtToken
        // value under the key token, in orderDetails before onOrderCreated runs. Any other status
        // fails with the server's message.
        this.orderCreateCallback = new ResponseCallback(){

            @Override
            public void onResponse(String response) {
                SdkLogger.debug(BaseCheckoutActivity.this.logTag, "Order Create Response received");
                BaseCheckoutActivity.this.markNotInProgress();
                BaseCheckoutActivity.this.dismissProgressDialog();
                try {
                    JSONObject jSONObject = new JSONObject(response);
                    if (jSONObject.get("status").equals("OK")) {
                        SdkLogger.debug(BaseCheckoutActivity.this.logTag, "Order created successfully");
                        BaseCheckoutActivity.this.orderDetails.put("transactionId", jSONObject.getString("transactionId"));
                        BaseCheckoutActivity.this.orderDetails.put("token", jSONObject.getString("jwtToken"));
                        BaseCheckoutActivity.this.orderLogger.logEvent(SdkConstants.EventType.CREATE_ORDER_SUCCESS, this.toString());
                        // onOrderCreated may throw NoSuchAlgorithmException or JSONException.
                        // Those, like a missing transactionId or jwtToken field, fall into the
                        // generic catch and end as a FAILED result.
                        BaseCheckoutActivity.this.onOrderCreated(jSONObject);
                    } else {
                        SdkLogger.debug(BaseCheckoutActivity.this.logTag, "Order creation failed");
                        // getString throws when message is absent, which also lands in the generic
                        // catch.
                        String message = jSONObject.getString("message");
                        BaseCheckoutActivity.this.orderLogger.logEventDetails(SdkConstants.EventType.CREATE_ORDER_FAILURE, this.toString(), Collections.singletonMap("failure_message", message));
                        BaseCheckoutActivity.this.handleFailure(message, false);
                    }
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                    BaseCheckoutActivity.this.orderLogger.logEventDetails(SdkConstants.EventType.CREATE_ORDER_FAILURE, this.toString(), Collections.singletonMap("failure_message", "Unable to process this request"));
                    BaseCheckoutActivity.this.handleFailure("Unable to process this request", false);
                }
            }
        };
    }

    /**
     * Enables the action bar's flag and applies the requested orientation
     */
    public static void lockOrientation(AppCompatActivity activity, int orientation) {
        try {
            // Any exception, including a null action bar, only logs a debug message.
            ActionBar actionBar = activity.getSupportActionBar();
            Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception exception) {
            SdkLogger.debug(activity.getClass().getName(), "Action bar not available");
        }
        // Orientation 0 selects portrait and every other value selects landscape. Any exception
        // from setRequestedOrientation is swallowed.
        try {
            if (orientation == 0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Errors from dismiss are ignored. The field is cleared in finally, so the next showLoader
     * builds a fresh dialog instead of reusing this one.
     */
    private void dismissProgressDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
        catch (Exception exception) {
        }
        finally {
            this.progressDialog = null;
        }
    }


    /**
     * Finish the activity flow and return the result back to the caller application which has
     * invoked this SDK
     *
     * @param activity the activity instance
     * @param responseMap the payment response map containing payment details
     */
    public static void finishWithResult(Activity activity, Map<String, String> responseMap) {
        // Map entries are added after the fixed type extra, so a map key named type replaces it.
        Intent intent = new Intent();
        intent.putExtra("type", "CashFreeResponse");
        for (Map.Entry<String, String> pair : responseMap.entrySet()) {
            intent.putExtra(pair.getKey(), pair.getValue());
        }
        // Every result sent through here, including CANCELLED, returns OK.
        activity.setResult(Activity.RESULT_OK, intent);
        SessionStore sessionStore = new SessionStore();
        sessionStore.clear();
        sessionStore.save(activity);
        activity.finish();
        SdkCleanup.reset();
    }

    /**
     * Called after a successful create-order response, once transactionId and token are in
     * orderDetails. Exceptions it throws are reported as a FAILED result by the create-order
     * callback.
     */
    public abstract void onOrderCreated(JSONObject orderCreateResponseJSON) throws NoSuchAlgorithmException, JSONException;

    /**
     * callback for response handling when the transaction is complete
     * @param responseMap the payment response map containing payment details
     */
    public void handleResult(Map<String, String> responseMap) {
        // The state becomes FINISHED first, which stops any pending verify retry. txStatus is
        // compared ignoring case, so success or Failed also finish here. Any other value or a
        // missing key, including CANCELLED, goes through cancelTransaction, which ends in a
        // CANCELLED result.
        this.paymentState = PaymentState.FINISHED;
        if (responseMap.containsKey("txStatus") && (responseMap.get("txStatus").equalsIgnoreCase(SdkConstants.TxStatus.SUCCESS.name()) || responseMap.get("txStatus").equalsIgnoreCase(SdkConstants.TxStatus.FAILURE.name()) || responseMap.get("txStatus").equalsIgnoreCase(SdkConstants.TxStatus.FAILED.name()))) {
            this.logPaymentEvent(responseMap.get("txStatus"));
            BaseCheckoutActivity.finishWithResult(this, responseMap);
        } else {
            this.cancelTransaction();
        }
    }

    /**
     * Show a progress loader dialog
     * @param title : the title of the loader dialog
     * @param message : the message of the loader dialog
     */
    public void showLoader(String title, String message) {
        SdkLogger.debug(this.logTag, "Loader title : " + title + ", msg : " + message);
        if (!this.isFinishing()) {
            // A dialog is built only when none exists. An existing hidden dialog gets the new
            // title and message, while one already showing keeps its old text and show is simply
            // called again. Nothing happens while the activity is finishing.
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setTitle(title);
                this.progressDialog.setMessage(message);
                this.loaderShowing = true;
                // Not cancelable, so the back key cannot close the loader while a request runs.
                this.progressDialog.setCancelable(false);
                this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        BaseCheckoutActivity.this.loaderShowing = false;
                    }
                });
            } else if (!this.progressDialog.isShowing()) {
                this.progressDialog.setTitle(title);
                this.progressDialog.setMessage(message);
            }
            this.progressDialog.show();
        }
    }

    public void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mark that a payment request is in progress
     */
    public void markInProgress() {
        this.paymentInProgress = true;
    }

    /** Mark that no payment request is in progress */
    public void markNotInProgress() {
        this.paymentInProgress = false;
    }



    /**
     * Also the retry target of verifySuccessCallback, so every retry logs another request event
     * and shows the loader again. If showing the loader fails, that is logged but the request is
     * still sent.
     */
    public void verifyPayment() {
        SdkLogger.debug(this.logTag, "verifying Payment ....");
        this.markInProgress();
        this.orderLogger.logEvent(SdkConstants.EventType.VERIFY_TRANSACTION_REQUEST, this.toString());
        try {
            this.showLoader("Checking", "Please wait while we check the status of your payment.");
        }
        catch (Exception e2) {
            this.orderLogger.logEvent(SdkConstants.EventType.DLG_EXP_VERIFY, this.toString());
        }
        new PaymentVerifier().verify(this.getApplicationContext(), this.getStage(), this.paymentRequest, this.orderDetails, this.verifySuccessCallback, this.verifyFailureCallback);
    }

    public ResponseCallback verifySuccessCallback;

    public ErrorCallback verifyFailureCallback;

    public ResponseCallback orderCreateCallback;

    /**
     * @return true if confirmation is required on user pressing back less otherwise false
     */
    @Override
    public boolean isConfirmOnExit() {
        // Defaults to true when the key is absent. Any stored text other than true, ignoring case,
        // yields false.
        return Boolean.parseBoolean(this.sessionStore.getValue("confirmOnExit", Boolean.TRUE.toString()));
    }

    @Override
    public int getOrientation() {
        // The stored text must be an integer or parseInt throws NumberFormatException. An absent
        // value means 0, which lockOrientation and onCreate both treat as portrait.
        return Integer.parseInt(this.sessionStore.getValue("orientation", "0"));
    }

    @Override
    public String getStage() {
        // Unlike the parent, which reads stage from orderDetails, this reads the session store and
        // defaults to PROD. The value is passed to every request.
        return this.sessionStore.getValue("stage", "PROD");
    }

    @Override
    public void onBackPressed() {
        // Replaces the parent's back handling. Confirming the prompt, or having no prompt, runs
        // cancelTransaction, which calls the cancel request before returning CANCELLED. No only
        // closes the dialog.
        if (this.isConfirmOnExit()) {
            // These builder calls set the icon, title, message and buttons as the parent does.
            Dialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exiting payment").setMessage("Are you sure you want to exit payment?").setPositiveButton("Yes", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int n2) {
                    SdkLogger.debug(BaseCheckoutActivity.this.logTag, "onBackPressed");
                    BaseCheckoutActivity.this.cancelTransaction();
                }
            }).setNegativeButton("No", null).create();
            if (!this.isFinishing()) {
                dialog.show();
            }
        } else {
            SdkLogger.debug(this.logTag, "onBackPressed");
            this.cancelTransaction();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a visible loader before the activity is torn down.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.dismissProgressDialog();
            this.progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("PAYMENT_IN_PROGRESS", this.paymentInProgress);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after the parent's onStop, which closes the exit dialog and saves the session. It
        // also drops the loader, so the next showLoader creates a new one.
        this.dismissProgressDialog();
    }


    /**
     * Initiates the Cancel Transaction API Call
     */
    public void cancelTransaction() {
        // Setting CANCEL first stops any scheduled verify retry from running.
        this.paymentState = PaymentState.CANCEL;
        try {
            this.showLoader("", "Please wait...");
            // showLoader is called twice; the second call just shows the same dialog again.
            this.showLoader("", "Please wait...");
        }
        catch (Exception e2) {
            this.orderLogger.logEvent(SdkConstants.EventType.DLG_EXP_CANCEL, this.toString());
        }
        this.orderLogger.logEvent(SdkConstants.EventType.CANCEL_TRANSACTION_REQUEST, this.toString());
        // Both the success and the error callback end in finishCancelled, so the caller receives
        // CANCELLED whether or not the cancel request succeeds.
        new CancelRequester().cancel(this, this.getStage(), this.paymentRequest, this.orderDetails, new ResponseCallback(){

            @Override
            public void onResponse(String message) {
                SdkLogger.debug(BaseCheckoutActivity.this.logTag, message);
                BaseCheckoutActivity.this.paymentState = PaymentState.FINISHED;
                BaseCheckoutActivity.this.orderLogger.logEvent(SdkConstants.EventType.CANCEL_TRANSACTION_SUCCESS, BaseCheckoutActivity.this.toString());
                BaseCheckoutActivity.this.dismissProgressDialog();
                BaseCheckoutActivity.this.finishCancelled();
            }
        }, new ErrorCallback(){

            @Override
            public void onError(String failureMessage) {
                BaseCheckoutActivity.this.paymentState = PaymentState.FINISHED;
                BaseCheckoutActivity.this.orderLogger.logEventDetails(SdkConstants.EventType.CANCEL_TRANSACTION_FAILURE, BaseCheckoutActivity.this.toString(), Collections.singletonMap("failure_message", failureMessage));
                BaseCheckoutActivity.this.dismissProgressDialog();
                BaseCheckoutActivity.this.finishCancelled();
            }
        });
    }

    /**
     * Builds a CANCELLED result with the stored order id when one exists. It returns the result
     * through finishWithResult, so the result code is RESULT_OK.
     */
    public void finishCancelled() {
        this.paymentState = PaymentState.FINISHED;
        SdkConstants.TxStatus status = SdkConstants.TxStatus.CANCELLED;
        this.logPaymentEvent(status.name());
        SdkLogger.debug(this.logTag, "message = Unable to process payment.");
        HashMap<String, String> responseMap = new HashMap<String, String>();
        String orderId = SessionUtils.getOrderId(this.sessionStore);
        if (orderId != null) {
            responseMap.put("orderId", orderId);
        }
        responseMap.put("txStatus", status.toString());
        BaseCheckoutActivity.finishWithResult(this, responseMap);
    }

    /**
     * The argument goes straight to OrderCreator and is not stored in the paymentRequest field,
     * which is what verifyPayment and cancelTransaction send. Network errors reach the shared
     * verifyFailureCallback.
     */
    public void createOrder(PaymentRequest paymentRequest) {
        this.orderLogger.logEvent(SdkConstants.EventType.CREATE_ORDER_REQUEST, this.toString());
        try {
            this.showLoader("Initiating Payment", "Please wait...");
        }
        catch (Exception e2) {
            this.orderLogger.logEvent(SdkConstants.EventType.DLG_EXP_CREATE_ORDER, this.toString());
        }
        this.markInProgress();
        new OrderCreator().createOrder(this, this.getStage(), paymentRequest, this.orderDetails, this.orderCreateCallback, this.verifyFailureCallback);
    }

    /**
     * The failure callback which is called in case of transaction failure
     * @param message : the failure message in case
     * @param showToast : if failure message need to be shown as toast
     */
    public void handleFailure(String message, boolean showToast) {
        // Builds a FAILED map with the message and the stored order id, so handleResult always
        // finishes here rather than cancelling. With showToast true, a fixed Payment failed. toast
        // appears, not the message itself.
        HashMap<String, String> responseMap = new HashMap<String, String>();
        String order_id = SessionUtils.getOrderId(this.sessionStore);
        if (order_id != null) {
            responseMap.put("orderId", order_id);
        }
        responseMap.put("txMsg", message);
        responseMap.put("txStatus", "FAILED");
        SdkLogger.debug(this.logTag, "failureResponse = " + message);
        if (showToast) {
            this.showToast(this, "Payment failed.");
        }
        this.handleResult(responseMap);
    }

    /**
     * This class assigns CANCEL and FINISHED and reads only VERIFY, which gates verify retries.
     */
    public enum PaymentState {
        CREATE,
        OPEN,
        VERIFY,
        CANCEL,
        FINISHED
    }

}
