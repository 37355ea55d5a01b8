// Stand-in for the device's platform authenticator: it answers the intents of ShadowFido2ApiClient
// as a device would, with an activity result, and remembers the credentials it makes per rp id.
// Nothing here verifies a signature, so it signs with a plain hash.
package stubs

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse
import com.google.android.gms.fido.fido2.api.common.ErrorCode
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

object StandInAuthenticator {
    const val REGISTER = "stubs.fido2.REGISTER"
    const val SIGN = "stubs.fido2.SIGN"

    private class Credential(val id: ByteArray, val userId: ByteArray)

    /**
     * Credentials are held only in memory in this object and nothing ever removes them, whereas a
     * device's authenticator keeps them in its own storage.
     */
    private val credentials = mutableMapOf<String, MutableList<Credential>>()
    private var cancelNext = false

    /** The user cancels the next request. */
    fun cancelNextRequest() {
        cancelNext = true
    }

    /** The result code and data a device gives back for the request. */
    fun answer(request: Intent): Pair<Int, Intent?> {
        if (cancelNext) {
            cancelNext = false
            return Activity.RESULT_CANCELED to null
        }
        val rpId = request.getStringExtra("rpId")!!
        val challenge = request.getByteArrayExtra("challenge")!!
        val credential = if (request.action == REGISTER) {
            register(rpId, challenge, request.getByteArrayExtra("userId")!!)
        } else {
            sign(rpId, challenge, request.getStringArrayListExtra("allowed").orEmpty())
        }
        return Activity.RESULT_OK to
            Intent().putExtra(Fido.FIDO2_KEY_CREDENTIAL_EXTRA, credential.serializeToBytes())
    }

    private fun register(rpId: String, challenge: ByteArray, userId: ByteArray): PublicKeyCredential {
        val id = ByteArray(32).also { SecureRandom().nextBytes(it) }
        credentials.getOrPut(rpId) { mutableListOf() }.add(Credential(id, userId))
        val clientData = clientData("webauthn.create", challenge, rpId)
        // CBOR {"fmt": "none", "attStmt": {}, "authData": authenticator data}
        val authData = authenticatorData(rpId)
        val attestation = byteArrayOf(0xA3.toByte(), 0x63) + "fmt".toByteArray() +
            byteArrayOf(0x64) + "none".toByteArray() + byteArrayOf(0x67) + "attStmt".toByteArray() +
            byteArrayOf(0xA0.toByte(), 0x68) + "authData".toByteArray() +
            byteArrayOf(0x58, authData.size.toByte()) + authData
        return credential(id, create<AuthenticatorAttestationResponse>(id, clientData, attestation, arrayOf("internal")))
    }

    private fun sign(rpId: String, challenge: ByteArray, allowed: List<String>): PublicKeyCredential {
        val credential = credentials[rpId].orEmpty()
            .firstOrNull { Base64.encodeToString(it.id, Base64.NO_WRAP) in allowed }
            ?: return PublicKeyCredential.Builder().setResponse(
                create<AuthenticatorErrorResponse>(ErrorCode.NOT_ALLOWED_ERR.code, "No credential for $rpId", 0)
            ).build()
        val clientData = clientData("webauthn.get", challenge, rpId)
        val authData = authenticatorData(rpId)
        val signature = sha256(authData + sha256(clientData))
        return credential(
            credential.id,
            create<AuthenticatorAssertionResponse>(credential.id, clientData, authData, signature, credential.userId)
        )
    }

    private fun credential(id: ByteArray, response: AuthenticatorResponse) = PublicKeyCredential.Builder()
        .setId(Base64.encodeToString(id, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        .setRawId(id)
        .setResponse(response)
        .build()

    private fun clientData(type: String, challenge: ByteArray, rpId: String) = JSONObject()
        .put("type", type)
        .put("challenge", Base64.encodeToString(challenge, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        .put("origin", "https://$rpId")
        .toString().toByteArray()

    // rp id hash, flags user present and verified, sign count 0
    private fun authenticatorData(rpId: String) = sha256(rpId.toByteArray()) + byteArrayOf(0x05, 0, 0, 0, 0)

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    // The response classes' constructors are package-private.
    private inline fun <reified T> create(vararg args: Any): T =
        T::class.java.declaredConstructors.single().apply { isAccessible = true }.newInstance(*args) as T
}
