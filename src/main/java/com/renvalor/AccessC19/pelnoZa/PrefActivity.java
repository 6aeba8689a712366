/*
 * Shows the settings screen from the preferences resource and keeps the latest screen and a wait
 * dialog in static fields. restartActivity finishes the stored screen and opens a fresh one.
 * Clicking the button1 preference starts a reader scan and shows a wait dialog that the user
 * cannot dismiss. closeDialogWait cancels that dialog.
 */
package com.renvalor.AccessC19.pelnoZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.renvalor.AccessC19.BuildConfig;
import com.renvalor.AccessC19.MainActivity;
import com.renvalor.AccessC19.R;

public class PrefActivity extends AppCompatActivity {

    /**
     * Set on each onCreate, so restartActivity finishes whichever instance was created last.
     */
    static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment fills the whole content area, so no layout file is needed.
        transaction.replace(android.R.id.content, new PrefsFragment());
        transaction.commit();
        activity = this;
    }

    /**
     * Finishes the current screen, if one was created, and relaunches it from the MainActivity
     * context.
     */
    public static void restartActivity() {
        if (activity != null) activity.finish();

        Intent intent = new Intent(MainActivity.getLocalCtx(), PrefActivity.class);
        MainActivity.getLocalCtx().startActivity(intent);
    }

    /**
     * Each click replaces this reference, so closeDialogWait cancels only the latest dialog.
     */
    static AlertDialog dialog;

    public static void closeDialogWait() {
        if(dialog != null) {
            dialog.cancel();
        }
    }

    public static class PrefsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // findPreference below needs this resource loaded first. If the "button1" or
            // "buttonAppVersion" key is missing, setting its listener or summary throws a
            // NullPointerException.
            addPreferencesFromResource(R.xml.preferences);

            androidx.preference.Preference button = findPreference("button1");
            button.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(androidx.preference.Preference preference) {
                    SendToReaderClass.scanAndSendToBle("", preference.getContext(), true);
                    dialog = new AlertDialog.Builder(preference.getContext()).create();
                    dialog.setTitle(MainActivity.getLocalCtx().getString(R.string.dialog_wait_rdr));
                    // Neither touching outside the dialog nor pressing back closes it, so it stays
                    // open until closeDialogWait is called.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();

                    // Returning false lets the click go on to the preference's default handling.
                    return false;
                }
            });

            String mac = MainActivity.getSharedPreference().getString("lettorevicinoMac", "");
            String name = MainActivity.getSharedPreference().getString("lettorevicinoName", "");
            // With nothing stored, both defaults are empty and the summary reads " ()".
            button.setSummary(name + " (" + mac + ")");

            androidx.preference.Preference appVersion = findPreference("buttonAppVersion");
            // This gives "1.13.69 (dgc sdk 1.1.7)".
            String versionAppSdk = BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE + " (dgc sdk 1.1.7)";
            appVersion.setSummary(versionAppSdk);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }


    }
}
