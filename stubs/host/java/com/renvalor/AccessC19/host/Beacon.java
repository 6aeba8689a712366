/*
 * Stand-in for a BLE beacon that proves itself to the app (BLEBeacon.verifyBeacon), under
 * Robolectric (test scope). It advertises like AccessReader plus the beacon service, gives out
 * a random key from the reader service, takes the app's challenge (16 B IV + 16 B data + 32 B HMAC
 * in 16-byte writes and an empty one on the beacon's write characteristic), decrypts the app's
 * 8-byte random with the key derived from the IV, and answers on its notify characteristic:
 * 16 B IV + 16 B data (bytes 0-5 its address least significant byte first, 8-15 the random) + 32 B
 * HMAC, one 16-byte notification per acknowledgement {n,0} written to its index characteristic,
 * then an empty notification. echoWrongRandom makes it answer with a changed random.
 */
package com.renvalor.AccessC19.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import pelnoza.zreader.zblelib.crypto.AesCtrCodec;

public class Beacon extends AccessReader {
    static final UUID SERVICE_BEACON = UUID.fromString("D2532460-EAC5-48EE-B11E-E48E38315424");
    static final UUID CHAR_NOTIFY = UUID.fromString("764c4950-7a4d-460b-9165-4fd7aa450a3a");
    static final UUID CHAR_INDEX = UUID.fromString("bf8d9df1-01a7-474a-8e5e-7ee64a4c7027");
    static final UUID DESCRIPTOR_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String AUTH_SEED = "YOUR_AUTH_SEED";

    public boolean echoWrongRandom;
    private BluetoothGattCharacteristic notifyChar;
    private byte[] reply;

    public Beacon(String mac, String name, int rssi) {
        super(mac, name, rssi);
    }

    @Override
    protected List<UUID> advertisedServices() {
        return Arrays.asList(SERVICE, SERVICE_BEACON);
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService keyService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        keyService.addCharacteristic(keyCharacteristic());
        BluetoothGattService beacon = new BluetoothGattService(SERVICE_BEACON, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        beacon.addCharacteristic(characteristic(CHAR_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        notifyChar = characteristic(CHAR_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        beacon.addCharacteristic(notifyChar);
        beacon.addCharacteristic(characteristic(CHAR_INDEX, BluetoothGattCharacteristic.PROPERTY_WRITE));
        return Arrays.asList(keyService, beacon);
    }

    @Override
    protected void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(CHAR_INDEX)) {
            notifyPart(value[0]);
        } else {
            super.onWrite(uuid, value);
        }
    }

    @Override
    protected void onMessage(byte[] challenge) {
        try {
            byte[] iv = Arrays.copyOf(challenge, 16);
            byte[] rnd = Arrays.copyOf(AesCtrCodec.aesCtrDecrypt(iv, key(iv, ISSUER), Arrays.copyOfRange(challenge, 16, 32)), 8);
            if (echoWrongRandom) {
                rnd[0] ^= 1;
            }
            byte[] plain = new byte[16];
            String[] octets = device.getAddress().split(":");
            for (int i = 0; i < 6; i++) {
                plain[i] = (byte) Integer.parseInt(octets[5 - i], 16);
            }
            System.arraycopy(rnd, 0, plain, 8, 8);
            byte[] replyIv = new byte[16];
            random.nextBytes(replyIv);
            byte[] key = key(replyIv, AUTH_SEED);
            byte[] data = AesCtrCodec.aesCtrDecrypt(replyIv, key, plain);
            reply = new byte[64];
            System.arraycopy(replyIv, 0, reply, 0, 16);
            System.arraycopy(data, 0, reply, 16, 16);
            System.arraycopy(hmac(key, data), 0, reply, 32, 32);
            notifyPart(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Notification n (0-3) carries bytes 16n..16n+15 of the reply; n=4 is the empty closing one. */
    private void notifyPart(int n) {
        byte[] part = n < 4 ? Arrays.copyOfRange(reply, 16 * n, 16 * n + 16) : new byte[0];
        notifyChar.setValue(part);
        BluetoothGatt to = link;
        handler.post(() -> {
            if (!shadowOf(to).isClosed()) {
                app.onCharacteristicChanged(to, notifyChar, part);
            }
        });
    }
}
