package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;

/* access to the device's Bluetooth adapter */
public class DeviceManager {
    private final BluetoothAdapter adapter;

    /**
     * A device without Bluetooth records BLENotAvailable.
     */
    public DeviceManager(Context context, ErrorInfo errorInfo) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLENotAvailable);
        }
    }

    /**
     * Returns whether Bluetooth is on now. With turnOn=true an adapter that is off is asked to
     * switch on; on a real device that takes a while, so the answer may still be false.
     */
    public boolean activateBluetooth(boolean turnOn) {
        if (adapter == null) {
            return false;
        }
        if (turnOn && !adapter.isEnabled()) {
            adapter.enable();
        }
        return adapter.isEnabled();
    }
}
