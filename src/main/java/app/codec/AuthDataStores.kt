/*
 * Maps every Context to one shared preferences DataStore that holds the authentication data, and
 * getDataStore hands that store to its callers.
 */
package app.codec

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The preferencesDataStore delegate keeps a single DataStore instance for this file name, so each
 * Context that reads this property gets the same store, and two components never open the file
 * separately.
 */
private val Context.adyenDataStore: DataStore<Preferences> by preferencesDataStore("AdyenAuthenticationDataStore")

fun getDataStore(context: Context): DataStore<Preferences> = context.adyenDataStore
