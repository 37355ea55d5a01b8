/*
 * Passes sdkInput unchanged to hasCredential on authenticator.impl and delivers its result to
 * onCredentialsChecked while the given scope is still active.
 */
package aad.authjobs

import com.adyen.authentication.AdyenAuthenticationJava
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class HasCredentialLambda(
    private val authenticator: AdyenAuthenticationJava,
    private val sdkInput: String,
    private val callback: AdyenAuthenticationJava.HasCredentialCallback,
) {
    suspend fun invoke(scope: CoroutineScope) {
        // This overload takes the raw sdkInput string, and isActive is read only after it returns.
        val result = authenticator.impl.hasCredential(sdkInput)
        // Only report back while the launching scope is still active
        if (scope.isActive) {
            callback.onCredentialsChecked(result)
        }
    }
}
