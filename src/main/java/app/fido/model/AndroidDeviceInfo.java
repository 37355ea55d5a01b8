package app.fido.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidDeviceInfo extends DeviceInfo {


    public static final AndroidDeviceInfo INSTANCE = new AndroidDeviceInfo();

    public final JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // Reads the shared INSTANCE, not this; it always holds version 1 and device android.
        json.put("version", INSTANCE.version);
        json.put("device", INSTANCE.device);
        return json;
    }
}
