/*
 * Runs a challenge-response check against one BLE beacon as a chain of GATT callbacks driven by
 * the static sendState. verifyBeacon posts a connect, and discovery of UUID_SERVICE leads to
 * reading a key value, which is AES-CTR encrypted together with a fresh 8-byte random into result.
 * Notifications are then enabled, services are discovered again, and result is written to the
 * beacon in 16-byte chunks followed by an empty write. The beacon answers with four 16-byte
 * notifications, each acknowledged through the index characteristic. The 64 bytes are then
 * decrypted and checked for the echoed random, a MAC and the reversed device address, and the
 * outcome goes to blelistener; connection objects and counters are static, so all instances share
 * a single run.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.crypto.AesCtrCodec;

/*===========================================================================================================================================================
name.....: BLEBeacon
stereotype...: <<utility>>
description.: utility to connect, verify and send information of UUID to a selected Beacon
===========================================================================================================================================================*/

public class BLEBeacon implements BLEBeaconListener
{
    /**
     * Service searched in the first discovery pass; the key characteristic is read from this
     * service, not from the ZA beacon service.
     */
    private final static UUID UUID_SERVICE = UUID.fromString("7EBAFB1F-A780-4a97-80AD-3F60F39AAB4D");
    /**
     * Service holding the write, notify and index characteristics; its UUID bytes also go into the
     * encryption through getUUIDZABeaconService.
     */
    private final static UUID UUID_SERVICE_ZABEACON = UUID.fromString("D2532460-EAC5-48EE-B11E-E48E38315424");
    private final static UUID UUID_CHARKEY_ZABEACON = UUID.fromString("09B51DC7-542D-41E8-8BCB-6C0C08E04DCA");
            // 09B51DC7-542D-41E8-8BCB-6C0C08E04DCA read key service zabeacon
    private final static UUID UUID_WRITE_CHAR_ZABEACON = UUID.fromString("85637936-d802-4b12-b2ff-a6c3dc98e017");

    /**
     * Source of the 16-byte reply notifications collected in onCharacteristicChanged.
     */
    private final static UUID UUID_READ_CHAR_ZABEACON = UUID.fromString("764c4950-7a4d-460b-9165-4fd7aa450a3a");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications on
     * at the beacon.
     */
    private final static UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Acknowledgement target: after each reply chunk a two-byte value {chunk count, 0} is written
     * here.
     */
    private final static UUID UUID_INDEX_CHAR_ZABEACON = UUID.fromString("bf8d9df1-01a7-474a-8e5e-7ee64a4c7027");

    /**
     * READY means idle and is the only state in which verifyBeacon starts a connection; DONE is
     * set only after the trailing notification, which keeps the disconnect callback from reporting
     * VERIFY_INTERRUPTED.
     */
    private static ReaderStep sendState = ReaderStep.READY;
    /**
     * Service found by the latest discovery pass; read() and the chunk writes take their
     * characteristics from it.
     */
    private static BluetoothGattService mBluetoothGattService;
    private static BluetoothDevice mDevice;
    /**
     * Static like the rest of the connection state, so the static stopVerifing can reach it
     * without an instance.
     */
    private static BluetoothGatt mBluetoothGatt;
    /**
     * Bytes of result already handed to writeCharacteristic; after the final empty write it is
     * pushed past result.length so later write callbacks, such as those of the index
     * acknowledgements, match neither branch of onCharacteristicWrite.
     */
    private static int mOffsetBadgeWriteMsg;
    private static Context mContext;

    /**
     * Chunk size in both directions; with the 64-byte reply this gives four notifications and
     * index values 1 to 4.
     */
    private static final int MAX_BLE_MSG_SIZE = 16;
    private static final int MAX_LENGHT_MSG_TO_RECEIVE = 64;

    private ErrorInfo errorInfo;
    private UUID serviceUIDToSearch, charToRead;
    /**
     * Encrypted request built in onCharacteristicRead and sent in 16-byte chunks; its length must
     * be a multiple of 16, as each write copies exactly 16 bytes.
     */
    private byte[] result = null;
    private Handler handler;
    /**
     * The 8 random bytes put into the request; the decrypted reply must carry the same bytes at
     * offsets 8 to 15.
     */
    byte[] Rndb;
    /**
     * Reply bytes received so far, advanced by 16 per notification whatever the real chunk size;
     * setNotification resets it before each reply.
     */
    private static int offsetNotification = 0;
    /**
     * 64-byte reply buffer, allocated on the first notification and reused by later runs of the
     * same instance.
     */
    private byte[] msgRcvdFromNotification = null;
    private byte[] arrayTemp;

