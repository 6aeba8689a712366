package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;

/* LE scan for the access readers: devices whose advertisement lists the reader service */
public class BLEScan {
    private final static UUID UUID_SERVICE_ZABEACON = UUID.fromString("D2532460-EAC5-48EE-B11E-E48E38315424");

    /**
     * The last BLEScan created (used by BLEBeacon to stop scanning) and the readers seen in the
     * scan running or last run; a new scan starts a new list.
     */
    private static BLEScan bleScan;
    private static final ArrayList<ZAX_BLE_Devices> zaxBleDevices = new ArrayList<>();

    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private BleScanListener scanListener;
    private boolean scanning;
    private int minRssi;

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopBLEScanning();
            if (scanListener != null) {
                scanListener.onBleScanningTerminated();
            }
        }
    };

    // Results are handed to the main looper, so the listener may be set after startBLEScanning.
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReaderSeen(result);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLEScanFailed);
        }
    };

    public BLEScan(Context context, ErrorInfo errorInfo) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        bleScan = this;
    }

    public static BLEScan getBleScan() {
        return bleScan;
    }

    public static ArrayList<ZAX_BLE_Devices> getZAXBLEDevicesArray() {
        return zaxBleDevices;
    }

    public void setScanBleListener(BleScanListener listener) {
        scanListener = listener;
    }

    /**
     * Scans for timeoutMs, then reports onBleScanningTerminated. minDbm is the signal, in -dBm,
     * past which a reader counts as near (ZAX_BLE_Devices.isReaderNear).
     */
    public void startBLEScanning(ErrorInfo errorInfo, int minDbm, BLEScan scan, long timeoutMs) {
        zaxBleDevices.clear();
        minRssi = -minDbm;
        scanning = true;
        scanner = (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.BLENotAvailable);
        } else {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BLESend.UUID_SERVICE)).build();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        }
        handler.postDelayed(scanTimeout, timeoutMs);
    }

    public void stopBLEScanning() {
        handler.removeCallbacks(scanTimeout);
        scanning = false;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /**
     * A reader already in the list gets its signal updated; a new one is added and reported.
     * The service data of the reader service carries its Dir_Mode and Security_Type ordinals.
     */
    private void onReaderSeen(ScanResult result) {
        if (!scanning) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        for (ZAX_BLE_Devices known : zaxBleDevices) {
            if (known.getDevice().getAddress().equals(device.getAddress())) {
                known.setRssi(result.getRssi());
                return;
            }
        }
        ScanRecord record = result.getScanRecord();
        String name = (record != null && record.getDeviceName() != null) ? record.getDeviceName() : device.getName();
        byte[] data = (record != null) ? record.getServiceData(new ParcelUuid(BLESend.UUID_SERVICE)) : null;
        Dir_Mode dirMode = (data != null && data.length > 1) ? Dir_Mode.values()[data[0]] : Dir_Mode.IN_OUT;
        Security_Type security = (data != null && data.length > 1) ? Security_Type.values()[data[1]] : Security_Type.AES_CTR;
        boolean isZABeacon = record != null && record.getServiceUuids() != null
                && record.getServiceUuids().contains(new ParcelUuid(UUID_SERVICE_ZABEACON));
        zaxBleDevices.add(new ZAX_BLE_Devices(device, name, minRssi, result.getRssi(), dirMode, security, minRssi, isZABeacon));
        if (scanListener != null) {
            scanListener.onBleDeviceFound(device);
        }
    }
}
