package com.obdalia.viewer.viewmodel

// ─── State ────────────────────────────────────────────────────────────────────

data class StrokeReplayUiState(
    val isLoaded: Boolean = false,
    val isPlaying: Boolean = false,
    val durationMs: Long = 0L,
    val playheadMs: Long = 0L,
    val slideStrokes: List<ReplayStroke> = emptyList(),
    val error: String? = null,
) {
    /**
     * Returns only the strokes whose [ReplayStroke.tStart] ≤ [playheadMs],
     * enabling replay animation by revealing strokes progressively.
     */
    val visibleStrokes: List<ReplayStroke>
        get() = slideStrokes.filter { it.tStart <= playheadMs }
}
