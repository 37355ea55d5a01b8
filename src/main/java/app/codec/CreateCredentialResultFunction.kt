/*
 * Forwards each credential-creation activity result, with its authenticator, to a static handler.
 */
package app.codec

import androidx.activity.result.ActivityResult

private class CreateCredentialResultFunction(private val receiver: Fido2Authenticator) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        Fido2Authenticator.onCreateCredentialResult(receiver, result)
    }
}
