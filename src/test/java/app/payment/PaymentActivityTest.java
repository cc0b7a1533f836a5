package app.payment;

import static app.payment.CheckoutActivityTest.launch;
import static app.payment.CheckoutActivityTest.order;
import static app.payment.CheckoutActivityTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private GatewayStub gateway;

    @Before
    public void startGateway() throws IOException {
        gateway = new GatewayStub(0);
        System.setProperty("gateway.url.TEST", "http://127.0.0.1:" + gateway.port());
    }

    @After
    public void stopGateway() {
        System.clearProperty("gateway.url.TEST");
        gateway.stop();
    }

    /** Runs the main looper, 100 ms of its clock a step, while the gateway answers */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        assertTrue(done.getAsBoolean());
    }

    private static PaymentActivity checkout(String... extras) throws InterruptedException {
        PaymentActivity activity = launch(PaymentActivity.class, extras);
        runUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void createdOrderIsVerifiedOrFailsWithTheReason() throws Exception {
        gateway.setStatus("P1", "SUCCESS");
        PaymentActivity paid = checkout(order("P1", "stage", "TEST"));
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        assertEquals("SUCCESS", result(paid, "txStatus"));
        assertEquals("P1", result(paid, "orderId"));
        assertEquals("100", result(paid, "orderAmount"));
        assertEquals(paid.orderDetails.get("transactionId"), result(paid, "transactionId"));

        PaymentActivity refused = checkout("appId", "merchant-app", "orderId", "P2", "tokenData", "token-P2", "stage", "TEST");
        assertEquals("FAILED", result(refused, "txStatus"));
        assertEquals("orderAmount is missing", result(refused, "txMsg"));

        PaymentActivity unreachable = checkout(order("P3", "stage", "LIVE"));
        assertEquals("FAILED", result(unreachable, "txStatus"));
        assertEquals("Unable to process request.", result(unreachable, "txMsg"));
    }

    @Test
    public void unreadableRepliesEndFailed() {
        PaymentActivity activity = launch(PaymentActivity.class);
        activity.orderCreateCallback.onResponse("<html>");
        assertEquals("FAILED", result(activity, "txStatus"));
        assertEquals("Unable to process this request", result(activity, "txMsg"));

        activity.verifySuccessCallback.onResponse("<html>");
        assertEquals("FAILED", result(activity, "txStatus"));
        assertEquals("Error in payment verification", result(activity, "txMsg"));
    }

    @Test
    public void unpaidOrderIsAskedFiveTimesThenCancelled() throws Exception {
        long start = SystemClock.uptimeMillis();
        PaymentActivity activity = checkout(order("U1", "stage", "TEST"));

        assertTrue(SystemClock.uptimeMillis() - start >= 5 * 2500);
        assertEquals("CANCELLED", result(activity, "txStatus"));
        assertEquals("U1", result(activity, "orderId"));
        String log = activity.orderLogger.toString();
        assertEquals(6, log.split("\"VERIFY_TRANSACTION_REQUEST\"", -1).length - 1);
        assertEquals(5, log.split("\"VERIFY_TRANSACTION_RETRYING\"", -1).length - 1);
        assertTrue(log.contains("\"CANCEL_TRANSACTION_SUCCESS\""));
    }

    @Test
    public void backAsksBeforeCancellingUnlessConfirmOnExitIsFalse() throws Exception {
        PaymentActivity activity = launch(PaymentActivity.class, order("B1", "stage", "TEST"));
        runUntil(() -> activity.paymentState == BaseCheckoutActivity.PaymentState.VERIFY);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(activity::isFinishing);
        assertEquals("CANCELLED", result(activity, "txStatus"));
        assertEquals("B1", result(activity, "orderId"));

        PaymentActivity direct = launch(PaymentActivity.class, order("B2", "confirmOnExit", "false", "stage", "TEST"));
        runUntil(() -> direct.paymentState == BaseCheckoutActivity.PaymentState.VERIFY);
        // The window is gone, so the loader can't show; the cancel is still sent.
        direct.progressDialog = new ProgressDialog(direct) {
            @Override
            public void show() {
                throw new WindowManager.BadTokenException();
            }
        };
        direct.onBackPressed();
        runUntil(direct::isFinishing);
        assertEquals("CANCELLED", result(direct, "txStatus"));
        assertEquals("B2", result(direct, "orderId"));

        PaymentActivity polling = launch(PaymentActivity.class, order("B3", "stage", "TEST"));
        runUntil(() -> polling.orderLogger.toString().contains("\"VERIFY_TRANSACTION_RETRYING\""));
        // The gateway goes silent, so the cancel is still waiting when the next check is due.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("gateway.url.TEST", "http://127.0.0.1:" + silent.getLocalPort());
        polling.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        silent.close();
        runUntil(polling::isFinishing);
        assertEquals("CANCELLED", result(polling, "txStatus"));
        assertEquals(1, polling.orderLogger.toString().split("\"VERIFY_TRANSACTION_REQUEST\"", -1).length - 1);
    }

    @Test
    public void eventLogReachesAnalytics() throws Exception {
        gateway.setStatus("E1", "FAILED");
        checkout(order("E1", "stage", "TEST"));
        runUntil(() -> !gateway.eventLogs.isEmpty());

        JSONObject log = new JSONObject(gateway.eventLogs.get(0));
        assertEquals("E1", log.getString("orderId"));
        JSONArray events = log.getJSONArray("events");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            names.append(events.getJSONObject(i).getString("event")).append(' ');
        }
        assertEquals("CREATE_ORDER_REQUEST CREATE_ORDER_SUCCESS VERIFY_TRANSACTION_REQUEST VERIFY_TRANSACTION_SUCCESS FAILED ", names.toString());

        System.setProperty("gateway.url.PROD", "http://127.0.0.1:" + gateway.port());
        try {
            launch(PaymentActivity.class);
            runUntil(() -> gateway.eventLogs.size() == 2);
            assertTrue(gateway.eventLogs.get(1).contains("\"ORDER_DETAILS_EMPTY_ERROR\""));
        } finally {
            System.clearProperty("gateway.url.PROD");
        }
    }

    @Test
    public void loaderShowsWhileARequestRuns() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("gateway.url.SILENT", "http://127.0.0.1:" + silent.getLocalPort());
            PaymentActivity waiting = launch(PaymentActivity.class, order("L1", "stage", "SILENT", "orientation", "1"));
            assertTrue(waiting.progressDialog.isShowing());
            Bundle state = new Bundle();
            waiting.onSaveInstanceState(state);
            assertTrue(state.getBoolean("PAYMENT_IN_PROGRESS"));
            assertTrue((waiting.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertEquals(0, waiting.getRequestedOrientation());

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtras(waiting.getIntent()).putExtra("orderId", "L2");
            ActivityController<PaymentActivity> stopped = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
            stopped.pause().stop();
            assertNull(stopped.get().progressDialog);

            silent.close();
            runUntil(() -> waiting.isFinishing() && stopped.get().isFinishing());
            assertNull(waiting.progressDialog);
            assertEquals("Unable to process request.", result(waiting, "txMsg"));
        } finally {
            System.clearProperty("gateway.url.SILENT");
        }
    }
}
