/*
 * Robolectric tests that run the app's activities against the real default preferences, with
 * permissions, Bluetooth and the main looper shadowed. Before each test, grant gives both
 * permissions and clears two static activity fields the app keeps. scanner builds a
 * ContinuousCaptureActivity and lets 1.1 seconds of looper time pass. Behaviour is switched by
 * committing preferences and then building a new activity. GreenPassTest, CustomerServer and
 * AccessReader supply a scannable pass, a badge server and a reader.
 */
package com.renvalor.AccessC19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.renvalor.AccessC19.databinding.ActivityMainBinding;
import com.renvalor.AccessC19.host.AccessReader;
import com.renvalor.AccessC19.host.CustomerServer;
import com.renvalor.AccessC19.databinding.ContinuousScanBinding;
import com.renvalor.AccessC19.databinding.FragmentVerificationNewBinding;
import com.renvalor.AccessC19.databinding.LayoutPrefBinding;
import com.renvalor.AccessC19.pelnoZa.Activities.ContinuousCaptureActivity;
import com.renvalor.AccessC19.pelnoZa.Activities.VerificationFragmentActivity;
import com.renvalor.AccessC19.pelnoZa.PrefActivity;
import com.renvalor.AccessC19.pelnoZa.SendToReaderClass;

import it.ministerodellasalute.verificaC19sdk.model.CertificateStatus;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app's own screens as the program joins them: scanner, result screen, settings, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    /**
     * The Robolectric application; its shadow holds the granted permissions and the started
     * intents the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() throws Exception {
        // Both permissions start granted; the permission test denies them itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The reader code keeps the first activity it is given; an earlier test's one is gone.
        Field localCtx = SendToReaderClass.class.getDeclaredField("localCtx");
        localCtx.setAccessible(true);
        // set with a null target writes the static field.
        localCtx.set(null, null);
        // as in an app whose settings were not opened yet
        Field settings = PrefActivity.class.getDeclaredField("activity");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    /**
     * Returns a new editor; callers use commit so the values are stored before the next activity
     * is built.
     */
    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private ContinuousCaptureActivity scanner() {
        ContinuousCaptureActivity activity = Robolectric.buildActivity(ContinuousCaptureActivity.class).setup().get();
        // Letting 1100 ms of looper time pass runs any work the scanner posts with a delay up to
        // that long at start.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return activity;
    }

    @Test
    public void eachBindingBindsItsInflatedLayout() {
        // Inflating with the scanner as context applies its theme; each binding field is non-null
        // only if its id exists in that layout.
        LayoutInflater inflater = LayoutInflater.from(scanner());
        assertNotNull(ActivityMainBinding.inflate(inflater).readQrCodeButton);
        assertNotNull(ContinuousScanBinding.inflate(inflater).barcodeScanner);
        assertNotNull(FragmentVerificationNewBinding.inflate(inflater).checkmark);
        assertNotNull(LayoutPrefBinding.inflate(inflater).fragmentContainer);
    }

    @Test
    public void scannerShowsDefaultsOrCustomTextAndDebugLog() {
        ContinuousCaptureActivity activity = scanner();
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        // The first foreground-colour span of the action bar title must be black.
        assertEquals(Color.BLACK, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        DecoratedBarcodeView barcode = activity.findViewById(R.id.barcode_scanner);
        assertEquals("Leggi il tuo green pass", barcode.getStatusView().getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.editTextTextMultiLine).getVisibility());
        // -1 means no camera id was requested; the front-camera preference later changes it to the
        // front-facing id.
        assertEquals(-1, barcode.getBarcodeView().getCameraSettings().getRequestedCameraId());

        prefs().putString("edit_text_custom_text", "Benvenuti").putBoolean("check_box_debug_mode", true)
                .putBoolean("check_box_frontale", true).commit();
        // A new scanner is built so it reads the preferences just committed.
        activity = scanner();
        barcode = activity.findViewById(R.id.barcode_scanner);
        assertEquals("Benvenuti", barcode.getStatusView().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextTextMultiLine).getVisibility());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, barcode.getBarcodeView().getCameraSettings().getRequestedCameraId());
        // The debug log box receives the app's log lines.
        assertTrue(((EditText) activity.findViewById(R.id.editTextTextMultiLine)).getText().toString().contains("Lettura QR"));

        // An empty custom text falls back to the default prompt.
        prefs().putString("edit_text_custom_text", "").commit();
        barcode = scanner().findViewById(R.id.barcode_scanner);
        assertEquals("Leggi il tuo green pass", barcode.getStatusView().getText().toString());
    }

    @Test
    public void scannerAsksLocationThenCameraAndCarriesGrantOn() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ContinuousCaptureActivity activity = Robolectric.buildActivity(ContinuousCaptureActivity.class).setup().get();
        // With both permissions denied, the first request uses code 98.
        assertEquals(98, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Answering 98 with camera granted leads to request 99 while location is still denied.
        activity.onRequestPermissionsResult(98, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Answering 99 after camera was denied again brings back request 98, so each answer leads
        // to a request for whatever is still missing.
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(98, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private VerificationFragmentActivity result(String status) {
        Intent intent = new Intent(app, VerificationFragmentActivity.class).putExtra("name", "MARIO")
                .putExtra("surname", "DE<ROSSI").putExtra("dob", "1964-08-12").putExtra("status", status);
        return Robolectric.buildActivity(VerificationFragmentActivity.class, intent).setup().get();
    }

    private static int barColor(VerificationFragmentActivity activity) throws Exception {
        // The action bar colour is read through reflection on ActionBarContainer's private
        // background field.
        Field background = ActionBarContainer.class.getDeclaredField("mBackground");
        background.setAccessible(true);
        return ((ColorDrawable) background.get(activity.findViewById(androidx.appcompat.R.id.action_bar_container))).getColor();
    }

    private static void assertScreen(VerificationFragmentActivity activity, int color, int bar, int icon) throws Exception {
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.verification_background).getBackground()).getColor());
        assertEquals(bar, barColor(activity));
        Drawable drawable = activity.findViewById(R.id.checkmark).getBackground();
        // getCreatedFromResId tells which drawable resource the check mark background was loaded
        // from.
        assertEquals(icon, shadowOf(drawable).getCreatedFromResId());
    }

    @Test
    public void resultScreenShowsHolderAndStatusColoursThenCloses() throws Exception {
        DecoratedBarcodeView barcode = scanner().findViewById(R.id.barcode_scanner);
        // The array lets the anonymous listener record torch changes. It starts true, so the later
        // assertion proves the result screen turned the torch off.
        boolean[] torch = {true};
        barcode.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            public void onTorchOn() { torch[0] = true; }
            public void onTorchOff() { torch[0] = false; }
        });
        VerificationFragmentActivity activity = result(String.valueOf(CertificateStatus.VALID));
        assertEquals("MARIO DE ROSSI", ((TextView) activity.findViewById(R.id.name_standardised_text)).getText().toString());
        assertEquals("1964-08-12", ((TextView) activity.findViewById(R.id.birthdate_text)).getText().toString());
        assertScreen(activity, app.getColor(R.color.green), Color.parseColor("#008933"), R.drawable.ic_valid_cert);
        assertTrue(!torch[0]);
        // Five seconds of looper time let the result screen close itself, after which the torch is
        // back on.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        assertTrue(torch[0]);

        // TEST_NEEDED alone is orange. The three other failing statuses share the red background
        // and bar but each shows its own icon.
        int red = app.getColor(R.color.red_bg), redBar = Color.parseColor("#E5253C");
        assertScreen(result(String.valueOf(CertificateStatus.TEST_NEEDED)), app.getColor(R.color.orange), Color.parseColor("#FFA500"), R.drawable.ic_warning);
        assertScreen(result(String.valueOf(CertificateStatus.NOT_VALID_YET)), red, redBar, R.drawable.ic_not_valid_yet);
        assertScreen(result(String.valueOf(CertificateStatus.NOT_EU_DCC)), red, redBar, R.drawable.ic_technical_error);
        assertScreen(result(String.valueOf(CertificateStatus.NOT_VALID)), red, redBar, R.drawable.ic_invalid);
    }

    @Test
    public void passReadSendsBadgeNowhereInStandAloneElseToBadgeServerElseToReader() throws Exception {
        String pass = GreenPassTest.qr("Mario", "Rossi", "1964-08-12", "v", GreenPassTest.vax(2, 2, 30));
        // A local badge server on path /gate; received() lists what it has been sent.
        CustomerServer server = CustomerServer.start("/gate", "", "", new byte[0]);
        // Stand-alone mode is on first, so the configured badge server must not be used by the
        // first read.
        prefs().putBoolean("check_box_stand_alone_mode", true).putBoolean("check_box_shitty_https", true)
                .putString("edit_text_preference_6", "localhost:" + server.port())
                .putString("edit_text_preference_r_sb_path", "/gate").commit();
        ActivityController<ContinuousCaptureActivity> scanner = Robolectric.buildActivity(ContinuousCaptureActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ContinuousCaptureActivity activity = scanner.get();
        assertNotNull(GreenPassTest.scan(activity, "3G", pass));
        // The shadowed LE scanner, checked later to see whether a reader scan was started.
        BluetoothLeScanner le = app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        prefs().putBoolean("check_box_stand_alone_mode", false).commit();
        // the result screen covers the scanner and closes: the same pass may be read again
        scanner.pause().resume();
        GreenPassTest.scan(activity, "3G", pass);
        // The badge reaches the server asynchronously, so the test polls up to 100 times at 50 ms,
        // about 5 seconds.
        for (int i = 0; i < 100 && server.received().isEmpty(); i++) {
            Thread.sleep(50);
        }
        server.stop();
        // Exactly one request arrives: the stand-alone read sent nothing, and the second read sent
        // one JSON body.
        assertEquals(1, server.received().size());
        assertTrue(server.received().get(0).startsWith("{\"ver\":\"1.0\""));
        // While a badge server is configured, no LE scan is started.
        assertTrue(shadowOf(le).getScanCallbacks().isEmpty());

        // With the server address empty, the next read goes to a reader instead and starts exactly
        // one LE scan.
        prefs().putString("edit_text_preference_6", "").commit();
        scanner.pause().resume();
        GreenPassTest.scan(activity, "3G", pass);
        assertEquals(1, shadowOf(le).getScanCallbacks().size());
        // Ten seconds of looper time let the delayed work started by that read run before the test
        // ends.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    @Test
    public void settingsOpenAtOnceWithDefaultPinElseAskForIt() {
        ContinuousCaptureActivity activity = scanner();
        // With no pin_string stored, choosing the menu item opens settings without a dialog.
        activity.onOptionsItemSelected(new RoboMenuItem());
        assertEquals(PrefActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once a PIN is stored, the same item shows a PIN dialog instead.
        prefs().putString("pin_string", "4321").commit();
        activity.onOptionsItemSelected(new RoboMenuItem());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText pin = (EditText) shadowOf(dialog).getView();
        pin.setText("1111");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("PIN errato", ShadowToast.getTextOfLatestToast());
        // A wrong PIN only shows the toast; no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        activity.onOptionsItemSelected(new RoboMenuItem());
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PrefActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsScreenHoldsEveryKeyAndTheVersion() {
        scanner();
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The settings screen's first fragment is the preference fragment holding the keys.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        String[] keys = {"check_box_exact_string", "check_box_debug_mode", "check_box_flash", "check_box_frontale",
                "edit_text_preference_1", "edit_text_preference_2", "edit_text_preference_3", "edit_text_preference_4",
                "edit_text_preference_5", "edit_text_preference_6", "edit_text_preference_7", "edit_text_preference_r_s_u",
                "edit_text_preference_r_s_p", "edit_text_preference_r_s_path", "edit_text_preference_r_sb_u",
                "edit_text_preference_r_sb_p", "edit_text_preference_r_sb_path", "list_preference_1", "list_preference_2",
                "list_preference_verifica", "edit_text_custom_text", "edit_text_term_id", "check_box_shitty_https",
                "pin_string", "check_box_stand_alone_mode", "button1"};
        for (String key : keys) {
            // The key is passed as the failure message, so a missing preference is named.
            assertNotNull(key, fragment.findPreference(key));
        }
        assertEquals("1.13.69 (dgc sdk 1.1.7)", fragment.findPreference("buttonAppVersion").getSummary().toString());
        // The verification list shows its selected entry as its summary; the check expects the
        // base mode.
        assertEquals("Base (3G)", fragment.findPreference("list_preference_verifica").getSummary().toString());
    }

    @Test
    public void mainActivityButtonsOpenScannerSettingsAndDiscovery() {
        scanner();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.read_qr_code_button).performClick();
        assertEquals(ContinuousCaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonsettings).performClick();
        assertEquals(PrefActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A reader with this MAC, name and signal -60 is powered on, so the discovery scan can
        // find it.
        AccessReader reader = new AccessReader("00:11:22:33:44:10", "Tornello 1", -60).powerOn();
        activity.findViewById(R.id.buttonrdr).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // While discovery runs, the progress bar shows and the window ignores touches.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // Thirty seconds of looper time cover the discovery and bring up the dialog listing the
        // readers found.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Picking the first reader and confirming stores its MAC under lettorevicinoMac and opens
        // settings.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        reader.powerOff();
        assertEquals("00:11:22:33:44:10", MainActivity.getSharedPreference().getString("lettorevicinoMac", ""));
        assertEquals(PrefActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
