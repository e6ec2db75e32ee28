package jaltetix.phone.utils;

import android.util.Base64;

/**
 * Base64 text for encrypted bytes, as they are stored in tmp.data.
 */
public class CipherUtils {
    public static byte[] encode(byte[] input) {
        return Base64.encode(input, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }
}
