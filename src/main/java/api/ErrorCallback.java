package api;

/**
 * Receives the message of a failed gateway request
 */
public interface ErrorCallback {
    void onError(String errorMessage);
}
