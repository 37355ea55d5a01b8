// Stand-in for the device's Google Play services FIDO2 service, which answers nothing off a phone:
// a Robolectric shadow of Fido2ApiClient, in force for every run through robolectric.properties.
// Its pending intents lead to StandInAuthenticator and carry what the request holds.
package stubs

import android.app.PendingIntent
import android.content.Intent
import android.util.Base64
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Fido2ApiClient::class)
class ShadowFido2ApiClient {

    companion object {
        private var available = true

        /** A test's own call turns the device's platform authenticator off or on. */
        @JvmStatic
        fun setAvailable(value: Boolean) {
            available = value
        }
    }

    @Implementation
    fun isUserVerifyingPlatformAuthenticatorAvailable(): Task<Boolean> = Tasks.forResult(available)

    @Implementation
    fun getRegisterPendingIntent(options: PublicKeyCredentialCreationOptions): Task<PendingIntent> =
        pendingIntent(StandInAuthenticator.REGISTER, options.challenge, options.rp.id) {
            putExtra("userId", options.user.id)
        }

    @Implementation
    fun getSignPendingIntent(options: PublicKeyCredentialRequestOptions): Task<PendingIntent> =
        pendingIntent(StandInAuthenticator.SIGN, options.challenge, options.rpId) {
            putStringArrayListExtra(
                "allowed",
                ArrayList(options.allowList.orEmpty().map { Base64.encodeToString(it.id, Base64.NO_WRAP) })
            )
        }

    private fun pendingIntent(
        action: String,
        challenge: ByteArray,
        rpId: String,
        extras: Intent.() -> Unit
    ): Task<PendingIntent> {
        val intent = Intent(action).putExtra("challenge", challenge).putExtra("rpId", rpId).apply(extras)
        return Tasks.forResult(
            PendingIntent.getActivity(
                RuntimeEnvironment.getApplication(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }
}
