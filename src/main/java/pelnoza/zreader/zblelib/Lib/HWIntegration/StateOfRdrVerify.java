/*
 * Lists the progress steps of verifying a reader: connection and disconnection, service discovery,
 * notification descriptor writes, characteristic reads, change notifications, and requests for
 * further messages until all are received. The enum declares no fields or methods, so only the
 * constant names and their order carry meaning.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* Enum for verify of readers */
public enum StateOfRdrVerify {
    SET_NOTIFICATION_DONE,
    START_NOTIFICATION_DESCRIPTOR_WRITE,
    FAILED_NOTIFICATION_DESCRIPTOR_WRITE,
    CONNECTED,
    DISCOVER_FAILED,
    DISCONNECT_133,
    DISCONNECTED_OK,
    DESCRIPTOR_WRITED,
    ON_CHAR_CHANGED,
    ON_CHAR_CHANGED_64,
    ON_CHAR_CHANGED_48,
    ON_CHAR_CHANGED_32,
    ON_CHAR_CHANGED_16,
    WRITE_TO_HAVE_NEXT_MSG,
    WRITE_TO_HAVE_NEXT_MSG_OK,
    WRITE_TO_HAVE_NEXT_MSG_FAILED,
    ALL_MSGS_RECEIVED,
    ON_SERVICE_DISCOVERED,
    START_READ,
    READ_FAILED,
    START_WRITE_FOR_1ST_MSG,
    FAILED_WRITE_FOR_1ST_MSG,
    WRITE_FOR_1ST_MSG,
    SERVICE_NOT_FOUND,
    ON_CHAR_READ_FOUND,
    ON_CHAR_READ_NOT_FOUND,
    ON_CHAR_READ_FAILED,
    WRITE_REQ_NEW_MSG,
    WRITE_REQ_NEW_LAST_MSG,
    CONNECTION_START,
    LAST_MSG_RECEIVED,
    REQ_CONNECTION_LOW_POWER_1,
}
