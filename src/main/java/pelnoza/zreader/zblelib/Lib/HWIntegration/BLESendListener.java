/*
 * Callbacks through which BLESend reports each step, a completed send and the reader's disconnect.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

/* events of a BLESend */
public interface BLESendListener {
    void onNewActionInSend(GattState mGattState);

    void onSendBadgeCompleted();

    void onBLEReaderDisconnected();
}
