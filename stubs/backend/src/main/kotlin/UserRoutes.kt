/*
 * Replacement for the app's backend, written from the app's calls.
 * The REST answers that act for a user: device bootstrap (makes the user and its bearer token),
 * groups, members, messages, unread counts, annotations, whispers, saved slides, streaks, quiz
 * completions, push registration and the homework check. All state is in Store (memory only).
 */
package com.obdalia.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

private val ApplicationCall.user get() = attributes[USER]

fun Route.userRoutes(content: Content, store: Store, hub: Hub) {
    post("/api/auth/device-bootstrap") {
        val req = call.receive<BootstrapReq>()
        if (req.deviceId.isBlank()) badRequest("device_id is empty")
        val (token, user) = synchronized(store) { store.bootstrap(req.deviceId) }
        call.respond(BootstrapResp(token, UserPayload(user.id, true)))
    }

    // ---- groups ----
    get("/api/groups") {
        val sid = call.request.queryParameters["session_id"]
        val list = synchronized(store) {
            store.groups.values.filter { call.user.id in it.members && (sid == null || it.sessionId == sid) }.map(store::groupW)
        }
        call.respond(list)
    }
    get("/api/groups/by-session/{sessionId}") {
        val sid = call.param("sessionId")
        val g = synchronized(store) { store.groups.values.firstOrNull { it.sessionId == sid && call.user.id in it.members }?.let(store::groupW) }
        call.respond(g ?: notFound("group for this session"))
    }
    post("/api/groups/create") {
        val req = call.receive<CreateGroupReq>()
        if (req.groupName.isBlank()) badRequest("group_name is empty")
        content.session(req.sessionId) ?: notFound("session")
        val g = synchronized(store) {
            val g = Group(store.nextId("g"), req.groupName.trim(), req.sessionId, store.newJoinCode(), now())
            g.members[call.user.id] = g.createdAt
            store.groups[g.id] = g
            store.groupW(g)
        }
        call.respond(g)
    }
    post("/api/groups/join") {
        val code = call.receive<JoinGroupReq>().joinCode.trim().uppercase()
        val g = synchronized(store) {
            val g = store.groups.values.firstOrNull { it.joinCode == code } ?: notFound("join code")
            g.members.putIfAbsent(call.user.id, now())
            store.groupW(g)
        }
        call.respond(g)
    }
    get("/api/groups/{groupId}/members") {
        val list = synchronized(store) {
            store.memberGroup(call.param("groupId"), call.user).members.map { (id, at) -> MemberW(id, store.name(id), null, at) }
        }
        call.respond(list)
    }

    // ---- messages ----
    get("/api/groups/{groupId}/messages") {
        val q = call.request.queryParameters
        val limit = q["limit"]?.toIntOrNull()
        val list = synchronized(store) {
            val g = store.memberGroup(call.param("groupId"), call.user)
            (store.messages[g.id] ?: emptyList())
                .filter { m -> (q["slide_id"] == null || m.w.slideId == q["slide_id"]) && (q["talk_id"] == null || m.talkId == q["talk_id"]) }
                .map { it.w }.let { if (limit != null && limit >= 0) it.takeLast(limit) else it }
        }
        call.respond(list)
    }
    post("/api/groups/{groupId}/messages") {
        val req = call.receive<PostMessageReq>()
        val text = (req.messageText ?: req.content)?.takeIf { it.isNotBlank() } ?: badRequest("message_text is empty")
        val m = synchronized(store) { store.addMessage(store.memberGroup(call.param("groupId"), call.user), call.user, text, req.slideId) }
        hub.chat(m)
        call.respond(m)
    }
    get("/api/groups/{groupId}/unread-count") {
        call.respond(CountResp(synchronized(store) { store.unread(store.memberGroup(call.param("groupId"), call.user), call.user) }))
    }
    post("/api/groups/{groupId}/messages/mark-read") {
        synchronized(store) {
            val g = store.memberGroup(call.param("groupId"), call.user)
            store.readMarks[g.id to call.user.id] = store.messages[g.id]?.size ?: 0
        }
        call.respond(CountResp(0))
    }
    get("/api/groups/{groupId}/annotations/slide/{slideId}") {
        val strokes = synchronized(store) {
            val g = store.memberGroup(call.param("groupId"), call.user)
            store.annotations[g.id to call.param("slideId")]?.toList() ?: emptyList()
        }
        call.respond(AnnotationsResp(strokes))
    }

    // ---- whispers ----
    get("/api/groups/{groupId}/whispers") {
        val list = synchronized(store) {
            val g = store.memberGroup(call.param("groupId"), call.user)
            store.whispers.values.filter { it.groupId == g.id && call.user.id in it.memberIds }.map(store::whisperW)
        }
        call.respond(list)
    }
    post("/api/groups/{groupId}/whispers") {
        val req = call.receive<CreateWhisperReq>()
        val w = synchronized(store) {
            val g = store.memberGroup(call.param("groupId"), call.user)
            val unknown = req.memberIds.filter { it !in g.members }
            if (unknown.isNotEmpty()) badRequest("not members of this group: ${unknown.joinToString()}")
            val ids = (listOf(call.user.id) + req.memberIds).distinct()
            if (ids.size < 2) badRequest("a whisper needs at least one other member")
            val w = Whisper(store.nextId("w"), g.id, req.name?.takeIf { it.isNotBlank() }, ids, now())
            store.whispers[w.id] = w
            store.whisperW(w)
        }
        call.respond(w)
    }
    get("/api/whispers/{whisperId}/messages") {
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        val list = synchronized(store) {
            val w = store.memberWhisper(call.param("whisperId"), call.user)
            (store.whisperMessages[w.id] ?: emptyList()).let { if (limit != null && limit >= 0) it.takeLast(limit) else it.toList() }
        }
        call.respond(list)
    }
    post("/api/whispers/{whisperId}/messages") {
        val text = call.receive<SendWhisperReq>().messageText.takeIf { it.isNotBlank() } ?: badRequest("message_text is empty")
        val (w, m) = synchronized(store) {
            val w = store.memberWhisper(call.param("whisperId"), call.user)
            w to store.addWhisperMessage(w, call.user, text)
        }
        hub.whisper(w, m)
        call.respond(m)
    }

    // ---- viewer ----
    post("/api/viewer/push/register") {
        val req = call.receive<PushReq>()
        synchronized(store) { call.user.pushToken = req.fcmToken; call.user.pushPlatform = req.platform }
        call.respond(OkResp())
    }
    get("/api/viewer/streak") { call.respond(synchronized(store) { store.streak(call.user.id) }) }
    post("/api/viewer/streak/record") { call.respond(synchronized(store) { store.recordStreak(call.user.id) }) }
    post("/api/viewer/talk/{talkId}/quiz-complete") {
        val req = call.receive<QuizCompleteReq>()
        val talk = content.talk(call.param("talkId")) ?: notFound("talk")
        // The app sends its own score; the quiz file fixes the total and caps the score.
        val total = content.quiz(talk)?.questions?.size ?: req.total.coerceAtLeast(0)
        val resp = synchronized(store) {
            val key = call.user.id to talk.id
            val c = CompletionW(call.user.id, talk.id, req.score.coerceIn(0, total), total, epoch(), key !in store.completions)
            store.completions[key] = c
            QuizCompleteResp(c, store.recordStreak(call.user.id))
        }
        call.respond(resp)
    }
    post("/api/viewer/save-slide") {
        val req = call.receive<SaveSlideReq>()
        content.session(req.sessionId) ?: notFound("session")
        val s = synchronized(store) {
            val mine = store.saved.getOrPut(call.user.id) { LinkedHashMap() }
            val old = mine[req.sessionId to req.slideNumber]
            SavedSlideW(old?.savedId ?: store.nextId("sv"), req.sessionId, req.slideNumber, old?.savedAt ?: epoch(),
                req.notes ?: old?.notes, req.tags ?: old?.tags ?: emptyList()).also { mine[req.sessionId to req.slideNumber] = it }
        }
        call.respond(s)
    }
    delete("/api/viewer/saved-slide/{sessionId}/{n}") {
        val key = call.param("sessionId") to call.intParam("n")
        val removed = synchronized(store) { store.saved[call.user.id]?.remove(key) }
        if (removed == null) notFound("saved slide")
        call.respond(HttpStatusCode.NoContent)
    }
    get("/api/viewer/saved-slides") {
        val sid = call.request.queryParameters["session_id"]
        val list = synchronized(store) { store.saved[call.user.id]?.values?.filter { sid == null || it.sessionId == sid } ?: emptyList() }
        call.respond(SavedSlidesResp(list, list.size))
    }
    post("/api/viewer/homework-check") {
        val boundary = call.request.contentType().parameter("boundary") ?: badRequest("multipart body expected")
        val parts = multipart(call.receive<ByteArray>(), boundary)
        val image = parts["image"] ?: badRequest("image part missing")
        call.respond(homeworkFeedback(image, parts["subject"]?.decodeToString(), parts["grade"]?.decodeToString(),
            parts["language"]?.decodeToString() ?: "Bangla"))
    }
}

/** Splits a multipart/form-data body into name -> bytes (the app's image part carries its own headers). */
fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indices are byte offsets
    val delim = "--$boundary"
    val out = HashMap<String, ByteArray>()
    var pos = text.indexOf(delim)
    while (pos >= 0) {
        val start = pos + delim.length
        if (text.startsWith("--", start)) break
        val next = text.indexOf("\r\n$delim", start)
        if (next < 0) break
        val part = text.substring(start, next).removePrefix("\r\n")
        val split = part.indexOf("\r\n\r\n")
        if (split >= 0) {
            val name = Regex("(?i)(?:^|[;\\s])name=\"?([^\";\\r\\n]+)").find(part.substring(0, split))?.groupValues?.get(1)
            if (name != null) out[name] = part.substring(split + 4).toByteArray(Charsets.ISO_8859_1)
        }
        pos = next + 2
    }
    return out
}
