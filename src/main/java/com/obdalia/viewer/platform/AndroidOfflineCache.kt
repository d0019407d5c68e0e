/*
 * Downloads a class pack's slide images and recording audio into a per-talk folder under the app's
 * files directory, then writes the whole pack there as a JSON manifest. The presence of that
 * manifest is what isSaved and listSavedTalks treat as a saved talk. Downloads run on the IO
 * dispatcher and report progress once per file. They stop at the first failure, and files already
 * fetched stay on disk so a later attempt can skip them.
 */
package com.obdalia.viewer.platform

import android.content.Context
import android.util.Log
import com.obdalia.viewer.data.model.ClassPack
import com.obdalia.viewer.data.remote.ObdaLiaApi
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Saves Class-Pack content beneath the app's internal files dir:
 *
 *   filesDir/class-packs/<talkId>/manifest.json
 *   filesDir/class-packs/<talkId>/slide-<n>.png
 *   filesDir/class-packs/<talkId>/audio-<recordingId>.audio
 */
class AndroidOfflineCache(
    context: Context,
    private val httpClient: HttpClient,
    private val api: ObdaLiaApi,
    private val json: Json,
) : OfflineCache {

    /**
     * Created once at construction, so dirFor and listSavedTalks can rely on the folder being
     * there.
     */
    private val root: File = File(context.applicationContext.filesDir, "class-packs").also {
        if (!it.exists()) it.mkdirs()
    }

    private fun dirFor(talkId: String): File {
        val d = File(root, sanitize(talkId))
        if (!d.exists()) d.mkdirs()
        return d
    }

    /**
     * Goes through dirFor, so checking an unknown talk leaves an empty folder behind;
     * listSavedTalks ignores such folders because they have no manifest.
     */
    override fun isSaved(talkId: String): Boolean =
        File(dirFor(talkId), "manifest.json").exists()

    /**
     * Returns folder names, which are sanitized ids and can differ from the original talkId.
     */
    override fun listSavedTalks(): List<String> =
        root.listFiles()?.filter { it.isDirectory && File(it, "manifest.json").exists() }
            ?.map { it.name }
            ?: emptyList()

    override suspend fun downloadClassPack(
        pack: ClassPack,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        val dir = dirFor(pack.talk.talkId)
        // Example: 3 slides and 2 recordings give a total of 5, with onProgress called with 0 and
        // then with 1 through 5.
        val total = pack.slides.size + pack.recordings.size
        var done = 0
        onProgress(0, total)

        // Slide PNGs
        for (s in pack.slides) {
            val target = File(dir, "slide-${s.slideNumber}.png")
            // Returns false on the first failed file; earlier files stay on disk and downloadTo
            // skips them on a retry.
            if (!downloadTo(target, s.imageUrl)) return@withContext false
            done++
            onProgress(done, total)
        }
        // Recording audio
        for (rec in pack.recordings) {
            val name = "audio-${rec.recordingId}.audio"
            val target = File(dir, name)
            if (!downloadTo(target, rec.audioUrl)) return@withContext false
            done++
            onProgress(done, total)
        }
        // Manifest last — it acts as the "really done" marker.
        try {
            File(dir, "manifest.json").writeText(json.encodeToString(ClassPack.serializer(), pack))
        } catch (e: Throwable) {
            Log.w("OfflineCache", "Failed to write manifest: ${e.message}")
            return@withContext false
        }
        true
    }

    override fun remove(talkId: String) {
        // dirFor recreates a missing folder just before it is deleted, so removing an unknown talk
        // leaves nothing behind.
        dirFor(talkId).deleteRecursively()
    }

    /** Returns true if a file at [target] exists after this call (already on
     *  disk OR just downloaded successfully). Returns false on any failure. */
    private suspend fun downloadTo(target: File, url: String): Boolean {
        // Only a non-empty existing file counts as done, so a zero-length leftover is downloaded
        // again.
        if (target.exists() && target.length() > 0) return true
        return try {
            val abs = api.absoluteUrl(url)
            // The body is streamed into a .part sibling and renamed only after the copy finishes,
            // so an interrupted transfer never looks like a finished target.
            val tmp = File(target.parentFile, target.name + ".part")
            val resp: HttpResponse = httpClient.prepareGet(abs).execute()
            // check throws for any non-2xx status, and the catch below turns that into a false
            // result.
            check(resp.status.isSuccess()) { "HTTP ${resp.status}" }
            val ch = resp.bodyAsChannel()
            FileOutputStream(tmp).use { ch.copyTo(it) }
            tmp.renameTo(target)
            true
        } catch (e: Throwable) {
            Log.w("OfflineCache", "Download failed for $url: ${e.message}")
            // Removes the target so a failed call leaves no file that the early-return check would
            // treat as complete.
            target.delete()
            false
        }
    }

    /**
     * Any character outside letters, digits, underscore, dot and dash becomes an underscore; for
     * example, "a/b c" becomes "a_b_c", which keeps every talk one level under root.
     */
    private fun sanitize(name: String): String =
        name.replace(Regex("[^A-Za-z0-9_.-]"), "_")
}
