/*
 * Asks authenticator.impl for availability and passes the answer to onIsAvailableReceived, unless
 * the given scope was cancelled in the meantime.
 */
package aad.authjobs

import com.adyen.authentication.AdyenAuthenticationJava
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class AvailabilityLambda(
    private val authenticator: AdyenAuthenticationJava,
    private val callback: AdyenAuthenticationJava.AvailabilityCallback,
) {
    suspend fun invoke(scope: CoroutineScope) {
        val result = authenticator.impl.checkAvailability()
        // Only report back while the launching scope is still active
        if (scope.isActive) {
            // When the scope is inactive, this callback is not invoked, so the caller gets no
            // reply at all.
            callback.onIsAvailableReceived(result)
        }
    }
}
