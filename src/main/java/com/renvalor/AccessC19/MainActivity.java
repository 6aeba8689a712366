/*
 * Hosts the main screen, whose three buttons open the continuous capture screen, open the settings
 * screen, or start a BLE scan-and-send through SendToReaderClass. startApply stores the
 * preferences and context in static fields, which updateTextViewRdr, getSharedPreference and
 * addToLog read, so it must run before any of them. It also starts a repeating loop on a Handler
 * that downloads from FTP and the REST API. addToLog writes timestamped lines to an on-screen text
 * box on the main thread, but only in debug mode.
 */
package com.renvalor.AccessC19;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvalor.AccessC19.pelnoZa.Activities.ContinuousCaptureActivity;
import com.renvalor.AccessC19.pelnoZa.FileDownload;
import com.renvalor.AccessC19.pelnoZa.PrefActivity;
import com.renvalor.AccessC19.pelnoZa.Preference;
import com.renvalor.AccessC19.pelnoZa.SendToReaderClass;

import j$.util.DesugarTimeZone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Set only by startApply; it stays null until then, and addToLog casts it to Activity.
     */
    private static Context localCtx;
    private static SharedPreferences mPrefs;

    private ProgressDialog dialog;
    private TextView validity;
    private TextView name;
    private TextView surname;
    private TextView dateOfBirth;

    public static Context getLocalCtx() {
        return localCtx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Validating ..");

        Button bcapture = findViewById(R.id.read_qr_code_button);
        Button bset = findViewById(R.id.buttonsettings);
        Button brdr = findViewById(R.id.buttonrdr);

        bcapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ContinuousCaptureActivity.class);
                startActivity(intent);
            }
        });
        bset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), PrefActivity.class);
                startActivity(intent);
            }
        });

        brdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty string and true are passed as they stand to scanAndSendToBle, which is
                // defined elsewhere.
                SendToReaderClass.scanAndSendToBle("",v.getContext(),true);

            }
        });
    }


    public static void startApply(final Context ctx){
        // getPreferences reads the preference file private to that Activity, so ctx must be an
        // Activity, or the cast throws ClassCastException.
        MainActivity.mPrefs = ((Activity)ctx).getPreferences(MODE_PRIVATE);
        localCtx = ctx;
        updateTextViewRdr();
        SendToReaderClass.checkPermission(ctx);

        // The no-argument Handler binds to the looper of the calling thread, so startApply must be
        // called from a thread that has one.
        final Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Each run checks standalone mode again. If it is on, the runnable is not posted
                // again and the loop ends for good.
                if(!Preference.getStandAloneMode()) {
                    FileDownload.downloadFromFTP();
                    FileDownload.downloadFromRestApi();
                    // Re-posts this same runnable, so downloads repeat every
                    // getRefreshServerUpdate() milliseconds.
                    handler.postDelayed(this, Preference.getRefreshServerUpdate());
                }
            }
        });
    }

    public static void updateTextViewRdr(){
        String rdrMac = getSharedPreference().getString("lettorevicinoMac","");
        String rdrName = getSharedPreference().getString("lettorevicinoName","");
        // Both keys default to the empty string, so a log line is written only when both the MAC
        // and the name are stored.
        if((rdrMac.length()>0) && rdrName.length()>0) {
            addToLog(getLocalCtx().getString(R.string.log_nuovo_rdr_preferito)+" "+rdrName+" ["+rdrMac+"]");
        }
    }

    public static void addToLog(final String stringaLog){
        try {

            // When debug mode is off, the method returns before anything is posted, so no log line
            // is shown.
            if (Preference.getDebugMode() == false){
                return;
            }
            // Posting to the main looper lets callers on any thread log, because only the main
            // thread may touch views. The try block covers only the check and the post; the
            // runnable runs later, outside it.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EditText errorTextEdit = ((Activity) localCtx).findViewById(R.id.editTextTextMultiLine);
                    // getTime returns the current instant whatever the zone, so the displayed
                    // offset comes from df's zone. For example, 12:00:00.000 UTC is shown as
                    // [13:00:00.000].
                    Date date = Calendar.getInstance(DesugarTimeZone.getTimeZone("GMT+1:00")).getTime();
                    DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
                    df.setTimeZone(DesugarTimeZone.getTimeZone("GMT+1:00"));
                    errorTextEdit.append("[" + df.format(date) + "] " + stringaLog + "\r\n");
                }
            });

        }
        catch (Exception e){
        }
    }

    public static SharedPreferences getSharedPreference(){
        return mPrefs;
    }

}
