/*
 * Stand-in for an access-control reader, a Bluetooth LE device, under Robolectric (test scope).
 * While powered on it advertises every second, into the app's running LE scans, the reader service
 * with its name, its signal (RSSI) and its service data (Dir_Mode IN_OUT, Security_Type AES_CTR).
 * A GATT client the app opens to it is answered through Robolectric's ShadowBluetoothGatt, each
 * answer delivered later on the main looper as a real link does: the reader service holds a key
 * characteristic (16 fresh random bytes each connection) and a write characteristic. It keeps every
 * message written (16-byte chunks up to an empty write) and decrypts it as the reader does: the key
 * comes from the message's IV and the shared issuer string, the HMAC is checked, the low 4 bits of
 * the IV give the length; byte 0 is the direction, the rest the badge. As on a real stack, no answer
 * reaches an app that has closed its GATT client.
 */
package com.renvalor.AccessC19.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import pelnoza.zreader.zblelib.crypto.AesCtrCodec;

public class AccessReader {
    static final UUID SERVICE = UUID.fromString("7EBAFB1F-A780-4a97-80AD-3F60F39AAB4D");
    static final UUID CHAR_KEY = UUID.fromString("09B51DC7-542D-41E8-8BCB-6C0C08E04DCA");
    static final UUID CHAR_WRITE = UUID.fromString("85637936-d802-4b12-b2ff-a6c3dc98e017");
    static final String ISSUER = "YOUR_BEACON_KEY";
    static final long ADVERTISING_INTERVAL_MS = 1000;

    public final BluetoothDevice device;
    public final String name;
    public int rssi;
    /** Every complete message written, as received; the badges and directions decrypted from them. */
    public final List<byte[]> messages = new ArrayList<>();
    public final List<String> badges = new ArrayList<>();
    public final List<Integer> directions = new ArrayList<>();

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final SecureRandom random = new SecureRandom();
    protected BluetoothGatt link;
    protected BluetoothGattCallback app;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean on;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            advertiseOnce();
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    public AccessReader(String mac, String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public AccessReader powerOn() {
        on = true;
        handler.removeCallbacks(advertise);
        handler.post(advertise);
        return this;
    }

    public void powerOff() {
        on = false;
        handler.removeCallbacks(advertise);
    }

    protected List<UUID> advertisedServices() {
        return Collections.singletonList(SERVICE);
    }

    protected List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(keyCharacteristic());
        service.addCharacteristic(characteristic(CHAR_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        return Collections.singletonList(service);
    }

    protected BluetoothGattCharacteristic keyCharacteristic() {
        BluetoothGattCharacteristic key = characteristic(CHAR_KEY, BluetoothGattCharacteristic.PROPERTY_READ);
        byte[] value = new byte[16];
        random.nextBytes(value);
        key.setValue(value);
        return key;
    }

    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
        return new BluetoothGattCharacteristic(uuid, property, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** One advertisement to every running scan whose filters it passes, as the controller does. */
    private void advertiseOnce() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, complete list of 128-bit service UUIDs, service data of the reader service, local name. */
    private byte[] advertisement() {
        List<UUID> uuids = advertisedServices();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) (1 + 16 * uuids.size())).put((byte) 0x07);
        for (UUID uuid : uuids) {
            b.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        }
        b.put((byte) 19).put((byte) 0x21).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        b.put((byte) 2).put((byte) 1);
        b.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** A connection from the app: fresh services, answers through Link, connected a moment later if in range. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        link = gatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        pending.reset();
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        handler.post(() -> {
            if (on) {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** A value the app wrote: chunks of the write characteristic gather up to the empty one. */
    protected void onWrite(UUID uuid, byte[] value) {
        if (!uuid.equals(CHAR_WRITE)) {
            return;
        }
        if (value.length > 0) {
            pending.write(value, 0, value.length);
        } else {
            byte[] message = pending.toByteArray();
            pending.reset();
            messages.add(message);
            onMessage(message);
        }
    }

    protected void onMessage(byte[] msg) {
        try {
            byte[] iv = Arrays.copyOf(msg, 16);
            byte[] key = key(iv, ISSUER);
            byte[] data = Arrays.copyOfRange(msg, 16, msg.length - 32);
            if (!Arrays.equals(hmac(key, data), Arrays.copyOfRange(msg, msg.length - 32, msg.length))) {
                throw new SecurityException("bad HMAC");
            }
            byte[] plain = Arrays.copyOf(AesCtrCodec.aesCtrDecrypt(iv, key, data), data.length - 16 + (iv[15] & 0x0F));
            directions.add((int) plain[0]);
            badges.add(new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8));
        } catch (Exception e) {
            badges.add(null);
            directions.add(-1);
        }
    }

    /** The session key both sides derive from an IV: SHA-256 applied 756 times over key and seed. */
    protected static byte[] key(byte[] iv, String seed) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] key = Arrays.copyOf(iv, 32);
        for (int i = 0; i < 756; i++) {
            digest.update(key);
            digest.update(seed.getBytes());
            key = digest.digest();
        }
        return key;
    }

    protected static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** Hands each GATT answer to the app on the main looper, unless it closed the client, and lets the reader see each write. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) {
            this.to = to;
        }

        private void post(BluetoothGatt g, Runnable answer) {
            handler.post(() -> {
                if (!shadowOf(g).isClosed()) {
                    answer.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(g, () -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(g, () -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            post(g, () -> to.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(g, () -> to.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            post(g, () -> to.onCharacteristicWrite(g, c, status));
            handler.post(() -> onWrite(c.getUuid(), value));
        }
    }
}
