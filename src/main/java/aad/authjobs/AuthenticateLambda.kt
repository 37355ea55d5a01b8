/*
 * Runs one JSON-driven authentication through authenticator.impl and hands its result to the
 * callback, unless the given scope has stopped being active by the time the call returns.
 */
package aad.authjobs

import com.adyen.authentication.AdyenAuthenticationJava
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class AuthenticateLambda(
    private val authenticator: AdyenAuthenticationJava,
    private val inputJson: String,
    private val callback: AdyenAuthenticationJava.AuthenticationResultCallback
) {
    suspend fun invoke(scope: CoroutineScope) {
        // This call always runs to completion; the scope is checked only afterwards, so
        // cancellation suppresses delivery, not the work.
        val result = authenticator.impl.authenticateFromJson(inputJson)
        // Only report back while the launching scope is still active
        if (scope.isActive) {
            callback.onAuthenticationResult(result)
        }
    }
}
