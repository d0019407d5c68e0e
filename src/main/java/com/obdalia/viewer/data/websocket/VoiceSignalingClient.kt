package com.obdalia.viewer.data.websocket

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Voice signaling channel. Opens a WebSocket on `/ws/groups/{id}` and
 * exchanges the `voice_*` frames with the server.
 *
 * Receive side is a Flow of [Event]s constructed from the server's roster,
 * join, and per-peer offer/answer/ice relays. Send side has one method per
 * client->server frame. The socket lifecycle is tied to [connect]; close the
 * returned flow's scope to tear down.
 */
class VoiceSignalingClient(
    private val client: HttpClient,
    private val wsUrl: String,
    private val json: Json,
) {
    /**
     * The live socket for a given [connect] call. Held so that [sendLeave] /
     * friends can write without reopening the connection. Nulled on
     * disconnect.
     */
    private var session: DefaultClientWebSocketSession? = null

    /**
     * Open the signaling socket for [groupId]. Emits [Event]s as the server
     * relays them. Ends when the server closes the connection or the flow is
     * cancelled.
     */
    fun connect(groupId: String): Flow<Event> = flow {
        client.webSocket(urlString = "$wsUrl/ws/groups/$groupId") {
            session = this
            // Emitted after the session is stored, so sends made in reaction to Ready have a
            // socket to write to.
            emit(Event.Ready)
            try {
                for (frame in incoming) {
                    // Binary frames are skipped; only text frames carry signaling.
                    if (frame !is Frame.Text) continue
                    val parsed = parse(frame.readText()) ?: continue
                    emit(parsed)
                }
            } finally {
                // Clear only if the field still holds this socket, so an older connection closing
                // late cannot wipe out a newer connect's session.
                if (session === this) session = null
            }
        }
    }

    /** Turn a frame's raw text into a typed [Event], or null if unknown. */
    private fun parse(text: String): Event? {
        return try {
            // Valid JSON that is not an object, such as an array, is dropped.
            val obj = json.parseToJsonElement(text) as? JsonObject ?: return null
            // A missing, null or non-string type falls through to else and the frame is ignored;
            // an object or array type throws and is caught below.
            when (obj["type"]?.jsonPrimitive?.contentOrNull) {
                "voice_roster" -> {
                    val arr = obj["participants"]?.jsonArray ?: return null
                    Event.Roster(
                        participants = arr.mapNotNull {
                            // A non-object entry throws, and the outer catch then drops the whole
                            // roster, not just that entry.
                            val p = it.jsonObject
                            val uid = p["user_id"]?.jsonPrimitive?.contentOrNull
                                ?: return@mapNotNull null
                            val uname = p["username"]?.jsonPrimitive?.contentOrNull
                                ?: "Member"
                            Participant(userId = uid, username = uname)
                        },
                    )
                }
                "voice_join" -> {
                    val uid = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: return null
                    val uname = obj["username"]?.jsonPrimitive?.contentOrNull ?: "Member"
                    Event.Join(userId = uid, username = uname)
                }
                "voice_leave" -> {
                    val uid = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: return null
                    Event.Leave(userId = uid)
                }
                "voice_offer" -> {
                    val from = obj["from_user_id"]?.jsonPrimitive?.contentOrNull ?: return null
                    val fromName = obj["username"]?.jsonPrimitive?.contentOrNull ?: "Member"
                    // toString() re-serializes the element, so an object sdp reaches the caller as
                    // JSON text; a string sdp would keep its quotes.
                    val sdp = obj["sdp"]?.toString() ?: return null
                    Event.Offer(fromUserId = from, username = fromName, sdpJson = sdp)
                }
                "voice_answer" -> {
                    val from = obj["from_user_id"]?.jsonPrimitive?.contentOrNull ?: return null
                    val sdp = obj["sdp"]?.toString() ?: return null
                    Event.Answer(fromUserId = from, sdpJson = sdp)
                }
                "voice_ice" -> {
                    val from = obj["from_user_id"]?.jsonPrimitive?.contentOrNull ?: return null
                    val candidate = obj["candidate"]?.toString() ?: return null
                    Event.Ice(fromUserId = from, candidateJson = candidate)
                }
                else -> null
            }
        } catch (e: Exception) {
            // Parsing a bad frame shouldn't crash the collector. Log and drop.
            println("[VoiceSignaling] parse error: ${e.message}")
            null
        }
    }

    /* ── Send side ─────────────────────────────────────────────────────── */

    private suspend fun send(payload: JsonObject) {
        // With no open socket the frame is dropped silently, not queued.
        val s = session ?: return
        s.send(Frame.Text(payload.toString()))
    }

    suspend fun sendJoin(username: String?) {
        send(buildJsonObject {
            put("type", "voice_join")
            // A null username leaves the key out instead of sending JSON null.
            if (username != null) put("username", username)
        })
    }

    suspend fun sendLeave() {
        send(buildJsonObject { put("type", "voice_leave") })
    }

    suspend fun sendOffer(targetUserId: String, sdpJson: String) {
        send(buildJsonObject {
            put("type", "voice_offer")
            put("target_user_id", targetUserId)
            // Embedded as structured JSON, not a quoted string; malformed sdpJson throws here and
            // nothing is sent.
            put("sdp", json.parseToJsonElement(sdpJson))
        })
    }

    suspend fun sendAnswer(targetUserId: String, sdpJson: String) {
        send(buildJsonObject {
            put("type", "voice_answer")
            put("target_user_id", targetUserId)
            put("sdp", json.parseToJsonElement(sdpJson))
        })
    }

    suspend fun sendIce(targetUserId: String, candidateJson: String) {
        send(buildJsonObject {
            put("type", "voice_ice")
            put("target_user_id", targetUserId)
            put("candidate", json.parseToJsonElement(candidateJson))
        })
    }

    /* ── Receive side ──────────────────────────────────────────────────── */

    /**
     * The full set of relays this client can observe. [Ready] fires once the
     * socket is open.
     */
    sealed class Event {
        object Ready : Event()
        data class Roster(val participants: List<Participant>) : Event()
        data class Join(val userId: String, val username: String) : Event()
        data class Leave(val userId: String) : Event()
        data class Offer(val fromUserId: String, val username: String, val sdpJson: String) : Event()
        data class Answer(val fromUserId: String, val sdpJson: String) : Event()
        data class Ice(val fromUserId: String, val candidateJson: String) : Event()
    }

    /** Parsed entry in a [Event.Roster]. */
    data class Participant(val userId: String, val username: String)
}
