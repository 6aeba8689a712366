package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothDevice;

/* events of a BLEScan, delivered on the main looper */
public interface BleScanListener {
    /**
     * Called once for each reader seen in the scan, the first time it is seen.
     */
    void onBleDeviceFound(BluetoothDevice bluetoothDevice);

    /**
     * Called when the timeout given to startBLEScanning ends the scan.
     */
    void onBleScanningTerminated();
}
