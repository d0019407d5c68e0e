/*
 * Opens a Ktor websocket for one group, turns each incoming text frame into a WsEvent according to
 * its "type" field, and writes JSON payloads back over whichever socket is open at the moment.
 * observeEvents stores its live session in a shared field, and every send method reads that field.
 * A send made before a collector has connected, or after disconnect, does nothing. When the
 * connection fails, the flow waits two seconds and reconnects. Each malformed frame becomes
 * WsEvent.Unknown and does not end the stream.
 */
package com.obdalia.viewer.data.websocket

import com.obdalia.viewer.data.model.ChatMessage
import com.obdalia.viewer.data.model.Stroke
import com.obdalia.viewer.data.model.StrokePoint
import com.obdalia.viewer.data.model.WhisperMessage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.retry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ChatWebSocketService(
    private val client: HttpClient,
    private val wsUrl: String,
    private val json: Json,
) {
    /**
     * Holds the socket of the most recently opened connection, and each send method reads it once
     * per call.
     */
    private var session: DefaultClientWebSocketSession? = null

    /**
     * The flow is cold, so each collector opens its own socket, and whichever socket connects last
     * takes over session for all sends.
     */
    fun observeEvents(groupId: String): Flow<WsEvent> = flow {
        client.webSocket("$wsUrl/ws/groups/$groupId") {
            // Until this runs, and after this socket closes or disconnect runs, session is null
            // (unless a newer socket holds it) and every send is silently skipped.
            session = this
            try {
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        // emit suspends the read loop until the collector has handled the event.
                        // Binary and control frames are skipped without any event.
                        emit(parseEvent(frame.readText()))
                    }
                }
            } finally {
                // Cleared only if it still holds this socket, so a newer socket stays in use.
                if (session === this) session = null
            }
        }
    }.retry { e ->
        println("WebSocket error: ${e.message}, retrying...")
        // Every upstream failure waits 2000 ms before the flow is collected again, which reopens
        // the socket.
        delay(2000)
        // Returning true unconditionally means reconnection is attempted without limit.
        true
    }

    // Only emits chat messages
    fun observeMessages(groupId: String): Flow<ChatMessage> =
        observeEvents(groupId).mapNotNull { (it as? WsEvent.Chat)?.message }

    /**
     * Parsing errors of any kind are caught below and become Unknown(text), so one bad frame never
     * triggers the retry or ends the flow.
     */
    private fun parseEvent(text: String): WsEvent {
        return try {
            val element = json.parseToJsonElement(text)
            // Top-level arrays, primitives, and objects without "type" all fall through to the
            // ChatMessage decode in the else branch.
            if (element is JsonObject && element.containsKey("type")) {
                val jsonObject = element
                // A null "type" becomes "", which reaches the else branch as Unknown. A
                // non-primitive "type" makes jsonPrimitive throw, so the frame is also caught as
                // Unknown.
                val type = jsonObject["type"]?.jsonPrimitive?.contentOrNull ?: ""

                when (type) {
                    "new_message", "chat_message" -> {
                        // The whole frame is decoded here, not a nested field, so the ChatMessage
                        // fields must sit beside "type" at the top level.
                        val message = json.decodeFromString<ChatMessage>(text)
                        WsEvent.Chat(message)
                    }
                    "user_typing" -> {
                        val userId = jsonObject["user_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val userName = jsonObject["user_name"]?.jsonPrimitive?.contentOrNull
                        WsEvent.UserTyping(userId, userName)
                    }
                    "member_joined" -> {
                        val userId = jsonObject["user_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val userName = jsonObject["user_name"]?.jsonPrimitive?.contentOrNull
                        WsEvent.MemberJoined(userId, userName)
                    }
                    "member_left" -> {
                        val userId = jsonObject["user_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val userName = jsonObject["user_name"]?.jsonPrimitive?.contentOrNull
                        WsEvent.MemberLeft(userId, userName)
                    }
                    "stroke_start" -> {
                        // Fields may be nested under "data" or sit at the top level. For example,
                        // {"type":"stroke_start","data":{"color":"#00FF00"}} gives color
                        // "#00FF00", width 3, tool "pen", userId "" and slideId null.
                        val data = jsonObject["data"]?.jsonObject ?: jsonObject
                        val userId = data["user_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val userName = data["user_name"]?.jsonPrimitive?.contentOrNull
                        val slideId = data["slide_id"]?.jsonPrimitive?.contentOrNull
                        val color = data["color"]?.jsonPrimitive?.contentOrNull ?: "#FF0000"
                        val width = data["width"]?.jsonPrimitive?.floatOrNull ?: 3f
                        val tool = data["tool"]?.jsonPrimitive?.contentOrNull ?: "pen"
                        WsEvent.StrokeStarted(userId, userName, slideId, color, width, tool)
                    }
                    "stroke_points" -> {
                        val data = jsonObject["data"]?.jsonObject ?: jsonObject
                        val userId = data["user_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val pointsArray = data["points"]?.jsonArray
                        // An absent "points" key yields an empty list. A point missing x or y
                        // throws at the !!, so the whole frame becomes Unknown rather than a
                        // partial list.
                        val points = pointsArray?.map { p ->
                            StrokePoint(
                                x = p.jsonObject["x"]!!.jsonPrimitive.float,
                                y = p.jsonObject["y"]!!.jsonPrimitive.float,
                            )
                        } ?: emptyList()
                        WsEvent.StrokePoints(userId, points)
                    }
                    "stroke_deleted", "stroke_delete" -> {
                        // A missing stroke_id still produces StrokeDeleted, with "" as the id.
                        val strokeId = jsonObject["stroke_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        WsEvent.StrokeDeleted(strokeId)
                    }
                    "stroke_complete", "stroke_completed" -> {
                        val strokeObj = jsonObject["stroke"]?.jsonObject
                        if (strokeObj != null) {
                            // The nested object is turned back into a string so that Stroke is
                            // decoded with the same Json configuration as the other models.
                            val stroke = json.decodeFromString<Stroke>(strokeObj.toString())
                            WsEvent.StrokeCompleted(stroke)
                        } else {
                            WsEvent.Unknown(text)
                        }
                    }
                    "connected" -> {
                        // The raw frame text is passed on as-is, without any field extraction.
                        WsEvent.Connected(text)
                    }
                    "whisper_message" -> {
                        val whisperId = jsonObject["whisper_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val msgObj = jsonObject["message"]?.jsonObject
                        if (msgObj != null) {
                            // A missing "message" object yields Unknown. A missing whisper_id
                            // still yields WhisperReceived with "" as the id.
                            val msg = json.decodeFromString<WhisperMessage>(msgObj.toString())
                            WsEvent.WhisperReceived(whisperId, msg)
                        } else {
                            WsEvent.Unknown(text)
                        }
                    }
                    else -> WsEvent.Unknown(text)
                }
            } else {
                // No "type" field: parse as a chat message directly
                val message = json.decodeFromString<ChatMessage>(text)
                WsEvent.Chat(message)
            }
        } catch (e: Exception) {
            println("Error parsing WS event: ${e.message}")
            WsEvent.Unknown(text)
        }
    }

    /**
     * Unlike the other sends, this payload has no "type" key, and slide_id is left out entirely
     * when it is null.
     */
    suspend fun sendMessage(content: String, slideId: String? = null) {
        val payload = buildJsonObject {
            put("content", content)
            if (slideId != null) put("slide_id", slideId)
        }
        // With no open socket the safe call skips the send, so the message is dropped without an
        // error reaching the caller.
        session?.send(Frame.Text(payload.toString()))
    }

    suspend fun sendTyping() {
        val payload = buildJsonObject {
            put("type", "typing")
        }
        session?.send(Frame.Text(payload.toString()))
    }

    /**
     * Width is written as a JSON number. Whether the server stores it on the sender's own stroke
     * depends on the server's handling of stroke_start.
     */
    suspend fun sendStrokeStart(slideId: String, color: String, width: Float, tool: String) {
        val payload = buildJsonObject {
            put("type", "stroke_start")
            put("slide_id", slideId)
            put("color", color)
            put("width", width)
            put("tool", tool)
        }
        session?.send(Frame.Text(payload.toString()))
    }

    /**
     * An empty list still sends a frame, carrying an empty "points" array.
     */
    suspend fun sendStrokePoints(points: List<StrokePoint>) {
        val payload = buildJsonObject {
            put("type", "stroke_points")
            putJsonArray("points") {
                for (p in points) {
                    add(buildJsonObject {
                        put("x", p.x)
                        put("y", p.y)
                    })
                }
            }
        }
        session?.send(Frame.Text(payload.toString()))
    }

    /**
     * Carries no stroke data; it only marks the end of the points sent since the last
     * sendStrokeStart over this session.
     */
    suspend fun sendStrokeEnd() {
        val payload = buildJsonObject {
            put("type", "stroke_end")
        }
        session?.send(Frame.Text(payload.toString()))
    }

    suspend fun sendWhisperMessage(whisperId: String, text: String) {
        val payload = buildJsonObject {
            put("type", "whisper_message")
            put("whisper_id", whisperId)
            put("text", text)
        }
        session?.send(Frame.Text(payload.toString()))
    }

    /**
     * Only the field is cleared, so the socket and its flow keep running until their collector is
     * cancelled. A later reconnect from retry sets session again.
     */
    fun disconnect() {
        session = null
    }
}
