// Example app: an activity that makes the library's facade in its creation path, then checks for a
// platform authenticator, registers a passkey, looks its id up and authenticates with it, printing
// each result. It runs under Robolectric on the device stand-in in stubs/ (see README).
package example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.adyen.authentication.AdyenAuthentication
import com.adyen.authentication.AuthenticationResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AuthenticatorHost

/**
 * The facade is made in onCreate, so it already exists by the time any code reads the
 * authentication field.
 */
class ExampleActivity : FragmentActivity() {
    /**
     * Set only in onCreate. Reading it before the activity is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var authentication: AdyenAuthentication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // registerForActivityResult must come before STARTED.
        authentication = AdyenAuthentication(this)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // made the facade when the next line reads it.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val authentication = activity.authentication
        val challenge = "c2VydmVyLWNoYWxsZW5nZQ"
        val rpId = "example.com"

        // Each call goes through AuthenticatorHost.run, which idles the main looper and answers
        // every authenticator request the call makes until the suspend block returns its value.
        println("availability: " + AuthenticatorHost.run(activity) { authentication.checkAvailability() })
        val registration = AuthenticatorHost.run(activity) { authentication.register(challenge, rpId) }
        println("register: $registration")
        // The cast throws ClassCastException if registration did not succeed. Its raw id becomes
        // the only credential offered to hasCredential and authenticate.
        val ids = listOf((registration as AuthenticationResult.RegistrationSuccessful).rawId)
        println("hasCredential: " + AuthenticatorHost.run(activity) { authentication.hasCredential(ids) })
        println(
            "authenticate: " +
                AuthenticatorHost.run(activity) { authentication.authenticate(challenge, rpId, ids, "psp-1") }
        )
    }
}
