/*
 * Holds the outcome of a registration: attestation object, client data and rpId. toJson adds the
 * inherited version and device values and writes it all into one JSONObject.
 */
package app.fido.model

import org.json.JSONObject

data class RegistrationSdkOutput(
    val attestationObject: String,
    val clientData: String,
    val rpId: String
): DeviceInfo() {
    /**
     * Unlike the authentication output, every field here is non-null, so each key always appears.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("version", version)
            put("device", device)
            putOpt("attestationObject", attestationObject)
            putOpt("clientData", clientData)
            put("rpId", rpId)
        }
    }
}
