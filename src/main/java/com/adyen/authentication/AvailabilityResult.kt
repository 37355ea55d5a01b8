package com.adyen.authentication

import androidx.annotation.Keep

/**
 * Result of a platform authenticator availability check.
 */
@Keep
sealed class AvailabilityResult {

    /**
     * True only for Available, whatever its sdkOutput holds; Unavailable returns false.
     */
    fun isAvailable() = this is Available

    /**
     * Platform authenticator is available
     */
    @Keep
    data class Available(val sdkOutput: String) : AvailabilityResult()

    /**
     * Platform authenticator is not available
     */
    @Keep
    object Unavailable : AvailabilityResult()
}
