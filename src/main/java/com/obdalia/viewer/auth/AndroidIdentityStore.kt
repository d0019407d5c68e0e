/*
 * Keeps the session token, user id, device id and anonymous flag under separate keys in one
 * private SharedPreferences file. Each setter commits through its own edit block, so values are
 * saved independently, and clear removes every key in that file.
 */
package com.obdalia.viewer.auth

import android.content.Context
import androidx.core.content.edit

private const val PREFS = "ostudi.identity"

private const val KEY_TOKEN = "session_token"

private const val KEY_USER_ID = "user_id"

private const val KEY_DEVICE_ID = "device_id"

private const val KEY_IS_ANON = "is_anonymous"

/**
 * SharedPreferences-backed IdentityStore for Android — persists the bootstrap session token/user
 * across app restarts.
 */
class AndroidIdentityStore(context: Context) : IdentityStore {
    /**
     * Taking the application context means the store never holds on to a shorter-lived Context
     * passed in by the caller.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun getSessionToken(): String? = prefs.getString(KEY_TOKEN, null)
    /**
     * Passing null to putString removes the key, so the matching getter then returns null.
     */
    override fun setSessionToken(value: String?) {
        prefs.edit { putString(KEY_TOKEN, value) }
    }

    override fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)
    override fun setUserId(value: String?) {
        prefs.edit { putString(KEY_USER_ID, value) }
    }

    override fun getDeviceId(): String? = prefs.getString(KEY_DEVICE_ID, null)
    override fun setDeviceId(value: String?) {
        prefs.edit { putString(KEY_DEVICE_ID, value) }
    }

    /**
     * Defaults to true, so a user counts as anonymous until a value is stored.
     */
    override fun isAnonymous(): Boolean = prefs.getBoolean(KEY_IS_ANON, true)
    override fun setAnonymous(value: Boolean) {
        prefs.edit { putBoolean(KEY_IS_ANON, value) }
    }

    override fun clear() {
        prefs.edit { clear() }
    }
}
