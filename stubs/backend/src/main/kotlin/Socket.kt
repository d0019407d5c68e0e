/*
 * Replacement for the app's backend, written from the app's calls.
 * The group socket /ws/groups/{groupId}, as ChatWebSocketService.kt and VoiceSignalingClient.kt
 * speak it. One connection per socket the app opens (it opens several per group: chat,
 * annotations, whispers, voice); presence is counted per user.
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
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CopyOnWriteArrayList

class Conn(val user: User, val groupId: String, val ws: DefaultWebSocketServerSession) {
    var stroke: StrokeW? = null      // the stroke being drawn on this socket
    var voiceName: String? = null    // set while this socket is in the group's voice room
}

class Hub(private val store: Store) {
    private val conns = CopyOnWriteArrayList<Conn>()

    private fun inGroup(groupId: String) = conns.filter { it.groupId == groupId }

    suspend fun send(c: Conn, frame: JsonObject) {
        runCatching { c.ws.send(Frame.Text(frame.toString())) }
    }

    suspend fun broadcast(groupId: String, frame: JsonObject, except: Conn? = null, filter: (Conn) -> Boolean = { true }) {
        for (c in inGroup(groupId)) if (c !== except && filter(c)) send(c, frame)
    }

    fun chatFrame(m: ChatW): JsonObject = obj(JSON.encodeToJsonElement(ChatW.serializer(), m)) { put("type", "new_message") }

    /** A new chat message reaches every socket of the group, the sender's too (the app shows it from there). */
    suspend fun chat(m: ChatW) = broadcast(m.groupId!!, chatFrame(m))

    /** A whisper message reaches the sockets of the whisper's members only. */
    suspend fun whisper(w: Whisper, m: WhisperMsgW) {
        val frame = buildJsonObject {
            put("type", "whisper_message"); put("whisper_id", w.id)
            put("message", JSON.encodeToJsonElement(WhisperMsgW.serializer(), m))
        }
        broadcast(w.groupId, frame) { it.user.id in w.memberIds }
    }

    private fun userFrame(type: String, u: User) = buildJsonObject { put("type", type); put("user_id", u.id); put("user_name", u.name) }

    suspend fun session(c: Conn) {
        val firstOfUser = inGroup(c.groupId).none { it.user.id == c.user.id }
        conns += c
        send(c, buildJsonObject { put("type", "connected"); put("group_id", c.groupId); put("user_id", c.user.id); put("user_name", c.user.name) })
        if (firstOfUser) broadcast(c.groupId, userFrame("member_joined", c.user)) { it.user.id != c.user.id }
        try {
            for (frame in c.ws.incoming) {
                if (frame !is Frame.Text) continue
                val o = runCatching { JSON.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                runCatching { handle(c, o) }.onFailure { send(c, buildJsonObject { put("type", "error"); put("detail", it.message ?: "bad frame") }) }
            }
        } finally {
            conns -= c
            if (c.voiceName != null) leaveVoice(c)
            if (inGroup(c.groupId).none { it.user.id == c.user.id }) broadcast(c.groupId, userFrame("member_left", c.user))
        }
    }

    private suspend fun handle(c: Conn, o: JsonObject) {
        fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
        when (str("type")) {
            null, "chat_message", "new_message" -> {
                val text = str("content") ?: str("message_text") ?: return
                val m = synchronized(store) { store.addMessage(store.memberGroup(c.groupId, c.user), c.user, text, str("slide_id")) }
                chat(m)
            }
            "typing" -> broadcast(c.groupId, userFrame("user_typing", c.user)) { it.user.id != c.user.id }
            "stroke_start" -> {
                val s = StrokeW("", str("slide_id"), c.user.id, c.user.name, emptyList(),
                    str("color") ?: "#FF0000", o["width"]?.jsonPrimitive?.floatOrNull ?: 3f, str("tool") ?: "pen")
                c.stroke = s
                broadcast(c.groupId, buildJsonObject {
                    put("type", "stroke_start"); put("user_id", c.user.id); put("user_name", c.user.name)
                    put("slide_id", s.slideId); put("color", s.color); put("width", s.width); put("tool", s.tool)
                }) { it.user.id != c.user.id }
            }
            "stroke_points" -> {
                val s = c.stroke ?: return
                val pts = o["points"]?.jsonArray?.map { JSON.decodeFromJsonElement(PointW.serializer(), it) } ?: return
                c.stroke = s.copy(strokeData = s.strokeData + pts)
                broadcast(c.groupId, buildJsonObject {
                    put("type", "stroke_points"); put("user_id", c.user.id); put("points", JSON.encodeToJsonElement(ListSerializer(PointW.serializer()), pts))
                }) { it.user.id != c.user.id }
            }
            "stroke_end" -> {
                val open = c.stroke ?: return
                c.stroke = null
                val s = synchronized(store) {
                    open.copy(strokeId = store.nextId("st"), createdAt = now()).also {
                        store.annotations.getOrPut(c.groupId to (it.slideId ?: "")) { mutableListOf() } += it
                    }
                }
                broadcast(c.groupId, buildJsonObject { put("type", "stroke_complete"); put("stroke", JSON.encodeToJsonElement(StrokeW.serializer(), s)) })
            }
            "whisper_message" -> {
                val text = str("text") ?: str("message_text") ?: return
                val (w, m) = synchronized(store) {
                    val w = store.memberWhisper(str("whisper_id") ?: "", c.user)
                    w to store.addWhisperMessage(w, c.user, text)
                }
                whisper(w, m)
            }
            "voice_join" -> {
                val name = str("username") ?: c.user.name
                val others = inGroup(c.groupId).filter { it.voiceName != null && it.user.id != c.user.id }.distinctBy { it.user.id }
                c.voiceName = name
                send(c, buildJsonObject {
                    put("type", "voice_roster")
                    put("participants", JsonArray(others.map { p ->
                        buildJsonObject { put("user_id", p.user.id); put("username", p.voiceName) }
                    }))
                })
                for (p in others) send(p, buildJsonObject { put("type", "voice_join"); put("user_id", c.user.id); put("username", name) })
            }
            "voice_leave" -> if (c.voiceName != null) leaveVoice(c)
            "voice_offer", "voice_answer", "voice_ice" -> {
                val target = str("target_user_id") ?: return
                val key = if (o["type"]!!.jsonPrimitive.content == "voice_ice") "candidate" else "sdp"
                val payload: JsonElement = o[key] ?: return
                val frame = buildJsonObject {
                    put("type", str("type")); put("from_user_id", c.user.id); put("username", c.voiceName ?: c.user.name); put(key, payload)
                }
                inGroup(c.groupId).filter { it.user.id == target && it.voiceName != null }.forEach { send(it, frame) }
            }
        }
    }

    private suspend fun leaveVoice(c: Conn) {
        c.voiceName = null
        val stillIn = inGroup(c.groupId).any { it.user.id == c.user.id && it.voiceName != null }
        if (!stillIn) broadcast(c.groupId, buildJsonObject { put("type", "voice_leave"); put("user_id", c.user.id) }) { it.voiceName != null }
    }
}

private fun obj(base: JsonElement, extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
    buildJsonObject { base.jsonObject.forEach { (k, v) -> put(k, v) }; extra() }

fun Route.groupSocket(store: Store, hub: Hub) {
    // Token and membership are checked before the upgrade (see Main.kt), so the user is known here.
    webSocket("/ws/groups/{groupId}") {
        val user = call.attributes[USER]
        hub.session(Conn(user, call.parameters["groupId"]!!, this))
    }
}
