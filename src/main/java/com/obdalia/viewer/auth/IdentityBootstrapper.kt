package com.obdalia.viewer.auth

import com.obdalia.viewer.data.model.DeviceBootstrapRequest
import com.obdalia.viewer.data.remote.ObdaLiaApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bootstraps an anonymous session.
 * If no session token exists yet, silently requests a device bootstrap and
 * persists the returned token/user_id in a background coroutine —
 * NEVER blocks the UI. Safe to call repeatedly: no-op when a token is already present.
 */
class IdentityBootstrapper(
    private val api: ObdaLiaApi,
    private val identityStore: IdentityStore,
    private val deviceIdProvider: DeviceIdProvider,
) {
    fun start(scope: CoroutineScope) {
        // Skips launching a coroutine when a session already exists.
        if (!identityStore.getSessionToken().isNullOrBlank()) return
        scope.launch(Dispatchers.Default) { ensure() }
    }

    suspend fun ensure(): Boolean {
        // Checked again here because ensure() can be called directly and a token may have been
        // saved after start() checked.
        if (!identityStore.getSessionToken().isNullOrBlank()) return true
        // Any failure, including the network call, returns false and leaves the token unset, so a
        // later call tries again.
        return runCatching {
            val deviceId = deviceIdProvider.get()
            identityStore.setDeviceId(deviceId)
            val session = api.deviceBootstrap(
                DeviceBootstrapRequest(deviceId, deviceIdProvider.deviceLabel())
            )
            identityStore.setSessionToken(session.sessionToken)
            identityStore.setUserId(session.user.userId)
            identityStore.setAnonymous(session.user.isAnonymous)
        }.isSuccess
    }
}
