/*
 * Checks the callback facade AdyenAuthenticationJava, the job lambdas of aad.authjobs, and facades
 * built on explicit AuthenticationLauncher objects, in both activity and fragment hosts. Every
 * call goes through call, which starts the operation and lets AuthenticatorHost answer requests
 * until the shared results list grows. It then asserts the list grew by exactly one, so a callback
 * that fires twice, or never, fails the test. One callback object implements all three callback
 * interfaces and appends every report to results.
 */
package com.adyen.authentication

import aad.authjobs.AuthenticateLambda
import aad.authjobs.AuthenticateWithDataLambda
import aad.authjobs.AuthenticateWithIdLambda
import aad.authjobs.AvailabilityLambda
import aad.authjobs.HasCredentialLambda
import aad.authjobs.HasCredentialsListLambda
import aad.authjobs.RetrieveResultLambda
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.adyen.authentication.AuthenticationResult.AuthenticationSuccessful
import com.adyen.authentication.AuthenticationResult.RegistrationSuccessful
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AuthenticatorHost

/**
 * Makes two facades and two launchers in its own onCreate, so all of them exist before the
 * fragment starts.
 */
class HostFragment : Fragment() {
    lateinit var authentication: AdyenAuthentication
    lateinit var authenticationJava: AdyenAuthenticationJava
    lateinit var launchers: List<AuthenticationLauncher>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authentication = AdyenAuthentication(this)
        authenticationJava = AdyenAuthenticationJava(this)
        launchers = List(2) { AuthenticationLauncher(this) }
    }
}

@RunWith(RobolectricTestRunner::class)
class CallbackFacadeTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
    private val activity = controller.get()
    private val java = AdyenAuthenticationJava(activity)
    /**
     * Property initializers run in order, so start and resume happen only after the Java facade
     * and both launchers exist.
     */
    private val launchers = List(2) { AuthenticationLauncher(activity) }.also { controller.start().resume() }

    /**
     * Shared by every callback and only ever appended to, so its size before and after a call
     * shows how many reports that call made.
     */
    private val results = mutableListOf<Any>()
    private val callback = object : AdyenAuthenticationJava.AvailabilityCallback,
        AdyenAuthenticationJava.HasCredentialCallback, AdyenAuthenticationJava.AuthenticationResultCallback {
        override fun onIsAvailableReceived(availabilityResult: AvailabilityResult) {
            results += availabilityResult
        }

        override fun onCredentialsChecked(hasCredential: Boolean) {
            results += hasCredential
        }

        override fun onAuthenticationResult(result: AuthenticationResult) {
            results += result
        }
    }

    /** Runs [start] until its callback reports, and checks that it reports once. */
    private fun call(start: () -> Unit): Any {
        val before = results.size
        // runUntil idles the looper once more after done turns true, so a second report arriving
        // then is counted before the equality check.
        AuthenticatorHost.runUntil(activity, start) { results.size > before }
        assertEquals(before + 1, results.size)
        return results.last()
    }

    /**
     * Runs a suspending job inside coroutineScope in the activity's lifecycle scope and hands it
     * that scope, the form each lambda's invoke takes.
     */
    private fun job(invoke: suspend (CoroutineScope) -> Unit) =
        call { activity.lifecycleScope.launch { coroutineScope { invoke(this) } } }

    private fun registerAndAuthenticate(authentication: AdyenAuthentication, java: AdyenAuthenticationJava) {
        // Alternates the Kotlin and Java facades in one host, answering each request in turn, so
        // each facade must receive only the results of its own requests.
        val id = (AuthenticatorHost.run(activity) { authentication.register(CHALLENGE, RP_ID) } as RegistrationSuccessful).rawId
        assertTrue(AuthenticatorHost.run(activity) { authentication.authenticate(CHALLENGE, RP_ID, listOf(id), null) } is AuthenticationSuccessful)
        assertTrue(call { java.register(CHALLENGE, RP_ID, callback) } is RegistrationSuccessful)
        assertTrue(call { java.authenticate(CHALLENGE, RP_ID, listOf(id), null, callback) } is AuthenticationSuccessful)
    }

    @Test
    fun javaFacadeDeliversEachResultOnce() {
        assertTrue(call { java.isAvailable(callback) } is AvailabilityResult.Available)
        val id = (call { java.register(sdkInput(), callback) } as RegistrationSuccessful).rawId
        assertTrue(call { java.register(CHALLENGE, RP_ID, callback) } is RegistrationSuccessful)
        assertEquals(true, call { java.hasCredential(sdkInput(listOf(id)), callback) })
        assertEquals(false, call { java.hasCredential(listOf("other"), callback) })
        assertTrue(call { java.authenticate(sdkInput(listOf(id), "psp-1"), callback) } is AuthenticationSuccessful)
        assertTrue(call { java.authenticate(CHALLENGE, RP_ID, listOf(id), null, callback) } is AuthenticationSuccessful)
    }

    @Test
    fun javaFacadeDeliversNothingOnceTheHostIsDestroyed() {
        java.register(CHALLENGE, RP_ID, callback)
        // The register request is never answered before the activity is destroyed. Neither that
        // request, the later isAvailable call nor the idled looper may add anything to results.
        controller.pause().stop().destroy()
        java.isAvailable(callback)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(results.isEmpty())
    }

    @Test
    fun jobsReportOnceThroughTheJavaFacade() {
        assertTrue(job { AvailabilityLambda(java, callback).invoke(it) } is AvailabilityResult.Available)
        val id = (job { RetrieveResultLambda(java, sdkInput(), callback).invoke(it) } as RegistrationSuccessful).rawId
        assertTrue(job { AuthenticateWithIdLambda(java, CHALLENGE, RP_ID, callback).invoke(it) } is RegistrationSuccessful)
        assertEquals(true, job { HasCredentialLambda(java, sdkInput(listOf(id)), callback).invoke(it) })
        assertEquals(false, job { HasCredentialsListLambda(java, listOf("other"), callback).invoke(it) })
        assertTrue(job { AuthenticateLambda(java, sdkInput(listOf(id)), callback).invoke(it) } is AuthenticationSuccessful)
        assertTrue(
            job { AuthenticateWithDataLambda(java, CHALLENGE, RP_ID, listOf(id), "psp-1", callback).invoke(it) }
                is AuthenticationSuccessful
        )

        // The Job is cancelled before use, so invoking the availability lambda with this scope
        // must report nothing. The count of seven, one per job above, checks that.
        val cancelled = CoroutineScope(Job().apply { cancel() })
        AuthenticatorHost.run(activity) { AvailabilityLambda(java, callback).invoke(cancelled) }
        assertEquals(7, results.size)
    }

    @Test
    fun activityLaunchersRouteResultsToTheirFacade() {
        // Both facades take an explicit launcher instead of making their own: launcher 0 for
        // Kotlin and launcher 1 for Java.
        registerAndAuthenticate(AdyenAuthentication(activity, launchers[0]), AdyenAuthenticationJava(activity, launchers[1]))
    }

    @Test
    fun fragmentHostsRouteResultsToTheirFacade() {
        val fragment = HostFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        registerAndAuthenticate(fragment.authentication, fragment.authenticationJava)
        // Facades hosted by the activity but built on the fragment's two launchers must route
        // their results the same way.
        registerAndAuthenticate(
            AdyenAuthentication(activity, fragment.launchers[0]),
            AdyenAuthenticationJava(activity, fragment.launchers[1])
        )
    }
}
