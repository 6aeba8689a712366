/*
 * Robolectric tests that drive the library's scan, badge send, beacon verify, shake detection and
 * encrypted storage against AccessReader and Beacon devices, which advertise and answer GATT calls
 * on the main looper. Listener callbacks land in the shared found, states and events lists and in
 * err, which each test asserts on afterwards. Nothing posted to the paused main looper runs until
 * idle() advances it, so a test can set listeners after starting a scan or send and still catch
 * every callback.
 */
package pelnoza.zreader.zblelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.Lib.HWIntegration.*;
import pelnoza.zreader.zblelib.Lib.Stamp.*;
import pelnoza.zreader.zblelib.crypto.KeyStoreCrypto;
import com.renvalor.AccessC19.host.AccessReader;
import com.renvalor.AccessC19.host.Beacon;

@RunWith(RobolectricTestRunner.class)
public class ZbleLibTest {
    static final String BADGE = "{\"ver\":\"1.0\",\"bdg\":{\"code\":\"0000000000001234\",\"status\":\"VALID\"}}";
    final Context ctx = RuntimeEnvironment.getApplication();
    final ErrorInfo err = new ErrorInfo();
    final List<BluetoothDevice> found = new ArrayList<>();
    final List<GattState> states = new ArrayList<>();
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Gives every test the same ANDROID_ID value before the library reads settings.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // err is shared by every object a test builds, so it starts empty and anything it holds
        // afterwards comes from that test.
        err.ClearAll();
        // AccessReader only advertises into scans while the adapter is enabled, so every scan test
        // depends on this succeeding.
        assertTrue(new DeviceManager(ctx, err).activateBluetooth(true));
    }

    /**
     * Runs main-looper tasks due within ms of virtual time; readers advertise every 1000 ms, so
     * idle(100) after powerOn delivers exactly the first advertisement.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    BLEScan scan(long timeoutMs) {
        BLEScan scan = new BLEScan(ctx, err);
        // The listener is set only after the start call; this works because scan results arrive
        // only while idle() runs the looper.
        scan.startBLEScanning(err, 80, scan, timeoutMs);
        scan.setScanBleListener(new BleScanListener() {
            public void onBleDeviceFound(BluetoothDevice d) { found.add(d); }
            public void onBleScanningTerminated() { events.add("terminated"); }
        });
        return scan;
    }

    void send(BluetoothDevice device) {
        BLESend send = new BLESend(ctx);
        send.sendBadgeToBle(device, err, Dir_Type.DIR_IN);
        send.setBleListener(new BLESendListener() {
            public void onNewActionInSend(GattState s) { states.add(s); }
            public void onSendBadgeCompleted() { events.add("completed"); }
            public void onBLEReaderDisconnected() { events.add("disconnected"); }
        });
        // GATT answers are each posted to the main looper in turn, and 100 ms lets the whole
        // connect, discover, read and write chain finish.
        idle(100);
    }

    @Test
    public void badgeReachesTheReaderEncrypted() {
        AccessReader reader = new AccessReader("AA:BB:CC:DD:EE:01", "RDR-1", -60).powerOn();
        scan(5000);
        idle(100);
        assertEquals(Collections.singletonList(reader.device), found);
        new Badge(ctx, err, BADGE);
        send(found.get(0));
        // The reader decrypts what it received, so the badge and the direction byte must come back
        // exactly as sent.
        assertEquals(Collections.singletonList(BADGE), reader.badges);
        assertEquals(Dir_Type.DIR_IN.ordinal(), (int) reader.directions.get(0));
        // The wire message is 16 bytes of IV, the ciphertext and a 32-byte HMAC; the plain status
        // text must not appear in it.
        assertFalse(new String(reader.messages.get(0)).contains("VALID"));
        // With 16 plus 32 bytes of framing, a multiple of 16 means the ciphertext was sent in
        // whole 16-byte blocks.
        assertEquals(0, reader.messages.get(0).length % 16);
        assertEquals(GattState.CONNECTION_IN_PROGRESS, states.get(0));
        assertTrue(states.contains(GattState.CHAR_WRITE_DONE));
        // Completion must be reported before the disconnect.
        assertEquals(List.of("completed", "disconnected"), events);
        assertTrue(err.IsAllOk(false));
    }

    @Test
    public void scanListsOnlyReadersAndKeepsTheirSignal() {
        new AccessReader("AA:BB:CC:DD:EE:01", "RDR-1", -75).powerOn();
        AccessReader near = new AccessReader("AA:BB:CC:DD:EE:02", "RDR-2", -90).powerOn();
        new Beacon("AA:BB:CC:DD:EE:03", "BCN-3", -70).powerOn();
        new AccessReader("AA:BB:CC:DD:EE:04", "PHONE", -40) {
            // An advertised service other than the reader's makes the scan filters drop this
            // device, which is why only 3 of the 4 powered-on devices are seen.
            protected List<UUID> advertisedServices() { return List.of(UUID.randomUUID()); }
        }.powerOn();
        scan(10000);
        idle(100);
        // The first advertisement reported -90; the three that follow during idle(3000) report
        // -50.
        near.rssi = -50;
        idle(3000);
        List<ZAX_BLE_Devices> seen = BLEScan.getZAXBLEDevicesArray();
        assertEquals(3, seen.size());
        assertEquals(3, found.size());
        // Entries keep discovery order, and devices powered on in this order advertise in this
        // order, so index 1 is RDR-2.
        ZAX_BLE_Devices rdr2 = seen.get(1);
        assertEquals("RDR-2", rdr2.getSecondaryName());
        assertEquals(-50, rdr2.getRssi());
        // The averaged RSSI sits strictly between the old and the new reading, so one -90 sample
        // and three -50 samples must not collapse to either value.
        assertTrue(rdr2.getRssiMiddled() > -90 && rdr2.getRssiMiddled() < -50);
        assertTrue(rdr2.isReaderNear());
        assertEquals(Dir_Mode.IN_OUT, rdr2.getDirMode());
        assertEquals(Security_Type.AES_CTR, rdr2.getSecurity());
        assertFalse(rdr2.getIsZABeacon());
        assertTrue(seen.get(2).getIsZABeacon());
        assertTrue(events.isEmpty());
        // 100 + 3000 + 7000 ms passes the 10000 ms timeout, so termination fires exactly once.
        idle(7000);
        assertEquals(List.of("terminated"), events);
        scan(1000);
        // Starting a new scan empties the static device list.
        assertTrue(BLEScan.getZAXBLEDevicesArray().isEmpty());
    }

    @Test
    public void readerWithoutServiceEndsTheSend() {
        AccessReader other = new AccessReader("AA:BB:CC:DD:EE:05", "RDR-5", -60) {
            // The device still advertises the reader service, but its GATT server offers only an
            // unknown service.
            protected List<BluetoothGattService> services() {
                return List.of(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            }
        }.powerOn();
        new Badge(ctx, err, BADGE);
        send(other.device);
        assertTrue(states.contains(GattState.SERVICE_NOT_FOUND));
        assertEquals(List.of("disconnected"), events);
        // IsAllOk(true) reports the error, and the next test shows that passing true also clears
        // it.
        assertFalse(err.IsAllOk(true));
        // No message arrives because the send stopped before any write.
        assertTrue(other.messages.isEmpty());
    }

    @Test
    public void errorsAreClearedAfterAnswering() {
        new Badge(ctx, err, "");
        assertFalse(err.IsAllOk(true));
        // The previous call with true cleared the error.
        assertTrue(err.IsAllOk(true));
        // Later calls see Bluetooth as unsupported, so activation fails and records an error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DeviceManager none = new DeviceManager(ctx, err);
        assertFalse(none.activateBluetooth(true));
        assertFalse(err.IsAllOk(false));
    }

    StateOfVerify verify(Beacon beacon) {
        beacon.powerOn();
        scan(5000);
        idle(100);
        List<StateOfVerify> result = new ArrayList<>();
        BLEBeacon bleBeacon = new BLEBeacon(ctx);
        bleBeacon.setBleBeaconListener(new BLEBeaconListener() {
            public void onNewActionInVerify(StateOfRdrVerify a) { events.add(a.name()); }
            public void onVerifyResult(StateOfVerify r) { result.add(r); }
        });
        bleBeacon.verifyBeacon(found.get(0));
        // 500 ms of looper time is enough for the whole challenge exchange, after which the static
        // in-progress flag must be clear and exactly one result reported.
        idle(500);
        assertFalse(BLEBeacon.isVerifingInProgress());
        assertEquals(1, result.size());
        return result.get(0);
    }

    @Test
    public void beaconAnsweringTheChallengeIsVerified() {
        assertEquals(StateOfVerify.VERIFY_OK, verify(new Beacon("AA:BB:CC:DD:EE:07", "BCN-7", -60)));
        assertTrue(events.contains("LAST_MSG_RECEIVED"));
    }

    @Test
    public void beaconEchoingAnotherRandomIsRejected() {
        Beacon beacon = new Beacon("AA:BB:CC:DD:EE:07", "BCN-7", -60);
        beacon.echoWrongRandom = true;
        assertEquals(StateOfVerify.VERIFY_ERROR_RANDOM, verify(beacon));
        assertTrue(events.contains("LAST_MSG_RECEIVED"));
    }

    @Test
    public void beaconWithoutTheKeyServiceEndsTheRunInterrupted() {
        Beacon beacon = new Beacon("AA:BB:CC:DD:EE:09", "BCN-9", -60) {
            protected List<BluetoothGattService> services() {
                // Keeps only the second of the beacon's services, so the first one is missing from
                // discovery.
                return super.services().subList(1, 2);
            }
        };
        assertEquals(StateOfVerify.VERIFY_INTERRUPTED, verify(beacon));
        assertTrue(events.contains("SERVICE_NOT_FOUND"));
    }

    @Test
    public void shakePastThresholdIsCountedAndAdvertised() throws InterruptedException {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        ShakeDetector.start2(ctx, 11, true);
        // The two gravity-only readings have magnitude 9.81 and the last has magnitude 30; the
        // shake count of 1 shows only the last one was counted.
        for (float[] v : new float[][]{{0, 0, 9.81f}, {0, 0, 9.81f}, {30, 0, 0}}) {
            Thread.sleep(1001); // ShakeDetector weighs one event a second, by the wall clock
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(v).build());
        }
        assertEquals(1, ShakeDetector.getShakeValue(ctx));
        assertEquals(1, ShakeDetector.getStayValue(ctx));
        // The counted shake also goes out as an LE advertisement carrying one service-data entry.
        android.bluetooth.le.AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertEquals(1, data.getServiceData().size());
        // After 61 s of looper time with no further shake, the stay value falls back to 0.
        idle(61000);
        assertEquals(0, ShakeDetector.getStayValue(ctx));
    }

    @Test
    public void codeStoreKeepsOneEncryptedCode() throws Exception {
        new CodeStore(ctx);
        String stored = ctx.getSharedPreferences("codeSavedCrypto", 0).getString("codeSavedCrypto", "");
        String code = new String(KeyStoreCrypto.decryptWithKeyStore(ctx, Base64.decode(stored, Base64.NO_WRAP), KeyStoreCrypto.getBadgeInternalAlias(), false));
        // The generated code is 16 digits with a leading 0, and it is stored only encrypted under
        // the badge alias.
        assertTrue(code, code.matches("0\\d{15}"));
        // The default comes back, so the plain key was never written.
        assertEquals("pincopallonzo", ctx.getSharedPreferences("codeSavedCrypto", 0).getString("codeSaved", "pincopallonzo"));
        new CodeStore(ctx);
        // A second CodeStore leaves the existing ciphertext as it is instead of generating a new
        // code.
        assertEquals(stored, ctx.getSharedPreferences("codeSavedCrypto", 0).getString("codeSavedCrypto", ""));
    }

    @Test
    public void badgeCodesAndReaderPinComeBackAsStored() throws Exception {
        Badge badge = new Badge(ctx, err, BADGE);
        assertEquals(BADGE, Badge.getCodeStringOfBadge(false));
        assertTrue(Badge.SetOldBadgeCode("1234567890123456", ctx));
        // A 16-digit old code is accepted and a 3-digit one rejected, leaving the first stored.
        assertFalse(Badge.SetOldBadgeCode("123", ctx));
        assertEquals("1234567890123456", Badge.GetOldBadgeCode(ctx));
        assertTrue(badge.SetCustomCode(Issuer.IdBorsetti, "1234", ctx, 11, Origin.IdCustom));
        // The 12-digit custom code is rejected, so the stored value is still the one built from
        // "1234".
        assertFalse(badge.SetCustomCode(Issuer.IdBorsetti, "123456789012", ctx, 11, Origin.IdCustom));
        String custom = ctx.getSharedPreferences("customCodeSavedCrypto", 0).getString("customCodeSavedCrypto", "");
        assertEquals("9000100000001234", new String(KeyStoreCrypto.decryptWithKeyStore(ctx, Base64.decode(custom, Base64.NO_WRAP), KeyStoreCrypto.getCustomInternalAlias(), false)));
        new AccessReader("AA:BB:CC:DD:EE:08", "RDR-8", -60).powerOn();
        scan(5000);
        idle(100);
        ZAX_BLE_Devices rdr = BLEScan.getZAXBLEDevicesArray().get(0);
        // A reader with no saved PIN gets the default PIN.
        assertEquals(ZAX_BLE_Devices.getPinReaderDefault(), rdr.getPinReaderFromPrefs(ctx));
        // PINs are stored per reader MAC address, so this address matches the scanned RDR-8.
        ZAX_BLE_Devices.setPinReader("4321", "AA:BB:CC:DD:EE:08", ctx);
        assertEquals("4321", rdr.getPinReaderFromPrefs(ctx));
    }
}
