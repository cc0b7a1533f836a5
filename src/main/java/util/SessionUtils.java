package util;

import storage.SessionStore;

public class SessionUtils {

    /**
     * @return the orderId of the session, or null when it has none
     */
    public static String getOrderId(SessionStore sessionStore) {
        return sessionStore.getValue("orderId", null);
    }
}
