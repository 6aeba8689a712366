/*
 * Drives one GATT exchange as a chain of callbacks. sendBadgeToBle posts the connect on the main
 * looper, and each BluetoothGattCallback method starts the next step only when its own step
 * succeeded. Any failing step goes through fail, which reports a GattState and disconnects. The
 * disconnect callback then closes the GATT and tells the listener. mService, msgToSend and
 * mOffsetBadgeWriteMsg carry state between callbacks, so these fields support one exchange at a
 * time per instance.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;
import pelnoza.zreader.zblelib.crypto.KeyStoreCrypto;

/*===========================================================================================================================================================
name.....: BLESend
description.: sends the badge held by Badge to an access reader: connect, discover services, get the reader service, read its key,
              write the badge encrypted with that key in 16-byte chunks and an empty write at the end, disconnect
===========================================================================================================================================================*/
public class BLESend {
    /**
     * The reader service (the one BLEBeacon reads the key from): its key characteristic is read,
     * its write characteristic takes the message.
     */
    final static UUID UUID_SERVICE = UUID.fromString("7EBAFB1F-A780-4a97-80AD-3F60F39AAB4D");
    private final static UUID UUID_CHARKEY = UUID.fromString("09B51DC7-542D-41E8-8BCB-6C0C08E04DCA");
    private final static UUID UUID_WRITE_CHAR = UUID.fromString("85637936-d802-4b12-b2ff-a6c3dc98e017");
    /**
     * Chunk size per write. A 37-byte message goes out as 16, 16 and 5 bytes. A 32-byte message
     * goes out as 16, 16 and then an empty write, because the offset then equals the length.
     */
    private static final int MAX_BLE_MSG_SIZE = 16;

