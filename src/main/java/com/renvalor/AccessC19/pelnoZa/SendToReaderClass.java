/*
 * Scans for nearby BLE readers and either sends a badge to one of them or, in discovery mode, lets
 * the user pick a preferred reader that is kept in shared preferences. scanAndSendToBle is the
 * entry point: it checks permissions, builds the DeviceManager, Badge and BLEScan, starts a timed
 * scan and attaches the listener from bleCallBack. In a send run, onBleDeviceFound sends as soon
 * as the stored preferred reader appears, and onBleScanningTerminated sends to the preferred
 * reader or else to the one with the lowest getmDistance, or restarts the scan after 500 ms if
 * nothing was found. All state is static and shared between calls, and isScanStopped keeps runs
 * apart: a call made while a run is active is re-posted after 1000 ms. A discovery run sorts the
 * readers found by averaged RSSI and shows a single-choice dialog instead of sending.
 */
package com.renvalor.AccessC19.pelnoZa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.renvalor.AccessC19.MainActivity;
import com.renvalor.AccessC19.R;
import com.renvalor.AccessC19.pelnoZa.Activities.ContinuousCaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESend;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESendListener;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BleScanListener;
import pelnoza.zreader.zblelib.Lib.HWIntegration.DeviceManager;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Type;
import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;
import pelnoza.zreader.zblelib.Lib.HWIntegration.GattState;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

public class SendToReaderClass {
    /**
     * Context of the latest call. It is cast to Activity for views, window flags, permission
     * requests and toasts, so callers must pass an Activity.
     */
    private static Context localCtx;
    private static BLEScan bleScan;
    private static DeviceManager devManager;
    private static ErrorInfo mainErrorInfo;
    private static Badge badge;
    /**
     * Result of activateBluetooth; when false the scan is not started at once but deferred through
     * bleScanDelayed.
     */
    private static boolean btWasEnabled;
    private static Handler sendHandler;
    private static Handler  bleScanHandler;
    /**
     * Arguments of the latest call made while a run was active. Only the last one survives,
     * because each such call removes the pending retry before posting a new one.
     */
    private static String delayedString="";
    private static Context delayedContext=null;

    /**
     * Delay in ms before a deferred or repeated scan starts.
     */
    private static int delayedLEScan=500;

    private static double nearestRdrRssi=99999;

    static ArrayList<BluetoothDevice> btDevices = null;

    static ProgressBar simpleProgressBar;
    /**
     * Request codes passed to requestPermissions, so the activity's result callback can tell the
     * two requests apart.
     */
    public static final int MY_PERMISSIONS_CAMERA = 98;
    public static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 99;
    /**
     * True for a discovery run: longer scan, blocked touches, and the picker dialog instead of a
     * send.
     */
    private static boolean localDontSend=false;
    /**
     * While true, onBleDeviceFound only logs devices. Discovery calls set it, and it is cleared by
     * any scan that ends with at least one reader.
     */
    static  boolean isFirstScan=true;

    /**
     * Passed unchanged to every startBLEScanning call.
     */
    private static int bleDbRdr=80;
    /**
     * Scan length in ms for a send run; discovery uses three times this.
     */
    private static final long timeoutScan=10000;
    private static ProgressBar progressBar;

    /**
     * Set when a send started from onBleDeviceFound completes; later device events then stop the
     * scan. Every send call resets it.
     */
    private static boolean alreadySend=false;
    /**
     * True when no run is active; scanAndSendToBle only starts a new run when this is true.
     */
    private static boolean isScanStopped=true;

    /**
     * Retries a call that arrived during an active run, always as a send run (dontSend false).
     * Nothing runs if no arguments were stored.
     */
    private static Runnable scanAndSendToBleDelayed = new Runnable() {
        @Override
        public void run() {
            if(delayedContext!=null)
                scanAndSendToBle(delayedString, delayedContext,false);
        }
    };

