package pelnoza.zreader.zblelib.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Funzioni AES-CTR e HMAC-SHA256 per la cifratura delle sessioni.
 * La chiave AES viene derivata iterando SHA-256 sull'IV e su un seme.
 */
public class AesCtrCodec {
    //specifico che numero di iterazioni di codifiche dell'hash precedente effetuare
    static int iterations = 756;
    static int blockSize = 16;
    public static byte[] sessionKey;

    /**
     * Decripta un ByteArray di 32 byte: i primi 16 sono l'IV, i successivi 16 i dati cifrati
     *
     * @param byteData 32 byte da decryptare
     * @return I 16 byte decriptati, oppure l'IV in caso di errore
     */
    public static byte[] decrypt(byte[] byteData) {
        byte[] aesIv = Arrays.copyOf(byteData, blockSize);
        byte[] sessionToEncode = Arrays.copyOfRange(byteData, blockSize, 32);
        byte[] aesKey = new byte[blockSize*2];

        try {
            MessageDigest f = MessageDigest.getInstance("SHA-256");
            String key = "YOUR_AUTH_SEED";

            //inizializzo la chiave con l'IV esteso a 32 byte
            aesKey = Arrays.copyOf(aesIv, blockSize * 2);

            for (int i = 0; i < iterations; i++) {
                //unisco alla radice precedente la chiave iniziale
                f.update(aesKey);
                f.update(key.getBytes());
                //calcolo la radice ottenuta
                aesKey = f.digest();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            return aesCtrDecrypt(aesIv, aesKey, sessionToEncode);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return aesIv;
    }

    /**
     * Cifra un pacchetto con AES-CTR; al primo pacchetto memorizza la chiave di sessione
     * e restituisce IV + dati cifrati + HMAC, altrimenti applica la chiave di sessione ai dati
     *
     * @param elabSession Session da elaborare
     * @param offDate Offset inserito nei 4 bit bassi dell'ultimo byte dell'IV
     * @param payload Primo ingresso dell'hash dell'IV
     * @param issuer Stringa usata nella derivazione della chiave
     * @param ivSalt Secondo ingresso dell'hash dell'IV
     * @param firstPacket Se è il primo pacchetto
     * @return Buffer elaborato, null se SHA-256 non è disponibile
     */
    public static byte[] encrypt(byte[] elabSession, int offDate, byte[] payload, String issuer, byte[] ivSalt, boolean firstPacket)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] aesKey;
        byte[] aesIv;

        //calcolo aesIv dall'hash di payload e ivSalt
        try {
            MessageDigest digestOfPayload = MessageDigest.getInstance("SHA-256");
            digestOfPayload.update(payload);
            digestOfPayload.update(ivSalt);
            byte[] md = digestOfPayload.digest();
            aesIv = Arrays.copyOf(md, blockSize);
            //inserisco nei 4 bit bassi dell'ultimo byte l'offset modulo 16
            int offsetBits = offDate % 16;
            int highBits = aesIv[blockSize-1] & 0xF0;
            aesIv[blockSize-1] = (byte) (offsetBits | highBits);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        //calcolo aesKey
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            //prendo la chiave costruita con la radice di aesIv
            aesKey = Arrays.copyOf(aesIv, blockSize * 2);
            //eseguo 756 volte la radice della chiave precedente unitamente all'identificativo
            //del costruttore del dispositivo
            for (int i = 0; i < iterations; i++) {
                digest.update(aesKey);
                digest.update(issuer.getBytes());
                aesKey = digest.digest();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        Mac digest_rest_mac = Mac.getInstance("HmacSHA256");
        digest_rest_mac.init(new SecretKeySpec(aesKey, "HmacSHA256"));

        if (firstPacket) {
            //solo se è il primo frame memorizza la chiave per la comunicazione
            AesCtrCodec.sessionKey = aesKey;
            byte[] sessionAes = aesCtrWithPadding(aesIv, aesKey, elabSession, Cipher.ENCRYPT_MODE);
            byte[] result_mac = digest_rest_mac.doFinal(sessionAes);
            //compongo il buffer totale da spedire al device
            byte[] bytes2bTrasmitted = new byte[aesIv.length + sessionAes.length + result_mac.length];

            System.arraycopy(aesIv, 0, bytes2bTrasmitted, 0, aesIv.length);
            System.arraycopy(sessionAes, 0, bytes2bTrasmitted, aesIv.length, sessionAes.length);
            System.arraycopy(result_mac, 0, bytes2bTrasmitted, aesIv.length + sessionAes.length, result_mac.length);

            return bytes2bTrasmitted;
        } else {
            //riutilizzo la chiave di sessione memorizzata al primo pacchetto
            byte[] aes_bytes_session_key = aesCtrDecrypt(aesIv, AesCtrCodec.sessionKey, elabSession);
            return aes_bytes_session_key;
        }
    }

    /**
     * Decripta con AES CTR senza padding
     *
     * @param aesIv Vettore IV
     * @param aesKey Chiave AES
     * @param sessionToEncode Dati da decriptare
     * @return Dati decriptati
     */
    public static byte[] aesCtrDecrypt(byte[] aesIv, byte[] aesKey, byte[] sessionToEncode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        //il vettore iv è il primo blocco dei 32 byte.
        IvParameterSpec aesIvSpec = new IvParameterSpec(aesIv);
        //la chiave nel formato AES.
        SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");
        //Informate il cipher che state usando il metodo CTR senza padding.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, aesIvSpec);
        //decodo la session
        byte[] output = cipher.doFinal(sessionToEncode);
        return output;
    }

    /**
     * AES CTR sui byte passati, con padding casuale fino al multiplo di 16 successivo
     *
     * @param aesIv  vettore di byte
     * @param aesKey Chiave AES
     * @param payload Payload
     * @param encryptmode Encrypt o Decrypt  (Cipher.ENCRYPT_MODE) Cipher.DECRYPT_MODE
     * @return byte[]
     */
    public static byte[] aesCtrWithPadding(byte[] aesIv, byte[] aesKey, byte[] payload, int encryptmode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //il vettore iv è il primo blocco dei 32 byte.
        IvParameterSpec aesIvSpec = new IvParameterSpec(aesIv);
        //la chiave nel formato AES.
        SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");
        //Informate il cipher che state usando il metodo CTR senza padding.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(encryptmode, aesKeySpec, aesIvSpec);
        byte[] output = cipher.doFinal(payload, 0, payload.length);
        //gestisco il padding
        byte[] padded;

        if (output.length > 0) {
            //gestisco il padding del buffer (aggiungendo dati casuali)
            padded = Arrays.copyOf(output, output.length + (blockSize - output.length % blockSize));
            SecureRandom random = new SecureRandom();
            byte[] randomPadding = new byte[blockSize - output.length % blockSize];
            random.nextBytes(randomPadding);

            System.arraycopy(randomPadding, 0, padded, padded.length - (blockSize - output.length % blockSize), blockSize - output.length % blockSize);
        } else {
            //nessun dato: restituisco un buffer vuoto
            padded = new byte[0];
        }

        return padded;
    }

    /**
     * Verifica l'HMAC di un buffer: 16 byte di IV, 16 byte di dati e 32 byte di mac
     *
     * @param bytesToProcess Buffer a elaborare
     * @return Vero se il codice mac è corretto falso altrimenti
     */
    public static boolean verifyMac(byte[] bytesToProcess) throws InvalidKeyException, NoSuchAlgorithmException {
        //prendo il vettore dei byte utilizzati per la costruzione della chiave
        byte[] aesIv = Arrays.copyOf(bytesToProcess, blockSize);
        //prendo i payload del messaggio cosi da computare il mac
        byte[] sessionToEncode = Arrays.copyOfRange(bytesToProcess, blockSize, 32);
        //prendo il vettore mac del buffer
        byte[] written_mac = Arrays.copyOfRange(bytesToProcess, 32, 64);

        byte[] aesKey = new byte[blockSize*2];
        try {
            MessageDigest f = MessageDigest.getInstance("SHA-256");
            String _authSeed = "YOUR_AUTH_SEED";
            aesKey = Arrays.copyOf(aesIv, blockSize * 2);

            for (int i = 0; i < iterations; i++) {
                f.update(aesKey);
                f.update(_authSeed.getBytes());
                aesKey = f.digest();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Mac digest_rest = Mac.getInstance("HmacSHA256");
        //uso la chiave calcolata nel precedente blocco
        digest_rest.init(new SecretKeySpec(aesKey, "HmacSHA256"));
        //calcolo l'autenticazione sui dati ricevuti
        byte[] text_digest_byte = digest_rest.doFinal(sessionToEncode);

        return Arrays.equals(text_digest_byte, written_mac);
    }
}
