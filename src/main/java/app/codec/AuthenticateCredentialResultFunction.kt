/*
 * Adapts an activity result callback so each authentication result goes to a static handler with
 * its receiver.
 */
package app.codec

import androidx.activity.result.ActivityResult

private class AuthenticateCredentialResultFunction(private val receiver: Fido2Authenticator) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        Fido2Authenticator.onAuthenticateCredentialResult(receiver, result)
    }
}
