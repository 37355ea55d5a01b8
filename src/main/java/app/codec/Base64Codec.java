package app.codec;

import android.util.Base64;

import kotlin.text.Charsets;

import org.json.JSONObject;

public abstract class Base64Codec {

    public static final String encodeBytes(byte[] bs) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(bs, Base64.NO_WRAP);
    }


    public static final String encodeJson(JSONObject jsonObject) {
        final String jsonString = jsonObject.toString();
        // The JSON text is encoded as UTF-8 bytes before Base64.
        return Base64.encodeToString(jsonString.getBytes(Charsets.UTF_8), Base64.NO_WRAP);
    }


    public static final byte[] decode(String encodedBytes) {
        return Base64.decode(encodedBytes, Base64.NO_WRAP);
    }
}
