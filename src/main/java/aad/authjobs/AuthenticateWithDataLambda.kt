/*
 * Authenticates with an explicit challenge, rpId, list of credential ids and pspReference through
 * authenticator.impl, then forwards the result to the callback only while the given scope is still
 * active.
 */
package aad.authjobs

import com.adyen.authentication.AdyenAuthenticationJava
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class AuthenticateWithDataLambda(
    private val authenticator: AdyenAuthenticationJava,
    private val challenge: String,
    private val rpId: String,
    private val credentialIds: List<String>,
    private val pspReference: String,
    private val callback: AdyenAuthenticationJava.AuthenticationResultCallback,
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The stored values are passed through unchanged, in the order the constructor lists them,
        // and an empty credentialIds list is not checked here.
        val result = authenticator.impl.authenticate(
            challenge,
            rpId,
            credentialIds,
            pspReference
        )
        // Only report back while the launching scope is still active
        if (scope.isActive) {
            callback.onAuthenticationResult(result)
        }
    }
}
