/*
 * Calls register on authenticator.impl with the stored challenge and rpId and reports the outcome
 * through an authentication-result callback, which is skipped once the given scope is inactive.
 */
package aad.authjobs

import com.adyen.authentication.AdyenAuthenticationJava
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class AuthenticateWithIdLambda(
    private val authenticator: AdyenAuthenticationJava,
    private val challenge: String,
    private val rpId: String,
    private val callback: AdyenAuthenticationJava.AuthenticationResultCallback,
) {
    suspend fun invoke(scope: CoroutineScope) {
        val result = authenticator.impl.register(challenge, rpId)
        // Only report back while the launching scope is still active
        if (scope.isActive) {
            // Registration outcomes share onAuthenticationResult with the authenticate jobs.
            callback.onAuthenticationResult(result)
        }
    }
}
