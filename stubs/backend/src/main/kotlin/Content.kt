/*
 * Replacement for the app's backend, written from the app's calls.
 * Presenter-side content, read from the data folder on every request (layout in README.md), so a
 * running test can change it: sessions, talks, slides (+ text), recordings with markers, stroke
 * recordings, quizzes, live state and live audio chunks.
 */
package com.obdalia.stubs.backend

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO

class Talk(val dir: File, val w: TalkW) {
    val id get() = w.id
    val isLive get() = w.status == "active"
}
class Rec(val id: String, val talk: Talk, val dir: File, val audio: File?)

private fun safe(id: String) = id.matches(Regex("[A-Za-z0-9_.-]+")) && id != "." && id != ".."
private fun File.dirs() = listFiles()?.filter { it.isDirectory && safe(it.name) }?.sortedBy { it.name } ?: emptyList()
/** Files named <number>.<ext> in a folder, by number. */
private fun File.numbered(ext: String = "\\w+") =
    listFiles()?.mapNotNull { f -> Regex("(\\d+)\\.$ext").matchEntire(f.name)?.let { it.groupValues[1].toInt() to f } }?.toMap()?.toSortedMap() ?: sortedMapOf()

fun slideIdOf(talkId: String, n: Int) = "$talkId-slide-$n"
fun talkIdOfSlide(slideId: String?) = slideId?.substringBeforeLast("-slide-", "")?.ifEmpty { null }

class Content(private val root: File) {
    private fun sessionDirs() = root.dirs().filter { File(it, "session.json").isFile }
    private fun sessionDir(id: String) = sessionDirs().firstOrNull { it.name == id }

    fun session(id: String): SessionW? {
        val f = JSON.decodeFromString(SessionW.serializer(), File(sessionDir(id) ?: return null, "session.json").readText())
        return SessionW(id, f.name ?: id, f.description, f.maxSlides, f.status, talks(id).firstOrNull { it.isLive }?.id)
    }

    /** Talks by start_time (else created_at), then id: the last one is the latest. */
    fun talks(sessionId: String): List<Talk> {
        val dirs = File(sessionDir(sessionId) ?: return emptyList(), "talks").dirs().filter { File(it, "talk.json").isFile }
        return dirs.map { loadTalk(sessionId, it) }.sortedWith(compareBy({ it.w.startTime ?: it.w.createdAt ?: 0.0 }, { it.id }))
    }

    private fun loadTalk(sessionId: String, dir: File): Talk {
        val f = JSON.decodeFromString(TalkW.serializer(), File(dir, "talk.json").readText())
        return Talk(dir, f.copy(id = dir.name, sessionId = sessionId, title = f.title.ifEmpty { dir.name }, slideCount = File(dir, "slides").numbered("png").size))
    }

    fun talk(talkId: String): Talk? = if (!safe(talkId)) null else
        sessionDirs().firstNotNullOfOrNull { s -> File(s, "talks/$talkId").takeIf { File(it, "talk.json").isFile }?.let { loadTalk(s.name, it) } }

    private fun allTalks() = sessionDirs().flatMap { talks(it.name) }

    /** The session's slides are those of its active talk, else of its latest talk (as the app picks). */
    fun currentTalk(sessionId: String): Talk? = talks(sessionId).let { t -> t.firstOrNull { it.isLive } ?: t.lastOrNull() }

    fun slideFile(talk: Talk, n: Int) = File(talk.dir, "slides/$n.png").takeIf { it.isFile }
    fun slideText(talk: Talk, n: Int) = File(talk.dir, "slides/$n.txt").takeIf { it.isFile }?.readText()

    fun slides(talk: Talk): List<SlideW> = File(talk.dir, "slides").numbered("png").map { (n, f) ->
        val (w, h) = pngSize(f)
        SlideW(slideIdOf(talk.id, n), talk.w.sessionId, n, talk.id, w, h, f.lastModified() / 1000.0)
    }

