/*
 * Static byte helpers. One reads a whole file into an array sized from the file's length; the
 * others run a javax.crypto Cipher in encrypt or decrypt mode, using the transformation name also
 * as the key algorithm. Errors are printed and swallowed, so callers get null or a partly filled
 * array rather than an exception.
 */
package jaltetix.phone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FileCrypto {
    public static byte[] readFileBytes(File file) {
        InputStream is;

        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            is = null;
            e.printStackTrace();
        }

        // The size comes from File.length() cast to int. A missing file has length 0, so the
        // method returns an empty array.
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        int numRead = 0;

        try {
            // A read may return fewer bytes than asked for, so the loop keeps filling the
            // remaining space until the array is full or the stream ends with -1.
            while (offset < bytes.length) {
                numRead = is.read(bytes, offset, bytes.length - offset);

                if (numRead < 0) {
                    break;
                }

                offset += numRead;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A short read is only logged; the returned array then keeps zero bytes past offset.
        if (offset < bytes.length) {
            try {
                throw new IOException("Could not completely read file " + file.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    public static byte[] encrypt(byte[] input, byte[] encryptionKey, String transformation) {
        if (input == null || encryptionKey == null || transformation == null) return null;

        Cipher c = null;
        try {
            c = Cipher.getInstance(transformation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] output = null;
        if (c != null) {
            try {
                // The same string names both the cipher and the key algorithm. The two agree when
                // a bare algorithm name such as "AES" is passed.
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, transformation));
                // doFinal processes the whole input in one call; any failure leaves output null.
                output = c.doFinal(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    public static byte[] encryptAes(byte[] input) {
        if (input == null) return null;
        // Delegates to encrypt with "AES" as both the cipher and the key algorithm.
        return encrypt(input, new byte[]{}, "AES");
    }

    // The input is decoded before it is decrypted.
    public static byte[] decrypt(byte[] input, byte[] encryptionKey, String transformation) {
        if (input == null || encryptionKey == null || transformation == null) return null;

        Cipher c = null;
        try {
            c = Cipher.getInstance(transformation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] output = null;
        if (c != null) {
            try {
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, transformation));
                // Decoding runs inside the try, so a decoding failure also makes the method return
                // null.
                output = c.doFinal(CipherUtils.decode(input));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    public static byte[] decryptAes(byte[] input) {
        if (input == null) return null;
        // Delegates to decrypt with "AES" as both the cipher and the key algorithm.
        return decrypt(input, new byte[]{}, "AES");
    }
}
