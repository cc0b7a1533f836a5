package app.payment;

import android.os.Bundle;

import org.json.JSONObject;

import api.OrderCreator.PaymentRequest;

/**
 * The checkout screen that a merchant's app starts: it creates the order at the gateway, then
 * verifies its payment
 */
public class PaymentActivity extends BaseCheckoutActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // With no order, or a restart, the checkout has already finished.
        if (this.isFinishing()) {
            return;
        }
        BaseCheckoutActivity.lockOrientation(this, this.getOrientation());
        this.paymentRequest = new PaymentRequest();
        this.paymentState = PaymentState.CREATE;
        this.createOrder(this.paymentRequest);
    }

    /**
     * The customer pays the created order with the gateway, outside this app; its status is then
     * verified until it is final
     */
    @Override
    public void onOrderCreated(JSONObject orderCreateResponseJSON) {
        this.paymentState = PaymentState.VERIFY;
        this.verifyPayment();
    }
}
