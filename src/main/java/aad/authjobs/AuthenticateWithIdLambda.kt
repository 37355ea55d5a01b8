package aad.authjobs

import com.adyen.authentication.AdyenAuthenticationJava
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class AuthenticateWithIdLambda (
    private val authenticator: AdyenAuthenticationJava,
    private val data: String,
    private val relyingPartyId: String,
    private val callback: AdyenAuthenticationJava.AuthenticationResultCallback,
) {
    /**
     * The result reaches onAuthenticationResult once, or never if scope is cancelled before
     * register returns.
     */
    suspend fun invoke(scope: CoroutineScope) {
        // The trailing comma adds no argument.
        val result = authenticator.impl.register(data, relyingPartyId, )
        // Only report back while the launching scope is still active
        if (scope.isActive) {
            callback.onAuthenticationResult(result)
        }
    }
}
