/*
 * Exercises certificate handling in two ways. First, QR strings for EU DCCs are built in-test and
 * passed to the scanner screen's private barcode callback, and the extras of the result screen it
 * opens are checked. Second, the SDK view model is called directly and its status is checked
 * against a table of scan modes. The helpers qr, vax, rec and test build the payloads, with every
 * date taken relative to the current day so the table holds on any run. The last test builds the
 * key worker through the app's factory and checks that it stamps keysLoadedAt.
 */
package com.renvalor.AccessC19;

import static it.ministerodellasalute.verificaC19sdk.model.CertificateStatus.*;
import static it.ministerodellasalute.verificaC19sdk.model.ScanMode.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.renvalor.AccessC19.pelnoZa.Activities.ContinuousCaptureActivity;
import com.renvalor.AccessC19.pelnoZa.Activities.VerificationFragmentActivity;
import com.upokecenter.cbor.CBORObject;

import it.ministerodellasalute.verificaC19sdk.model.CertificateViewBean;
import it.ministerodellasalute.verificaC19sdk.model.ScanMode;
import it.ministerodellasalute.verificaC19sdk.model.VerificationViewModel;
import it.ministerodellasalute.verificaC19sdk.worker.LoadKeysWorker;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

import se.digg.dgc.encoding.Base45;
import se.digg.dgc.encoding.Zlib;
import se.digg.dgc.signatures.cwt.Cwt;

/** The green-pass stand-in: a scan through the app's scanner screen, decoding, the status rules, the key worker. */
@RunWith(RobolectricTestRunner.class)
public class GreenPassTest {
    /**
     * Every relative date comes from this single value, so vax(2, 2, 30) means a last dose 30 days
     * before the day the class was loaded.
     */
    static final LocalDate TODAY = LocalDate.now();
    /**
     * Test types and results used by the test entries; statusRules pairs each combination with a
     * scan mode.
     */
    static final String PCR = "LP6464-4", RAT = "LP217198-3", NEG = "260415000", POS = "260373001";

    /** QR text of an EU DCC: CBOR payload, CWT, COSE_Sign1 (dummy signature: not checked), zlib, Base45, "HC1:". */
    static String qr(String gn, String fn, String dob, String kind, CBORObject entry) {
        // The standardised forms upper-case the name and turn spaces into '<', so "De Luca"
        // becomes "DE<LUCA", which is the surname the tests later read back.
        CBORObject nam = CBORObject.NewMap().Add("fn", fn).Add("fnt", fn.toUpperCase().replace(' ', '<'));
        // With gn null the name map has no given-name keys at all, which
        // decodesHolderAndReportsProgress uses to expect a null given name.
        if (gn != null) nam.Add("gn", gn).Add("gnt", gn.toUpperCase().replace(' ', '<'));
        CBORObject dcc = CBORObject.NewMap().Add("ver", "1.3.0").Add("nam", nam).Add("dob", dob);
        // kind is the group key "v", "r" or "t". Null leaves the certificate with no group, which
        // statusRules expects to come out as NOT_EU_DCC. tg and co are added to the caller's entry
        // map itself.
        if (kind != null) dcc.Add(kind, CBORObject.NewArray().Add(entry.Add("tg", "840539006").Add("co", "IT")));
        byte[] cwt = Cwt.builder().issuer("IT").claim(-260, CBORObject.NewMap().Add(1, dcc)).build().encode();
        // A four-element array: the protected header as encoded bytes, an empty unprotected map,
        // the CWT bytes as payload, and 64 zero bytes as the signature.
        CBORObject cose = CBORObject.NewArray().Add(CBORObject.NewMap().Add(1, -7).EncodeToBytes())
                .Add(CBORObject.NewMap()).Add(cwt).Add(new byte[64]);
        // Steps run inside out: tag and encode, compress, Base45-encode, then prefix.
        return "HC1:" + Base45.getEncoder().encodeToString(Zlib.compress(CBORObject.FromObjectAndTag(cose, 18).EncodeToBytes()));
    }

    /**
     * dn doses out of sd, the last one daysAgo before TODAY. A negative daysAgo dates the dose in
     * the future, as in the -3 row that expects NOT_VALID_YET.
     */
    static CBORObject vax(int dn, int sd, int daysAgo) {
        return CBORObject.NewMap().Add("mp", "EU/1/20/1528").Add("dn", dn).Add("sd", sd).Add("dt", TODAY.minusDays(daysAgo).toString());
    }

    /**
     * The validity window runs from fromDaysAgo before TODAY to untilDaysAhead after it. rec(-10,
     * 100) starts in ten days, and rec(200, -1) ended yesterday.
     */
    static CBORObject rec(int fromDaysAgo, int untilDaysAhead) {
        return CBORObject.NewMap().Add("df", TODAY.minusDays(fromDaysAgo).toString()).Add("du", TODAY.plusDays(untilDaysAhead).toString());
    }

