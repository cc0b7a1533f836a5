package api;

import android.content.Context;

import java.util.HashMap;

/**
 * Creates the order at the payment gateway
 */
public class OrderCreator {

    /**
     * The payment request of a checkout; the gateway calls send the order details that go with it
     */
    public static class PaymentRequest {
    }

    public void createOrder(Context context, String stage, PaymentRequest paymentRequest, HashMap<String, String> orderDetails, ResponseCallback responseCallback, ErrorCallback errorCallback) {
        Gateway.post(stage, "/order/create", orderDetails, responseCallback, errorCallback);
    }
}
