/*
 * Runs the user-list download and badge lookup against local FTP and REST servers from the host
 * package. Each test writes its settings and starts the scanner screen, whose start posts the
 * first download. It then calls drain, so the AsyncTask work and its main-thread callbacks have
 * finished before anything is checked. Lookups go through badgeEstractor.checkBadgeFromGP, and raw
 * reads the badge code out of the returned JSON. FileHandling keeps the loaded list in a static
 * field, which is cleared before each test; servers are stopped after each.
 */
package com.renvalor.AccessC19;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.renvalor.AccessC19.host.CustomerServer;
import com.renvalor.AccessC19.host.UsersFtp;
import com.renvalor.AccessC19.pelnoZa.Activities.ContinuousCaptureActivity;
import com.renvalor.AccessC19.pelnoZa.FileDownload;
import com.renvalor.AccessC19.pelnoZa.FileHandling;
import com.renvalor.AccessC19.pelnoZa.Preference;
import com.renvalor.AccessC19.pelnoZa.RestCall;
import com.renvalor.AccessC19.pelnoZa.badgeEstractor;

import it.ministerodellasalute.verificaC19sdk.model.CertificateStatus;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Users list by FTP and REST, badge matching, badge to the REST server (jobs 8 to 11). */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    /** The combined file: name and surname as typed in;birth date as the certificate writes it;badge code. */
    static final String GP = "MARIO ROSSI;1964-08-12;0000000000001111\n"
            + "Anna De Luca;1980-01-31;0000000000002222\n"
            + "GIULIA  BIANCHI;;0000000000003333\n";

    /**
     * Set by startApp; log() reads the screen's log view from it.
     */
    private ContinuousCaptureActivity activity;
    /**
     * Null unless the test started that server; stopServers skips the null ones.
     */
    private UsersFtp ftp;
    private CustomerServer rest;

    @Before
    public void emptyList() {
        // The list is static and outlives a test; conversions clear it, so clear it the same way.
        if (FileHandling.getUc_Arraylist() != null) FileHandling.getUc_Arraylist().clear();
    }

    @After
    public void stopServers() {
        if (ftp != null) ftp.stop();
        if (rest != null) rest.stop();
    }

    @Test
    public void ftpRoundListsUsersWithTheirCardsThenTheCombinedFile() throws Exception {
        // User name, password, directory, and two fixed-width files; U003 has no line in
        // CARDS.TXT.
        ftp = UsersFtp.start("gate", "secret", "/users/", Map.of(
                "USERS.TXT", user("U001", "MARIO ROSSI") + user("U002", "ANNA DE LUCA") + user("U003", "LUIGI VERDI") + "\n",
                "CARDS.TXT", card("A1B2C3D4E5F60001", "U001") + card("A1B2C3D4E5F60002", "U002") + "\n"));
        startFtpApp("secret");

        assertEquals("A1B2C3D4E5F60001", raw("ROSSI", "MARIO", "1964-08-12"));
        // A birth date chosen freely still matches, since the two-file list carries no birth dates
        // to compare.
        assertEquals("A1B2C3D4E5F60002", raw("DE<LUCA", "ANNA", "2000-01-01"));
        assertNull("a user without a card has no code", raw("VERDI", "LUIGI", "1970-05-05"));

        // Once the combined file is present, the next round loads it instead: three entries, codes
        // from GP, and birth dates now compared.
        ftp.put("GPUSERS.TXT", GP);
        FileDownload.downloadFromFTP();
        drain();
        assertEquals(3, FileHandling.getUc_Arraylist().size());
        assertEquals("0000000000001111", raw("ROSSI", "MARIO", "1964-08-12"));
        assertNull("birth date checked", raw("ROSSI", "MARIO", "1964-08-13"));
    }

    @Test
    public void restRoundsInCsvAndZipWithBasicAuth() throws Exception {
        // Serves GP at /gate behind basic auth with user "api" and password "pw".
        rest = CustomerServer.start("/gate", "api", "pw", GP.getBytes(UTF_8));
        startRestApp("edit_text_preference_r_s_u", "api", "edit_text_preference_r_s_p", "pw");

        assertEquals("0000000000002222", raw("DE<LUCA", "ANNA", "1980-01-31"));
        // The first request asks for csv, sends some hash and the terminal id set by startApp.
        assertTrue(rest.queries().get(0), rest.queries().get(0).matches("format=csv&hash=\\w+&termId=T1"));

        String more = "LUIGI VERDI;1970-05-05;0000000000004444\n";
        rest.setUsersFile((GP + more).getBytes(UTF_8));
        prefs().edit().putString("list_preference_2", "zip").commit();
        FileDownload.downloadFromRestApi();
        drain();
        // The csv round's md5 is sent back with the next request.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(GP.getBytes(UTF_8))));
        assertEquals("format=zip&hash=" + md5 + "&termId=T1", rest.queries().get(1));
        // The zip round replaces the list: the three GP rows plus the new one make four.
        assertEquals(4, FileHandling.getUc_Arraylist().size());
        assertEquals("0000000000004444", raw("VERDI", "LUIGI", "1970-05-05"));
        assertEquals("0000000000001111", raw("ROSSI", "MARIO", "1964-08-12"));

        // the insecure setting held for those rounds only: now the self-signed server is refused
        prefs().edit().putBoolean("check_box_shitty_https", false).commit();
        // With that preference turned off, this round fails, and the log shows log_gp_server
        // followed by a space.
        FileDownload.downloadFromRestApi();
        drain();
        assertTrue(log(), log().contains(activity.getString(R.string.log_gp_server) + " "));
    }

    @Test
    public void badgeGoesToTheBadgeServer() throws Exception {
        rest = CustomerServer.start("/gate", "api", "pw", GP.getBytes(UTF_8));
        startRestApp("edit_text_preference_r_s_u", "api", "edit_text_preference_r_s_p", "pw",
                "edit_text_preference_6", "localhost:" + rest.port(), "edit_text_preference_r_sb_path", "/gate",
                "edit_text_preference_r_sb_u", "api", "edit_text_preference_r_sb_p", "pw");

        // The third GP row has no stored birth date, so any date matches and its code is put in
        // raw.
        String badge = badgeEstractor.checkBadgeFromGP("BIANCHI", "GIULIA", "1990-03-04", CertificateStatus.VALID);
        // The badge server's host, user, password and path come from the preferences that
        // startRestApp wrote from its extra pairs.
        RestCall.sendToServer(Preference.getRestServerBadge(), Preference.getRestServerBadgeUser(),
                Preference.getRestServerBadgePassword(), badge, Preference.getRestServerBadgePath());
        drain();

        // The server received exactly one body, the badge JSON text unchanged.
        assertEquals(Collections.singletonList(badge), rest.received());
        JSONObject bdg = new JSONObject(badge).getJSONObject("bdg");
        assertEquals("0000000000003333", bdg.getString("raw"));
        assertEquals("T1", bdg.getString("termID"));
        assertTrue(log().contains("SERVER verify response : 200"));
    }

    @Test
    public void matchingRules() throws Exception {
        // No credentials: the server accepts requests without auth.
        rest = CustomerServer.start("/gate", null, null, GP.getBytes(UTF_8));
        startRestApp();

        // loose (default): each stored part need only occur in the name or the surname
        assertEquals("0000000000001111", raw("ROSSI", "MARIO", "1964-08-12"));
        // The lower-case surname "rossini" still matches, as it contains ROSSI when case is
        // ignored.
        assertEquals("0000000000001111", raw("rossini", "mario", "1964-08-12"));
        assertEquals("0000000000002222", raw("DE<LUCA", "ANNA", "1980-01-31"));
        // An empty birth date in the file matches any date.
        assertEquals("no stored birth date: any", "0000000000003333", raw("BIANCHI", "GIULIA", "2001-02-03"));
        assertNull("wrong birth date", raw("DE<LUCA", "ANNA", "1980-01-30"));
        assertNull("unlisted", raw("VERDI", "LUIGI", "1970-05-05"));
        // With a NOT_VALID status no code is given; err is 1 instead.
        JSONObject notValid = new JSONObject(badgeEstractor.checkBadgeFromGP("ROSSI", "MARIO", "1964-08-12",
                CertificateStatus.NOT_VALID)).getJSONObject("bdg");
        assertTrue(!notValid.has("raw") && notValid.getInt("err") == 1);

        // exact: every part equal, three stored parts against as many certificate parts
        prefs().edit().putBoolean("check_box_exact_string", true).commit();
        assertEquals("0000000000001111", raw("ROSSI", "MARIO", "1964-08-12"));
        assertNull(raw("ROSSINI", "MARIO", "1964-08-12"));
        // "DE<LUCA" splits into two parts which, with ANNA, make the three stored ones; "LUCA"
        // alone makes only two and fails.
        assertEquals("0000000000002222", raw("DE<LUCA", "ANNA", "1980-01-31"));
        assertNull(raw("DE<LUCAS", "ANNA", "1980-01-31"));
        assertNull(raw("LUCA", "ANNA", "1980-01-31"));

        // stand-alone: no user looked up
        prefs().edit().putBoolean("check_box_stand_alone_mode", true).commit();
        // Even an exact match returns no code in stand-alone mode.
        assertNull(raw("ROSSI", "MARIO", "1964-08-12"));
    }

    @Test
    public void wrongFtpPasswordOrUnreachableRestIsLoggedAndKeepsTheList() throws Exception {
        ftp = UsersFtp.start("gate", "secret", "/users/", Map.of("GPUSERS.TXT", GP));
        startFtpApp("secret");
        // The list object is kept, so the size checks below show that failed rounds leave it in
        // place.
        List<?> list = FileHandling.getUc_Arraylist();
        assertEquals(3, list.size());

        prefs().edit().putString("edit_text_preference_3", "wrong").commit();
        FileDownload.downloadFromFTP();
        drain();
        // With a wrong password the log shows this message, while the local copy LOCAL_U_C still
        // holds the GP text from the first round.
        assertTrue(log(), log().contains("LOCAL_U_C not found"));
        assertEquals(GP, new String(Files.readAllBytes(new File(activity.getFilesDir(), "LOCAL_U_C").toPath()), UTF_8));
        assertEquals(3, list.size());
        assertEquals("0000000000001111", raw("ROSSI", "MARIO", "1964-08-12"));

        int closed;
        // Port 0 asks for a free port; once the socket closes nothing listens there, so the REST
        // round cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        prefs().edit().putString("edit_text_preference_7", "localhost:" + closed).commit();
        FileDownload.downloadFromRestApi();
        drain();
        assertTrue(log(), log().contains(activity.getString(R.string.log_gp_server) + " "));
        assertEquals(3, list.size());
        assertEquals("0000000000002222", raw("DE<LUCA", "ANNA", "1980-01-31"));
    }

    private void startFtpApp(String password) throws InterruptedException {
        // The FTP settings are host, port, user, password and directory.
        startApp("edit_text_preference_1", "localhost", "edit_text_preference_5", "" + ftp.port(),
                "edit_text_preference_2", "gate", "edit_text_preference_3", password, "edit_text_preference_4", "/users/");
    }

    private void startRestApp(String... more) throws InterruptedException {
        // REST host:port and path fill the first four slots, and the extra pairs follow, so more
        // must have an even length.
        String[] kv = new String[more.length + 4];
        System.arraycopy(new String[]{"edit_text_preference_7", "localhost:" + rest.port(),
                "edit_text_preference_r_s_path", "/gate"}, 0, kv, 0, 4);
        System.arraycopy(more, 0, kv, 4, more.length);
        startApp(kv);
    }

    /** Settings first, then the app's start: the scanner screen's startApply posts the first download. */
    private void startApp(String... keyValues) throws InterruptedException {
        // clear() first, so no setting from an earlier test remains. Debug mode and terminal id
        // "T1" are always set, and "T1" is what the queries expect.
        SharedPreferences.Editor e = prefs().edit().clear()
                .putBoolean("check_box_debug_mode", true).putBoolean("check_box_shitty_https", true)
                .putString("edit_text_term_id", "T1");
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keyValues.length; i += 2) e.putString(keyValues[i], keyValues[i + 1]);
        e.commit();
        activity = Robolectric.buildActivity(ContinuousCaptureActivity.class).setup().get();
        drain();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Waits for the queued download tasks (one serial executor), then runs their onPostExecute. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so this countdown runs only after
        // every task queued before it. The looper idle then delivers their onPostExecute calls;
        // the await fails the test after 60 s.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("tasks still running", done.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String log() {
        // Idling first lets pending posts to the log view land before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((EditText) activity.findViewById(R.id.editTextTextMultiLine)).getText().toString();
    }

    /** The badge's raw for a valid certificate, null when it has none. */
    private static String raw(String surname, String name, String dob) throws Exception {
        JSONObject bdg = new JSONObject(badgeEstractor.checkBadgeFromGP(surname, name, dob, CertificateStatus.VALID))
                .getJSONObject("bdg");
        return bdg.has("raw") ? bdg.getString("raw") : null;
    }

    /** USERS.TXT line: id in 0..9, the user's name in 16..35. */
    private static String user(String id, String name) {
        // user("U001", "MARIO ROSSI") gives "U001" padded to 16 and the name padded to 20: 36
        // characters and a newline.
        return String.format("%-16s%-20s\n", id, name);
    }

    /** CARDS.TXT line: UID in 2..17, user id in 30..39. */
    private static String card(String uid, String id) {
        // Two spaces, the UID padded to 16 (ending at column 17), then 12 blanks, so the id starts
        // at 2 + 16 + 12 = 30 and is padded to 10.
        return String.format("  %-16s%-12s%-10s\n", uid, "", id);
    }
}
