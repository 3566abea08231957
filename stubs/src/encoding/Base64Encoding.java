package encoding;

import android.util.Base64;

// Stand-in for Guava's BaseEncoding.base64(): standard Base64 with padding, through android.util.Base64.
public final class Base64Encoding {
    public static final Base64Encoding BASE64 = new Base64Encoding();

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
