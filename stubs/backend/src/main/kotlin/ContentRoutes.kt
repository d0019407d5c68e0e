/*
 * Replacement for the app's backend, written from the app's calls.
 * Presenter-side REST answers (/api/cloud/..., /api/voice/...) and the AI stand-in's routes
 * (/api/ai/...). No token needed: the app loads these before its device bootstrap may be done,
 * and its image and audio players fetch the URLs without the bearer header.
 */
package com.obdalia.stubs.backend

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File

fun ApplicationCall.param(name: String): String = parameters[name] ?: badRequest("missing $name")
fun ApplicationCall.intParam(name: String): Int = param(name).toIntOrNull() ?: badRequest("$name must be a number")

private suspend fun ApplicationCall.respondFile(f: File?, what: String) {
    if (f == null || !f.isFile) notFound(what)
    respondBytes(f.readBytes(), ContentType.parse(contentTypeOf(f)))
}

private suspend fun ApplicationCall.respondThumb(f: File?) {
    if (f == null) notFound("slide")
    respondBytes(thumbnail(f), ContentType.Image.PNG)
}

fun Route.contentRoutes(content: Content) {
    fun talkOf(call: ApplicationCall) = content.talk(call.param("talkId")) ?: notFound("talk")
    fun sessionOf(call: ApplicationCall) = call.param("sessionId").also { content.session(it) ?: notFound("session") }
    fun sessionTalk(call: ApplicationCall) = content.currentTalk(sessionOf(call)) ?: notFound("talk")

    get("/api/cloud/session/{sessionId}") { call.respond(content.session(call.param("sessionId")) ?: notFound("session")) }
    get("/api/cloud/session/{sessionId}/talks") {
        val sid = sessionOf(call)
        val talks = content.talks(sid).map { it.w }
        call.respond(TalksResp(talks, talks.size))
    }
    get("/api/cloud/session/{sessionId}/active-talk") {
        val sid = sessionOf(call)
        call.respond(ActiveTalkResp(content.talks(sid).firstOrNull { it.isLive }?.w))
    }
    get("/api/cloud/session/{sessionId}/slides") {
        val sid = sessionOf(call)
        val slides = content.currentTalk(sid)?.let { content.slides(it) } ?: emptyList()
        call.respond(SlidesResp(sid, slides.size, slides))
    }
    get("/api/cloud/slides/{sessionId}/{n}") { call.respondFile(content.slideFile(sessionTalk(call), call.intParam("n")), "slide") }
    get("/api/cloud/slides/{sessionId}/{n}/thumbnail") { call.respondThumb(content.slideFile(sessionTalk(call), call.intParam("n"))) }

    get("/api/cloud/talk/{talkId}/slides") { call.respond(content.slides(talkOf(call))) }
    get("/api/cloud/talk/{talkId}/slides/{n}") { call.respondFile(content.slideFile(talkOf(call), call.intParam("n")), "slide") }
    get("/api/cloud/talk/{talkId}/slides/{n}/thumbnail") { call.respondThumb(content.slideFile(talkOf(call), call.intParam("n"))) }
    get("/api/cloud/talk/{talkId}/live-state") { call.respond(content.liveState(talkOf(call))) }
    get("/api/cloud/talk/{talkId}/quiz") { call.respond(content.quiz(talkOf(call)) ?: notFound("quiz")) }
    get("/api/cloud/talk/{talkId}/stroke-recording") {
        val talk = talkOf(call)
        call.respond(StrokeRecordingResp(talk.id, content.strokeRecording(talk) ?: notFound("stroke recording")))
    }
    // Built from the talk's slides, recordings and quiz, with server-relative URLs of this server.
    get("/api/cloud/talk/{talkId}/class-pack") {
        val talk = talkOf(call)
        val base = "/api/cloud/talk/${talk.id}/slides"
        val slides = content.slides(talk).map { PackSlideW(it.slideNumber, it.width, it.height, "$base/${it.slideNumber}", "$base/${it.slideNumber}/thumbnail") }
        val recs = content.recordings(talk).filter { it.audio != null }
            .map { PackRecordingW(it.id, content.recordingW(it).durationSeconds, "/api/voice/recording/${it.id}/audio") }
        call.respond(ClassPackW(talk.w, slides, recs, content.quiz(talk)))
    }

    get("/api/voice/session/{sessionId}/recordings") {
        val sid = sessionOf(call)
        val talkId = call.request.queryParameters["talk_id"]
        val talks = content.talks(sid).filter { talkId == null || it.id == talkId }
        call.respond(talks.flatMap { content.recordings(it) }.map { content.recordingW(it) })
    }
    get("/api/voice/recording/{id}") {
        val r = content.recording(call.param("id")) ?: notFound("recording")
        call.respond(RecordingDetailW(content.recordingW(r), content.markers(r).sortedBy { it.timestampSeconds }))
    }
    get("/api/voice/recording/{id}/audio") { call.respondFile(content.recording(call.param("id"))?.audio, "recording audio") }
    get("/api/voice/live/{id}/chunks") { call.respond(content.liveChunks(call.param("id")) ?: notFound("live recording")) }
    get("/api/voice/live/{id}/chunk/{index}") { call.respondFile(content.liveChunk(call.param("id"), call.intParam("index")), "chunk") }
}

fun Route.aiRoutes(ai: AiStandIn) {
    post("/api/ai/region/{sessionId}/{n}") {
        val req = call.receive<AiReq>()
        call.respond(ai.region(call.param("sessionId"), call.intParam("n"), req))
    }
    post("/api/ai/chat/{regionId}") {
        val req = call.receive<AiChatReq>()
        call.respond(ai.chat(call.param("regionId"), req))
    }
    post("/api/ai/translate/{sessionId}/{n}") {
        val req = call.receive<AiReq>()
        call.respond(ai.translate(call.param("sessionId"), call.intParam("n"), req))
    }
}
