package ag.system;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the stored device id / token and of the deep-link secret: AES-256-CBC with
 * PKCS5 padding, the key being SHA-256 of the key string. The text form is Base64 (standard
 * alphabet, no line breaks) of a random 16-byte IV followed by the cipher text.
 */
public class CryptoUtils {
    private static final String TAG = CryptoUtils.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec key(String key) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return new SecretKeySpec(digest.digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /**
     * Returns "" when value or key is null or the cipher fails.
     */
    public static String encrypt(String value, String key) {
        if (value == null || key == null)
            return "";
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(key), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + data.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(data, 0, out, IV_LENGTH, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "encrypt: " + e.getMessage());
            return "";
        }
    }

    /**
     * The inverse of encrypt. Returns "" for null, malformed or foreign text (wrong key).
     */
    public static String decrypt(String value, String key) {
        if (value == null || value.isEmpty() || key == null)
            return "";
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH)
                return "";
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(key), new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] data = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "decrypt: " + e.getMessage());
            return "";
        }
    }
}
