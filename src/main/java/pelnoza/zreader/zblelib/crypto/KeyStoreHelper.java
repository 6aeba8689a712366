/*
 * Creates and fetches AndroidKeyStore keys for KeyStoreCrypto. ensureKey opens the store, keeps it
 * in the static keyStore and generates a key under keyId only when that alias is absent, so repeat
 * calls reuse the existing key. loadKey reads the alias from that same shared instance, so it
 * needs ensureKey to have run first in the process.
 */
package pelnoza.zreader.zblelib.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

class KeyStoreHelper {
    private static KeyStore keyStore;

    public static void ensureKey(Context context, String keyId) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no input stream or password, hence load(null); the store must be
        // loaded before containsAlias can be asked.
        keyStore.load(null);
        if (!keyStore.containsAlias(keyId)) {
            // Create new key if needed
            KeyGenerator keyGen;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            } else {
                keyGen = KeyGenerator.getInstance("RSA", "AndroidKeyStore");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Randomized encryption is switched off because KeyStoreCrypto supplies its own
                // IV, which the KeyStore would otherwise refuse in encrypt mode; CTR and no
                // padding match getCipherTransform.
                keyGen.init(new KeyGenParameterSpec.Builder(keyId,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CTR)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                keyGen.generateKey();
            } else {
                // Before API 23 an RSA key pair is generated instead, with a self-signed
                // certificate valid for 99 years from now.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 99);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyId)
                        .setSubject(new X500Principal("CN=" + keyId))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();

            }
        }
    }

    public static Key loadKey(Context context, String keyId) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // AndroidKeyStore entries carry no password, so null is passed; getKey returns null if the
        // alias is missing.
        return keyStore.getKey(keyId, null);
    }

    /**
     * Both KeyStoreCrypto methods build their Cipher from this transform.
     */
    public static String getCipherTransform() {
        return "AES/CTR/NoPadding";
    }
}
