/*
 * Checks three rules of the app package directly, with no facade or activity. ChallengeParser must
 * require some challenge fields and leave others null. CredentialChecker must match offered ids
 * against a DataStore string set. AuthenticationSdkOutput.toJson must write certain keys and leave
 * one out.
 */
package app

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.codec.CredentialChecker
import app.fido.model.AuthenticationSdkOutput
import app.fido.model.ChallengeParser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun challengeParserKeepsOptionalFieldsNullAndRequiresChallengeAndRpId() {
        // An empty pspReference string comes back as null, and a missing registeredCredentials
        // array comes back as null rather than an empty list.
        val bare = ChallengeParser.parseChallenge(JSONObject("""{"challenge":"c","rpId":"r","pspReference":""}"""))
        assertEquals("c", bare.challenge)
        assertEquals("r", bare.rpId)
        assertNull(bare.registeredCredentials)
        assertNull(bare.pspReference)

        val full = ChallengeParser.parseChallenge(
            JSONObject("""{"challenge":"c","rpId":"r","registeredCredentials":["a","b"],"pspReference":"p"}""")
        )
        assertEquals(listOf("a", "b"), full.registeredCredentials)
        assertEquals("p", full.pspReference)

        // A missing challenge or a missing rpId each makes parsing throw JSONException instead of
        // returning a partial object.
        assertThrows(JSONException::class.java) { ChallengeParser.parseChallenge(JSONObject("""{"rpId":"r"}""")) }
        assertThrows(JSONException::class.java) { ChallengeParser.parseChallenge(JSONObject("""{"challenge":"c"}""")) }
    }

    @Test
    fun hasCredentialMatchesStoredIds() = runBlocking {
        // Each run gets a fresh directory named by nanoTime, so the store starts with no file and
        // therefore no stored ids.
        val dir = File(System.getProperty("java.io.tmpdir"), "rules-${System.nanoTime()}")
        val store = PreferenceDataStoreFactory.create { File(dir, "test.preferences_pb") }
        assertFalse(CredentialChecker.hasCredential(store, listOf("a")))

        store.edit { it[stringSetPreferencesKey("credentials")] = setOf("a", "b") }
        // One shared id is enough: ["x","b"] against the stored {"a","b"} gives true, while ["x"]
        // shares nothing and gives false.
        assertTrue(CredentialChecker.hasCredential(store, listOf("x", "b")))
        assertFalse(CredentialChecker.hasCredential(store, listOf("x")))
        dir.deleteRecursively()
        // Unit makes runBlocking, and so the test method, return Unit as JUnit needs, instead of
        // the Boolean from deleteRecursively.
        Unit
    }

    @Test
    fun sdkOutputLeavesOutNullPspReference() {
        fun output(pspReference: String?) =
            AuthenticationSdkOutput("id", "auth", "client", "sig", pspReference, "rp").toJson()
        // A null pspReference leaves the key out entirely instead of writing JSON null. Version 1
        // and device android are still written.
        assertFalse(output(null).has("pspReference"))
        assertEquals("p", output("p").getString("pspReference"))
        assertEquals(1, output(null).getInt("version"))
        assertEquals("android", output(null).getString("device"))
    }
}
