/*
 * Reads each app setting from the default shared preferences, through the context that
 * MainActivity provides, and returns it in the type callers use. Every getter reads afresh on each
 * call, so a change saved on the settings screen takes effect on the next call. Each key string
 * must match the key under which the screen stores that setting. A setting that was never stored
 * returns the default written beside its key.
 */
package com.renvalor.AccessC19.pelnoZa;

import androidx.preference.PreferenceManager;

import com.renvalor.AccessC19.MainActivity;

import it.ministerodellasalute.verificaC19sdk.model.ScanMode;

public class Preference {

    public static boolean getExactString() {
        boolean exactString = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getBoolean("check_box_exact_string", false);

        return exactString;
    }

    public static boolean getDebugMode() {
        boolean debugMode = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getBoolean("check_box_debug_mode", false);

        return debugMode;
    }

    /**
     * Of the switches here, this is the only one that defaults to on; every other boolean getter
     * defaults to off.
     */
    public static boolean getFlashAuto() {
        boolean flashOnOf = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getBoolean("check_box_flash", true);

        return flashOnOf;
    }

    public static boolean getFotocameraFrontale() {
        boolean fotoCamera = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getBoolean("check_box_frontale", false);

        return fotoCamera;
    }


    /**
     * An empty result means no FTP server is set, and downloadFromFTP then skips the whole run.
     */
    public static String getFTPServer() {
        String ftpServer = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_1", "");

        return ftpServer;
    }

    /**
     * The port is returned as text rather than a number, and an unset port comes back empty.
     */
    public static String getFTPServerPort() {
        String ftpServerPort = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_5", "");

        return ftpServerPort;
    }


    public static String getFTPServerUser() {
        String ftpServerUser = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_2", "");

        return ftpServerUser;
    }

    public static String getFTPServerPsw() {
        String ftpServerPsw = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_3", "");

        return ftpServerPsw;
    }

    public static String getFTPServerPath() {
        String ftpServerPath = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_4", "");

        return ftpServerPath;
    }

    /**
     * An empty result means no REST server is set, and downloadFromRestApi then starts nothing.
     */
    public static String getRestServer() {
        String restServer = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_7", "");

        return restServer;
    }


    public static String getRestServerUser() {
        String restServerUser = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_r_s_u", "");

        return restServerUser;
    }

    public static String getRestServerPsw() {
        String restServerPsw = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_r_s_p", "");

        return restServerPsw;
    }

    public static String getRestServerPath() {
        String restServerPath = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_r_s_path", "");

        return restServerPath;
    }

    public static String getRestServerBadge() {
        String restServerBadge = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_6", "");

        return restServerBadge;
    }

    public static String getRestServerBadgeUser() {
        String restServerBadgeUser = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_r_sb_u", "");

        return restServerBadgeUser;
    }

    public static String getRestServerBadgePassword() {
        String restServerBadgePassword = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_r_sb_p", "");

        return restServerBadgePassword;
    }

    public static String getRestServerBadgePath() {
        String restServerBadgePath = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_preference_r_sb_path", "");

        return restServerBadgePath;
    }

    /**
     * An unset choice gives "csv" and so CSV. Any stored value other than csv, in any case, gives
     * ZIP.
     */
    public static FileFormat getRestServerFileFormat() {
        String restServerFormatFile = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("list_preference_2", "csv");

        return FileFormat.stringConverter(restServerFormatFile);
    }

    /**
     * The setting is stored in minutes and returned in milliseconds. The default "60" gives 60 ×
     * 1000 × 60 = 3,600,000. A non-numeric value throws NumberFormatException. Values above about
     * 35,791 minutes overflow int.
     */
    public static int getRefreshServerUpdate() {
        String updateTime = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("list_preference_1", "60");

        return Integer.parseInt(updateTime) * 1000 * 60;
    }


    /**
     * Maps the stored label to a ScanMode. "BOOSTED" gives BOOSTER and "3G" gives STRENGTHENED, so
     * the default "3G" yields STRENGTHENED. An unknown label keeps STANDARD, the same result as
     * "2G".
     */
    public static ScanMode getVerifyType() {
        ScanMode scanMode = ScanMode.STANDARD;
        String verifyType = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("list_preference_verifica", "3G");

        if(verifyType.equals("WORK")) scanMode = ScanMode.WORK;
        else if(verifyType.equals("SCHOOL")) scanMode = ScanMode.SCHOOL;
        else if(verifyType.equals("BOOSTED")) scanMode = ScanMode.BOOSTER;
        else if(verifyType.equals("3G")) scanMode = ScanMode.STRENGTHENED;
        else if(verifyType.equals("2G")) scanMode = ScanMode.STANDARD;
        else if(verifyType.equals("ENTRY_ITALY")) scanMode = ScanMode.ENTRY_ITALY;

        return scanMode;
    }

    public static String getCustomTextBarcode() {
        String customTextBarcode = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_custom_text", "");

        return customTextBarcode;
    }

    /**
     * downloadFromRestApi passes this value as term_id. It comes back empty if never set.
     */
    public static String getTermID() {
        String termID = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("edit_text_term_id", "");

        return termID;
    }

    public static boolean getUnsicureHttps() {
        boolean unsicureHttps = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getBoolean("check_box_shitty_https", false);

        return unsicureHttps;
    }

    public static String getPinString() {
        String pin = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getString("pin_string", "0000");

        return pin;
    }

    public static boolean getStandAloneMode() {
        boolean standAloneMode = PreferenceManager.getDefaultSharedPreferences(MainActivity.getLocalCtx())
                .getBoolean("check_box_stand_alone_mode", false);

        return standAloneMode;
    }
}
