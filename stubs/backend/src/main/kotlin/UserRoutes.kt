/*
 * Replacement for the app's backend, written from the app's calls.
 * The REST answers that act for a user: device bootstrap (makes the user and its bearer token),
 * groups, members, messages, unread counts, annotations, whispers, saved slides, streaks, quiz
 * completions, push registration and the homework check. State lives in Store (memory only).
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
private fun ApplicationCall.query(name: String) = request.queryParameters[name]
private fun <T> List<T>.lastN(limit: Int?) = if (limit != null && limit >= 0) takeLast(limit) else this

fun Route.userRoutes(content: Content, store: Store, hub: Hub) {
    post("/api/auth/device-bootstrap") {
        val deviceId = call.receive<BootstrapReq>().deviceId.ifBlank { badRequest("device_id is empty") }
        val (token, user) = store.tx { bootstrap(deviceId) }
        call.respond(BootstrapResp(token, UserPayload(user.id, true)))
    }

    // ---- groups: a user sees the groups it created or joined ----
    get("/api/groups") {
        val sid = call.query("session_id")
        call.respond(store.tx { groups.values.filter { call.user.id in it.members && (sid == null || it.sessionId == sid) }.map(::groupW) })
    }
    get("/api/groups/by-session/{sessionId}") {
        val sid = call.param("sessionId")
        call.respond(store.tx { groups.values.firstOrNull { it.sessionId == sid && call.user.id in it.members }?.let(::groupW) } ?: notFound("group"))
    }
    post("/api/groups/create") {
        val req = call.receive<CreateGroupReq>()
        val name = req.groupName.trim().ifEmpty { badRequest("group_name is empty") }
        content.session(req.sessionId) ?: notFound("session")
        call.respond(store.tx {
            val g = Group(nextId("g"), name, req.sessionId, newJoinCode(), now()).also { groups[it.id] = it }
            g.members[call.user.id] = g.createdAt
            groupW(g)
        })
    }
    post("/api/groups/join") {
        val code = call.receive<JoinGroupReq>().joinCode.trim().uppercase()
        call.respond(store.tx {
            val g = groups.values.firstOrNull { it.joinCode == code } ?: notFound("join code")
            g.members.putIfAbsent(call.user.id, now())
            groupW(g)
        })
    }
    get("/api/groups/{groupId}/members") {
        call.respond(store.tx { memberGroup(call.param("groupId"), call.user).members.map { (id, at) -> MemberW(id, name(id), at) } })
    }

    // ---- messages (oldest first; limit keeps the newest) ----
    get("/api/groups/{groupId}/messages") {
        val (slide, talk) = call.query("slide_id") to call.query("talk_id")
        call.respond(store.tx {
            val g = memberGroup(call.param("groupId"), call.user)
            (messages[g.id] ?: emptyList()).filter { (slide == null || it.w.slideId == slide) && (talk == null || it.talkId == talk) }
                .map { it.w }.lastN(call.query("limit")?.toIntOrNull())
        })
    }
    post("/api/groups/{groupId}/messages") {
        val req = call.receive<PostMessageReq>()
        val text = (req.messageText ?: req.content)?.takeIf { it.isNotBlank() } ?: badRequest("message_text is empty")
        val m = store.tx { addMessage(memberGroup(call.param("groupId"), call.user), call.user, text, req.slideId) }
        hub.chat(m)
        call.respond(m)
    }
    get("/api/groups/{groupId}/unread-count") {
        call.respond(mapOf("count" to store.tx { unread(memberGroup(call.param("groupId"), call.user), call.user) }))
    }
    post("/api/groups/{groupId}/messages/mark-read") {
        store.tx { memberGroup(call.param("groupId"), call.user).let { readMarks[it.id to call.user.id] = messages[it.id]?.size ?: 0 } }
        call.respond(mapOf("count" to 0))
    }
    get("/api/groups/{groupId}/annotations/slide/{slideId}") {
        call.respond(AnnotationsResp(store.tx { annotations[memberGroup(call.param("groupId"), call.user).id to call.param("slideId")]?.toList() ?: emptyList() }))
    }

    // ---- whispers: private threads among some members of a group ----
    get("/api/groups/{groupId}/whispers") {
        call.respond(store.tx {
            val g = memberGroup(call.param("groupId"), call.user)
            whispers.values.filter { it.groupId == g.id && call.user.id in it.memberIds }.map(::whisperW)
        })
    }
    post("/api/groups/{groupId}/whispers") {
        val req = call.receive<CreateWhisperReq>()
        call.respond(store.tx {
            val g = memberGroup(call.param("groupId"), call.user)
            req.memberIds.filter { it !in g.members }.let { if (it.isNotEmpty()) badRequest("not members of this group: ${it.joinToString()}") }
            val ids = (listOf(call.user.id) + req.memberIds).distinct()
            if (ids.size < 2) badRequest("a whisper needs another member")
            whisperW(Whisper(nextId("w"), g.id, req.name?.ifBlank { null }, ids, now()).also { whispers[it.id] = it })
        })
    }
    get("/api/whispers/{whisperId}/messages") {
        call.respond(store.tx { (whisperMessages[memberWhisper(call.param("whisperId"), call.user).id] ?: emptyList()).lastN(call.query("limit")?.toIntOrNull()) })
    }
    post("/api/whispers/{whisperId}/messages") {
        val text = call.receive<SendWhisperReq>().messageText.ifBlank { badRequest("message_text is empty") }
        val (w, m) = store.tx { memberWhisper(call.param("whisperId"), call.user).let { it to addWhisperMessage(it, call.user, text) } }
        hub.whisper(w, m)
        call.respond(m)
    }

    // ---- viewer ----
    post("/api/viewer/push/register") {
        val req = call.receive<PushReq>()
        store.tx { call.user.pushToken = req.fcmToken }
        call.respond(mapOf("registered" to true))
    }
    get("/api/viewer/streak") { call.respond(store.tx { streak(call.user.id) }) }
    post("/api/viewer/streak/record") { call.respond(store.tx { recordStreak(call.user.id) }) }
    post("/api/viewer/talk/{talkId}/quiz-complete") {
        val req = call.receive<QuizCompleteReq>()
        val talk = content.talk(call.param("talkId")) ?: notFound("talk")
        // The app sends its own score (no answers); the quiz file fixes the total and caps the score.
        val total = content.quiz(talk)?.questions?.size ?: req.total.coerceAtLeast(0)
        call.respond(store.tx {
            val key = call.user.id to talk.id
            val c = CompletionW(call.user.id, talk.id, req.score.coerceIn(0, total), total, epoch(), key !in completions)
            completions[key] = c
            QuizCompleteResp(c, recordStreak(call.user.id))
        })
    }
    post("/api/viewer/save-slide") {
        val req = call.receive<SaveSlideReq>()
        content.session(req.sessionId) ?: notFound("session")
        call.respond(store.tx {
            val mine = saved.getOrPut(call.user.id) { LinkedHashMap() }
            val old = mine[req.sessionId to req.slideNumber]
            SavedSlideW(old?.savedId ?: nextId("sv"), req.sessionId, req.slideNumber, old?.savedAt ?: epoch(),
                req.notes ?: old?.notes, req.tags ?: old?.tags ?: emptyList()).also { mine[req.sessionId to req.slideNumber] = it }
        })
    }
    delete("/api/viewer/saved-slide/{sessionId}/{n}") {
        val key = call.param("sessionId") to call.intParam("n")
        store.tx { saved[call.user.id]?.remove(key) } ?: notFound("saved slide")
        call.respond(HttpStatusCode.NoContent)
    }
    get("/api/viewer/saved-slides") {
        val sid = call.query("session_id")
        val list = store.tx { saved[call.user.id]?.values?.filter { sid == null || it.sessionId == sid } ?: emptyList() }
        call.respond(SavedSlidesResp(list, list.size))
    }
    post("/api/viewer/homework-check") {
        val boundary = call.request.contentType().parameter("boundary") ?: badRequest("multipart body expected")
        val parts = multipart(call.receive<ByteArray>(), boundary)
        fun text(name: String) = parts[name]?.toString(Charsets.UTF_8)
        call.respond(homeworkFeedback(parts["image"] ?: badRequest("image part missing"), text("subject"), text("grade"), text("language") ?: "Bangla"))
    }
}

/** Splits a multipart/form-data body into name -> bytes. (The app's image part carries two Content-Disposition headers.) */
fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so the parts come back byte for byte
    val name = Regex("(?i)(?:^|[;\\s])name=\"?([^\";\\r\\n]+)")
    return text.split("--$boundary").drop(1).mapNotNull { part ->
        val split = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val key = name.find(part.substring(0, split))?.groupValues?.get(1) ?: return@mapNotNull null
        key to part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }.toMap()
}
