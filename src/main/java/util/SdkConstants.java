package util;

public class SdkConstants {

    /**
     * The events of a checkout's log; the final statuses are logged by name
     */
    public enum EventType {
        ORDER_DETAILS_EMPTY_ERROR,
        ACTIVITY_RESTART_ERROR,
        CREATE_ORDER_REQUEST,
        CREATE_ORDER_SUCCESS,
        CREATE_ORDER_FAILURE,
        VERIFY_TRANSACTION_REQUEST,
        VERIFY_TRANSACTION_RETRYING,
        VERIFY_TRANSACTION_SUCCESS,
        VERIFY_TRANSACTION_FAILURE,
        CANCEL_TRANSACTION_REQUEST,
        CANCEL_TRANSACTION_SUCCESS,
        CANCEL_TRANSACTION_FAILURE,
        DLG_EXP_CREATE_ORDER,
        DLG_EXP_VERIFY,
        DLG_EXP_CANCEL,
        NAV_BACK_EXIT,
        SUCCESS,
        FAILURE,
        FAILED,
        CANCELLED,
        PENDING
    }

    public enum TxStatus {
        SUCCESS,
        FAILURE,
        FAILED,
        CANCELLED,
        PENDING,
        INCOMPLETE
    }
}
