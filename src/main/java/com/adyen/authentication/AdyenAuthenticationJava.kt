/*
 * Wraps the same Fido2Authenticator operations for Java callers, who cannot call suspend
 * functions. Each public method launches a coroutine in the host's lifecycle scope, awaits the
 * authenticator and passes the result to a single-method callback interface. The method returns at
 * once, and the callback fires later. Because the scope belongs to the host, work still pending
 * when that host is destroyed is cancelled, and its callback is never called.
 */
package com.adyen.authentication

import app.codec.Fido2Authenticator
import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

@Keep
class AdyenAuthenticationJava {
    val impl: Fido2Authenticator

    constructor(activity: FragmentActivity) {
        impl = Fido2Authenticator(activity)
        this.lifecycleCoroutineScope = activity.lifecycleScope
    }

    constructor(fragment: Fragment) {
        impl = Fido2Authenticator(fragment)
        this.lifecycleCoroutineScope = fragment.lifecycleScope
    }

    constructor(context: Context, launcher: AuthenticationLauncher) {
        impl = Fido2Authenticator(context, launcher)
        // Borrows the scope the launcher captured from its own activity or fragment, so
        // cancellation follows that host.
        this.lifecycleCoroutineScope = launcher.lifecycleCoroutineScope
    }


    /**
     * Assigned in every constructor. lifecycleScope runs on the main dispatcher, so each callback
     * below is called on the main thread.
     */
    private val lifecycleCoroutineScope: LifecycleCoroutineScope

    companion object {
        private val TAG = AdyenAuthenticationJava::class.simpleName
    }

    /**
     * Each request invokes its callback at most once, and not at all if the scope is cancelled
     * first.
     */
    @Keep
    interface AvailabilityCallback {
        fun onIsAvailableReceived(availabilityResult: AvailabilityResult)
    }

    @Keep
    interface HasCredentialCallback {
        fun onCredentialsChecked(hasCredential: Boolean)
    }

    @Keep
    interface AuthenticationResultCallback {
        fun onAuthenticationResult(result: AuthenticationResult)
    }

    fun isAvailable(availabilityCallback: AvailabilityCallback) {
        // The result is not cached; every call runs a fresh availability check.
        lifecycleCoroutineScope.launch {
            val availabilityResult = impl.checkAvailability()
            availabilityCallback.onIsAvailableReceived(availabilityResult)
        }
    }

    fun hasCredential(sdkInput: String, hasCredentialCallback: HasCredentialCallback) {
        lifecycleCoroutineScope.launch {
            // Delegates to impl.hasCredential and passes its result straight to the callback.
            val hasCredential = impl.hasCredential(sdkInput)
            hasCredentialCallback.onCredentialsChecked(hasCredential)
        }
    }

    /**
     * Same flow as the sdkInput overload, but takes the server's credential ids as a list.
     */
    fun hasCredential(
        serverCredentialIds: List<String>,
        hasCredentialCallback: HasCredentialCallback
    ) {
        lifecycleCoroutineScope.launch {
            val hasCredential = impl.hasCredential(serverCredentialIds)
            hasCredentialCallback.onCredentialsChecked(hasCredential)
        }
    }

    fun register(sdkInput: String, callback: AuthenticationResultCallback) {
        // Logs only that the call happened, not the input.
        Log.d(TAG, "callback register")
        lifecycleCoroutineScope.launch {
            val result = impl.registerFromJson(sdkInput)
            callback.onAuthenticationResult(result)
        }
    }

    /**
     * Same flow as the JSON overload, with challenge and rpId passed directly.
     */
    fun register(challenge: String, rpId: String, callback: AuthenticationResultCallback) {
        Log.d(TAG, "callback register")
        lifecycleCoroutineScope.launch {
            val result = impl.register(challenge, rpId)
            callback.onAuthenticationResult(result)
        }
    }

    fun authenticate(sdkInput: String, callback: AuthenticationResultCallback) {
        Log.d(TAG, "callback authenticate")

        lifecycleCoroutineScope.launch {
            val result = impl.authenticateFromJson(sdkInput)
            callback.onAuthenticationResult(result)
        }
    }

    /**
     * A null pspReference is allowed and reaches the authenticator unchanged.
     */
    fun authenticate(
        challenge: String,
        rpId: String,
        credentialIds: List<String>,
        pspReference: String?,
        callback: AuthenticationResultCallback
    ) {
        Log.d(TAG, "callback authenticate")

        lifecycleCoroutineScope.launch {
            val result = impl.authenticate(challenge, rpId, credentialIds, pspReference)
            callback.onAuthenticationResult(result)
        }
    }
}
