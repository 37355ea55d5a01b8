/*
 * Shared singleton carrying DeviceInfo's default version and device name, which toJson writes as a
 * two-key object.
 */
package app.fido.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidDeviceInfo extends DeviceInfo {


    public static final AndroidDeviceInfo INSTANCE = new AndroidDeviceInfo();

    public final JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("device", device);
        // With the defaults this is {"version":1,"device":"android"}.
        return json;
    }
}
