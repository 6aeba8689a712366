/*
 * Holds one Bluetooth device together with its per-reader settings and signal data. Each RSSI
 * reading passes through a first-order filter, and the filtered value is turned into an estimated
 * distance with a log-distance model using -69 dBm at one metre and exponent 2.2. A per-device PIN
 * is kept Base64 encoded and encrypted through KeyStoreCrypto in its own SharedPreferences file.
 * The file name, the key and the key alias are all the device address plus "challenge".
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pelnoza.zreader.zblelib.crypto.KeyStoreCrypto;

/* Very multiusage class */
public class ZAX_BLE_Devices {

    private BluetoothDevice device;
    private String SecondaryName;
    private int minRssiReader;
    private int rssi;
    private final Security_Type security;
    private Dir_Mode DirMode;
    private boolean isZABeacon;
    private int minDBForBackground;
    /**
     * The weight of the newest RSSI sample; the old filtered value keeps 0.8.
     */
    private final double kFilterValue = 0.2;
    /**
     * Returned when no PIN is stored, and saved encrypted by setPinReader when it is given null.
     */
    private static final String PIN_READER_DEFAULT = "READER_PIN_PLACEHOLDER";
    private double rssiMiddled;
    private double mDistance;
    private boolean readerNear = false;

    ZAX_BLE_Devices(BluetoothDevice mDevice, String mSecondaryName, int mMinRssiReader, int mRssi, Dir_Mode mDirMode, Security_Type mSecurity, int mMinDBForBackground, boolean mIsZABeacon) {

        this.device = mDevice;
        this.SecondaryName = mSecondaryName;
        this.minRssiReader = mMinRssiReader;
        this.rssi = mRssi;
        this.security = mSecurity;
        this.DirMode = mDirMode;
        this.isZABeacon = mIsZABeacon;
        //e' il primo valore subito
        if (this.rssiMiddled == 0.0) {
            this.rssiMiddled = mRssi;
        }
        this.rssiMiddled = SPP_KFilter(mRssi, rssiMiddled, kFilterValue);
        // Only setRssi can set readerNear; the first reading is not compared with minRssiReader.
        readerNear = false;
        this.mDistance = BLE_Convert_Dbm2Meter(rssiMiddled, -69.0, 2.2);
        this.minDBForBackground = mMinDBForBackground;
    }

    /**
     * A weighted mean of the new sample x and the previous filtered value. For example, x -50,
     * filt -60 and value 0.2 give -10 - 48 = -58.
     */
    private static double SPP_KFilter(int x, double filt, double value) {
        return (x * value + filt * (1.0 - value));
    }

    /**
     * Distance in metres is 10^((ref - rssi) / (10 n)). With ref -69 and n 2.2, a reading of -69
     * gives 1, and -80 gives 10^0.5, about 3.16.
     */
    private double BLE_Convert_Dbm2Meter(double rssi, double ref, double n) {

        double divisore = 10 * n;
        double dividendo = ref - rssi;
        double esponente = dividendo / (divisore);
        return Math.pow(10.0, esponente);
    }

    public static String getPinReaderDefault() {
        return PIN_READER_DEFAULT;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public Dir_Mode getDirMode() {
        return this.DirMode;
    }

    public boolean getIsZABeacon() {
        return this.isZABeacon;
    }

    public int getMinDBForBackground() {
        return this.minDBForBackground;
    }

    public int getMinRssiReader() {
        return this.minRssiReader;
    }

    /**
     * Needs a non-null device, since its address names the file, the key and the alias. Returns
     * the default string when nothing is stored; decryption errors are thrown to the caller.
     */
    public String getPinReaderFromPrefs(Context ctx) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String idReader = getDevice().getAddress();
        String preferences = idReader + "challenge";

        SharedPreferences pref = ctx.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        String ris = pref.getString(preferences, PIN_READER_DEFAULT);

        if (ris.compareTo(PIN_READER_DEFAULT) != 0) {
            byte[] encryptedData = Base64.decode(ris, Base64.NO_WRAP);
            byte[] decrypted = KeyStoreCrypto.decryptWithKeyStore(ctx, encryptedData, preferences, KeyStoreCrypto.isUseSystemKey());
            ris = new String(decrypted);
        }
        return ris;
    }

    public int getRssi() {
        return this.rssi;
    }

    public String getSecondaryName() {
        return this.SecondaryName;
    }

    public Security_Type getSecurity() {
        return this.security;
    }

    public boolean isReaderNear() {
        return readerNear;
    }

    /**
     * Always encrypts and overwrites. A null pin therefore replaces any stored PIN with the
     * encrypted default, which getPinReaderFromPrefs then decrypts back to the default.
     */
    public static void setPinReader(String pinReader, String idReader, Context ctx) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String ris = PIN_READER_DEFAULT;
        String preferences = idReader + "challenge";
        if (pinReader != null) {
            ris = pinReader;
        }

        byte[] encrypted = KeyStoreCrypto.encryptWithKeyStore(ctx, ris.getBytes(), preferences, KeyStoreCrypto.isUseSystemKey());
        String output = Base64.encodeToString(encrypted, Base64.NO_WRAP);

        SharedPreferences pref = ctx.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(preferences, output);
        editor.commit();
    }

    private void setRssiMiddled(double rssi) {
        this.rssiMiddled = rssi;
    }

    public double getRssiMiddled() {
        return this.rssiMiddled;
    }


    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setDirMode(Dir_Mode dirMode) {
        this.DirMode = dirMode;
    }

    public void setIsZABeacon(boolean isZABeacon) {
        this.isZABeacon = isZABeacon;
    }

    public void setMinDBForBackground(int minDBForBackground) {
        this.minDBForBackground = minDBForBackground;
    }

    public void setMinRssiReader(int minRssiReader) {
        this.minRssiReader = minRssiReader;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        // The raw rssi is kept as given, while the filtered value and the distance move toward it.
        this.setRssiMiddled(SPP_KFilter(rssi, this.rssiMiddled, kFilterValue));
        // Nearness uses the raw reading and only ever latches true. For example, minRssiReader -70
        // and rssi -65 set it, and nothing here sets it back to false. A minimum of 0 accepts any
        // reading.
        if ((rssi > minRssiReader) || (minRssiReader == 0)) {
            readerNear = true;
        }
        this.mDistance = BLE_Convert_Dbm2Meter(rssiMiddled, -69.0, 2.2);
    }

    public void setSecondaryName(String secondaryName) {
        SecondaryName = secondaryName;
    }

    public double getmDistance() {
        return mDistance;
    }
}