    static CBORObject test(String tt, int hoursAgo, String tr) {
        // The sample time is hoursAgo before now, with nanoseconds dropped, written as an ISO
        // offset date-time; test(PCR, -2, NEG) is sampled two hours ahead.
        return CBORObject.NewMap().Add("tt", tt).Add("tr", tr).Add("sc", ZonedDateTime.now().minusHours(hoursAgo).withNano(0).toOffsetDateTime().toString());
    }

    static CertificateViewBean decode(String text, ScanMode mode) {
        // A new view model for each call, so no certificate from an earlier decode can be read
        // back. The value is read right after decode returns, so decode must set it before
        // returning.
        VerificationViewModel vm = new VerificationViewModel();
        vm.decode(text, false, mode);
        return vm.getCertificate().getValue();
    }

    /** Hands the text to the scanner's barcode callback; returns the result screen it opened, or null. */
    static Intent scan(ContinuousCaptureActivity scanner, String verifyType, String text) throws Exception {
        // commit writes synchronously, so the scanner sees the chosen verify type ("3G",
        // "BOOSTED", "2G") when the callback runs.
        PreferenceManager.getDefaultSharedPreferences(scanner).edit().putString("list_preference_verifica", verifyType).commit();
        // the host's media player plays the beep's sound only when told its length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The callback is read from a private field by reflection; renaming that field breaks
        // every scan in these tests.
        Field callback = ContinuousCaptureActivity.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Advancing 1100 ms runs work the callback posted with a delay up to that length before
        // the started activity is read.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // This consumes the started intent, so each scan sees only its own; null means no screen
        // was opened.
        return shadowOf(scanner).getNextStartedActivity();
    }

    @Test
    public void scannerOpensResultScreenWithHolderAndStatusPerScanMode() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Camera and location are granted before the scanner is built, and stand-alone and debug
        // mode are set, because the screen reads these during setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_box_stand_alone_mode", true)
                .putBoolean("check_box_debug_mode", true).commit();
        ContinuousCaptureActivity scanner = Robolectric.buildActivity(ContinuousCaptureActivity.class).setup().get();
        // Lets the screen's start-up work run before the keysLoadedAt check below.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // the app's FirstViewModel (made by Hilt's factory) ran the stand-in key download on start
        assertTrue(app.getSharedPreferences("verificaC19sdk", 0).getLong("keysLoadedAt", 0) > 0);

        String mario = qr("Mario", "Rossi", "1964-08-12", "v", vax(2, 2, 30));
        Intent result = scan(scanner, "3G", mario);
        assertEquals(VerificationFragmentActivity.class.getName(), result.getComponent().getClassName());
        // The repeat is checked before the first result's extras are read; result already holds
        // that intent.
        assertNull("the same code read again before the scanner was left", scan(scanner, "3G", mario));
        assertEquals("Mario", result.getStringExtra("name"));
        assertEquals("ROSSI", result.getStringExtra("surname"));
        assertEquals("1964-08-12", result.getStringExtra("dob"));
        assertEquals("VALID", result.getStringExtra("status"));

        // Same vaccination as the first scan, but in BOOSTED mode it needs a test. The surname
        // extra is the standardised "DE<LUCA", not the typed form.
        result = scan(scanner, "BOOSTED", qr("Anna Maria", "De Luca", "1980-02-29", "v", vax(2, 2, 30)));
        assertEquals("Anna Maria", result.getStringExtra("name"));
        assertEquals("DE<LUCA", result.getStringExtra("surname"));
        assertEquals("1980-02-29", result.getStringExtra("dob"));
        assertEquals("TEST_NEEDED", result.getStringExtra("status"));

