package app.codec

import android.util.Log
import com.adyen.authentication.AuthenticationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

// Waits for the pending job, then completes the pending deferred with the result.
private fun completeCreateCredentialLambda(
    deferredRef: Ref.ObjectRef<Job?>,
    owner: Fido2Authenticator,
    result: AuthenticationResult
): suspend CoroutineScope.() -> Unit = {
    deferredRef.element?.join()
    val deferred = Fido2Authenticator.getPendingResult(owner)
    deferred?.complete(result) ?: Log.e(
        Fido2Authenticator.TAG,
        "NO DEFERRED on handleCreateCredentialResult"
    )
}
