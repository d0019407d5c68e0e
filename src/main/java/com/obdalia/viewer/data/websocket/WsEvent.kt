/*
 * Defines the closed set of event types that WebSocket messages are parsed into; because the class
 * is sealed, a `when` over WsEvent can cover every case without an else branch.
 */
package com.obdalia.viewer.data.websocket

import com.obdalia.viewer.data.model.ChatMessage
import com.obdalia.viewer.data.model.Stroke
import com.obdalia.viewer.data.model.StrokePoint
import com.obdalia.viewer.data.model.WhisperMessage

/**
 * Parsed WebSocket events.
 */
sealed class WsEvent {
    data class Connected(val raw: String) : WsEvent()

    /**
     * userName and slideId may be null, so consumers must handle their absence, while color, width
     * and tool are always set.
     */
    data class StrokeStarted(
        val userId: String,
        val userName: String?,
        val slideId: String?,
        val color: String,
        val width: Float,
        val tool: String,
    ) : WsEvent()

    /**
     * Carries no stroke id, only userId, so consumers can tie these points to a stroke only by
     * user.
     */
    data class StrokePoints(
        val userId: String,
        val points: List<StrokePoint>,
    ) : WsEvent()

    data class StrokeCompleted(val stroke: Stroke) : WsEvent()

    data class StrokeDeleted(val strokeId: String) : WsEvent()

    data class Chat(val message: ChatMessage) : WsEvent()

    data class UserTyping(val userId: String, val userName: String?) : WsEvent()

    data class WhisperReceived(
        val whisperId: String,
        val message: WhisperMessage,
    ) : WsEvent()

    data class MemberJoined(val userId: String, val userName: String?) : WsEvent()

    data class MemberLeft(val userId: String, val userName: String?) : WsEvent()

    /**
     * Keeps the raw text of a message that matched no other case.
     */
    data class Unknown(val raw: String) : WsEvent()
}
