/*
 * State for the session screen: the session, its slides and talks, the current position, and the
 * follow and live flags.
 */
package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.Session
import com.obdalia.viewer.data.model.Slide
import com.obdalia.viewer.data.model.Talk

data class SessionUiState(
    val isLoading: Boolean = false,
    val session: Session? = null,
    val slides: List<Slide> = emptyList(),
    val talks: List<Talk> = emptyList(),
    val currentTalkId: String? = null,
    val activeTalkId: String? = null,
    val currentSlideIndex: Int = 0,
    val error: String? = null,
    val isFollowingPresenter: Boolean = true,
    val isLive: Boolean = false,
) {
    /**
     * Looked up on each read; null when currentTalkId is null or matches no talk.
     */
    val currentTalk: Talk? get() = talks.find { it.id == currentTalkId }
}
