/*
 * Static helpers that turn raw bytes, or a JSON object's UTF-8 text, into single-line Base64 and
 * back, always using Android's NO_WRAP flag.
 */
package app.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class Base64Codec {

    public static String encodeBytes(byte[] bs) {
        return Base64.encodeToString(bs, Base64.NO_WRAP);
    }


    public static String encodeJson(JSONObject jsonObject) {
        return Base64.encodeToString(jsonObject.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }


    public static byte[] decode(String encodedBytes) {
        // Malformed input makes Android's decoder throw IllegalArgumentException.
        return Base64.decode(encodedBytes, Base64.NO_WRAP);
    }
}
