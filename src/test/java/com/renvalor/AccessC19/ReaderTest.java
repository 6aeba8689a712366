/*
 * Drives the app's Bluetooth LE reader flow from its settings screen and from
 * SendToReaderClass.scanAndSendToBle. AccessReader objects from the host package are placed in
 * range with fixed signal strengths. SendToReaderClass keeps its state in static fields, so these
 * are reset by reflection before and after each test. The main looper is advanced so that scan
 * timeouts (30 s for discovery, 10 s for sending, going by the waits used) pass at once. The tests
 * check dialog order, the favourite reader shown in the preference summary, the toast when none is
 * found, and which reader receives each badge.
 */
package com.renvalor.AccessC19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.preference.PreferenceFragmentCompat;

import com.renvalor.AccessC19.pelnoZa.Activities.ContinuousCaptureActivity;
import com.renvalor.AccessC19.pelnoZa.PrefActivity;
import com.renvalor.AccessC19.pelnoZa.SendToReaderClass;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.renvalor.AccessC19.host.AccessReader;

/** Readers over Bluetooth LE from the app's own screens, with stand-in readers in range. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Badge JSON sent to readers; tests replace the last four digits of code to tell successive
     * sends apart.
     */
    static final String BADGE = "{\"ver\":\"1.0\",\"bdg\":{\"code\":\"0000000000004242\"}}";
    /**
     * far at -80 and near at -55 RSSI: the less negative value is the stronger signal, so near
     * ranks first. Neither is in range until powerOn is called.
     */
    AccessReader far, near;
    ContinuousCaptureActivity scanner;

    @Before
    public void setUp() throws Exception {
        // Permissions and a fixed ANDROID_ID are set before the scanner screen is built, so its
        // setup sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The static state is reset here too, not only after tests, because it may have been left
        // by another test class in the same JVM.
        idleReaderFlow();
        scanner = Robolectric.buildActivity(ContinuousCaptureActivity.class).setup().get();
        idle(1100);
        // Arguments are the MAC address, the display name and the RSSI.
        far = new AccessReader("00:11:22:33:44:01", "Ingresso", -80);
        near = new AccessReader("00:11:22:33:44:02", "Uscita", -55);
    }

    /** The reader flow keeps its state in static fields: as in an app that has not scanned yet. */
    @After
    public void idleReaderFlow() throws Exception {
        set("localCtx", null);
        set("isScanStopped", true);
        set("isFirstScan", true);
        set("nearestRdrRssi", 99999);
    }

    static void set(String field, Object value) throws Exception {
        // The target is null because the fields are static; the names must match the fields of
        // SendToReaderClass exactly.
        Field f = SendToReaderClass.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static androidx.preference.Preference button1() {
        // A fresh settings screen is built on each call, so the summary read from it reflects what
        // is stored at that moment. The first fragment is assumed to be the preference fragment.
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("button1");
    }

    /** Discovery from settings: the choice dialog once the 30 s scan ends. */
    static AlertDialog discover() {
        button1().performClick();
        // Waits out the whole 30 s discovery scan so the choice dialog has been shown.
        idle(30000);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void discoveryListsReadersStrongestFirstAndStoresTheFavourite() {
        far.powerOn();
        near.powerOn();
        AlertDialog dialog = discover();
        // Sorted by strength: near (-55) before far (-80).
        assertArrayEquals(new CharSequence[]{"Uscita", "Ingresso"}, shadowOf(dialog).getItems());
        // Item 1 is the weaker reader; confirming stores it, and the summary then reads "name
        // (mac)".
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("Ingresso (00:11:22:33:44:01)", button1().getSummary().toString());

        // The negative button clears the favourite, which leaves an empty name and MAC around the
        // parentheses.
        discover().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(" ()", button1().getSummary().toString());
    }

    @Test
    public void discoveryWithNoReaderInRangeEndsAndFreesTheScreen() {
        androidx.preference.Preference button = button1();
        button.performClick();
        idle(30000);
        // No reader was powered on, so the scan ends with this toast.
        assertEquals("No rdr found", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The touch-blocking window flag must be cleared once discovery ends.
        assertEquals(0, ((Activity) button.getContext()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void badgeGoesToTheFavouriteReader() {
        // The favourite is the weaker reader, so the badge going to it shows that the stored
        // choice outranks signal strength.
        MainActivity.getSharedPreference().edit().putString("lettorevicinoMac", far.device.getAddress())
                .putString("lettorevicinoName", far.name).commit();
        far.powerOn();
        near.powerOn();
        SendToReaderClass.scanAndSendToBle(BADGE, scanner, false);
        // 10500 ms passes the send scan's 10 s window.
        idle(10500);
        assertEquals(List.of(BADGE), far.badges);
        assertTrue(near.messages.isEmpty());

        // After a scan that found readers, the favourite gets the next badge as soon as it is seen.
        SendToReaderClass.scanAndSendToBle(BADGE.replace("4242", "4343"), scanner, false);
        // Only 1500 ms: with a favourite already known from the previous scan, the send happens as
        // soon as that reader is seen.
        idle(1500);
        assertEquals(2, far.badges.size());
        assertTrue(far.badges.get(1).contains("4343"));
        // That early stop ends the scan too, so a third badge is not held back.
        SendToReaderClass.scanAndSendToBle(BADGE.replace("4242", "4444"), scanner, false);
        idle(1500);
        assertEquals(3, far.badges.size());
    }

    @Test
    public void noReaderInRangeToastsAndScansAgain() {
        SendToReaderClass.scanAndSendToBle(BADGE, scanner, false);
        idle(10000);
        assertEquals("No rdr found", ShadowToast.getTextOfLatestToast());
        android.bluetooth.le.BluetoothLeScanner le = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Right after the timeout no scan is registered; 500 ms later exactly one is, so the flow
        // rescans by itself.
        assertTrue(shadowOf(le).getScanCallbacks().isEmpty());
        idle(500);
        assertEquals(1, shadowOf(le).getScanCallbacks().size());
        near.powerOn();
        // A reader that appears during the rescan receives the pending badge.
        idle(10000);
        assertEquals(List.of(BADGE), near.badges);
        // Without a favourite, the nearest reader of each scan gets the badge, again and again.
        SendToReaderClass.scanAndSendToBle(BADGE, scanner, false);
        idle(10500);
        assertEquals(2, near.badges.size());
    }

    @Test
    public void sendWithoutLocationPermissionDoesNotHoldBackTheNextOne() {
        near.powerOn();
        // The first send is made without location permission; after the grant, the second must
        // still reach the reader, and only one badge arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SendToReaderClass.scanAndSendToBle(BADGE, scanner, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SendToReaderClass.scanAndSendToBle(BADGE, scanner, false);
        idle(10500);
        assertEquals(List.of(BADGE), near.badges);
    }
}
