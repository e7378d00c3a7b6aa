/*
 * Stand-in for EncryptionManager of the outside library devliving.online.securedpreferencestore,
 * which no registry here serves; written for this project from its callers, with only the members
 * they use. Values are encrypted with AES/CBC and signed with HMAC-SHA256. The device keystore is
 * not rebuilt: the keys are generated once and kept in the same preferences file, under names
 * built from the key prefix.
 */
package devliving.online.securedpreferencestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager {

    private static final String SEPARATOR = "]";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec aesKey;
    private final SecretKeySpec macKey;

    public EncryptionManager(Context context, SharedPreferences prefStore, String keyAliasPrefix,
                             byte[] bitShiftingKey, SecuredPreferenceStore.KeyStoreRecoveryNotifier recoveryNotifier) {
        aesKey = new SecretKeySpec(loadOrCreateKey(prefStore, keyAliasPrefix + "_aes_key"), "AES");
        macKey = new SecretKeySpec(loadOrCreateKey(prefStore, keyAliasPrefix + "_mac_key"), "HmacSHA256");
    }

    private static byte[] loadOrCreateKey(SharedPreferences prefStore, String name) {
        String stored = prefStore.getString(name, null);
        if (stored != null)
            return base64Decode(stored);
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        prefStore.edit().putString(name, base64Encode(key)).commit();
        return key;
    }

    public static String getHashed(String text) {
        try {
            return base64Encode(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public EncryptedData encrypt(byte[] bytes) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(bytes);
        return new EncryptedData(iv, data, mac(iv, data));
    }

    /**
     * @throws InvalidMacException when the data was not signed with this manager's key
     */
    public byte[] tryDecrypt(EncryptedData data) throws GeneralSecurityException {
        if (data.mac == null || !MessageDigest.isEqual(data.mac, mac(data.iv, data.encryptedData)))
            throw new InvalidMacException();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(data.iv));
        return cipher.doFinal(data.encryptedData);
    }

    /**
     * Encrypts text into its stored form, the Base64 parts "iv]data]mac".
     */
    public String encrypt(String text) throws GeneralSecurityException {
        EncryptedData data = encrypt(text.getBytes(StandardCharsets.UTF_8));
        return base64Encode(data.iv) + SEPARATOR + base64Encode(data.encryptedData) + SEPARATOR + base64Encode(data.mac);
    }

    public String decrypt(String stored) throws GeneralSecurityException {
        String[] parts = stored.split(SEPARATOR);
        if (parts.length != 3)
            throw new InvalidMacException();
        EncryptedData data = new EncryptedData(base64Decode(parts[0]), base64Decode(parts[1]), base64Decode(parts[2]));
        return new String(tryDecrypt(data), StandardCharsets.UTF_8);
    }

    private byte[] mac(byte[] iv, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(macKey);
        mac.update(iv);
        return mac.doFinal(data);
    }

    public static class EncryptedData {
        final byte[] iv;
        final byte[] encryptedData;
        final byte[] mac;

        public EncryptedData(byte[] iv, byte[] encryptedData, byte[] mac) {
            this.iv = iv;
            this.encryptedData = encryptedData;
            this.mac = mac;
        }
    }

    public static class InvalidMacException extends GeneralSecurityException {
        public InvalidMacException() {
            super("Invalid MAC: the data was changed or signed with another key");
        }
    }
}
