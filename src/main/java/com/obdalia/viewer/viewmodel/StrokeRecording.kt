/*
 * Turns a stroke-recording JSON envelope into one flat list of ReplayStroke values. parseRecording
 * unwraps an optional "recording" key. It then accepts an object holding a "slides" array, a
 * single slide object, or a bare array of slides. Each slide object goes to handleSlide, which
 * appends its strokes to the shared output list. Malformed entries are skipped without failing the
 * whole parse.
 */
package com.obdalia.viewer.viewmodel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

internal fun parseRecording(envelope: JsonElement): List<ReplayStroke> {
    // When the envelope is not an object or has no "recording" key, the envelope itself becomes
    // the root.
    val root = (envelope as? JsonObject)?.get("recording") ?: envelope
    val out = mutableListOf<ReplayStroke>()
    when (root) {
        is JsonObject -> {
            val slides = root["slides"] as? JsonArray
            if (slides != null) {
                for (s in slides) (s as? JsonObject)?.let { handleSlide(out, it) }
            } else if ("slide_number" in root) {
                // A lone slide object is recognized only by its "slide_number" key; any other
                // object yields an empty list.
                handleSlide(out, root)
            }
        }
        is JsonArray -> for (s in root) (s as? JsonObject)?.let { handleSlide(out, it) }
        else -> {}
    }
    return out
}

private fun handleSlide(out: MutableList<ReplayStroke>, obj: JsonObject) {
    // A slide without an integer slide_number adds no strokes.
    val slideNum = (obj["slide_number"] as? JsonPrimitive)?.intOrNull ?: return
    val strokes = obj["strokes"] as? JsonArray ?: return
    strokes.forEach { sEl ->
        val s = sEl as? JsonObject ?: return@forEach
        val color = parseColor((s["color"] as? JsonPrimitive)?.contentOrNull)
        val width = (s["width"] as? JsonPrimitive)?.floatOrNull ?: 3f
        // The timestamp is read from the primitive's text, so quoted and bare numbers both parse;
        // anything unparsable becomes 0.
        val tStart = (s["t_start"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L
        // A missing t_end makes the stroke zero-length at tStart.
        val tEnd = (s["t_end"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: tStart
        val points = (s["points"] as? JsonArray)?.mapNotNull { pEl ->
            val p = pEl as? JsonObject ?: return@mapNotNull null
            // A point without a numeric x or y is dropped on its own, and the rest of the stroke
            // is kept.
            val x = (p["x"] as? JsonPrimitive)?.floatOrNull ?: return@mapNotNull null
            val y = (p["y"] as? JsonPrimitive)?.floatOrNull ?: return@mapNotNull null
            val t = (p["t"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L
            ReplayPoint(x, y, t)
        } ?: emptyList()
        // A stroke left with no usable points is discarded.
        if (points.isNotEmpty()) {
            out += ReplayStroke(color, width, tStart, tEnd, slideNum, points)
        }
    }
}

/** Parses a hex color string (RRGGBB gets an opaque alpha, anything else is taken as is) to an ARGB Long. */
private fun parseColor(hex: String?): Long {
    if (hex == null) return 0xFF000000
    val clean = hex.removePrefix("#")
    val v = clean.toLongOrNull(16) ?: return 0xFF000000
    // For example, "#FF0000" becomes 0xFFFF0000, while "80FF0000" keeps its own alpha of 0x80.
    return if (clean.length == 6) v or 0xFF000000L else v
}