    /**
     * Receives progress steps and the final result; most callbacks call it without a null check,
     * so it must be set before verifyBeacon.
     */
    public BLEBeaconListener blelistener;

// Callback regarding GATT events
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // On connect starts the first service discovery; on disconnect returns sendState to READY
        // and closes the GATT in both disconnect branches.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                blelistener.onNewActionInVerify(StateOfRdrVerify.CONNECTED);
                sendState = ReaderStep.DISCOVER_SERVICES;

                // A refused discovery only records the error and reports DISCOVER_FAILED; nothing
                // here disconnects.
                if (mBluetoothGatt.discoverServices() == false)
                {
                    ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEDiscoverServiceNotAvailable);
                    blelistener.onNewActionInVerify(StateOfRdrVerify.DISCOVER_FAILED);
                }
            }
            else if ((newState == BluetoothProfile.STATE_DISCONNECTED) && ((status == 133)))
            {
            // case "133"
                blelistener.onNewActionInVerify(StateOfRdrVerify.DISCONNECT_133);
                // Status 133 closes this GATT and, on API 23 and later, opens a new one with
                // autoConnect true so the stack connects again when the beacon is reachable; this
                // branch does not report VERIFY_INTERRUPTED.
                sendState = ReaderStep.READY;
                mBluetoothGatt.close();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    mBluetoothGatt = mDevice.connectGatt(mContext, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            }
            else if ((newState == BluetoothProfile.STATE_DISCONNECTED))
            {
            // case "disconnected"
                blelistener.onNewActionInVerify(StateOfRdrVerify.DISCONNECTED_OK);

                // Any disconnect before DONE, whether from stopVerifing or from a failed step, is
                // reported as an interrupted verify.
                if(sendState !=  ReaderStep.DONE)
                {
                    if(blelistener != null) {
                        blelistener.onVerifyResult(StateOfVerify.VERIFY_INTERRUPTED);
                    }
                }
                sendState = ReaderStep.READY;
            // if disconnect close GATT; every run that breaks off disconnects and is closed only
            // here, as a close before this callback would keep it from coming
                mBluetoothGatt.close();
            }
        }

        // Runs twice per verify: in DISCOVER_SERVICES it picks UUID_SERVICE and starts the key
        // read, in DISCOVER_SERVICES_TO_WRITE it picks UUID_SERVICE_ZABEACON and writes the first
        // request chunk. A failed discovery or a missing service ends in disconnect, as does a
        // failed read or first write.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                blelistener.onNewActionInVerify(StateOfRdrVerify.ON_SERVICE_DISCOVERED);

                // In any other state the previous serviceUIDToSearch is reused and neither action
                // branch below matches.
                if(sendState == ReaderStep.DISCOVER_SERVICES)
                {
                    serviceUIDToSearch = UUID_SERVICE;
                    sendState = ReaderStep.SEARCH_SERVICE_FOR_RANDOM;
                }
                else if(sendState == ReaderStep.DISCOVER_SERVICES_TO_WRITE)
                {
                    serviceUIDToSearch = UUID_SERVICE_ZABEACON;
                    sendState = ReaderStep.SEARCH_SERVICE_TO_WRITE;
                }

