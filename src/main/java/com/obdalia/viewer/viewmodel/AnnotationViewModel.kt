package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.data.model.StrokePoint
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.data.websocket.ChatWebSocketService
import com.obdalia.viewer.data.websocket.WsEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the drawing/annotation overlay on the presentation screen.
 *
 * Manages:
 * - Loading persisted annotations from the server
 * - Real-time stroke exchange via WebSocket
 * - Drawing mode state (pen tool, color, width)
 */
class AnnotationViewModel(
    private val api: ObdaLiaApi,
    private val wsService: ChatWebSocketService
) : ViewModel() {

    private val _uiState = MutableStateFlow(AnnotationUiState())
    val uiState: StateFlow<AnnotationUiState> = _uiState.asStateFlow()

    private var currentSlideId: String? = null
    private var currentGroupId: String? = null
    private var wsListenerJob: Job? = null

    /**
     * Load existing annotations for a slide from the server.
     */
    fun loadAnnotations(groupId: String, slideId: String) {
        // Stored before the fetch starts, so onDrawStart can use the slide while the request is
        // still pending.
        currentGroupId = groupId
        currentSlideId = slideId

        viewModelScope.launch {
            try {
                val response = api.getAnnotations(groupId, slideId)
                // A slide left before its fetch ended must not replace the current slide's strokes.
                if (slideId != currentSlideId || groupId != currentGroupId) return@launch
                // Replaces the whole list, including any strokes added from WebSocket events
                // before the response arrived.
                _uiState.value = _uiState.value.copy(
                    strokes = response.strokes
                )
            } catch (_: Exception) {
                // On failure, show no strokes
                if (slideId == currentSlideId && groupId == currentGroupId) _uiState.value = _uiState.value.copy(strokes = emptyList())
            }
        }
    }

    /**
     * Start listening for WebSocket annotation events.
     */
    fun listenForAnnotationEvents(groupId: String) {
        // Only one collector runs at a time; calling again with another group stops the old one
        // first.
        wsListenerJob?.cancel()
        wsListenerJob = viewModelScope.launch {
            wsService.observeEvents(groupId).collect { event ->
                when (event) {
                    is WsEvent.StrokeCompleted -> {
                        // A completed stroke moves from the live map into the committed list in
                        // one state update, so it is never drawn twice or dropped between frames.
                        _uiState.value = _uiState.value.copy(
                            strokes = _uiState.value.strokes + event.stroke,
                            liveOtherStrokes = _uiState.value.liveOtherStrokes - (event.stroke.userId ?: "")
                        )
                    }
                    is WsEvent.StrokeStarted -> {
                        // Another user started drawing
                        val liveStroke = LiveStroke(
                            userId = event.userId,
                            userName = event.userName,
                            color = event.color,
                            width = event.width,
                            tool = event.tool,
                            points = emptyList()
                        )
                        // A second StrokeStarted from the same user replaces that user's live
                        // stroke and discards its points.
                        _uiState.value = _uiState.value.copy(
                            liveOtherStrokes = _uiState.value.liveOtherStrokes + (event.userId to liveStroke)
                        )
                    }
                    is WsEvent.StrokePoints -> {
                        // Live update from another user's drawing
                        val existing = _uiState.value.liveOtherStrokes[event.userId]
                        // Points from a user with no prior StrokeStarted are dropped, not
                        // buffered.
                        if (existing != null) {
                            val updated = existing.copy(
                                points = existing.points + event.points
                            )
                            _uiState.value = _uiState.value.copy(
                                liveOtherStrokes = _uiState.value.liveOtherStrokes + (event.userId to updated)
                            )
                        }
                    }
                    is WsEvent.StrokeDeleted -> {
                        // Remove a specific stroke
                        _uiState.value = _uiState.value.copy(
                            strokes = _uiState.value.strokes.filter { it.strokeId != event.strokeId }
                        )
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Toggle drawing mode on/off.
     */
    fun toggleDrawingMode() {
        val newMode = !_uiState.value.isDrawingMode
        // The toolbar follows the drawing mode as well, and a stroke in progress is dropped.
        _uiState.value = _uiState.value.copy(
            isDrawingMode = newMode,
            currentPoints = emptyList(),
            showToolbar = newMode
        )
    }

    /**
     * Set the current drawing tool.
     */
    fun setTool(tool: DrawingTool) {
        _uiState.value = _uiState.value.copy(tool = tool)
    }

    /**
     * Set the current pen color.
     */
    fun setColor(color: String) {
        _uiState.value = _uiState.value.copy(color = color)
    }

    /**
     * Set the current stroke width.
     */
    fun setStrokeWidth(width: Float) {
        _uiState.value = _uiState.value.copy(strokeWidth = width)
    }

    /**
     * Called when the user starts drawing (touch down).
     */
    fun onDrawStart(point: StrokePoint) {
        _uiState.value = _uiState.value.copy(
            currentPoints = listOf(point)
        )
        viewModelScope.launch {
            // The start message is sent only when a slide has been loaded; local points are
            // recorded either way.
            wsService.sendStrokeStart(
                slideId = currentSlideId ?: return@launch,
                color = _uiState.value.color,
                width = _uiState.value.strokeWidth,
                tool = _uiState.value.tool.name.lowercase()
            )
        }
    }

    /**
     * Called for each touch move during drawing.
     */
    fun onDrawMove(point: StrokePoint) {
        _uiState.value = _uiState.value.copy(
            currentPoints = _uiState.value.currentPoints + point
        )
        // Each move sends just the new point, not the accumulated list.
        viewModelScope.launch {
            wsService.sendStrokePoints(listOf(point))
        }
    }

    /**
     * Called when the user finishes a stroke (touch up).
     */
    fun onDrawEnd() {
        viewModelScope.launch {
            wsService.sendStrokeEnd()
        }
        // Local points are cleared right away, while the end message is sent by the coroutine
        // above.
        _uiState.value = _uiState.value.copy(currentPoints = emptyList())
    }

    /**
     * Clear all locally shown strokes.
     */
    fun clearAnnotations() {
        // Affects only this client's list; the server is not told, so a later load brings the
        // strokes back.
        _uiState.value = _uiState.value.copy(strokes = emptyList())
    }

    override fun onCleared() {
        super.onCleared()
        wsListenerJob?.cancel()
    }
}
