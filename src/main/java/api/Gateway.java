package api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one POST of form fields to a path under the stage's gateway, whose base URL is the
 * system property "gateway.url.STAGE", and hands the reply back on the main thread
 */
final class Gateway {

    private Gateway() {
    }

    /**
     * @return the fields that identify the order created at the gateway
     */
    static HashMap<String, String> createdOrder(HashMap<String, String> orderDetails) {
        HashMap<String, String> fields = new HashMap<String, String>();
        for (String key : new String[]{"orderId", "transactionId", "token"}) {
            fields.put(key, orderDetails.get(key));
        }
        return fields;
    }

    static void post(final String stage, final String path, final Map<String, String> fields, final ResponseCallback responseCallback, final ErrorCallback errorCallback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final String reply = Gateway.send(stage, path, fields);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (responseCallback != null) {
                                responseCallback.onResponse(reply);
                            }
                        }
                    });
                }
                catch (final IOException exception) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            errorCallback.onError(String.valueOf(exception.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    private static String send(String stage, String path, Map<String, String> fields) throws IOException {
        String baseUrl = System.getProperty("gateway.url." + stage);
        if (baseUrl == null) {
            throw new IOException("No gateway is set for stage " + stage);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null) continue;
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("Gateway answered HTTP " + status + " for " + path);
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                reply.write(buffer, 0, n);
            }
            input.close();
            return reply.toString("UTF-8");
        }
        finally {
            connection.disconnect();
        }
    }
}
