/*
 * Checks whether the device has a user-verifying platform authenticator, and whether any
 * credential id named in an encoded challenge is stored locally. The availability check queries
 * the FIDO2 client and, when one is available, attaches Base64-encoded device info JSON. The
 * credential check decodes Base64 input to JSON, parses the registered ids, and tests them against
 * the "credentials" string set in a preferences DataStore.
 */
package app.codec

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.fido.model.AndroidDeviceInfo
import app.fido.model.ChallengeParser
import com.adyen.authentication.AvailabilityResult
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.Fido2ApiClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

object CredentialChecker {

    suspend fun isPlatformAuthenticatorAvailable(context: Context): AvailabilityResult {
        val client = Fido.getFido2ApiClient(context)
        return checkUserVerifyingAvailability(client)
    }

    suspend fun checkUserVerifyingAvailability(client: Fido2ApiClient): AvailabilityResult {
        val task = client.isUserVerifyingPlatformAuthenticatorAvailable()
        // Suspends until the Play services task finishes; a failed task throws instead of
        // returning false.
        val isUserVerifyingPlatformAuthenticatorAvailable = task.await()

        return if (isUserVerifyingPlatformAuthenticatorAvailable) {
            AvailabilityResult.Available(
                Base64Codec.encodeJson(
                    AndroidDeviceInfo.INSTANCE.toJson()
                )
            )
        } else {
            AvailabilityResult.Unavailable
        }
    }

    suspend fun hasCredentialFromJson(
        dataStore: DataStore<Preferences>,
        sdkInput: String
    ): Boolean {
        val json = JSONObject(String(Base64Codec.decode(sdkInput)))
        val challengeRequest = ChallengeParser.parseChallenge(json)
        // A challenge with no registered credentials gives an empty list, so the result is false.
        val ids = challengeRequest.registeredCredentials ?: emptyList()
        return hasCredential(dataStore, ids)
    }

    suspend fun hasCredential(
        dataStore: DataStore<Preferences>,
        ids: List<String>
    ): Boolean {
        Log.d(Fido2Authenticator.TAG, "hasCredential")
        val key = stringSetPreferencesKey("credentials")

        // Reads only the current snapshot; an absent key counts as no stored credentials.
        val credentials = dataStore.data.first()[key] ?: emptySet()

        var found = false

        for (id in ids) {
            if (credentials.contains(id)) {
                found = true
                break
            }
        }

        return found
    }


}
