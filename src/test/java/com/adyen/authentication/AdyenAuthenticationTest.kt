/*
 * Drives the Kotlin facade AdyenAuthentication through availability, registration, credential
 * lookup and authentication. Each operation is called in both forms: the Base64 sdkInput string,
 * and the separate challenge and rpId arguments. Every suspend call runs through
 * AuthenticatorHost.run, which answers the requests the facade launches. The tests decode the
 * sdkOutput JSON and assert its fields, and they check the results for cancel, missing data, an
 * unavailable authenticator and an unknown credential.
 */
package com.adyen.authentication

import android.app.Activity
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.codec.Base64Codec
import androidx.lifecycle.lifecycleScope
import com.adyen.authentication.AuthenticationResult.AuthenticationSuccessful
import com.adyen.authentication.AuthenticationResult.RegistrationSuccessful
import com.google.android.gms.fido.fido2.api.common.ErrorCode
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AuthenticatorHost
import stubs.ShadowFido2ApiClient
import stubs.StandInAuthenticator

const val CHALLENGE = "c2VydmVyLWNoYWxsZW5nZQ"
const val RP_ID = "example.com"

/**
 * Decodes Base64 into bytes, then parses the bytes as a JSON object. Used on both sdkOutput and
 * clientData.
 */
fun decode(base64: String) = JSONObject(String(Base64Codec.decode(base64)))

/**
 * Builds the Base64 JSON that the string overloads parse. putOpt drops a null value, so null ids
 * or a null pspReference leave their key out.
 */
fun sdkInput(ids: List<String>? = null, pspReference: String? = null): String = Base64Codec.encodeJson(
    JSONObject().put("challenge", CHALLENGE).put("rpId", RP_ID)
        .putOpt("registeredCredentials", ids?.let { JSONArray(it) }).putOpt("pspReference", pspReference)
)

@RunWith(RobolectricTestRunner::class)
class AdyenAuthenticationTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
    private val activity = controller.get()
    // The facade is made after create but before start and resume, so it is constructed while the
    // activity is not yet STARTED.
    private val authentication = AdyenAuthentication(activity).also { controller.start().resume() }

    @After
    fun makeAvailable() = ShadowFido2ApiClient.setAvailable(true)

    private fun <T> run(block: suspend () -> T) = AuthenticatorHost.run(activity, block)

    private fun register() = run { authentication.register(CHALLENGE, RP_ID) } as RegistrationSuccessful

    @Test
    fun availability() {
        // The available result carries Base64 JSON with version 1 and device android. The static
        // check and the instance check must both return this same value.
        val available = AvailabilityResult.Available(Base64Codec.encodeJson(JSONObject().put("version", 1).put("device", "android")))
        assertEquals(available, run { AdyenAuthentication.checkAvailability(activity) })
        assertEquals(available, run { authentication.checkAvailability() })

        ShadowFido2ApiClient.setAvailable(false)
        assertEquals(AvailabilityResult.Unavailable, run { AdyenAuthentication.checkAvailability(activity) })
        assertEquals(AvailabilityResult.Unavailable, run { authentication.checkAvailability() })
    }

    @Test
    fun registerStoresTheCredential() {
        val result = run { authentication.register(sdkInput()) } as RegistrationSuccessful
        val output = decode(result.sdkOutput)
        assertEquals(1, output.getInt("version"))
        assertEquals("android", output.getString("device"))
        assertEquals(result.attestationObject, output.getString("attestationObject"))
        assertEquals(result.clientData, output.getString("clientData"))
        assertEquals(RP_ID, output.getString("rpId"))
        assertEquals("webauthn.create", decode(result.clientData).getString("type"))
        // A fresh registration's raw id is found at once, and a second registration in the same
        // test is found as well.
        assertTrue(run { authentication.hasCredential(listOf(result.rawId)) })

        val id = register().rawId
        assertTrue(run { authentication.hasCredential(listOf(id)) })
    }

    @Test
    fun registerErrors() {
        StandInAuthenticator.cancelNextRequest()
        assertEquals(AuthenticationResult.Canceled, run { authentication.register(CHALLENGE, RP_ID) })

        var noData: AuthenticationResult? = null
        // Launched directly, not through AuthenticatorHost, so nothing answers the request. The
        // next lines give the pending request RESULT_OK with null data by hand.
        activity.lifecycleScope.launch { noData = authentication.register(CHALLENGE, RP_ID) }
        val request = shadowOf(activity).lastIntentSenderRequest
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        // Idling the main looper lets the launched coroutine resume with that result and set
        // noData before the assertion runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AuthenticationResult.Error("Credential Error"), noData)

        ShadowFido2ApiClient.setAvailable(false)
        assertEquals(
            AuthenticationResult.Error("Authentication API not available on this device."),
            run { authentication.register(sdkInput()) }
        )
    }

    @Test
    fun hasCredentialOnlyForRegisteredIds() {
        val id = register().rawId
        // hasCredential is true when any offered id matches, as with "other" plus the registered
        // id. It is false with no ids or with only an unknown id.
        assertTrue(run { AdyenAuthentication.hasCredential(activity, sdkInput(listOf("other", id))) })
        assertTrue(run { authentication.hasCredential(sdkInput(listOf(id))) })
        assertFalse(run { AdyenAuthentication.hasCredential(activity, sdkInput(listOf("other"))) })
        assertFalse(run { authentication.hasCredential(sdkInput()) })
        assertFalse(run { authentication.hasCredential(listOf("other")) })
    }

    @Test
    fun authenticateWithARegisteredCredential() {
        val registration = register()
        val result = run { authentication.authenticate(sdkInput(listOf(registration.rawId), "psp-1")) }
            as AuthenticationSuccessful
        assertEquals(registration.rawId, result.credentialId)
        val output = decode(result.sdkOutput)
        assertEquals("psp-1", output.getString("pspReference"))
        assertEquals(result.authenticatorData, output.getString("assertionObject"))
        assertEquals(result.signature, output.getString("signature"))
        assertEquals(RP_ID, output.getString("rpId"))
        assertEquals("webauthn.get", decode(result.clientData).getString("type"))

        val withoutReference = run {
            // An entry that is not valid Base64 ahead of the registered id does not stop
            // authentication from succeeding with that id.
            authentication.authenticate(CHALLENGE, RP_ID, listOf("not-base64!", registration.rawId), null)
        } as AuthenticationSuccessful
        assertFalse(decode(withoutReference.sdkOutput).has("pspReference"))
    }

    @Test
    fun authenticateErrors() {
        val id = register().rawId
        // AAAA was never registered, so the authenticator answers NOT_ALLOWED_ERR and the facade
        // returns that code inside an AuthenticationError.
        val unknown = run { authentication.authenticate(sdkInput(listOf("AAAA"))) }
        assertEquals(
            ErrorCode.NOT_ALLOWED_ERR,
            (unknown as AuthenticationResult.AuthenticationError).authenticationError.errorCode
        )

        StandInAuthenticator.cancelNextRequest()
        assertEquals(AuthenticationResult.Canceled, run { authentication.authenticate(CHALLENGE, RP_ID, listOf(id), null) })
    }
}
