package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;

/* the phone's own LE advertising, started by ShakeDetector when the phone moves */
public class Advertising {
    /**
     * Advertising stops this long after the last resetStatusListener.
     */
    private static final long ADVERTISING_TIME = 60000;
    private static boolean restartOnBluetoothOn = true;
    private static BluetoothLeAdvertiser advertiser;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEAdvertiseFailed);
        }
    };

    private static final Runnable stopAdvertising = new Runnable() {
        @Override
        public void run() {
            if (advertiser != null) {
                advertiser.stopAdvertising(advertiseCallback);
                advertiser = null;
            }
        }
    };

    public static boolean getRestartOnBluetoothOn() {
        return restartOnBluetoothOn;
    }

    /**
     * (Re)starts advertising the reader service with value as service data. With Bluetooth off it
     * is switched on first when restartOnBluetoothOn is true; otherwise nothing starts. A call
     * with enabled=false only stops advertising.
     */
    public static void startAdvertising(int value, boolean enabled, boolean restartOnBtOn, boolean connectable, boolean includeTxPower) {
        restartOnBluetoothOn = restartOnBtOn;
        stopAdvertising.run();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!enabled || adapter == null) {
            return;
        }
        if (!adapter.isEnabled() && restartOnBluetoothOn) {
            adapter.enable();
        }
        advertiser = adapter.isEnabled() ? adapter.getBluetoothLeAdvertiser() : null;
        if (advertiser == null) {
            ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEAdvertiseFailed);
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(connectable)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeTxPowerLevel(includeTxPower)
                .addServiceData(new ParcelUuid(BLESend.UUID_SERVICE), new byte[]{(byte) value})
                .build();
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    /**
     * Restarts the countdown that stops advertising after ADVERTISING_TIME.
     */
    public static void resetStatusListener() {
        handler.removeCallbacks(stopAdvertising);
        handler.postDelayed(stopAdvertising, ADVERTISING_TIME);
    }
}
