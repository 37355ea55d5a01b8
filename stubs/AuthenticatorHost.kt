// Stand-in for the host's part that Android plays on a device: it hands each IntentSender that an
// activity launches to StandInAuthenticator and the authenticator's result back to that activity.
package stubs

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender

object AuthenticatorHost {

    /** Runs [block] in the activity's lifecycle scope until it returns, answering its requests. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> run(activity: FragmentActivity, block: suspend () -> T): T {
        lateinit var result: Deferred<T>
        runUntil(activity, { result = activity.lifecycleScope.async { block() } }) { result.isCompleted }
        return result.getCompleted()
    }

    /** Calls [start], then idles the main looper and answers each new request of the activity until [done]. */
    fun runUntil(activity: FragmentActivity, start: () -> Unit, done: () -> Boolean) {
        var answered = shadowOf(activity).lastIntentSenderRequest
        start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            // A device waits for the user as long as it takes, but here a call not done within ten
            // seconds fails with IllegalStateException from check.
            check(System.currentTimeMillis() < deadline) { "no result in time" }
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(activity).lastIntentSenderRequest
            if (request != null && request !== answered) {
                answered = request
                val intent = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
                val (resultCode, data) = StandInAuthenticator.answer(intent)
                shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data)
            } else {
                Thread.sleep(5)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