    fun recordings(talk: Talk) = File(talk.dir, "recordings").dirs().map { d -> Rec(d.name, talk, d, d.listFiles()?.firstOrNull { it.name.startsWith("audio.") }) }
    fun recording(id: String) = allTalks().flatMap { recordings(it) }.firstOrNull { it.id == id }
    fun recordingW(r: Rec) = RecordingW(r.id, r.talk.w.sessionId, r.talk.id, r.audio?.let(::wavSeconds),
        r.audio?.let { Instant.ofEpochMilli(it.lastModified()).toString() })
    fun markers(r: Rec) = File(r.dir, "markers.json").takeIf { it.isFile }
        ?.let { JSON.decodeFromString(ListSerializer(MarkerW.serializer()), it.readText()) } ?: emptyList()

    fun strokeRecording(talk: Talk) = File(talk.dir, "strokes.json").takeIf { it.isFile }?.let { JSON.parseToJsonElement(it.readText()) }

    fun quiz(talk: Talk): QuizW? {
        val f = File(talk.dir, "quiz.json").takeIf { it.isFile } ?: return null
        return QuizW(talk.id, JSON.decodeFromString(QuizW.serializer(), f.readText()).questions, f.lastModified() / 1000.0)
    }

    // ---- live: talks/<talk>/live.json {"current_slide"} and talks/<talk>/live/<recording>/<n>.<ext> chunks ----
    private fun format(dir: File) = dir.numbered().values.firstOrNull()?.extension ?: "ogg"

    fun liveState(talk: Talk): LiveStateW {
        val live = File(talk.dir, "live.json").takeIf { it.isFile }?.let { JSON.parseToJsonElement(it.readText()).jsonObject }
        val current = live?.get("current_slide")?.jsonPrimitive?.intOrNull ?: File(talk.dir, "slides").numbered("png").keys.lastOrNull()
        val voice = if (talk.isLive) File(talk.dir, "live").dirs().firstOrNull()?.let { LiveVoiceW(it.name, format(it)) } else null
        return LiveStateW(talk.isLive, current, voice)
    }

    private fun liveDir(recId: String) = allTalks().firstNotNullOfOrNull { t -> File(t.dir, "live").dirs().firstOrNull { it.name == recId }?.let { t to it } }

    fun liveChunks(recId: String): LiveChunksW? {
        val (talk, dir) = liveDir(recId) ?: return null
        val idx = dir.numbered().keys.toList()
        return LiveChunksW(recId, format(dir), talk.isLive, idx.size, idx)
    }

    fun liveChunk(recId: String, index: Int): File? = liveDir(recId)?.second?.numbered()?.get(index)
}

fun contentTypeOf(f: File) = when (f.extension.lowercase()) {
    "png" -> "image/png"; "wav" -> "audio/wav"; "ogg", "opus" -> "audio/ogg"; "mp3" -> "audio/mpeg"
    "m4a", "aac" -> "audio/mp4"; "webm" -> "audio/webm"; else -> "application/octet-stream"
}

/** Width and height from a PNG's IHDR chunk (big-endian ints at bytes 16 and 20). */
fun pngSize(f: File): Pair<Int?, Int?> = runCatching {
    val b = f.inputStream().use { it.readNBytes(24) }
    fun int(o: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (b[o + i].toInt() and 255) }
    Pair<Int?, Int?>(int(16), int(20))
}.getOrDefault(null to null)

/** Duration of a WAV file: the data chunk's size over the fmt chunk's byte rate. Null for other formats. */
fun wavSeconds(f: File): Float? {
    val b = f.readBytes()
    if (b.size < 12 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return null
    fun le(o: Int) = (3 downTo 0).fold(0) { acc, i -> (acc shl 8) or (b[o + i].toInt() and 255) }
    var p = 12; var byteRate = 0
    while (p + 8 <= b.size) {
        val size = le(p + 4)
        when (String(b, p, 4)) {
            "fmt " -> byteRate = le(p + 16)
            "data" -> return if (byteRate > 0) minOf(size, b.size - p - 8).toFloat() / byteRate else null
        }
        p += 8 + size + (size and 1)
    }
    return null
}

/** A quarter-size PNG of the slide (at least 80 px wide), made on request. */
fun thumbnail(f: File): ByteArray {
    val src = ImageIO.read(f)
    val w = maxOf(80, src.width / 4)
    val dst = BufferedImage(w, maxOf(1, src.height * w / src.width), BufferedImage.TYPE_INT_RGB)
    dst.createGraphics().apply { drawImage(src, 0, 0, dst.width, dst.height, null); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(dst, "png", it) }.toByteArray()
}
