package app.payment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileReader;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GatewayStub;

/**
 * The start, not part of the test run: plays the merchant's app. It starts the gateway stand-in,
 * launches PaymentActivity with the String extras of the order file named by -Dorder (key=value
 * lines), runs until the screen finishes and prints the result code and every result extra.
 * mvn -B -q test -Dtest=StartCheckout -Dorder=example.order
 */
@RunWith(RobolectricTestRunner.class)
public class StartCheckout {

    @Test
    public void start() throws Exception {
        Properties order = new Properties();
        try (FileReader reader = new FileReader(System.getProperty("order", "example.order"))) {
            order.load(reader);
        }
        GatewayStub gateway = new GatewayStub(0);
        System.setProperty("gateway.url." + order.getProperty("stage", "PROD"), "http://127.0.0.1:" + gateway.port());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
        for (String key : order.stringPropertyNames()) {
            intent.putExtra(key, order.getProperty(key));
        }
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        PaymentActivityTest.runUntil(activity::isFinishing);
        gateway.stop();

        System.out.println("resultCode=" + shadowOf(activity).getResultCode());
        Bundle extras = shadowOf(activity).getResultIntent().getExtras();
        for (String key : new TreeSet<String>(extras.keySet())) {
            System.out.println(key + "=" + extras.getString(key));
        }
    }
}
