/*
 * Wraps storing a credential id through its authenticator as a suspend coroutine block.
 */
package app.codec

import kotlinx.coroutines.CoroutineScope

private fun storeCredentialLambda(
    owner: Fido2Authenticator,
    credentialId: String
): suspend CoroutineScope.() -> Unit = {
    Fido2Authenticator.storeCredentialId(owner, credentialId)
}
