/*
 * Holds the outcome of an authentication: the credential id, assertion, client data, signature, an
 * optional pspReference and rpId. toJson turns it, together with the version and device values
 * inherited from DeviceInfo, into one JSONObject.
 */
package app.fido.model

import org.json.JSONObject

data class AuthenticationSdkOutput(
    val credentialId: String,
    val assertionObject: String,
    val clientData: String,
    val signature: String,
    val pspReference: String?,
    val rpId: String,
): DeviceInfo() {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("version", version)
            put("device", device)
            putOpt("assertionObject", assertionObject)
            putOpt("credentialId", credentialId)
            putOpt("clientData", clientData)
            putOpt("signature", signature)
            // putOpt skips a null value, so the pspReference key is left out entirely when no
            // reference was given.
            putOpt("pspReference", pspReference)
            put("rpId", rpId)
        }
    }
}
