/*
 * Loads or creates a device-local code and keeps it in the static codeStandby field, using one
 * private SharedPreferences file. The constructor first tries the Base64 encrypted entry and
 * decrypts it with KeyStoreCrypto, returning at once on success. Otherwise it reads the plain
 * entry, or generates and commits a new code if that entry is absent. It then moves any plain code
 * into the encrypted entry.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Random;

import pelnoza.zreader.zblelib.Lib.Stamp.Origin;
import pelnoza.zreader.zblelib.crypto.KeyStoreCrypto;

/* store the code on the device */
public class CodeStore implements CodeHolder {
    /**
     * Static, so every instance shares the context and the code, and each construction overwrites
     * both.
     */
    private static Context context;
    private static String codeStandby;
    public final String cryptoPrefsName = "codeSavedCrypto";

    public CodeStore(Context myContext) {
        context = myContext;


        ///////////////////////////////// LEGGO uno store per vedere se ho gia un codice salvato per il poweron
        SharedPreferences codeSavedCrypto = context.getSharedPreferences(cryptoPrefsName, Context.MODE_PRIVATE);
        // The encrypted code sits under the key equal to the file name. The default string
        // returned here is what marks the entry as absent.
        String cryptoCode = codeSavedCrypto.getString(cryptoPrefsName, "pincopallonzo");


        if (cryptoCode.compareTo("pincopallonzo") != 0) {
            try {
                byte[] encryptedData = Base64.decode(cryptoCode, Base64.NO_WRAP);
                byte[] decrypted = KeyStoreCrypto.decryptWithKeyStore(context, encryptedData, KeyStoreCrypto.getBadgeInternalAlias(), KeyStoreCrypto.isUseSystemKey());
                codeStandby = new String(decrypted);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedPreferences codeSaved = context.getSharedPreferences(cryptoPrefsName, Context.MODE_PRIVATE);
        String savedCode = codeSaved.getString("codeSaved", "pincopallonzo");


        if (savedCode.compareTo("pincopallonzo") == 0) {
            Random rand = new Random(); // instance of random class
            int upperbound = 99;
            // nextInt(99) gives 0 to 98, so randomValue is 1 to 99 and always fits in two digits.
            int randomValue = rand.nextInt(upperbound) + 1; // valori da 1 a 99
            String dataString = String.format("%013d", System.currentTimeMillis()); // 13 numeri millisecondi
            String randomString = String.format("%02d", randomValue);  // 2 numeri randomici
            codeStandby = String.valueOf(Origin.IdAndroid);
            // The code is IdAndroid, then two random digits, then a 13-digit zero-padded time. For
            // example, random 7 and millis 42 append "07" and then "0000000000042".
            codeStandby = codeStandby + randomString.substring(0, 2) + dataString;


            SharedPreferences.Editor editor = codeSaved.edit();
            editor.putString("codeSaved", codeStandby);
            editor.commit();
        } else {
            codeStandby = savedCode;
        }
        codeSavedCrypto = context.getSharedPreferences(cryptoPrefsName, Context.MODE_PRIVATE);
        // Migration runs only while the encrypted entry is absent. After encrypting, the plain
        // entry is overwritten with the default string, which leaves only the encrypted copy. If
        // the encrypted entry exists but failed to decrypt above, this block is skipped and the
        // code read or generated above stays under the plain key.
        if (codeSavedCrypto.getString(cryptoPrefsName, "pincopallonzo").compareTo("pincopallonzo") == 0) {
            String plainCode = codeSavedCrypto.getString("codeSaved", "pincopallonzo");
            if (plainCode.compareTo("pincopallonzo") != 0) {
                try {
                    byte[] encrypted = KeyStoreCrypto.encryptWithKeyStore(context, plainCode.getBytes(), KeyStoreCrypto.getBadgeInternalAlias(), KeyStoreCrypto.isUseSystemKey());
                    String output = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                    SharedPreferences.Editor editor = codeSavedCrypto.edit();
                    editor.putString(cryptoPrefsName, output);
                    editor.putString("codeSaved", "pincopallonzo");
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
