/*
 * Exposes availability checks, credential checks, registration and authentication as suspend
 * functions for Kotlin callers. Each instance method passes its call to one Fido2Authenticator,
 * built once in the constructor from whichever host the caller supplies. The companion functions
 * need only a Context, so they can run before any activity, fragment or launcher exists. Results
 * are returned unchanged from the authenticator.
 */
package com.adyen.authentication

import app.codec.CredentialChecker
import app.codec.Fido2Authenticator
import app.codec.getDataStore
import android.content.Context
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

@Keep
class AdyenAuthentication {
    private val impl: Fido2Authenticator

    constructor(activity: FragmentActivity) {
        impl = Fido2Authenticator(activity)
    }

    constructor(fragment: Fragment) {
        impl = Fido2Authenticator(fragment)
    }

    /**
     * AuthenticationLauncher registers its result launchers when it is built, and Android permits
     * that only before the host reaches STARTED. This form lets the launcher be created early and
     * the authenticator later.
     */
    constructor(context: Context, launcher: AuthenticationLauncher) {
        impl = Fido2Authenticator(context, launcher)
    }

    @Keep
    companion object {
        /**
         * Unlike the instance version, this asks CredentialChecker directly rather than going
         * through an authenticator.
         */
        suspend fun checkAvailability(context: Context): AvailabilityResult {
            return CredentialChecker.isPlatformAuthenticatorAvailable(context = context)
        }

        /**
         * Needs only a Context: it reads the stored data through getDataStore, so no instance or
         * host is required.
         */
        suspend fun hasCredential(context: Context, sdkInput: String): Boolean {
            return CredentialChecker.hasCredentialFromJson(getDataStore(context), sdkInput)
        }
    }

    suspend fun checkAvailability(): AvailabilityResult {
        return impl.checkAvailability()
    }

    suspend fun hasCredential(sdkInput: String): Boolean {
        // Delegates to impl.hasCredential and returns its Boolean unchanged.
        return impl.hasCredential(sdkInput)
    }

    /**
     * Same delegation for a list, via impl.hasCredential.
     */
    suspend fun hasCredential(serverCredentialIds: List<String>): Boolean {
        return impl.hasCredential(serverCredentialIds)
    }

    /**
     * The String overloads take a JSON sdkInput and leave its parsing to impl. The other overloads
     * take the fields already split out.
     */
    suspend fun register(sdkInput: String): AuthenticationResult {
        return impl.registerFromJson(sdkInput)
    }

    suspend fun register(challenge: String, rpId: String): AuthenticationResult {
        return impl.register(challenge, rpId)
    }

    suspend fun authenticate(sdkInput: String): AuthenticationResult {
        return impl.authenticateFromJson(sdkInput)
    }

    /**
     * credentialIds and a possibly null pspReference are forwarded untouched.
     */
    suspend fun authenticate(challenge: String, rpId: String, credentialIds: List<String>, pspReference: String?): AuthenticationResult {
        return impl.authenticate(challenge, rpId, credentialIds, pspReference)
    }
}
