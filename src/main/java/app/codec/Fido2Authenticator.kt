/*
 * Runs FIDO2 passkey registration and sign-in through the Android FIDO2 API client, turning its
 * intent-and-callback flow into suspend calls that return an AuthenticationResult. register and
 * authenticate build the WebAuthn request options, get a PendingIntent, save the rpId (and for
 * sign-in the session reference), put a fresh CompletableDeferred in pendingResult, launch the
 * system UI through an ActivityResultLauncher and then suspend on that deferred. The launcher
 * callbacks pass the ActivityResult to handleCreateCredentialResult or
 * handleAuthenticateCredentialResult. These map it to Canceled, Error, AuthenticationError or a
 * success carrying Base64 fields and a Base64 JSON sdkOutput, clear the per-call fields and
 * complete the deferred. A successful registration also adds the new credential id to the
 * preferences DataStore, which the hasCredential lookups pass on to CredentialChecker.
 */
package app.codec

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope

import com.adyen.authentication.AdyenAuthentication
import com.adyen.authentication.AuthenticationLauncher
import com.adyen.authentication.AuthenticationResult
import com.adyen.authentication.AvailabilityResult
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.common.Transport
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.EC2Algorithm
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialType
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity

import app.fido.model.AuthenticationSdkOutput
import app.fido.model.ChallengeParser
import app.fido.model.RegistrationSdkOutput
import app.fido.model.SdkInputObject

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import org.json.JSONObject

/**
 * @suppress
 */
class Fido2Authenticator {

    companion object {
        /**
         * Every log call in the class uses this tag; it is nullable because simpleName returns
         * null for anonymous classes.
         */
        val TAG: String? = AdyenAuthentication::class.simpleName

        /**
         * Persists one credential id for the owner, as a successful registration does.
         */
        internal suspend fun storeCredentialId(owner: Fido2Authenticator, credentialId: String) {
            // All stored ids go into this one string-set entry, so the store holds a set of
            // credential ids and not one key per id.
            val key = stringSetPreferencesKey("credentials")
            owner.dataStore.edit { store ->
                val credentialIds = store[key]?.toMutableSet() ?: mutableSetOf()
                // Set semantics make a repeated id a no-op, so registering the same credential
                // twice leaves one entry.
                credentialIds.add(credentialId)
                // The read, add and write all run inside one DataStore edit transaction, so two
                // concurrent stores cannot overwrite each other's additions.
                store[key] = credentialIds
            }
        }

        /**
         * Returns null until register or authenticate has run at least once, and afterwards the
         * deferred of the latest call.
         */
        internal fun getPendingResult(owner: Fido2Authenticator) = owner.pendingResult

        /**
         * Gives other code in the module the same entry points that the launcher callbacks use, so
         * a result can be fed in without going through an activity.
         */
        internal fun onCreateCredentialResult(receiver: Fido2Authenticator, result: ActivityResult) =
            receiver.handleCreateCredentialResult(result)

        internal fun onAuthenticateCredentialResult(receiver: Fido2Authenticator, result: ActivityResult) =
            receiver.handleAuthenticateCredentialResult(result)
    }

    /**
     * Used for the availability check and to get the register and sign PendingIntents.
     */
    private val fido2Client: Fido2ApiClient

    /**
     * Each launcher's result comes back to the handler that matches it: create goes to
     * handleCreateCredentialResult and authenticate goes to handleAuthenticateCredentialResult.
     */
    private val createLauncher: ActivityResultLauncher<IntentSenderRequest>
    private val authenticateLauncher: ActivityResultLauncher<IntentSenderRequest>

    /**
     * Holds the set of registered credential ids that storeCredentialId writes to.
     */
    private val dataStore: DataStore<Preferences>

    /**
     * Runs the credential-id save and the deferred completion in handleCreateCredentialResult, so
     * that work is tied to this lifecycle.
     */
    private val scope: LifecycleCoroutineScope

    /**
     * Bridges the suspended register or authenticate call and the later activity-result callback;
     * each call replaces it with a new deferred before launching, so only the latest call's
     * deferred can be completed by a callback.
     */
    private var pendingResult: CompletableDeferred<AuthenticationResult?>? = null

    /**
     * The pspReference of the current authenticate call; it is copied into the sign-in output and
     * reset to null once the result is handled.
     */
    private var pendingSessionId: String? = null

