package com.obdalia.viewer.platform

import com.obdalia.viewer.data.model.ClassPack

/**
 * Per-session offline cache, keyed by talkId.
 */
interface OfflineCache {
    /**
     * Every operation is keyed by talkId, the same strings listSavedTalks returns.
     */
    fun isSaved(talkId: String): Boolean
    fun listSavedTalks(): List<String>

    /**
     * Download the contents listed in [pack]. Reports progress via
     * onProgress(done, total).
     */
    suspend fun downloadClassPack(
        pack: ClassPack,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Boolean

    fun remove(talkId: String)
}
