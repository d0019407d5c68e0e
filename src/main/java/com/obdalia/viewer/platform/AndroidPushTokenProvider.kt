package com.obdalia.viewer.platform

/**
 * No-op push token provider; always returns null.
 */
class AndroidPushTokenProvider : PushTokenProvider {
    /**
     * Callers always get null, so they must work without a push token.
     */
    override suspend fun get(): String? = null
}