    /**
     * uc is the user code handed to Badge; dontSend true runs discovery only.
     */
    public static void scanAndSendToBle(String uc, Context ctx,Boolean dontSend) {
        //dontSend è il caso in cui non viene inviata la badge ma devo solo verificare quali lettori ci sono.
        if(!isScanStopped) {
            delayedString = uc;
            delayedContext = ctx;
            if (sendHandler != null)
                sendHandler.removeCallbacks(scanAndSendToBleDelayed);

            // Uses a fresh main-looper handler, and the earlier retry has already been removed, so
            // at most one retry is ever pending.
            sendHandler = new Handler(Looper.getMainLooper());
            sendHandler.postDelayed(scanAndSendToBleDelayed, 1000);
            return;
        }
        // Marked as running before any other work. It is set back to true by onBleScanningTerminated,
        // when the preferred reader is found and the scan stopped, or when no scan starts, so until
        // then every later call waits in the 1000 ms retry loop.
        isScanStopped=false;

        // May be null if the layout lacks this view; later uses check for null.
        simpleProgressBar=((Activity)ctx).findViewById(R.id.progressBar);
        localCtx = ctx;
        // A discovery run sets isFirstScan, so devices found during it are only logged and nothing
        // is sent early; a send run clears alreadySend so the preferred reader can be sent to
        // again.
        localDontSend=false;
        if(dontSend){
            isFirstScan=true;
            localDontSend=true;
        }
        else
            alreadySend=false;

        //TODO in teoria la gestione delle autorizzazioni va fatta prima d passare l'activity.
        if (checkPermission(true)||dontSend) {

            // checkPermission(true) is evaluated first, so missing permissions are still requested
            // even when a discovery run goes ahead without them.
            mainErrorInfo = new ErrorInfo();
            mainErrorInfo.ClearAll();
            devManager = new DeviceManager(localCtx, mainErrorInfo);
            // The Badge is built only if creating the DeviceManager reported no error; the result
            // of the following IsAllOk check is not used.
            if (mainErrorInfo.IsAllOk(true)) {
                //TODO preparo badge. Comuque se diamo errore qui, penso oon si proceda lo stesso.
                badge = new Badge(localCtx, mainErrorInfo, uc);
                mainErrorInfo.IsAllOk(true);
            }
            // Decides between scanning now and deferring the scan by delayedLEScan.
            btWasEnabled = devManager.activateBluetooth(true);
            //all'inizio distrugge le tracce di scansioni precedenti.
            bleScan = new BLEScan(localCtx, mainErrorInfo);
            if(bleScan!=null)
                bleScan.stopBLEScanning();


            // If an error was recorded, the run is marked finished at once so later calls are not
            // held in the retry loop.
            if (btWasEnabled) {
                if (mainErrorInfo.IsAllOk(true)) {
                    MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_start_ble_scan));
                    //booleano "dontSend" se true non invio a lettore. serve solo per la verifica del lettore.
                    if(localDontSend) {
                        //cerca piu a lungo e blocca i tocchi finché la scansione non termina
                        bleScan.stopBLEScanning();
                        // Discovery scans three times longer (3 × 10000 = 30000 ms) and blocks
                        // touches. The flag is cleared in onBleScanningTerminated.
                        bleScan.startBLEScanning(mainErrorInfo, bleDbRdr, bleScan, timeoutScan*3);
                        if(simpleProgressBar!=null)
                            simpleProgressBar.setVisibility(View.VISIBLE );
                        ((Activity)ctx).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                    else{
                        bleScan.stopBLEScanning();
                        bleScan.startBLEScanning(mainErrorInfo, bleDbRdr, bleScan, timeoutScan);
                        if(simpleProgressBar!=null)
                            simpleProgressBar.setVisibility(View.VISIBLE );
                    }
                    // Attaches the listener that reacts to found devices and to the end of the
                    // scan.
                    bleCallBack(bleScan);
                } else
                    isScanStopped=true;
            } else {
                // Bluetooth was not on yet: the scan is re-posted after 500 ms, replacing any
                // pending one. isScanStopped stays false until that scan terminates.
                if(bleScanHandler!=null)
                bleScanHandler.removeCallbacks(bleScanDelayed);

                bleScanHandler = new Handler(Looper.getMainLooper());
                bleScanHandler.postDelayed(bleScanDelayed, delayedLEScan);
            }
        } else
            isScanStopped=true;
    }
    /**
     * Below Android 6 permissions are granted at install, so the result stays true. From Android 6
     * on, apps targeting M or later use the context check, older targets use PermissionChecker. As
     * a side effect, each check that finds CAMERA granted stops and restarts QR scanning.
     */
    private static boolean selfPermissionGranted(String permission) {
        int targetSdkVersion = localCtx.getApplicationContext().getApplicationInfo().targetSdkVersion;
        // prima di Android 6 i permessi sono concessi all'installazione
        boolean hasSelfPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                hasSelfPermission = localCtx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                hasSelfPermission = PermissionChecker.checkSelfPermission(localCtx, permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (permission.equals(Manifest.permission.CAMERA)) {
                if (hasSelfPermission) {
                    ContinuousCaptureActivity.stopScanQR();
                    ContinuousCaptureActivity.startScanQr();
                }
            }
        }
        return hasSelfPermission;
    }
    /**
     * Keeps an already stored context; ctx is used only when none is set yet.
     */
    public static void checkPermission(Context ctx) {
        if(localCtx==null)
            localCtx=ctx;
        checkPermission(true);
    }
    /**
     * Returns true only when both location and camera are granted. For example, with location
     * granted and camera denied it returns false and, when show is true, asks for the camera. With
     * show false it checks without prompting.
     */
    public static boolean checkPermission(boolean show) {
        boolean locationAccept = selfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean cameraAccept = false;
        if (!locationAccept) {
            if (show)
                ActivityCompat.requestPermissions(((Activity) localCtx), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_ACCESS_FINE_LOCATION);
        } else {
            locationAccept = selfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!locationAccept) {
                if (show)
                    ActivityCompat.requestPermissions(((Activity) localCtx), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_ACCESS_FINE_LOCATION);
            }
        }
        if (!selfPermissionGranted(Manifest.permission.CAMERA)) {
            if (show)
                ActivityCompat.requestPermissions(((Activity) localCtx), new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_CAMERA);
        } else if (!selfPermissionGranted(Manifest.permission.CAMERA)) {
            if (show)
                ActivityCompat.requestPermissions(((Activity) localCtx), new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_CAMERA);
        } else
            cameraAccept = locationAccept;

        return cameraAccept;
    }

    //crea scan
    private static Runnable bleScanDelayed = new Runnable() {
        @Override
        public void run() {
            MainActivity.addToLog("Avviata scansione lettori");
            bleScan.stopBLEScanning();
            bleScan.startBLEScanning(mainErrorInfo, bleDbRdr, bleScan, timeoutScan);
            bleCallBack(bleScan);
        }
    };

    /**
     * Returns a device only if both the stored address and the stored name are non-empty and a
     * device in the current scan results matches both; otherwise null.
     */
    public static BluetoothDevice getNearDeviceFromPref() {
        String mac = MainActivity.getSharedPreference().getString("lettorevicinoMac", "");
        String name = MainActivity.getSharedPreference().getString("lettorevicinoName", "");
        if (mac.length() > 0 && name.length() > 0) {
            if(BLEScan.getZAXBLEDevicesArray().size()>0) {
                for (int i = 0; i < BLEScan.getZAXBLEDevicesArray().size(); i++) {
                    if (BLEScan.getZAXBLEDevicesArray().get(i).getBluetoothDevice().getAddress().equals(mac) && BLEScan.getZAXBLEDevicesArray().get(i).getBluetoothDevice().getName().equals(name)) {
                        return BLEScan.getZAXBLEDevicesArray().get(i).getBluetoothDevice();
                    }
                }
            }
        }
        return null;
    }
    /**
     * A null device clears the stored preferred reader. commit writes synchronously before the
     * reader label on MainActivity is refreshed.
     */
    private static void saveNearDeviceFromPref(BluetoothDevice bd) {
        SharedPreferences.Editor editor = MainActivity.getSharedPreference().edit();
        if(bd==null){
            editor.putString("lettorevicinoMac", "");
            editor.putString("lettorevicinoName", "");
        }
        else {
            editor.putString("lettorevicinoMac", bd.getAddress());
            editor.putString("lettorevicinoName", bd.getName());
        }
        editor.commit();
        MainActivity.updateTextViewRdr();
    }
    private static void bleCallBack(BLEScan bleScan){
        bleScan.setScanBleListener(new BleScanListener() {
            @Override
            public void onBleScanningTerminated() {
                // The run is marked finished first, so a new call can start right away.
                isScanStopped=true;
                MainActivity.addToLog("Terminata scansione lettori");
                if (BLEScan.getZAXBLEDevicesArray().size() > 0) {
                   if(simpleProgressBar!=null) {
                       simpleProgressBar.setVisibility(View.GONE);
                       ((Activity) localCtx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                   }
                    // After a scan that found readers, later device events in a send run may
                    // trigger an immediate send to the preferred reader.
                    isFirstScan=false;
                    //Se trova il lettore preferito lo manda
                    BluetoothDevice bd=getNearDeviceFromPref();

                    //se non trova quale preferito manda al lettore più vicino
                    if(bd==null) {
                        // A device is picked only if its getmDistance is below nearestRdrRssi, which
                        // starts at 99999 for each scan and is lowered to each distance taken.
                        nearestRdrRssi=99999;
                        for (int i = 0; i < BLEScan.getZAXBLEDevicesArray().size(); i++) {
                            if (BLEScan.getZAXBLEDevicesArray().get(i).getmDistance() < nearestRdrRssi) {
                                bd = BLEScan.getZAXBLEDevicesArray().get(i).getDevice();
                                nearestRdrRssi = BLEScan.getZAXBLEDevicesArray().get(i).getmDistance();
                                MainActivity.addToLog("Lettore più vicino + " + bd.getAddress());
                            }
                        }
                    }
                    // In a send run this sends to the preferred reader if it is in the results,
                    // else to the nearest one chosen above.
                    if (bd != null&&!localDontSend) {
                        BLESend bleSend=new BLESend(localCtx);
                        bleSend.sendBadgeToBle(bd, mainErrorInfo, Dir_Type.DIR_IN);

                        MainActivity.addToLog("Inizio invio" + bd.getAddress() + " " + bd.getName());
                        bleSend.setBleListener(new BLESendListener() {
                            @Override
                            public void onNewActionInSend(GattState mGattState) {

                            }

                            @Override
                            public void onSendBadgeCompleted() {
                                MainActivity.addToLog("Completato invio");
                            }

                            @Override
                            public void onBLEReaderDisconnected() {

                            }
                        });
                    }
                    // Discovery: shows every reader found so the user can choose the preferred
                    // one.
                    if(localDontSend){
                        if (BLEScan.getZAXBLEDevicesArray().size()>0) {
                            ArrayList<ZAX_BLE_Devices> rdrArray=BLEScan.getZAXBLEDevicesArray();
                            //ordina i lettori per RSSI decrescente
                            Collections.sort(rdrArray, new Comparator<ZAX_BLE_Devices>() {
                                public int compare(ZAX_BLE_Devices o1, ZAX_BLE_Devices o2) {
                                    // Sorts by averaged RSSI, strongest first: for o1 = -70 and o2
                                    // = -50 the result is -50 - (-70) = 20, so the -50 reader
                                    // comes first.
                                    return (int) o2.getRssiMiddled()-(int) o1.getRssiMiddled();
                                }
                            });
                            AlertDialog.Builder builder = new AlertDialog.Builder(localCtx);
                            String[]rdrNames=new String[rdrArray.size()];
                            // 99 stands for "no row selected". It is kept in a one-element array
                            // so the anonymous listeners can change it.
                            int checkedItem=99;
                            boolean[] checkedItems=new boolean[rdrArray.size()];

                            final int[]rdrSelected = {checkedItem};
                            for(int i=0;i<rdrArray.size();i++) {
                                rdrNames[i]=(rdrArray.get(i).getSecondaryName());
                                // Preselects the row matching bd, which is the preferred reader or
                                // else the nearest one.
                                if (bd!=null&&bd.getAddress().equals(rdrArray.get(i).getBluetoothDevice().getAddress())) {
                                    checkedItem=i;
                                    rdrSelected[0]=i;
                                    checkedItems[i]=true;
                                }
                                else
                                    checkedItems[i]=false;
                            }
                            //TODO utilizzare la listview ed abilitare ordinamento popup per ordinare

                                             builder.setSingleChoiceItems(rdrNames, checkedItem, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Only non-negative indices are stored as the
                                                    // selection.
                                                    if(i>=0) {
                                                        rdrSelected[0] =i;
                                                    }
                                                }
                                            });
                            builder.setPositiveButton("Salva", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saves only when a row is selected; otherwise the stored
                                    // reader is left as it was.
                                    if(rdrSelected[0]!=99)
                                        saveNearDeviceFromPref(rdrArray.get(rdrSelected[0]).getBluetoothDevice());
                                    PrefActivity.restartActivity();
                                }
                            });
                            builder.setNeutralButton("Esci", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PrefActivity.restartActivity();
                                }
                            });
                            builder.setNegativeButton("Cancella preferito", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveNearDeviceFromPref(null);
                                    PrefActivity.restartActivity();
                                }
                            });
                            // The wait dialog is closed before the picker opens. The picker cannot
                            // be cancelled, so one of its three buttons must be pressed, and each
                            // one restarts PrefActivity.
                            PrefActivity.closeDialogWait();
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(false);
                            alert.setCancelable(false);
                            alert.show();
                        }
                    }
                }
                else {//non ho trovato lettori lancio un timer in cui riparto con la scansione..
                    // No reader found: the scan is restarted after delayedLEScan (500 ms),
                    // replacing any pending restart. A discovery run ends instead: touches come
                    // back and the wait dialog closes.
                    makeToast("No rdr found");
                    if(localDontSend) {
                        if(simpleProgressBar!=null)
                            simpleProgressBar.setVisibility(View.GONE);
                        ((Activity) localCtx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        PrefActivity.closeDialogWait();
                        return;
                    }
                    if(bleScanHandler!=null)
                        bleScanHandler.removeCallbacks(bleScanDelayed);

                    bleScanHandler = new Handler(Looper.getMainLooper());
                    bleScanHandler.postDelayed(bleScanDelayed, delayedLEScan);
                }
            }

            @Override
            public void onBleDeviceFound(BluetoothDevice bluetoothDevice) {
                // Ignored until a scan has ended with readers found; then each event either stops
                // the scan after a completed send or checks for the preferred reader.
                if(!isFirstScan) {
                    if (alreadySend) {
                        bleScan.stopBLEScanning();
                    } else {
                        //mando al lettore preferito appena lo trovo e mi fermo...
                        MainActivity.addToLog("Lettore trovato "+bluetoothDevice.getAddress()+" "+bluetoothDevice.getName());
                        BluetoothDevice bd = getNearDeviceFromPref();
                        if (bd != null) {
                            // Only the address is compared here; getNearDeviceFromPref has already
                            // matched both address and name.
                            if (bd.getAddress().equals(bluetoothDevice.getAddress())) {
                                MainActivity.addToLog("Inizio invio"+bd.getAddress()+" "+bd.getName());
                                bleScan.stopBLEScanning();
                                // The run is marked finished so a new call can start while the
                                // send goes on.
                                isScanStopped=true;
                                BLESend bleSend = new BLESend(localCtx);
                                bleSend.sendBadgeToBle(bd, mainErrorInfo, Dir_Type.DIR_IN);
                                makeToast("Send start" + bd.getAddress());
                                bleSend.setBleListener(new BLESendListener() {
                                    @Override
                                    public void onNewActionInSend(GattState mGattState) {

                                    }

                                    @Override
                                    public void onSendBadgeCompleted() {
                                        alreadySend = true;
                                        MainActivity.addToLog("Completato invio");
                                    }

                                    @Override
                                    public void onBLEReaderDisconnected() {
                                    }
                                });
                            }
                        }
                    }
                }
                else
                {
                    MainActivity.addToLog("Lettore trovato "+bluetoothDevice.getAddress()+" "+bluetoothDevice.getName());
                }
            }
        });
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    static void makeToast(final String msg) {
        ((Activity) localCtx).runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(localCtx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