// Take service with UUID saved before
                mBluetoothGattService = gatt.getService(serviceUIDToSearch);

                if (mBluetoothGattService == null)
                {
                    ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEServiceNotAvailable);
                }

                boolean has_been_found = false;

                // has_been_found is set whenever the service exists, which returns before the
                // disconnect at the end.
                if ((mBluetoothGattService != null) && (mBluetoothGattService.getUuid().compareTo(serviceUIDToSearch) == 0))
                {
                    if(sendState == ReaderStep.SEARCH_SERVICE_FOR_RANDOM)
                    {
                        charToRead = UUID_CHARKEY_ZABEACON;
                        sendState = ReaderStep.READ_RANDOM;
                        blelistener.onNewActionInVerify(StateOfRdrVerify.START_READ);

                        if(read(charToRead) == false)
                        {
                            mBluetoothGatt.disconnect();
                            blelistener.onNewActionInVerify(StateOfRdrVerify.READ_FAILED);
                        }
                    }
                    else if(sendState == ReaderStep.SEARCH_SERVICE_TO_WRITE)
                    {
                        blelistener.onNewActionInVerify(StateOfRdrVerify.START_WRITE_FOR_1ST_MSG);
                        BluetoothGattCharacteristic mBluetoothGattCharWriteZaBeacon = mBluetoothGattService.getCharacteristic(UUID_WRITE_CHAR_ZABEACON);
                        // Each write pass starts at offset 0 of result; a 48-byte result, for
                        // example, goes as bytes 0-15 here, then 16-31 and 32-47 from
                        // onCharacteristicWrite, then an empty write.
                        mOffsetBadgeWriteMsg = 0;

                        byte[] arrayOfByteMsgToSend = new byte[MAX_BLE_MSG_SIZE];

                        System.arraycopy(result, mOffsetBadgeWriteMsg, arrayOfByteMsgToSend, 0, MAX_BLE_MSG_SIZE);
                        mOffsetBadgeWriteMsg += MAX_BLE_MSG_SIZE;

                        mBluetoothGattCharWriteZaBeacon.setValue(arrayOfByteMsgToSend);
                        mBluetoothGattCharWriteZaBeacon.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                        boolean resultWrite = mBluetoothGatt.writeCharacteristic(mBluetoothGattCharWriteZaBeacon);
                        // onCharacteristicWrite sends further chunks only in WRITE_IN_PROGRESS.
                        sendState = ReaderStep.WRITE_IN_PROGRESS;

                        if(resultWrite == true)
                        {
                            Log.e("CIAO","resultWrite OK");
                            blelistener.onNewActionInVerify(StateOfRdrVerify.WRITE_FOR_1ST_MSG);
                        }
                        else
                        {
                            Log.e("CIAO","resultWrite ERROR");
                            blelistener.onNewActionInVerify(StateOfRdrVerify.FAILED_WRITE_FOR_1ST_MSG);
                            mBluetoothGatt.disconnect();
                        }
                    }
                    has_been_found = true;
                }

                if(has_been_found == true)
                {
                    return;
                }

                blelistener.onNewActionInVerify(StateOfRdrVerify.SERVICE_NOT_FOUND);
            }

        // Case onServicesDiscovered failed or service not found
            mBluetoothGatt.disconnect();
        }

        // Sends the rest of the request one chunk per write callback, so each chunk waits for the
        // previous write to complete; any failed write status disconnects.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
        // Event called after each BLE msg sent to he Beacon
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                // While bytes remain, the next 16 are copied; with a 32-byte result the first
                // write left the offset at 16, this branch sends 16-31 and sets 32, and the next
                // callback takes the branch below.
                if((sendState == ReaderStep.WRITE_IN_PROGRESS) && (mOffsetBadgeWriteMsg < result.length))
                {
                // ZA Beacon write char
                    BluetoothGattCharacteristic mBluetoothGattCharWriteZaBeacon = mBluetoothGattService.getCharacteristic(UUID_WRITE_CHAR_ZABEACON);

                    byte[] arrayOfByteMsgToSend = new byte[MAX_BLE_MSG_SIZE];

                    System.arraycopy(result, mOffsetBadgeWriteMsg, arrayOfByteMsgToSend, 0, MAX_BLE_MSG_SIZE);
                    mOffsetBadgeWriteMsg += MAX_BLE_MSG_SIZE;

                    mBluetoothGattCharWriteZaBeacon.setValue(arrayOfByteMsgToSend);
                    Log.e("FullArray", bytesToHex(result));
                    Log.e("Partial", bytesToHex(arrayOfByteMsgToSend));
                    blelistener.onNewActionInVerify(StateOfRdrVerify.WRITE_REQ_NEW_MSG);
                    mBluetoothGattCharWriteZaBeacon.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    mBluetoothGatt.writeCharacteristic(mBluetoothGattCharWriteZaBeacon);
                }
                else if((sendState == ReaderStep.WRITE_IN_PROGRESS) && (mOffsetBadgeWriteMsg == result.length))
                {
                // ZA Beacon write char
                    BluetoothGattCharacteristic mBluetoothGattCharWriteZaBeacon = mBluetoothGattService.getCharacteristic(UUID_WRITE_CHAR_ZABEACON);
                    // Moved past result.length so the callback for this empty write, and those for
                    // the later index writes that also set WRITE_IN_PROGRESS, match neither
                    // branch.
                    mOffsetBadgeWriteMsg += MAX_BLE_MSG_SIZE;

                    mBluetoothGattCharWriteZaBeacon.setValue("");
                    mBluetoothGattCharWriteZaBeacon.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    mBluetoothGatt.writeCharacteristic(mBluetoothGattCharWriteZaBeacon);
                    blelistener.onNewActionInVerify(StateOfRdrVerify.WRITE_REQ_NEW_LAST_MSG);
                }
            }
            else
            {
            // Problem
                mBluetoothGatt.disconnect();
            }
        }

        // Turns the value read from the key characteristic into the encrypted request: a fresh
        // 8-byte SecureRandom value is kept in Rndb and passed with the read bytes and the ZA
        // service UUID bytes to AesCtrCodec.encrypt. It then enables notifications, whose
        // descriptor callback starts the second discovery.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (characteristic.getUuid().compareTo(charToRead) == 0)
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.ON_CHAR_READ_FOUND);
                    byte[] rcvdFromRandChar = characteristic.getValue();

                    SecureRandom random = new SecureRandom();
                    byte[] num = new byte[8];
                    random.nextBytes(num);

                    Rndb = num;

                    try
                    {
                        result = AesCtrCodec.encrypt(num,8,rcvdFromRandChar, "YOUR_BEACON_KEY", getUUIDZABeaconService(), true);
                    }
                    catch (Exception e)
                    {
                        // The exception is only printed; result keeps its previous value and the
                        // flow goes on to setNotification.
                        e.printStackTrace();
                    }

                    setNotification(true);
                    // onDescriptorWrite acts only in this state.
                    sendState = ReaderStep.DESCRIPTOR_WRITE;
                }
                else
                {
                // Problem
                    blelistener.onNewActionInVerify(StateOfRdrVerify.ON_CHAR_READ_NOT_FOUND);
                    ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLECharNotFound);
                    mBluetoothGatt.disconnect();
                }
            }
            else
            {
            // Problem
                blelistener.onNewActionInVerify(StateOfRdrVerify.ON_CHAR_READ_FAILED);
                ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEGattDisconnected);
                mBluetoothGatt.disconnect();
            }
        }

        // Collects the reply: each of the first four notifications is copied into the next 16
        // bytes of the buffer and acknowledged by writing its count, 1 to 4, to the index
        // characteristic. On the fourth the buffer is full, sendState becomes WAIT_ZERO_BYTE_REC
        // and the reply is checked and reported in the same call; a further notification in that
        // state sets DONE and disconnects.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Log.i("BLE", "Received characteristics changed event : " + characteristic.getUuid());

            // A notification after all 64 bytes: LAST_MSG_RECEIVED is reported only for an empty
            // value, but in WAIT_ZERO_BYTE_REC any value ends the run.
            if(offsetNotification == MAX_LENGHT_MSG_TO_RECEIVE)
            {
                byte[] value = characteristic.getValue();

                if(value.length == 0)
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.LAST_MSG_RECEIVED);
                }

                if(sendState == ReaderStep.WAIT_ZERO_BYTE_REC)
                {
                    sendState = ReaderStep.DONE;

                // Succesful End of verify procedure
                    mBluetoothGatt.disconnect();
                    return;
                }
            }

            if(offsetNotification < MAX_LENGHT_MSG_TO_RECEIVE)
            {
                blelistener.onNewActionInVerify(StateOfRdrVerify.ON_CHAR_CHANGED);

                if (msgRcvdFromNotification == null)
                {
                // first notification msg
                    msgRcvdFromNotification = new byte[MAX_LENGHT_MSG_TO_RECEIVE];
                }

                byte[] arrayTemp = characteristic.getValue();
                if (arrayTemp != null)
                {
                    // At most 16 bytes are copied and a shorter value leaves the rest of its slot
                    // unchanged; the offset still advances by a full 16.
                    System.arraycopy(arrayTemp, 0, msgRcvdFromNotification, offsetNotification, Math.min(arrayTemp.length, MAX_BLE_MSG_SIZE));
                }
                offsetNotification += MAX_BLE_MSG_SIZE;
            }

            // Example: the third notification raises the offset from 32 to 48, so b becomes {3,
            // 0}.
            if(offsetNotification <= MAX_LENGHT_MSG_TO_RECEIVE)
            {
            // send read confirmation
            // Write through the index characteristic
                byte[] b = new byte[2];
                b[1] = 0;

                if(offsetNotification == 16)
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.ON_CHAR_CHANGED_16);
                    b[0] = 1;
                }
                else if(offsetNotification == 32)
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.ON_CHAR_CHANGED_32);
                    b[0] = 2;
                }
                else if(offsetNotification == 48)
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.ON_CHAR_CHANGED_48);
                    b[0] = 3;
                }
                else if(offsetNotification == 64)
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.ON_CHAR_CHANGED_64);
                    b[0] = 4;
                }

                BluetoothGattCharacteristic mBluetoothGattCharWriteIndexZaBeacon = mBluetoothGatt.getService(UUID_SERVICE_ZABEACON).getCharacteristic(UUID_INDEX_CHAR_ZABEACON);
                mBluetoothGattCharWriteIndexZaBeacon.setValue(b);

                mBluetoothGattCharWriteIndexZaBeacon.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                // The write callback for this acknowledgement falls through onCharacteristicWrite
                // because mOffsetBadgeWriteMsg is already past result.length.
                boolean resultWrite = mBluetoothGatt.writeCharacteristic(mBluetoothGattCharWriteIndexZaBeacon);

                // WAIT_ZERO_BYTE_REC lets the next notification finish the run.
                if(offsetNotification == MAX_LENGHT_MSG_TO_RECEIVE)
                {
                    sendState = ReaderStep.WAIT_ZERO_BYTE_REC;
                }
                else
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.WRITE_TO_HAVE_NEXT_MSG);
                    sendState = ReaderStep.WRITE_IN_PROGRESS;
                }

                if(resultWrite == true)
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.WRITE_TO_HAVE_NEXT_MSG_OK);
                    Log.e("CIAO","resultWrite OK");
                }
                else
                {
                    blelistener.onNewActionInVerify(StateOfRdrVerify.WRITE_TO_HAVE_NEXT_MSG_FAILED);
                    Log.e("CIAO","resultWrite ERROR");
                    mBluetoothGatt.disconnect();
                }
            }

            // Reached in the same call that acknowledges the fourth chunk, before the trailing
            // notification arrives.
            if(offsetNotification >= MAX_LENGHT_MSG_TO_RECEIVE)
            {
                blelistener.onNewActionInVerify(StateOfRdrVerify.ALL_MSGS_RECEIVED);
                Log.e("MSG ALL RECEIVED",String.valueOf(msgRcvdFromNotification));
                Log.e("MSG ALL RECEIVED",bytesToHex(msgRcvdFromNotification));

            // each flag is true when its check failed
                boolean checkHash = false,checkRandom = false,checkMac = false;
                byte[] decryptedMsg = AesCtrCodec.decrypt(msgRcvdFromNotification);

                // Decrypted layout as used here: bytes 0-5 hold the beacon address in reverse
                // order and bytes 8-15 the echoed random; bytes 6-7 are not checked.
                byte[] beaconAddr = Arrays.copyOfRange(decryptedMsg, 0, 6);

                byte[] receivedRndb = Arrays.copyOfRange(decryptedMsg, 8, 16);
                if(!(Rndb != null && Arrays.equals(receivedRndb, Rndb)))
                {
                    checkRandom = true;
                }

                // verifyMac is given the encrypted buffer, not the decrypted one; either caught
                // exception counts as a failed hash.
                try
                {
                    checkHash = !AesCtrCodec.verifyMac(msgRcvdFromNotification);
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                    checkHash = true;
                }
                catch (InvalidKeyException e)
                {
                    e.printStackTrace();
                    checkHash = true;
                }

                checkMac = (!checkMacAddress(beaconAddr));

                // The eight branches cover every combination of the three flags, so exactly one
                // result is reported.
                if((checkRandom == false) && (checkHash == false) && (checkMac == false))
                {
                    blelistener.onVerifyResult(StateOfVerify.VERIFY_OK);
                }
                else if((checkRandom == true) && (checkHash == false) && (checkMac == false))
                {
                    blelistener.onVerifyResult(StateOfVerify.VERIFY_ERROR_RANDOM);
                }
                else if((checkRandom == true) && (checkHash == true) && (checkMac == false))
                {
                    blelistener.onVerifyResult(StateOfVerify.VERIFY_ERROR_RANDOM_AND_HASH);
                }
                else if((checkRandom == true) && (checkHash == true) && (checkMac == true))
                {
                    blelistener.onVerifyResult(StateOfVerify.VERIFY_ERROR_RANDOM_AND_HASH_AND_MAC);
                }
                else if((checkRandom == false) && (checkHash == true) && (checkMac == false))
                {
                    blelistener.onVerifyResult(StateOfVerify.VERIFY_ERROR_HASH);
                }
                else if((checkRandom == true) && (checkHash == false) && (checkMac == true))
                {
                    blelistener.onVerifyResult(StateOfVerify.VERIFY_ERROR_RANDOM_AND_MAC);
                }
                else if((checkRandom == false) && (checkHash == true) && (checkMac == true))
                {
                    blelistener.onVerifyResult(StateOfVerify.VERIFY_ERROR_HASH_AND_MAC);
                }
                else if((checkRandom == false) && (checkHash == false) && (checkMac == true))
                {
                    blelistener.onVerifyResult(StateOfVerify.VERIFY_ERROR_MAC);
                }
            }
        }

        // Completion of the notification descriptor write starts the second service discovery,
        // whose callback sends the request; it acts whatever the status value, and descriptor
        // writes in other states are ignored.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if(sendState == ReaderStep.DESCRIPTOR_WRITE)
            {
                sendState = ReaderStep.DISCOVER_SERVICES_TO_WRITE;
                blelistener.onNewActionInVerify(StateOfRdrVerify.DESCRIPTOR_WRITED);

                // If discovery cannot be queued, only the error is recorded.
                if (mBluetoothGatt.discoverServices() == false)
                {
                    ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEDiscoverServiceNotAvailable);
                }
            }
        }
    }; // end mGattCallback

    /**
     * Posted to the main looper by verifyBeacon; makes a direct connection with autoConnect false
     * and, on API 23 and later, forces the LE transport.
     */
    private final Runnable connectToGattRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            blelistener.onNewActionInVerify(StateOfRdrVerify.CONNECTION_START);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            else
            {
                mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
            }
        }
    };

    private final static byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    /**
     * Two uppercase hex characters per byte, high nibble first; masking with 0xFF keeps v in 0 to
     * 255 so v >>> 4 indexes 0 to 15. Example: byte -1 becomes 255 and gives "FF", 0x3A gives
     * "3A".
     */
    private static String bytesToHex(byte[] bytes)
    {
        byte[] hexChars = new byte[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars, StandardCharsets.UTF_8);
    }

    /**
     * Parses the device address as six colon-separated hex octets and compares them with the six
     * given bytes in reverse order; address 11:22:33:44:55:66 matches only 66 55 44 33 22 11.
     * Octets above 127 wrap to negative bytes, matching the signed reply bytes.
     */
    private boolean checkMacAddress(byte[] arrayTest)
    {
        String[] bytesAddr = ((mDevice.getAddress()).split(":"));
        Byte[] arrayAddr = new Byte[6];
        boolean verify = false;

        for (int i = 0; i < 6; i++)
        {
            arrayAddr[i] = (byte)Integer.parseInt(bytesAddr[i],16);
        }

        if((arrayAddr[5] == arrayTest[0]) && (arrayAddr[4] == arrayTest[1]) && (arrayAddr[3] == arrayTest[2]) && (arrayAddr[2] == arrayTest[3]) && (arrayAddr[1] == arrayTest[4]) && (arrayAddr[0] == arrayTest[5]))
        {
            verify = true;
        }
        else
        {
            verify = false;
        }

        return verify;
    }

    /**
     * The instance's own listener methods do nothing, so passing it to setBleBeaconListener
     * ignores all events.
     */
    @Override
    public void onNewActionInVerify(StateOfRdrVerify newAction)
    {
    }

    @Override
    public void onVerifyResult(StateOfVerify verifyResult)
    {
    }

    /**
     * Stores the context in a static field used by every connect, replacing the context of any
     * earlier instance; the listener starts null.
     */
    public BLEBeacon(Context context)
    {
        mContext = context;
        blelistener = null;

        if(errorInfo == null)
        {
            errorInfo = new ErrorInfo();
        }
    }

    public void setBleBeaconListener(BLEBeaconListener mblelistener)
    {
        blelistener = mblelistener;
    }

    /**
     * Writes the low 64 bits and then the high 64 bits, each little-endian, which yields the
     * UUID's 16 bytes in fully reversed order: the first byte is the UUID's last written byte
     * (0x24) and the last is its first (0xD2).
     */
    public static byte[] getUUIDZABeaconService()
    {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(UUID_SERVICE_ZABEACON.getLeastSignificantBits());
        bb.putLong(UUID_SERVICE_ZABEACON.getMostSignificantBits());
        return bb.array();
    }

    /**
     * Queues a read of the given characteristic in mBluetoothGattService and returns true only
     * when it was queued; otherwise it records the first failing reason among no GATT, no service,
     * no characteristic or a refused read. The value arrives later in onCharacteristicRead.
     */
    private boolean read(UUID UUIDOfCharToRead)
    {
        boolean ret = false;
        ErrorInfo.ErrorType error = null;

        if (mBluetoothGatt == null)
        {
            error = ErrorInfo.ErrorType.BLEGattNotAvailable;
        }
        else if(mBluetoothGattService == null)
        {
            error = ErrorInfo.ErrorType.BLEServiceNotAvailable;
        }
        else
        {
            BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(UUIDOfCharToRead);

            if (mBluetoothGattCharacteristic == null)
            {
                error = ErrorInfo.ErrorType.BLECharNotFound;
            }
            else if (mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic) == false)
            {
                error = ErrorInfo.ErrorType.BLECharReadFailed;
            }
            else
            {
                ret = true;
            }
        }

        if(ret == false)
        {
            ErrorInfo.AddErrorErrorInfo(error);
        }
        return ret;
    }

    /**
     * Resets offsetNotification for the coming reply, enables notifications locally for the ZA
     * read characteristic and then writes its configuration descriptor, whose completion in
     * onDescriptorWrite continues the run; if local enabling fails the link is dropped.
     */
    private void setNotification(boolean enabled)
    {
        BluetoothGattCharacteristic mBluetoothGattCharacteristic;

        offsetNotification = 0;
        mBluetoothGattCharacteristic = mBluetoothGatt.getService(UUID_SERVICE_ZABEACON).getCharacteristic(UUID_READ_CHAR_ZABEACON);

        if (mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic,enabled) == true)
        {
            blelistener.onNewActionInVerify(StateOfRdrVerify.START_NOTIFICATION_DESCRIPTOR_WRITE);

            BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic.getDescriptor(UUID_DESCRIPTOR);
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        else
        {
            blelistener.onNewActionInVerify(StateOfRdrVerify.FAILED_NOTIFICATION_DESCRIPTOR_WRITE);
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Any state other than READY counts as in progress, including WAIT_ZERO_BYTE_REC and DONE
     * until the disconnect callback resets them.
     */
    public static boolean isVerifingInProgress()
    {
        if(sendState == ReaderStep.READY)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * The state is set to READY right after the disconnect request, so the later disconnect
     * callback finds a state other than DONE and reports VERIFY_INTERRUPTED.
     */
    public static void stopVerifing()
    {
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
        }
        sendState = ReaderStep.READY;
    }

    /**
     * Waits 100 ms on a Handler bound to the calling thread's looper, so the caller needs a
     * Looper; then, only if idle and the device is non-null, stops scanning, leaves READY to claim
     * the run, drops any connect still pending from an earlier call and posts the connect to the
     * main looper.
     */
    public void verifyBeacon(final BluetoothDevice device)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if ((sendState == ReaderStep.READY) && (device != null))
                {
                // stop scanning!
                    BLEScan.getBleScan().stopBLEScanning();

                    sendState = ReaderStep.CONNECTION_IN_PROGRESS;
                    mDevice = device;

                    if (handler != null)
                    {
                        handler.removeCallbacks(connectToGattRunnable);
                    }

                    handler = new Handler(Looper.getMainLooper());
                    handler.post(connectToGattRunnable);
                }
            }
        }, 100);
    }
}
