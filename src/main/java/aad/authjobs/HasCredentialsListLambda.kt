package aad.authjobs

import com.adyen.authentication.AdyenAuthenticationJava
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class HasCredentialsListLambda(
    private val authenticator: AdyenAuthenticationJava,
    private val credentialIds: List<String>,
    private val callback: AdyenAuthenticationJava.HasCredentialCallback,
) {
    /**
     * credentialIds go to hasCredential as is; their outcome reaches onCredentialsChecked, or
     * nothing if scope was cancelled.
     */
    suspend fun invoke(scope: CoroutineScope) {
        val result = authenticator.impl.hasCredential(credentialIds)
        // Only report back while the launching scope is still active
        if (scope.isActive) {
            callback.onCredentialsChecked(result)
        }
    }
}