    /**
     * Set by register or authenticate and read with requireNotNull in the success branches of both
     * handlers, so a success result that arrives without a preceding call throws; each handler
     * clears it.
     */
    private var rpId: String? = null

    /**
     * Creates a new instance of [Fido2Authenticator]
     *
     * @param context android application context
     * @param launcher instance of [AuthenticationLauncher]
     * @see AuthenticationLauncher
     */
    internal constructor(context: Context, launcher: AuthenticationLauncher) {
        this.fido2Client = Fido.getFido2ApiClient(context)
        this.createLauncher = launcher.createCredentialIntentLauncher
        this.authenticateLauncher = launcher.authenticateCredentialIntentLauncher
        // The launchers belong to the AuthenticationLauncher, so this instance installs callbacks
        // on it to receive the results, and results go to whichever Fido2Authenticator set them
        // last.
        launcher.createCredentialResultCallback = { result ->
            handleCreateCredentialResult(result)
        }
        launcher.authenticateCredentialResultCallback = { result ->
            handleAuthenticateCredentialResult(result)
        }
        this.dataStore = getDataStore(context)
        this.scope = launcher.lifecycleCoroutineScope
    }

    /**
     * Create a new instance of [Fido2Authenticator]
     *
     * @param activity instance of [FragmentActivity]
     */
    internal constructor(activity: FragmentActivity) {
        // The FIDO2 client is built from the application context, so it does not keep a reference
        // to the activity.
        this.fido2Client = Fido.getFido2ApiClient(activity.applicationContext)
        // registerForActivityResult must be called before the activity reaches STARTED, otherwise
        // it throws IllegalStateException, so this constructor has to run early in the activity's
        // lifecycle, for example during initialization or onCreate.
        this.createLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
                handleCreateCredentialResult(it)
            }
        this.authenticateLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
                handleAuthenticateCredentialResult(it)
            }
        this.dataStore = getDataStore(activity)
        this.scope = activity.lifecycleScope
    }

    /**
     * Create a new instance of [Fido2Authenticator]
     *
     * @param fragment instance of [Fragment]
     */
    internal constructor(fragment: Fragment) {
        // requireActivity and requireContext throw IllegalStateException if the fragment is not
        // attached, and fragment launchers must be registered before the fragment is created, so
        // this object has to be constructed while the fragment is being set up.
        this.fido2Client = Fido.getFido2ApiClient(fragment.requireActivity().applicationContext)
        this.createLauncher =
            fragment.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
                handleCreateCredentialResult(it)
            }
        this.authenticateLauncher =
            fragment.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
                handleAuthenticateCredentialResult(it)
            }
        // Resolves to the same DataStore instance as the other constructors, because the delegate
        // is keyed by file name and not by Context.
        this.dataStore = getDataStore(fragment.requireContext())
        this.scope = fragment.lifecycleScope
    }

    /**
     * Checks if the device supports FIDO2.
     *
     * @return [AvailabilityResult.Available] if the device supports FIDO2, [AvailabilityResult.Unavailable] otherwise.
     */
    internal suspend fun checkAvailability() =
        CredentialChecker.checkUserVerifyingAvailability(fido2Client)

    /**
     * Looks up the credential ids of a Base64 JSON challenge in the data store.
     *
     * @param sdkInput the challenge as Base64 of a JSON string.
     */
    internal suspend fun hasCredential(sdkInput: String): Boolean {
        // Uses this instance's store, so it sees exactly the ids that successful registrations
        // through this class saved.
        return CredentialChecker.hasCredentialFromJson(dataStore, sdkInput)
    }

    /**
     * Looks up a list of credential ids in the data store.
     *
     * @param credentialIds the credential ids to check.
     */
    internal suspend fun hasCredential(credentialIds: List<String>): Boolean {
        return CredentialChecker.hasCredential(dataStore, credentialIds)
    }

    /**
     * Registers a new passkey.
     *
     * @param registrationChallengeJson the registration challenge as a JSON string.
     * @return the registration result as a [AuthenticationResult].
     */
    internal suspend fun registerFromJson(registrationChallengeJson: String): AuthenticationResult {
        // The input is Base64 of UTF-8 JSON text; malformed JSON makes JSONObject throw
        // JSONException, which this method does not catch.
        val json: JSONObject =
            JSONObject(String(Base64Codec.decode(registrationChallengeJson), Charsets.UTF_8))
        // Only the challenge and rpId of the parsed object are used for registration; the other
        // parsed fields are ignored here.
        val fido2Data: SdkInputObject = ChallengeParser.parseChallenge(json)
        return register(fido2Data.challenge, fido2Data.rpId)
    }

    /**
     * Registers a new passkey.
     *
     * @param challenge the base64 encoded challenge.
     * @param rpId the relying party id.
     * @return the registration result as a [AuthenticationResult].
     */
    internal suspend fun register(challenge: String, rpId: String): AuthenticationResult {
        Log.d(TAG, "register - $rpId")

        // Returns before any state is touched, so an unavailable device leaves rpId and
        // pendingResult unchanged.
        val availability = checkAvailability()
        if (availability is AvailabilityResult.Unavailable) {
            return AuthenticationResult.Error("Authentication API not available on this device.")
        }
        // Saved before launching so that handleCreateCredentialResult can put the relying party id
        // into the registration output.
        this.rpId = rpId

        // The relying party uses the caller's rpId with a fixed display name and no icon.
        val rp = PublicKeyCredentialRpEntity(
            rpId,
            "Adyen Authentication",
            null
        )

        // Every registration uses the same user id bytes and the same placeholder names, so
        // credentials are not separated per user here.
        val userEntity = PublicKeyCredentialUserEntity(
            Base64Codec.decode("EA5ioMSoeCk-XiaAJ_3pOuzHaOI0063_jkt8lqbbbyc"),
            "name",
            "",
            "display name"
        )

        // Only ES256 is offered, so the authenticator must create an EC P-256 key or fail.
        val params = PublicKeyCredentialParameters(
            PublicKeyCredentialType.PUBLIC_KEY.toString(),
            EC2Algorithm.ES256.algoValue
        )

        // PLATFORM attachment limits registration to the authenticator built into the device, not
        // roaming security keys.
        val authenticatorSelectionCriteria = AuthenticatorSelectionCriteria.Builder()
            .setAttachment(Attachment.PLATFORM)
            .build()

        val registerRequest = PublicKeyCredentialCreationOptions.Builder()
            .setRp(rp)
            .setUser(userEntity)
            .setChallenge(Base64Codec.decode(challenge))
            .setParameters(listOf(params))
            .setAuthenticatorSelection(authenticatorSelectionCriteria)
            .build()

        // The client returns a Task; await suspends until the PendingIntent is ready and rethrows
        // the Task's exception if it fails.
        val pendingIntent = fido2Client.getRegisterPendingIntent(registerRequest)
        val result = pendingIntent.await()

        // The deferred must exist before launch, because the handler completes whatever is in
        // pendingResult when the result arrives.
        pendingResult = CompletableDeferred()
        createLauncher.launch(
            IntentSenderRequest
                .Builder(result)
                .build()
        )
        // Suspends until handleCreateCredentialResult completes the deferred; the error fallback
        // applies only if the field is null when this line runs.
        return pendingResult?.await() ?: AuthenticationResult.Error("Deferred result is null")
    }

    /**
     * Authenticates a passkey.
     *
     * @param authenticationJson the authentication challenge as a JSON string.
     * @return the authentication result as a [AuthenticationResult].
     */
    internal suspend fun authenticateFromJson(authenticationJson: String): AuthenticationResult {
        val json: JSONObject =
            JSONObject(String(Base64Codec.decode(authenticationJson), Charsets.UTF_8))
        val fido2Data = ChallengeParser.parseChallenge(json)
        return authenticate(
            challenge = fido2Data.challenge,
            rpId = fido2Data.rpId,
            credentialIds = fido2Data.registeredCredentials ?: emptyList(),
            pspReference = fido2Data.pspReference
        )
    }

    /**
     * Authenticates a passkey.
     *
     * @param challenge the base64 encoded challenge.
     * @param rpId the relying party id.
     * @param credentialIds list of allowed credential ids.
     * @param pspReference session identifier.
     * @return the authentication result as a [AuthenticationResult].
     */
    internal suspend fun authenticate(
        challenge: String,
        rpId: String,
        credentialIds: List<String>,
        pspReference: String?
    ): AuthenticationResult {
        Log.d(TAG, "authenticate")
        val availability = checkAvailability()
        if (availability is AvailabilityResult.Unavailable) {
            return AuthenticationResult.Error("Authentication API not available on this device.")
        }

        val requestOptions = PublicKeyCredentialRequestOptions.Builder().apply {
            setChallenge(Base64Codec.decode(challenge))
            val allowList = mutableListOf<PublicKeyCredentialDescriptor>()
            // Each allowed credential advertises only the INTERNAL transport, matching the
            // platform-only registration above.
            val transport = listOf(Transport.INTERNAL)

            // An id whose decode throws IllegalArgumentException is logged and skipped; for
            // example, three ids with one bad one give an allow list of two, and the request is
            // still sent with the rest, even if that list is empty.
            credentialIds.forEach { credentialIdB64 ->
                try {
                    val credId = Base64Codec.decode(credentialIdB64)
                    allowList.add(
                        PublicKeyCredentialDescriptor(
                            PublicKeyCredentialType.PUBLIC_KEY.toString(),
                            credId,
                            transport
                        )
                    )
                } catch (_: IllegalArgumentException) {
                    // if the string is not base-64, just ignore
                    Log.e(TAG, "ID: $credentialIdB64 is not base-64")
                }
            }

            Log.e(TAG, "credentials list - ${allowList.size}")
            setAllowList(allowList)
            setRpId(rpId)
            setTimeoutSeconds(1800000.0)
        }.build()

        val pendingIntent = fido2Client.getSignPendingIntent(requestOptions)
        val result = pendingIntent.await()
        // May be null; it is stored so the sign-in output can carry it back unchanged.
        pendingSessionId = pspReference
        // Set only after the PendingIntent is obtained, so if the await above throws, rpId keeps
        // its previous value.
        this.rpId = rpId

        // A fresh deferred per call, created before launch so the callback has something to
        // complete.
        pendingResult = CompletableDeferred()
        authenticateLauncher.launch(
            IntentSenderRequest
                .Builder(result)
                .build()
        )

        // Suspends until handleAuthenticateCredentialResult completes the deferred with its mapped
        // result.
        return pendingResult?.await() ?: AuthenticationResult.Error("Deferred result is null")
    }

    /**
     * The branches are checked in order: a result code other than RESULT_OK gives Canceled even if
     * data is present, an OK result without the credential bytes gives Error, and anything else is
     * deserialized.
     */
    internal fun handleCreateCredentialResult(result: ActivityResult) {
        Log.d(TAG, "handleCreateCredentialResult")
        val rawRegisterResponse =
            result.data?.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA")

        val authenticationResult: AuthenticationResult
        // Stays null on every branch except a successful registration, so the completion below
        // waits only when there is something to save.
        var saveCredentialIdJob: Job? = null
        when {
            result.resultCode != Activity.RESULT_OK -> {
                Log.e(TAG, "canceled")
                authenticationResult = AuthenticationResult.Canceled
            }

            rawRegisterResponse == null -> {
                Log.e(TAG, "credential_error")
                authenticationResult = AuthenticationResult.Error("Credential Error")
            }

            else -> {
                // The bytes hold either an error response or an attestation response; the error
                // response is checked first.
                val credential = PublicKeyCredential.deserializeFromBytes(rawRegisterResponse)
                val response = credential.response
                if (response is AuthenticatorErrorResponse) {
                    Log.e(TAG, "AuthenticatorErrorResponse - ${response.errorCode}: ${response.errorMessage}")
                    authenticationResult = AuthenticationResult.AuthenticationError(response)
                } else {
                    Log.d(TAG, "registerResponse")
                    // The same Base64 id string is stored in the DataStore and returned as rawId,
                    // so later hasCredential lookups compare like with like.
                    val credentialIdB64 = Base64Codec.encodeBytes(credential.rawId)
                    // Any response that is not an error is assumed to be an attestation response;
                    // any other type would throw ClassCastException here.
                    val registerResponse = response as AuthenticatorAttestationResponse
                    // The save runs concurrently in the lifecycle scope, while the result object
                    // is built below.
                    saveCredentialIdJob = scope.launch {
                        storeCredentialId(this@Fido2Authenticator, credentialIdB64)
                    }
                    val clientData =
                        Base64Codec.encodeBytes(registerResponse.clientDataJSON)
                    val attestation =
                        Base64Codec.encodeBytes(registerResponse.attestationObject)

                    val challengeOutput =
                        RegistrationSdkOutput(
                            attestationObject = attestation,
                            clientData = clientData,
                            rpId = requireNotNull(this.rpId)
                        )
                    // sdkOutput is the output object serialized to JSON and then Base64-encoded,
                    // in the same format that the input challenges use.
                    val encodedJson =
                        Base64Codec.encodeJson(challengeOutput.toJson())
                    authenticationResult = AuthenticationResult.RegistrationSuccessful(
                        rawId = credentialIdB64,
                        clientData = challengeOutput.clientData,
                        attestationObject = challengeOutput.attestationObject,
                        sdkOutput = encodedJson
                    )
                }
            }
        }
        // Cleared on every branch, so the next call starts without a leftover relying party id.
        this.rpId = null
        // wait for the save credential ID job to complete before completing the result
        scope.launch {
            // For every branch other than success the job is null and this returns at once;
            // otherwise the caller resumes only after the id is persisted, so an immediate
            // hasCredential check sees it, provided the lifecycle scope is still active.
            saveCredentialIdJob?.join()
            // complete returns false and changes nothing if this deferred was already completed.
            pendingResult?.complete(authenticationResult)
        }
    }


    /**
     * Uses the same branch order as the create handler, but nothing is persisted, so the deferred
     * is completed directly on the callback's thread.
     */
    internal fun handleAuthenticateCredentialResult(result: ActivityResult) {
        Log.d(TAG, "handleAuthenticateCredentialResult")
        val signResponse =
            result.data?.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA")
        val authenticationResult: AuthenticationResult
        when {
            result.resultCode != Activity.RESULT_OK -> {
                Log.e(TAG, "canceled")
                authenticationResult = AuthenticationResult.Canceled
            }

            signResponse == null -> {
                Log.e(TAG, "credential_error")
                authenticationResult = AuthenticationResult.Error("Credential Error")
            }

            else -> {
                val credential = PublicKeyCredential.deserializeFromBytes(signResponse)
                val response = credential.response
                if (response is AuthenticatorErrorResponse) {
                    Log.e(TAG, "ERROR: ${response.errorMessage}")
                    authenticationResult = AuthenticationResult.AuthenticationError(response)
                } else {
                    Log.d(TAG, "authenticate response")
                    // A non-error response is assumed to be an assertion response; any other type
                    // would throw ClassCastException.
                    val signResponseObject = response as AuthenticatorAssertionResponse

                    val credentialIdB64 = Base64Codec.encodeBytes(credential.rawId)
                    val clientData =
                        Base64Codec.encodeBytes(signResponseObject.clientDataJSON)
                    val authData =
                        Base64Codec.encodeBytes(signResponseObject.authenticatorData)
                    val signature =
                        Base64Codec.encodeBytes(signResponseObject.signature)

                    // In the output object, assertionObject carries the authenticator data, and
                    // pspReference is the session reference saved by authenticate, possibly null.
                    val challengeOutput =
                        AuthenticationSdkOutput(
                            credentialId = credentialIdB64,
                            assertionObject = authData,
                            signature = signature,
                            clientData = clientData,
                            pspReference = pendingSessionId,
                            rpId = requireNotNull(this.rpId)
                        )
                    val encodedJson =
                        Base64Codec.encodeJson(challengeOutput.toJson())
                    authenticationResult = AuthenticationResult.AuthenticationSuccessful(
                        credentialId = challengeOutput.credentialId,
                        clientData = challengeOutput.clientData,
                        authenticatorData = challengeOutput.assertionObject,
                        signature = challengeOutput.signature,
                        userHandle = signResponseObject.userHandle?.let {
                            Base64Codec.encodeBytes(it)
                        },
                        sdkOutput = encodedJson
                    )
                }
            }
        }
        // Both per-call fields are cleared on every branch before completing, so the next
        // authenticate starts clean.
        pendingSessionId = null
        this.rpId = null
        // If no call has created a deferred, the result is only logged and then dropped.
        if (pendingResult != null) {
            pendingResult!!.complete(authenticationResult)
        } else {
            Log.e(TAG, "NO DEFERRED on handleAuthenticateCredentialResult")
        }
    }
}
