package api;

/**
 * Receives the body of a gateway reply
 */
public interface ResponseCallback {
    void onResponse(String response);
}
