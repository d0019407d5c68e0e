package com.obdalia.viewer.platform

/**
 * Obtain a push token.
 */
interface PushTokenProvider {
    /**
     * Suspends until a token is ready; the return type rules out null.
     */
    suspend fun get(): String
}
