/*
 * Holds the inputs for a register or authenticate call; the credential list may be null, and
 * pspReference defaults to null.
 */
package app.fido.model

data class SdkInputObject(
    val challenge: String,
    val rpId: String,
    val registeredCredentials: List<String>?,
    val pspReference: String? = null
)
