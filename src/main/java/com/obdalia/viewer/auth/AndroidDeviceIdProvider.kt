/*
 * Supplies a device identifier that stays the same across calls by reusing the stored value.
 * Otherwise it derives one from the Android ID, or a random UUID when that read fails or yields
 * null, and saves it.
 */
package com.obdalia.viewer.auth

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

class AndroidDeviceIdProvider(
    private val context: Context,
    private val identityStore: IdentityStore,
) : DeviceIdProvider {
    override fun get(): String {
        identityStore.getDeviceId()?.takeIf { it.isNotBlank() }?.let { return it }
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
            .getOrNull()
            ?: UUID.randomUUID().toString()
        // With Android ID "abc" and package "p.q" this yields "abc-p.q"; anything longer keeps
        // only its first 64 characters.
        val fresh = "$androidId-${context.packageName}".take(64)
        identityStore.setDeviceId(fresh)
        return fresh
    }

    /**
     * Joins manufacturer and model with a space, uses "Android" if that is blank, and caps the
     * label at 100 characters.
     */
    override fun deviceLabel(): String =
        listOfNotNull(Build.MANUFACTURER, Build.MODEL).joinToString(" ").ifBlank { "Android" }.take(100)
}
