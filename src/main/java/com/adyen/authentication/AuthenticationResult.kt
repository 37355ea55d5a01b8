package com.adyen.authentication

import androidx.annotation.Keep
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse

/**
 * Result of an authentication attempt.
 */
@Keep
sealed class AuthenticationResult {

    /**
     * Registration was successful.
     *
     * @param rawId The raw id.
     * @param clientData The client data.
     * @param attestationObject The attestation object.
     * @param sdkOutput The SDK output value.
     */
    @Keep
    data class RegistrationSuccessful(
        val rawId: String,
        val clientData: String,
        val attestationObject: String,
        val sdkOutput: String
    ) : AuthenticationResult()

    /**
     * Authentication was successful.
     */
    @Keep
    data class AuthenticationSuccessful(
        val credentialId: String,
        val clientData: String,
        val authenticatorData: String,
        val signature: String,
        val userHandle: String?,
        val sdkOutput: String
    ) : AuthenticationResult()

    /**
     * Authentication failed because of an error response from the authenticator.
     */
    @Keep
    data class AuthenticationError(val authenticationError: AuthenticatorErrorResponse) : AuthenticationResult()

    /**
     * An error prevented the authentication from taking place.
     */
    @Keep
    data class Error(val errorMessage: String) : AuthenticationResult()

    /**
     * The authentication was canceled.
     */
    @Keep
    object Canceled : AuthenticationResult()
}