        // A negative PCR sampled ten hours ago, read in 3G mode, is NOT_VALID.
        assertEquals("NOT_VALID", scan(scanner, "3G", qr("Anna Maria", "De Luca", "1980-02-29", "t", test(PCR, 10, NEG))).getStringExtra("status"));
        // each read was logged, and its beep played without an exception
        String log = ((EditText) scanner.findViewById(R.id.editTextTextMultiLine)).getText().toString();
        // Each received read is logged as the gp_received string, a space, then the given and
        // family names.
        assertTrue(log, log.contains(scanner.getString(R.string.gp_received) + " Anna Maria De Luca"));
        assertFalse(log, log.contains("Exception"));
        DecoratedBarcodeView view = scanner.findViewById(R.id.barcode_scanner);
        // After a read that opened a result screen, the status line shows log_stop_qr_scan.
        assertEquals(scanner.getString(R.string.log_stop_qr_scan), view.getStatusView().getText().toString());
        // Text that is not a certificate opens no result screen.
        assertNull(scan(scanner, "2G", "not a certificate"));
        // scanning resumed: the status text is back
        assertEquals(scanner.getString(R.string.read_your_gp), view.getStatusView().getText().toString());
    }

    @Test
    public void decodesHolderAndReportsProgress() {
        VerificationViewModel vm = new VerificationViewModel();
        List<Boolean> progress = new ArrayList<>();
        // Each posted in-progress value is recorded, so [true, false] means decode switched it on
        // once and off once.
        vm.getInProgress().observeForever(progress::add);
        vm.decode(qr("Anna Maria", "De Luca", "1964-08-12", "v", vax(2, 2, 30)), false, STANDARD);
        CertificateViewBean bean = vm.getCertificate().getValue();
        assertEquals(List.of(true, false), progress);
        assertEquals("Anna Maria", bean.getPerson().getGivenName());
        assertEquals("De Luca", bean.getPerson().getFamilyName());
        assertEquals("DE<LUCA", bean.getPerson().getStandardisedFamilyName());
        assertEquals("1964-08-12", bean.getDateOfBirth());
        assertEquals(VALID, bean.getCertificateStatus());
        // When the given name is left out, decoding still succeeds with a null given name, and the
        // year-only birth date "1970" is accepted.
        assertNull(decode(qr(null, "Rossi", "1970", "v", vax(2, 2, 30)), STANDARD).getPerson().getGivenName());
    }

    @Test
    public void textThatIsNoCertificateHasNoPerson() {
        // Plain text, a short string that only carries the HC1 prefix, and a link containing HC1
        // must each yield no person and NOT_EU_DCC.
        for (String text : new String[] {"hello", "HC1:6BF+70790T9WJWG", "https://example.org/HC1"}) {
            CertificateViewBean bean = decode(text, STANDARD);
            assertNull(text, bean.getPerson());
            assertEquals(text, NOT_EU_DCC, bean.getCertificateStatus());
        }
    }

    @Test
    public void statusRules() {
        // Each row gives the group key, entry, scan mode and expected status. For example, a
        // two-of-two dose 300 days old fails STRENGTHENED, while a three-of-three dose of the same
        // age passes SCHOOL.
        Object[][] rows = {
                {"v", vax(2, 2, 30), STANDARD, VALID},
                {"v", vax(2, 2, 30), WORK, VALID},
                {"v", vax(2, 2, 30), BOOSTER, TEST_NEEDED},
                {"v", vax(3, 3, 30), BOOSTER, VALID},
                {"v", vax(1, 2, 30), BOOSTER, NOT_VALID},
                {"v", vax(1, 2, 5), STRENGTHENED, NOT_VALID_YET},
                {"v", vax(2, 2, -3), STANDARD, NOT_VALID_YET},
                {"v", vax(2, 2, 300), STRENGTHENED, NOT_VALID},
                {"v", vax(3, 3, 300), SCHOOL, VALID},
                {"r", rec(30, 100), STRENGTHENED, VALID},
                {"r", rec(30, 100), BOOSTER, TEST_NEEDED},
                {"r", rec(-10, 100), STANDARD, NOT_VALID_YET},
                {"r", rec(200, -1), STANDARD, NOT_VALID},
                {"t", test(PCR, 10, NEG), WORK, VALID},
                {"t", test(PCR, 60, NEG), ENTRY_ITALY, VALID},
                {"t", test(RAT, 60, NEG), STANDARD, NOT_VALID},
                {"t", test(PCR, 10, NEG), STRENGTHENED, NOT_VALID},
                {"t", test(RAT, 10, NEG), SCHOOL, NOT_VALID},
                {"t", test(PCR, 10, POS), STANDARD, NOT_VALID},
                {"t", test(PCR, -2, NEG), STANDARD, NOT_VALID_YET},
                {null, null, STANDARD, NOT_EU_DCC},
        };
        for (int i = 0; i < rows.length; i++) {
            Object[] r = rows[i];
            CertificateViewBean bean = decode(qr("Mario", "Rossi", "1970-01-31", (String) r[0], (CBORObject) r[1]),
                    (ScanMode) r[2]);
            // The row index in the message names the failing row.
            assertEquals("row " + i, r[3], bean.getCertificateStatus());
            // Every row has a person, even the one with no entry group, so that NOT_EU_DCC differs
            // from the non-certificate texts, which have none.
            assertEquals("row " + i, "ROSSI", bean.getPerson().getStandardisedFamilyName());
        }
    }

    @Test
    public void keysWorkerComesFromTheAppsWorkerFactory() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Built by hand with a random id, empty input, no tags, run attempt 0 and Runnable::run,
        // so any executor work runs on the test thread. The app's factory is passed as the worker
        // factory.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, app.workerFactory, null, null);
        // The worker is looked up by class name, as WorkManager would look it up.
        ListenableWorker worker = app.workerFactory.createWorker(app, LoadKeysWorker.class.getName(), params);
        assertTrue(worker instanceof LoadKeysWorker);
        // Clearing the preferences first means the check below passes only if doWork itself wrote
        // the timestamp.
        app.getSharedPreferences("verificaC19sdk", 0).edit().clear().commit();
        assertEquals(ListenableWorker.Result.success(), ((Worker) worker).doWork());
        assertTrue(app.getSharedPreferences("verificaC19sdk", 0).getLong("keysLoadedAt", 0) > 0);
    }
}
