package com.obdalia.viewer.auth

import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.platform.PushTokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registers the device's push token with the backend.
 * Best-effort and non-blocking: skipped without a bootstrapped session, when the push token
 * is not available, or on any backend error.
 */
class PushRegistrar(
    private val api: ObdaLiaApi,
    private val identityStore: IdentityStore,
    private val tokenProvider: PushTokenProvider,
    private val deviceIdProvider: DeviceIdProvider,
) {
    fun start(scope: CoroutineScope) {
        scope.launch(Dispatchers.Default) {
            // Checked inside the coroutine; without a session nothing is sent, and there is no
            // retry once one appears.
            if (identityStore.getSessionToken().isNullOrBlank()) return@launch
            // A provider failure or null token skips registration.
            val token = runCatching { tokenProvider.get() }.getOrNull() ?: return@launch
            runCatching {
                // The result and any error are discarded.
                api.registerPushToken(token, "android", deviceIdProvider.deviceLabel())
            }
        }
    }
}
