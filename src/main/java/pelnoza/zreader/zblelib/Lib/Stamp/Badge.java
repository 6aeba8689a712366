package pelnoza.zreader.zblelib.Lib.Stamp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.Lib.HWIntegration.DeviceManager;
import pelnoza.zreader.zblelib.crypto.KeyStoreCrypto;

/**
 * Classe per il salvataggio e la gestione dei badge
 * // TODO AGGIUNGERE LOG
 */
public class Badge {
    //region Private Static Field
    private static BadgeCodeInfo badge = null;
    //endregion

    private static final String EMPTY_BADGE = "0000000000000000";

    private static final String oldCodePrefNameCrypto = "oldCodeSavedCrypto";
    private static final String customCodePrefNameCrypto = "customCodeSavedCrypto";
    private static final String customCodePrefDefault = "pippo";

    private static Context mContext = null;

    //region Constructors
    /**
     * Inizializza senza codice passato
     *
     * @param context     Contesto di riferimento
     * @param errorInfo   Classe per la gestione degli errori
     */
    public Badge(Context context, ErrorInfo errorInfo) {
        this(context, errorInfo, null);
    }

    /**
     * Inizializza sul codice passato; se il codice e' vuoto registra l'errore
     *
     * @param context     Contesto di riferimento
     * @param errorInfo   Classe per la gestione degli errori
     * @param code        Codice del badge
     */
    public Badge(Context context, ErrorInfo errorInfo, String code) {
        Badge.mContext = context;

        DeviceManager m = new DeviceManager(context, errorInfo);

        if ((code == null) || (!code.isEmpty())) {
            //se il codice passato non e' la stringa vuota allora lo imposto
            badge = new BadgeCodeInfo(code);
        } else {
            if (errorInfo != null)
                ErrorInfo.AddErrorErrorInfo(ErrorInfo.ErrorType.ImeiNotAvailable);
        }
    }
    //endregion

    //region Public Static Method

    /**
     * Legge e decripta l'ultimo codice badge memorizzato
     *
     * @param context Contesto da cui leggere le preferenze
     * @return Codice decriptato, stringa vuota in caso di errore
     */
    public static String GetOldBadgeCode(Context context) {

        String output = "";
        SharedPreferences pref = context.getSharedPreferences(oldCodePrefNameCrypto, Context.MODE_PRIVATE);
        String encryptedInput = pref.getString(oldCodePrefNameCrypto, "");

        try {
            byte[] inputBytes = Base64.decode(encryptedInput, Base64.NO_WRAP);

            byte[] outputBytes = KeyStoreCrypto.decryptWithKeyStore(Badge.mContext, inputBytes,
                    KeyStoreCrypto.getOldInternalAlias(),KeyStoreCrypto.isUseSystemKey());
            output = new String(outputBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Imposta il vecchio codice di badge
     * @param oldBadge Vecchio codice di 16 caratteri
     * @param context  Contesto di riferimento
     * @return Falso se il contesto e' nullo, il codice non e' di 16 caratteri o il salvataggio fallisce
     */
    public static boolean SetOldBadgeCode(String oldBadge, Context context) {
        if(context == null) return  false;
        if(oldBadge.length() != 16) return false;
        try {
            byte[] inputBytes = oldBadge.getBytes();
            byte[] outputBytes = KeyStoreCrypto.encryptWithKeyStore(Badge.mContext, inputBytes,
                    KeyStoreCrypto.getOldInternalAlias(),KeyStoreCrypto.isUseSystemKey());

            String encryptedInput = Base64.encodeToString(outputBytes, Base64.NO_WRAP);

            SharedPreferences pref = context.getSharedPreferences(oldCodePrefNameCrypto, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(oldCodePrefNameCrypto, encryptedInput);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Legge il codice attuale del badge
     *
     * @param crypted Vero se il codice deve essere restituito cryptato
     * @return codice del bagde
     */
    public static String getCodeStringOfBadge(boolean crypted) {
        if (crypted) {
            try {
                byte[] inputBytes = Badge.badge.getCode().getBytes();
                byte[] outputBytes = KeyStoreCrypto.encryptWithKeyStore(Badge.mContext, inputBytes,
                        KeyStoreCrypto.getBadgeAlias(),KeyStoreCrypto.isUseSystemKey());
                return Base64.encodeToString(outputBytes, Base64.NO_WRAP);
            } catch (Exception e) {
                //in caso di errore restituisco il badge vuoto
                e.printStackTrace();
                return Badge.EMPTY_BADGE;
            }
        } else {
            return badge.getCode();
        }
    }

    public static String getEmptyBadgeDefine() {
        return EMPTY_BADGE;
    }

    /**
     * Reimposta il codice custom memorizzato al valore predefinito
     *
     * @param context Contesto di riferimento
     */
    public static void resetEntro12Code(Context context) {
        String cEntro12 = Badge.customCodePrefDefault;
        try {
            // Entro12
            SharedPreferences prefEntro = context.getSharedPreferences(customCodePrefNameCrypto, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefEntro.edit();
            editor.putString(customCodePrefNameCrypto, cEntro12);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    /**
     * Restituisce il badge
     *
     * @return BadgeInfo
     */
    public BadgeInfo GetBadgeInfo() {
        return badge;
    }

    /**
     * Imposta il codice badge
     *
     * @param badget BadgeCodeInfo
     */
    public void SetBadgeInfo(BadgeCodeInfo badget) {
        Badge.badge = badget;
    }

    /**
     * Imposta il codice numerico da memorizzare cryptato
     *
     * @param issuer    Produttore del lettore
     * @param code      Numero del badge
     * @param context   Contesto di appartenza
     * @param lunghezza Lunghezza massima del codice
     * @param idorigine Origine del codice
     * @return Vero se andato tutto ok altrimenti falso
     */
    public boolean SetCustomCode(Issuer issuer, String code, Context context, int  lunghezza, Origin idorigine) {
        // TODO regex \d per controllare il formato dell'input
        if (context == null) return false;
        String issuerStr = String.format("%s%s", idorigine, issuer);
        if (code.length() <= 0 || code.length() > lunghezza) return false;

        code = String.format(String.format("%%%ds", 11), code).replace(" ", "0");
        code = issuerStr + code;

        try {
            byte[] inputBytes = code.getBytes();
            byte[] outputBytes = KeyStoreCrypto.encryptWithKeyStore(Badge.mContext, inputBytes,
                    KeyStoreCrypto.getCustomInternalAlias(), KeyStoreCrypto.isUseSystemKey());
            String badge = Base64.encodeToString(outputBytes, Base64.NO_WRAP);

            // Entro12
            SharedPreferences pref = context.getSharedPreferences(customCodePrefNameCrypto, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(customCodePrefNameCrypto, badge);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Memorizza il codice passato
     * @param code      Codice da memorizzare
     * @param context   Contesto di chiamata
     * @return Falso se il contesto e' nullo, il codice non e' di 16 caratteri o il salvataggio fallisce
     */
    public boolean SetEntro12Code(String code, Context context) {
        if (context == null) return false;
        if (code.length() != 16) return false;

        try {
            byte[] inputBytes = code.getBytes();
            byte[] outputBytes = KeyStoreCrypto.encryptWithKeyStore(Badge.mContext, inputBytes,
                    KeyStoreCrypto.getCustomInternalAlias(), KeyStoreCrypto.isUseSystemKey());
            String badge = Base64.encodeToString(outputBytes, Base64.NO_WRAP);

            // Entro12
            SharedPreferences pref = context.getSharedPreferences(customCodePrefNameCrypto, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(customCodePrefNameCrypto, badge);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
