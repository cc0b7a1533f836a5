package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import storage.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
    static final String INTERNAL_ERROR = "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.";

    /** Starts the activity as a merchant's app does, with String extras given as key, value pairs */
    static <T extends Activity> T launch(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String result(Activity activity, String key) {
        return shadowOf(activity).getResultIntent().getStringExtra(key);
    }

    /** The extras of an order, with more key, value pairs after them */
    static String[] order(String orderId, String... more) {
        String[] extras = {"appId", "merchant-app", "orderId", orderId, "orderAmount", "100", "tokenData", "token-" + orderId};
        String[] all = Arrays.copyOf(extras, extras.length + more.length);
        System.arraycopy(more, 0, all, extras.length, more.length);
        return all;
    }

    private static CheckoutActivity launchOrder(String orderId, String... more) {
        return launch(CheckoutActivity.class, order(orderId, more));
    }

    @Test
    public void orderIsAcceptedAndSaved() {
        CheckoutActivity activity = launchOrder("A1", "orientation", "1");

        assertFalse(activity.isFinishing());
        assertEquals("INR", activity.orderDetails.get("orderCurrency"));
        assertEquals(0, activity.getRequestedOrientation());
        SessionStore saved = new SessionStore();
        saved.load(RuntimeEnvironment.getApplication());
        assertEquals("A1", saved.getValue("lastOrderID", null));
        assertEquals("token-A1", saved.getValue("lastTokenData", null));
    }

    @Test
    public void noOrderEndsPending() {
        CheckoutActivity activity = launch(CheckoutActivity.class);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("PENDING", result(activity, "txStatus"));
        assertEquals(INTERNAL_ERROR, result(activity, "txMsg"));
        assertNull(result(activity, "orderId"));
    }

    @Test
    public void sameOrderIsPendingUntilTheLastCheckoutFinished() {
        launchOrder("R1");
        CheckoutActivity again = launchOrder("R1");

        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("PENDING", result(again, "txStatus"));
        assertEquals("R1", result(again, "orderId"));
        assertFalse(launchOrder("R1").isFinishing());
    }

    @Test
    public void backAsksBeforeCancellingUnlessConfirmOnExitIsFalse() {
        CheckoutActivity activity = launchOrder("B1");
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("CANCELLED", result(activity, "txStatus"));
        assertEquals("B1", result(activity, "orderId"));

        CheckoutActivity direct = launchOrder("B2", "confirmOnExit", "false");
        direct.onBackPressed();
        assertTrue(direct.isFinishing());
        assertEquals("CANCELLED", result(direct, "txStatus"));
        assertEquals("B2", result(direct, "orderId"));
    }

    @Test
    public void handleResponseReturnsOkOnlyForSuccessIncompleteAndPending() {
        CheckoutActivity activity = launchOrder("H1");
        PaymentResponseHandler handler = new PaymentResponseHandler();
        HashMap<String, String> reply = new HashMap<String, String>();
        reply.put("txStatus", "SUCCESS");
        handler.handleResponse(activity, reply);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("H1", result(activity, "orderId"));

        reply.put("txStatus", "FAILED");
        handler.handleResponse(activity, reply);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        handler.handleResponse(activity, new HashMap<String, String>());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("FAILED", result(activity, "txStatus"));
        assertEquals("Unable to process your request", result(activity, "txMsg"));
    }
}
