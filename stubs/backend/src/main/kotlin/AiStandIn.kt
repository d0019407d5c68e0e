/*
 * Replacement for the app's backend, written from the app's calls.
 * A plain stand-in for the AI answers (region brief, follow-up chat, translation, homework
 * feedback): no model runs here. Every answer is computed from the request and the data folder
 * (the slide's text file, the region rectangle, the persona prompt, the target language, the
 * uploaded image), so it is deterministic and changes with its inputs.
 */
package com.obdalia.stubs.backend

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.roundToInt

class Region(val id: String, val slideNumber: Int, val title: String, val lines: List<String>, val extracted: List<String>, val persona: String?) {
    val history = mutableListOf<AiMessageW>()
}

class AiStandIn(private val content: Content, private val store: Store) {
    private val regions = ConcurrentHashMap<String, Region>()
    private val cache = ConcurrentHashMap<String, String>() // request key -> region id

    /** The slide's text lines: talk_id's slide if given, else the session's current talk's. */
    private fun slideLines(sessionId: String, talkId: String?, n: Int): Pair<Talk, List<String>> {
        val talk = (if (talkId != null) content.talk(talkId) else content.currentTalk(sessionId)) ?: notFound("talk")
        if (content.slideFile(talk, n) == null && content.slideText(talk, n) == null) notFound("slide $n")
        return talk to (content.slideText(talk, n) ?: "").lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Lines are taken as spread evenly from top to bottom; a line is in the region when its band overlaps it. */
    private fun inRegion(lines: List<String>, y: Float, h: Float, full: Boolean): List<String> =
        if (full) lines else lines.filterIndexed { i, _ ->
            val top = i.toFloat() / lines.size; val bottom = (i + 1).toFloat() / lines.size
            top < y + h && bottom > y
        }

    private fun pct(v: Float) = "${(v * 100).roundToInt()}%"
    private fun style(prompt: String?) = prompt?.split('.', '!', '?')?.first()?.trim()?.take(80)

    fun region(sessionId: String, n: Int, r: AiReq): AiRegionResp {
        val started = System.nanoTime()
        val (talk, lines) = slideLines(sessionId, r.talkId, n)
        val full = r.summarizeFullSlide
        val key = listOf(talk.id, n, full, pct(r.x), pct(r.y), pct(r.width), pct(r.height), r.systemPrompt, lines.hashCode()).joinToString("|")
        cache[key]?.let { regions[it] }?.let { return resp(it, true, started) }
        val extracted = inRegion(lines, r.y, r.height, full)
        val id = store.tx { nextId("r") }
        val region = Region(id, n, r.talkTitle ?: talk.w.title, lines, extracted, r.systemPrompt)
        val where = if (full) "the whole slide" else "the area at x ${pct(r.x)}, y ${pct(r.y)}, ${pct(r.width)} wide and ${pct(r.height)} high"
        val brief = buildString {
            append(if (full) "Summary" else "Explanation").append(" of slide $n of \"${region.title}\", $where")
            append(" (${extracted.size} of ${lines.size} text lines).\n")
            if (extracted.isEmpty()) append("No text was found there.")
            else {
                append("Key point: ${extracted.first()}.")
                extracted.drop(1).forEach { append("\nAlso: $it.") }
            }
            style(r.systemPrompt)?.let { append("\nStyle asked for: $it.") }
            append("\n(Stand-in answer from the slide text; no model runs here.)")
        }
        region.history += AiMessageW("assistant", brief)
        regions[id] = region
        cache[key] = id
        return resp(region, false, started)
    }

    private fun resp(r: Region, cached: Boolean, started: Long) = AiRegionResp(
        r.id, r.extracted.joinToString("\n").ifEmpty { null }, r.history.first().content, cached, (System.nanoTime() - started) / 1_000_000)

    private fun words(s: String) = Regex("[\\p{L}\\p{N}]{3,}").findAll(s.lowercase()).map { it.value }.toSet()

    /** Answers with the slide line sharing the most words with the question. */
    fun chat(regionId: String, r: AiChatReq): AiChatResp {
        val region = regions[regionId] ?: notFound("region")
        val asked = words(r.message)
        val best = region.lines.map { it to words(it).intersect(asked) }.maxByOrNull { it.second.size }
        val answer = buildString {
            append("You asked: \"${r.message.trim()}\". ")
            if (best == null || best.second.isEmpty()) {
                append("Slide ${region.slideNumber} does not mention ${asked.take(3).joinToString(", ").ifEmpty { "that" }}")
                region.extracted.firstOrNull()?.let { append("; this part is about: $it") }
                append(".")
            } else append("Slide ${region.slideNumber} says: \"${best.first}\" (shared words: ${best.second.sorted().joinToString(", ")}).")
            style(r.systemPrompt ?: region.persona)?.let { append(" Style asked for: $it.") }
            append(" (Stand-in answer; no model runs here.)")
        }
        synchronized(region) {
            region.history += AiMessageW("user", r.message)
            region.history += AiMessageW("assistant", answer)
            return AiChatResp(region.id, answer, region.history.toList(), region.history.size)
        }
    }

    /** No translation engine here: each text line of the region is returned tagged with the target language. */
    fun translate(sessionId: String, n: Int, r: AiReq): AiTranslateResp {
        val (_, lines) = slideLines(sessionId, null, n)
        val picked = inRegion(lines, r.y, r.height, r.translateFullSlide)
        val text = if (picked.isEmpty()) null else picked.joinToString("\n") { "[${r.targetLanguage}] $it" }
        return AiTranslateResp(text, r.targetLanguage)
    }
}

/** Feedback on a homework photo from its size, its pixel dimensions and the form fields. */

fun homeworkFeedback(image: ByteArray, subject: String?, grade: String?, language: String): HomeworkResp {
    val img = runCatching { ImageIO.read(ByteArrayInputStream(image)) }.getOrNull()
    val feedback = buildString {
        append("Homework check ($language, stand-in: no model runs here). ")
        append("Received a photo of ${image.size} bytes")
        if (img != null) append(", ${img.width}×${img.height} pixels") else append(" that could not be read as an image")
        append(". ")
        subject?.let { append("Subject: $it. ") }
        grade?.let { append("Grade: $it. ") }
        append(when {
            img == null || image.isEmpty() -> "Please retake the photo."
            img.width < 200 || img.height < 200 -> "The photo is small; hold the camera closer so every line can be read."
            else -> "The photo is large enough to read; check each step once more before handing it in."
        })
    }
    return HomeworkResp(feedback, language)
}
