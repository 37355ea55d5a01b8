/*
 * Builds a suspend preferences edit that adds one credential id to a string-set entry, starting
 * empty when unset.
 */
package app.codec

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

private fun addCredentialLambda(
    key: Preferences.Key<Set<String>>,
    credentialId: String
): suspend (MutablePreferences) -> Unit = {
    val set: MutableSet<String> = (it[key] ?: emptySet()).toMutableSet()
    set.add(credentialId)
    it[key] = set
}
