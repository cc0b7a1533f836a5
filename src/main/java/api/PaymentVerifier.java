package api;

import android.content.Context;

import java.util.HashMap;

import api.OrderCreator.PaymentRequest;

/**
 * Asks the payment gateway for the status of the created order
 */
public class PaymentVerifier {

    public void verify(Context context, String stage, PaymentRequest paymentRequest, HashMap<String, String> orderDetails, ResponseCallback responseCallback, ErrorCallback errorCallback) {
        Gateway.post(stage, "/order/verify", Gateway.createdOrder(orderDetails), responseCallback, errorCallback);
    }
}
