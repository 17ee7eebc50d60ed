package hd.hdmedia;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// the AES code of the app id: the prefix of every room name and the key of the config request
class HDSecret {

    private static final byte[] _key = "hd.hdmedia.sdk.k".getBytes(StandardCharsets.UTF_8);

    public static String getAesCode(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_key, "AES"));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e("hd-secret", "aes err " + e.toString());
            return null;
        }
    }
}
