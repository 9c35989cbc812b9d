/*
 * Derives one AES key when the object is built and uses it for every encrypt and decrypt call, so
 * two instances can read each other's output only when built from the same secret, salt and device
 * id. encrypt produces a self-contained Base64 string with a random IV in front of the ciphertext,
 * and decrypt splits the decoded bytes at IV_BYTES to undo that layout. The SecureRandom is the
 * only mutable state and is used only for IVs. A new Cipher is fetched on every call.
 */
package R;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 for short strings kept in preferences. The key is derived with
 * PBKDF2-HMAC-SHA1 from the secret bytes plus the device id (so a copied prefs file does not
 * decrypt on another device) and the salt text. Each encryption uses a fresh random IV; the
 * result is Base64 (no wrap) of IV followed by ciphertext. A wrong key makes decrypt throw
 * (BadPaddingException or IllegalBlockSizeException).
 */
public class AesCipher {

    /**
     * CBC with PKCS5 padding always produces whole 16-byte blocks, at least one of them, even for
     * an empty string.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_BITS = 128;
    /**
     * Must equal the AES block size, because CBC needs an IV of exactly one block and decrypt
     * splits the payload at this offset.
     */
    private static final int IV_BYTES = 16;
    /**
     * Changing ITERATIONS, KEY_BITS or the password layout derives a different key, and values
     * already stored can then no longer be decrypted.
     */
    private static final int ITERATIONS = 1000;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public AesCipher(byte[] secret, String salt, String deviceId) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The secret is used as its Base64 text so that arbitrary bytes become a char password. A
        // null deviceId adds nothing, which leaves the key depending only on secret and salt.
        String password = Base64.encodeToString(secret, Base64.NO_WRAP) + (deviceId == null ? "" : deviceId);
        byte[] saltBytes = (salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8);
        KeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, ITERATIONS, KEY_BITS);
        // With KEY_BITS at 128 the factory returns 16 bytes, which makes this an AES-128 key.
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        this.key = new SecretKeySpec(derived, "AES");
    }

    public String encrypt(String plainText) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        if (plainText == null) {
            return null;
        }
        byte[] iv = new byte[IV_BYTES];
        // A fresh IV on every call means the same plaintext encrypts to a different string each
        // time.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plainText.getBytes("UTF-8"));
        // For example, "hi" is 2 UTF-8 bytes padded to one block, so out is 16 + 16 = 32 bytes and
        // the result is 44 Base64 characters.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encoded) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        if (encoded == null) {
            return null;
        }
        byte[] all;
        try {
            // Malformed Base64 becomes IllegalBlockSizeException, so callers handle bad input
            // through the same declared exceptions as a wrong key.
            all = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IllegalBlockSizeException("not Base64");
        }
        // Exactly 16 bytes would be an IV with no ciphertext, so that length and anything shorter
        // is rejected before the cipher is created.
        if (all.length <= IV_BYTES) {
            throw new IllegalBlockSizeException("too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(all, 0, IV_BYTES)));
        // Decrypts only the bytes after the IV, reading them in place through an offset.
        byte[] plain = cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES);
        return new String(plain, "UTF-8");
    }
}
