/*
 * Replacement for the app's backend, written from the app's calls.
 * The group socket /ws/groups/{groupId}, as ChatWebSocketService.kt and VoiceSignalingClient.kt
 * speak it. The app opens several sockets per group (chat, annotations, whispers, voice), so
 * presence (member_joined / member_left) is counted per user, not per socket.
 *
 * In:  {content, slide_id?} (chat, no type) | typing | stroke_start | stroke_points | stroke_end |
 *      whisper_message | voice_join | voice_leave | voice_offer | voice_answer | voice_ice
 * Out: connected | new_message | user_typing | member_joined | member_left | stroke_start |
 *      stroke_points | stroke_complete | whisper_message | voice_roster | voice_join | voice_leave |
 *      voice_offer | voice_answer | voice_ice
 */
package com.obdalia.stubs.backend

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CopyOnWriteArrayList

class Conn(val user: User, val groupId: String, val ws: DefaultWebSocketServerSession) {
    var stroke: StrokeW? = null    // the stroke being drawn on this socket (stroke_points carry no id)
    var voiceName: String? = null  // set while this socket is in the group's voice room
}

private fun frame(type: String, body: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("type", type); body() }

class Hub(private val store: Store) {
    private val conns = CopyOnWriteArrayList<Conn>()
    private fun inGroup(groupId: String) = conns.filter { it.groupId == groupId }
    private fun inVoice(groupId: String) = inGroup(groupId).filter { it.voiceName != null }

    private suspend fun send(c: Conn, f: JsonObject) { runCatching { c.ws.send(Frame.Text(f.toString())) } }
    private suspend fun broadcast(groupId: String, f: JsonObject, to: (Conn) -> Boolean = { true }) {
        for (c in inGroup(groupId)) if (to(c)) send(c, f)
    }

    /** A chat message reaches every socket of the group, the sender's too: the app shows it from there. */
    suspend fun chat(m: ChatW) = broadcast(m.groupId, frame("new_message") {
        JSON.encodeToJsonElement(ChatW.serializer(), m).jsonObject.forEach { (k, v) -> put(k, v) }
    })

    /** A whisper message reaches the sockets of the whisper's members only. */
    suspend fun whisper(w: Whisper, m: WhisperMsgW) = broadcast(w.groupId, frame("whisper_message") {
        put("whisper_id", w.id); put("message", JSON.encodeToJsonElement(WhisperMsgW.serializer(), m))
    }) { it.user.id in w.memberIds }

    private fun userFrame(type: String, u: User, body: JsonObjectBuilder.() -> Unit = {}) = frame(type) { put("user_id", u.id); put("user_name", u.name); body() }

    suspend fun session(c: Conn) {
        val firstOfUser = inGroup(c.groupId).none { it.user.id == c.user.id }
        conns += c
        send(c, userFrame("connected", c.user) { put("group_id", c.groupId) })
        if (firstOfUser) broadcast(c.groupId, userFrame("member_joined", c.user)) { it.user.id != c.user.id }
        try {
            for (f in c.ws.incoming) {
                val o = (f as? Frame.Text)?.let { runCatching { JSON.parseToJsonElement(it.readText()).jsonObject }.getOrNull() } ?: continue
                runCatching { handle(c, o) }.onFailure { send(c, frame("error") { put("detail", it.message) }) }
            }
        } finally {
            conns -= c
            if (c.voiceName != null) leaveVoice(c)
            if (inGroup(c.groupId).none { it.user.id == c.user.id }) broadcast(c.groupId, userFrame("member_left", c.user))
        }
    }

    private suspend fun handle(c: Conn, o: JsonObject) {
        fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
        val others: (Conn) -> Boolean = { it.user.id != c.user.id }
        when (val type = str("type")) {
            null -> { // a chat message: {content, slide_id?}
                val text = str("content")?.takeIf { it.isNotBlank() } ?: return
                chat(store.tx { addMessage(memberGroup(c.groupId, c.user), c.user, text, str("slide_id")) })
            }
            "typing" -> broadcast(c.groupId, userFrame("user_typing", c.user), others)
            "stroke_start" -> {
                val s = StrokeW("", str("slide_id"), c.user.id, c.user.name, emptyList(),
                    str("color") ?: "#FF0000", o["width"]?.jsonPrimitive?.floatOrNull ?: 3f, str("tool") ?: "pen")
                c.stroke = s
                broadcast(c.groupId, userFrame(type, c.user) { put("slide_id", s.slideId); put("color", s.color); put("width", s.width); put("tool", s.tool) }, others)
            }
            "stroke_points" -> {
                val s = c.stroke ?: return
                val pts = JSON.decodeFromJsonElement(ListSerializer(PointW.serializer()), o["points"]?.jsonArray ?: return)
                c.stroke = s.copy(strokeData = s.strokeData + pts)
                broadcast(c.groupId, frame(type) { put("user_id", c.user.id); put("points", o["points"]!!) }, others)
            }
            "stroke_end" -> { // the stroke is kept for getAnnotations and sent to everyone, the drawer too
                val open = c.stroke ?: return
                c.stroke = null
                val s = store.tx {
                    open.copy(strokeId = nextId("st"), createdAt = now()).also { annotations.getOrPut(c.groupId to (it.slideId ?: "")) { mutableListOf() } += it }
                }
                broadcast(c.groupId, frame("stroke_complete") { put("stroke", JSON.encodeToJsonElement(StrokeW.serializer(), s)) })
            }
            "whisper_message" -> {
                val text = str("text")?.takeIf { it.isNotBlank() } ?: return
                val (w, m) = store.tx { memberWhisper(str("whisper_id") ?: "", c.user).let { it to addWhisperMessage(it, c.user, text) } }
                whisper(w, m)
            }
            "voice_join" -> { // the newcomer gets the roster (it dials each one); the others get voice_join
                val name = str("username") ?: c.user.name
                val room = inVoice(c.groupId).filter(others).distinctBy { it.user.id }
                c.voiceName = name
                send(c, frame("voice_roster") {
                    put("participants", JsonArray(room.map { p -> buildJsonObject { put("user_id", p.user.id); put("username", p.voiceName) } }))
                })
                room.forEach { send(it, frame("voice_join") { put("user_id", c.user.id); put("username", name) }) }
            }
            "voice_leave" -> if (c.voiceName != null) leaveVoice(c)
            "voice_offer", "voice_answer", "voice_ice" -> { // relayed to target_user_id, marked with from_user_id
                val target = str("target_user_id") ?: return
                val key = if (type == "voice_ice") "candidate" else "sdp"
                val payload = o[key] ?: return
                val f = frame(type) { put("from_user_id", c.user.id); put("username", c.voiceName ?: c.user.name); put(key, payload) }
                inVoice(c.groupId).filter { it.user.id == target }.forEach { send(it, f) }
            }
        }
    }

    private suspend fun leaveVoice(c: Conn) {
        c.voiceName = null
        if (inVoice(c.groupId).none { it.user.id == c.user.id }) {
            inVoice(c.groupId).forEach { send(it, frame("voice_leave") { put("user_id", c.user.id) }) }
        }
    }
}

fun Route.groupSocket(hub: Hub) {
    // Token and membership are checked before the upgrade (Main.kt), so the user is known here.
    webSocket("/ws/groups/{groupId}") { hub.session(Conn(call.attributes[USER], call.parameters["groupId"]!!, this)) }
}
