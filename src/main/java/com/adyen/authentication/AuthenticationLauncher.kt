/*
 * Registers two StartIntentSenderForResult launchers on an activity or fragment, one for creating
 * credentials and one for authenticating. When a result comes back, it goes to the matching
 * callback field. Android requires this registration before the host reaches STARTED, so a
 * launcher must be built early, typically during creation. It also records the host's lifecycle
 * scope, so code built from it can run coroutines tied to that host.
 */
package com.adyen.authentication

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope

@Keep
class AuthenticationLauncher {
    internal val createCredentialIntentLauncher: ActivityResultLauncher<IntentSenderRequest>
    internal val authenticateCredentialIntentLauncher: ActivityResultLauncher<IntentSenderRequest>

    /**
     * These callbacks are read when a result arrives, not when the launcher is registered, so
     * whichever callback is set at that moment receives it. If the field is null, the result is
     * dropped. Being internal, they can be set only from within this module.
     */
    internal var createCredentialResultCallback: ((result: ActivityResult) -> Unit)? = null
    internal var authenticateCredentialResultCallback: ((result: ActivityResult) -> Unit)? =
        null
    /**
     * Used by the AdyenAuthenticationJava constructor that takes a launcher, so its callbacks
     * follow this host's lifecycle.
     */
    internal val lifecycleCoroutineScope: LifecycleCoroutineScope

    constructor(activity: FragmentActivity) {
        createCredentialIntentLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) {
            createCredentialResultCallback?.invoke(it)
        }
        authenticateCredentialIntentLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) {
            authenticateCredentialResultCallback?.invoke(it)
        }
        lifecycleCoroutineScope = activity.lifecycleScope
    }

    /**
     * Mirrors the activity constructor. Registration goes through the fragment, so results and the
     * scope follow the fragment's lifecycle rather than its activity's.
     */
    constructor(fragment: Fragment) {
        createCredentialIntentLauncher = fragment.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) {
            createCredentialResultCallback?.invoke(it)
        }
        authenticateCredentialIntentLauncher = fragment.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) {
            authenticateCredentialResultCallback?.invoke(it)
        }
        lifecycleCoroutineScope = fragment.lifecycleScope
    }
}