    private final Context mContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BLESendListener bleListener;
    private BluetoothDevice mDevice;
    private Dir_Type direction;
    /**
     * Set by the posted connect; fail and writeNextChunk run only from GATT callbacks, which come
     * after it is set.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mService;
    private byte[] msgToSend;
    /**
     * Start of the next chunk. It is advanced by 16 before each write is issued, so in
     * onCharacteristicWrite it already points past the chunk just confirmed.
     */
    private int mOffsetBadgeWriteMsg;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every state change is reported first; states other than connected and disconnected
            // get only this report.
            report(GattState.ON_CONNECTION_STATE_CHANGE);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                report(GattState.ON_CONNECTION_STATE_CONNECTED);
                report(GattState.START_DISCOVER_SERVICE);
                // A false return means the discovery request was not started, so no
                // onServicesDiscovered will follow; failing disconnects instead of leaving the
                // exchange waiting.
                if (!gatt.discoverServices()) {
                    ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEDiscoverServiceNotAvailable);
                    fail(GattState.START_DISCOVER_SERVICE_FAILED);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                report(GattState.ON_CONNECTION_STATE_DISCONNECTED);
                // Both successful and failed exchanges end in disconnect, so the GATT client is
                // closed here in either case.
                gatt.close();
                if (bleListener != null) {
                    bleListener.onBLEReaderDisconnected();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            report(GattState.ON_SERVICE_DISCOVERED);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(GattState.ON_SERVICE_DISCOVERED_GATT_NOT_SUCCESS);
                return;
            }
            report(GattState.ON_SERVICE_DISCOVERED_GATT_SUCCESS);
            report(GattState.START_GET_SERVICE);
            mService = gatt.getService(UUID_SERVICE);
            if (mService == null) {
                ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEServiceNotAvailable);
                fail(GattState.SERVICE_NOT_FOUND);
                return;
            }
            report(GattState.SERVICE_FOUND);
            BluetoothGattCharacteristic keyChar = mService.getCharacteristic(UUID_CHARKEY);
            // The read result arrives in onCharacteristicRead. A missing characteristic and a
            // refused read record different errors but report the same state.
            if (keyChar == null || !gatt.readCharacteristic(keyChar)) {
                ErrorInfo.AddErrorErrorInfo(keyChar == null ? ErrorInfo.ErrorType.BLECharNotFound : ErrorInfo.ErrorType.BLECharReadFailed);
                fail(GattState.READ_FAILED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            report(GattState.ON_CHAR_READ);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(GattState.ON_CHAR_READ_GATT_NOT_SUCCESS);
                return;
            }
            report(GattState.ON_CHAR_READ_GATT_SUCCESS);
            try {
                // Direction byte, then the badge; the length goes into the IV as BLEBeacon's 8 does.
                byte[] badge = Badge.getCodeStringOfBadge(false).getBytes(StandardCharsets.UTF_8);
                byte[] plain = new byte[badge.length + 1];
                // The direction ordinal is plaintext byte 0, so DIR_IN with a 10-byte badge gives
                // an 11-byte plaintext starting with 0.
                plain[0] = (byte) direction.ordinal();
                System.arraycopy(badge, 0, plain, 1, badge.length);
                // The key material is the value just read from the reader's key characteristic on
                // this connection.
                msgToSend = KeyStoreCrypto.encryptBadge(plain, plain.length, characteristic.getValue(), "YOUR_BEACON_KEY", BLEBeacon.getUUIDZABeaconService());
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while building or encrypting the message ends the exchange here,
                // so no write is attempted.
                fail(GattState.ON_CHAR_READ_FAILED);
                return;
            }
            report(GattState.ON_CHAR_READ_OK);
            // Reset so a later exchange on the same instance starts writing at byte 0.
            mOffsetBadgeWriteMsg = 0;
            report(GattState.START_CHAR_WRITE);
            writeNextChunk();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            report(GattState.ON_CHAR_WRITE);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLECharWriteFailed);
                fail(GattState.ON_CHAR_WRITE_GATT_NOT_SUCCESS);
                return;
            }
            report(GattState.ON_CHAR_WRITE_GATT_SUCCESS);
            // The offset passes the message length only once the empty closing write is done.
            if (mOffsetBadgeWriteMsg <= msgToSend.length) {
                report(GattState.CHAR_WRITE_OK);
                writeNextChunk();
            } else {
                report(GattState.CHAR_WRITE_DONE);
                if (bleListener != null) {
                    bleListener.onSendBadgeCompleted();
                }
                // The resulting STATE_DISCONNECTED callback closes the GATT and calls
                // onBLEReaderDisconnected, after onSendBadgeCompleted has been called.
                gatt.disconnect();
            }
        }
    };

    private final Runnable connectToGattRunnable = new Runnable() {
        @Override
        public void run() {
            report(GattState.CONNECTION_IN_PROGRESS);
            mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    };

    public BLESend(Context context) {
        mContext = context;
    }

    public void setBleListener(BLESendListener listener) {
        bleListener = listener;
    }

    /**
     * The connection starts from the main looper, so a listener set right after this call sees
     * every step.
     */
    public void sendBadgeToBle(BluetoothDevice device, ErrorInfo errorInfo, Dir_Type dirType) {
        if (device == null) {
            // A null device stops with only this report: no error is recorded and no disconnect
            // callback follows.
            report(GattState.SEND_DONT_STARTED);
            return;
        }
        mDevice = device;
        direction = dirType;
        handler.post(connectToGattRunnable);
    }

    /**
     * Writes the next 16 bytes of the message, or an empty value once all are written.
     */
    private void writeNextChunk() {
        BluetoothGattCharacteristic writeChar = mService.getCharacteristic(UUID_WRITE_CHAR);
        if (writeChar == null) {
            ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLECharNotFound);
            fail(GattState.START_CHAR_WRITE_GATT_NOT_SUCCESS);
            return;
        }
        // Clamping keeps copyOfRange in bounds once the offset reaches the length. For example,
        // offset 32 of a 32-byte message copies bytes 32 to 32, which gives the empty value.
        int from = Math.min(mOffsetBadgeWriteMsg, msgToSend.length);
        writeChar.setValue(Arrays.copyOfRange(msgToSend, from, Math.min(from + MAX_BLE_MSG_SIZE, msgToSend.length)));
        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The offset moves before the write is issued. If the write is refused, fail ends the
        // exchange anyway.
        mOffsetBadgeWriteMsg += MAX_BLE_MSG_SIZE;
        if (mBluetoothGatt.writeCharacteristic(writeChar)) {
            report(GattState.START_CHAR_WRITE_GATT_SUCCESS);
        } else {
            ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLECharWriteFailed);
            fail(GattState.START_CHAR_WRITE_GATT_NOT_SUCCESS);
        }
    }

    private void fail(GattState state) {
        report(state);
        // This disconnects rather than closes; closing and notifying the listener happen in the
        // disconnect callback.
        mBluetoothGatt.disconnect();
    }

    private void report(GattState state) {
        if (bleListener != null) {
            bleListener.onNewActionInSend(state);
        }
    }
}
