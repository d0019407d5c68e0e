package com.obdalia.viewer.platform

/**
 * Obtain a push token.
 */
interface PushTokenProvider {
    /**
     * Suspends until a token is ready; null when there is none.
     */
    suspend fun get(): String?
}
