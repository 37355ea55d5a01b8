package aad.authjobs

import com.adyen.authentication.AdyenAuthenticationJava
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class RetrieveResultLambda(
    private val authenticator: AdyenAuthenticationJava,
    private val sdkInput: String,
    private val callback: AdyenAuthenticationJava.AuthenticationResultCallback,
) {
    /**
     * sdkInput goes to registerFromJson; its result uses onAuthenticationResult, the same callback
     * type the authenticate jobs use.
     */
    suspend fun invoke(scope: CoroutineScope) {
        val result = authenticator.impl.registerFromJson(sdkInput)
        // Only report back while the launching scope is still active
        if (scope.isActive) {
            callback.onAuthenticationResult(result)
        }
    }
}
