package api;

import android.content.Context;

import java.util.HashMap;

import api.OrderCreator.PaymentRequest;

/**
 * Cancels the created order's transaction at the payment gateway
 */
public class CancelRequester {

    public void cancel(Context context, String stage, PaymentRequest paymentRequest, HashMap<String, String> orderDetails, ResponseCallback responseCallback, ErrorCallback errorCallback) {
        Gateway.post(stage, "/order/cancel", Gateway.createdOrder(orderDetails), responseCallback, errorCallback);
    }
}
