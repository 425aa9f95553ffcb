package it.valrevan.sstpvpnclient;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption keyed by password + keystorePassword. Ciphertext is returned as Base64.
 */
public class PasswordCipher implements CryptoHelper {

    // Encoded strings, decoded at runtime with CertUtils.decodeBytes
    private static final byte[] ENCODING_NAME = new byte[] { (byte) 0x90, (byte) 0xc1, (byte) 0xdb, (byte) 0x2f, (byte) 0x99, };
    private static final byte[] KDF_ALGORITHM = new byte[] { (byte) 0x95, (byte) 0xd7, (byte) 0xd8, (byte) 0x55, (byte) 0xe8, (byte) 0xd1, (byte) 0x07, (byte) 0x9b, (byte) 0xd1, (byte) 0x7f, (byte) 0x5b, (byte) 0x55, (byte) 0x21, (byte) 0xaf, (byte) 0xc7, (byte) 0x99, (byte) 0x89, (byte) 0xd3, (byte) 0x08, (byte) 0x23, (byte) 0xbb, (byte) 0xdb, (byte) 0x57, (byte) 0x27, (byte) 0x9d, (byte) 0x78, (byte) 0xfd, (byte) 0xd6, (byte) 0xb5, };
    private static final byte[] CIPHER_TRANSFORMATION = new byte[] { (byte) 0x84, (byte) 0xd0, (byte) 0xce, (byte) 0x2d, (byte) 0xe2, (byte) 0xc7, (byte) 0x0c, (byte) 0xe7, (byte) 0xc9, (byte) 0x75, (byte) 0x59, (byte) 0x48, (byte) 0x50, (byte) 0xcd, (byte) 0x93, (byte) 0xcb, (byte) 0xaf, (byte) 0xf3, (byte) 0x32, (byte) 0x05, };
    private static final byte[] IV = new byte[] { (byte) 0x96, (byte) 0xda, (byte) 0xff, (byte) 0x64, (byte) 0xd4, (byte) 0xf6, (byte) 0x2c, (byte) 0xa9, (byte) 0x89, (byte) 0xd3, (byte) 0x08, (byte) 0x23, (byte) 0xbb, (byte) 0xdb, (byte) 0x57, (byte) 0x27, };
    private static final byte[] PREFIX = new byte[] { (byte) 0xa6, (byte) 0xfa, (byte) 0xf0, (byte) 0x2c, (byte) 0xc0, (byte) 0xeb, (byte) 0x2b, (byte) 0xba, (byte) 0xf6, (byte) 0x57, (byte) 0x7e, (byte) 0x35, (byte) 0x13, (byte) 0xf8, (byte) 0x9c, (byte) 0xcb, (byte) 0xa2, (byte) 0xf4, (byte) 0x3b, (byte) 0x4c, (byte) 0x92, (byte) 0xe1, (byte) 0x19, (byte) 0x01, (byte) 0xb1, (byte) 0x48, (byte) 0xb9, (byte) 0xfa, (byte) 0x91, (byte) 0xbe, (byte) 0x22, (byte) 0x3a, (byte) 0x96, (byte) 0xda, (byte) 0xff, (byte) 0x64, (byte) 0xd4, (byte) 0xf6, (byte) 0x2c, (byte) 0xa9, (byte) 0xed, (byte) 0x51, (byte) 0x68, (byte) 0x36, (byte) 0x54, (byte) 0xe1, };
    private Cipher encryptor;
    private Cipher decryptor;

    /**
     * The salt must match between encrypting and decrypting, or decryption fails with a
     * VpnException.
     */
    public PasswordCipher(byte[] salt, String password, String keystorePassword) {
        try {
            // Each decode works on a clone, so the static arrays are never handed out.
            String kdfAlgorithm = new String(CertUtils.decodeBytes(KDF_ALGORITHM.clone()));
            String cipherTransformation = new String(CertUtils.decodeBytes(CIPHER_TRANSFORMATION.clone()));

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(kdfAlgorithm);
            // PBKDF with 1024 iterations derives a 256-bit (32-byte) key from the concatenated
            // passwords.
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec((password + keystorePassword).toCharArray(), salt, 1024, 256));

            SecretKeySpec keySpec = new SecretKeySpec(
                key.getEncoded(),
                new String(CertUtils.decodeBytes(new byte[] { (byte) 0x84, (byte) 0xd0, (byte) 0xce, }.clone())));

            // One Cipher per direction is reused for every call. doFinal resets it to the
            // initialised state. Cipher objects are not safe for concurrent use.
            encryptor = Cipher.getInstance(cipherTransformation);
            encryptor.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(IV));

            decryptor = Cipher.getInstance(cipherTransformation);
            decryptor.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String encrypt(String password, String keystorePassword) {
        // A null password passes through as null and is never encrypted.
        if (password == null) {
            return null;
        }

        // Plaintext layout is prefix, then keystorePassword, then password. decrypt relies on this
        // order to check and strip the leading part.
        String prefixedPassword = new String(CertUtils.decodeBytes(PREFIX.clone())) + keystorePassword + password;
        String encodingName = new String(CertUtils.decodeBytes(ENCODING_NAME.clone()));

        try {
            byte[] encoded = prefixedPassword.getBytes(encodingName);
            byte[] encrypted = encryptor.doFinal(encoded);
            String base64EncPassword = Base64Codec.encode(encrypted);
            return base64EncPassword;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String decrypt(String base64EncPassword, String keystorePassword) throws VpnException {
        // Null in gives null out, mirroring encrypt.
        if (base64EncPassword == null) {
            return null;
        }

        String prefixedPassword = new String(CertUtils.decodeBytes(PREFIX.clone()));
        String encodingName = new String(CertUtils.decodeBytes(ENCODING_NAME.clone()));

        try {
            byte[] encrypted = Base64Codec.decode(base64EncPassword);
            byte[] decrypted = decryptor.doFinal(encrypted);
            String prefixedDecryptedPassword = new String(decrypted, encodingName);

            // The plaintext must start with the prefix followed by the given key
            if (prefixedDecryptedPassword.indexOf(prefixedPassword + keystorePassword) != 0) {
                throw new VpnException("");
            }

            // Strips prefix and keystorePassword by length. For example, a 10-char prefix and key
            // "ab" mean the password starts at index 12.
            String decryptedPassword = prefixedDecryptedPassword.substring(prefixedPassword.length() + keystorePassword.length(), prefixedDecryptedPassword.length());

            return decryptedPassword;
        } catch (ProfileException e) {
            throw new VpnException(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new VpnException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new VpnException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
