/*
 * Encrypts and decrypts small byte arrays with AES/CTR/NoPadding for Badge, which Base64-encodes
 * the result into SharedPreferences. When the flag passed as forceNewKey is true, the key is an
 * AndroidKeyStore entry named by keyId, created on first use by KeyStoreHelper; otherwise a fixed
 * key string is used and keyId plays no part. Both paths take the IV from the ANDROID_ID setting,
 * so data decrypts correctly only with the same flag, alias and ANDROID_ID it was encrypted under.
 * encryptBadge hands its work to AesCtrCodec instead.
 */
package pelnoza.zreader.zblelib.crypto;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Classe che si occupa di gestire le chiavi di protezione, e delle funzioni di crypto
 */
public class KeyStoreCrypto {
    //region Var Public static
    public static boolean useSystemKey = false;
    //endregion

    //region Constructor
    public KeyStoreCrypto() {
    }
    //endregion

    //region Public static getters
    public static String getBadgeAlias() {
        return "badge_alias";
    }

    public static String getBadgeInternalAlias() {
        return "badge_alias_internal";
    }

    public static String getCustomInternalAlias() {
        return "custom_badge_alias_internal";
    }

    public static String getOldInternalAlias() {
        return "old_badge_alias_internal";
    }

    /**
     * Badge passes this as forceNewKey on every call, so changing useSystemKey between a save and
     * a read makes decryption use a different key.
     */
    public static boolean isUseSystemKey() {
        return useSystemKey;
    }
    //endregion

    //region Public static methode
    public static byte[] decryptWithKeyStore(final Context applicationContext, final byte[] input, final String keyId, boolean forceNewKey)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String androidId = Settings.Secure.getString(applicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Key key;
        IvParameterSpec ivParams;
        Cipher c = Cipher.getInstance(KeyStoreHelper.getCipherTransform());
        // ensureKey must run before loadKey: it creates the alias if absent and loads the KeyStore
        // instance that loadKey reads.
        if (forceNewKey) {
            KeyStoreHelper.ensureKey(applicationContext, keyId);
            key = KeyStoreHelper.loadKey(applicationContext, keyId);
            // AES needs a 16-byte IV, so init throws InvalidAlgorithmParameterException unless the
            // ANDROID_ID string's bytes number exactly 16.
            ivParams = new IvParameterSpec(androidId.getBytes());
        } else {
            key = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8), KeyStoreHelper.getCipherTransform());
            ivParams = new IvParameterSpec(androidId.getBytes());
        }

        c.init(Cipher.DECRYPT_MODE, key, ivParams);


        // CTR reapplies the same keystream with no padding, so the output is as long as the input;
        // a 16-character old badge stays 16 bytes.
        return c.doFinal(input);
    }

    /**
     * Runs AesCtrCodec.encrypt as a first packet: it stores the derived session key and returns 16
     * IV bytes, the ciphertext padded with random bytes to the next multiple of 16, and a 32-byte
     * HMAC. authSeed is hashed with ivSalt to form that IV.
     */
    public static byte[] encryptBadge(byte[] input, int offset, byte[] authSeed, String issuer, byte[] ivSalt)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return AesCtrCodec.encrypt(input, offset, authSeed, issuer, ivSalt, true);
    }

    /**
     * Metodo base con il quale criptare: usa una chiave dell'Android KeyStore oppure una chiave simmetrica fissa.
     * L'IV e' ricavato dall'ANDROID_ID del dispositivo.
     *
     * @param applicationContext ApplicationContext di riferimento
     * @param input              Informazioni da cifrare
     * @param keyId              ID Della chiave di cifratura
     * @param forceNewKey        Vero per usare (e creare se manca) la chiave dell'Android KeyStore
     * @return Informazioni cifrate
     */
    public static byte[] encryptWithKeyStore(final Context applicationContext, final byte[] input, final String keyId, boolean forceNewKey)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String androidId = Settings.Secure.getString(applicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Key key;
        IvParameterSpec ivParams;
        Cipher c = Cipher.getInstance(KeyStoreHelper.getCipherTransform());
        if (forceNewKey) {
            KeyStoreHelper.ensureKey(applicationContext, keyId);
            key = KeyStoreHelper.loadKey(applicationContext, keyId);
            ivParams = new IvParameterSpec(androidId.getBytes());
        } else {
            // Every alias shares this one key on this path.
            key = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8), KeyStoreHelper.getCipherTransform());
            ivParams = new IvParameterSpec(androidId.getBytes());
        }
        c.init(Cipher.ENCRYPT_MODE, key, ivParams);

        return c.doFinal(input);
    }
    //endregion
}
