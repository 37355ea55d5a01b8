/*
 * Builds an SdkInputObject from challenge JSON: challenge and rpId are required, while registered
 * credentials and pspReference are optional.
 */
package app.fido.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChallengeParser {

    public static SdkInputObject parseChallenge(JSONObject json) throws JSONException {
        final JSONArray registeredCredentialsJson = json.optJSONArray("registeredCredentials");
        List<String> registeredCredentials = null;
        // A missing or non-array key leaves the list null, not empty.
        if (registeredCredentialsJson != null) {
            registeredCredentials = new ArrayList<String>(registeredCredentialsJson.length());
            for (int i = 0; i < registeredCredentialsJson.length(); i++) {
                registeredCredentials.add(i, registeredCredentialsJson.getString(i));
            }
        }

        // getString throws JSONException if either key is absent.
        final String challenge = json.getString("challenge");
        final String rpId = json.getString("rpId");
        String pspReference = json.optString("pspReference");
        // optString yields an empty string for a missing key, so absent and empty both become
        // null.
        if (pspReference.length() == 0) {
            pspReference = null;
        }
        return new SdkInputObject(challenge, rpId, registeredCredentials, pspReference);
    }
}
