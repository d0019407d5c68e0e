/*
 * Holds the state of an AI assist panel for slides in one immutable AiAssistUiState, exposed
 * read-only as a StateFlow. The panel covers region or full-slide explanations, follow-up chat,
 * translations, and persona and dialog toggles. Each method copies the current state with a few
 * fields changed. Network calls run in viewModelScope: they set isLoading first, then write either
 * the result or an errorMessage. A follow-up only works after an explanation has stored a
 * regionId, and the chosen persona's systemPrompt goes with explanation and chat requests but not
 * with translations.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obdalia.viewer.data.model.AiChatRequest
import com.obdalia.viewer.data.model.AiMessage
import com.obdalia.viewer.data.model.AiRegionRequest
import com.obdalia.viewer.data.model.AiTranslateRequest
import com.obdalia.viewer.data.remote.ObdaLiaApi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AiAssistViewModel(
    private val api: ObdaLiaApi
) : ViewModel() {

    /**
     * Only this class writes the state; the UI observes uiState, which cannot be written through.
     */
    private val _uiState = MutableStateFlow(AiAssistUiState())
    val uiState: StateFlow<AiAssistUiState> = _uiState.asStateFlow()

    /**
     * Toggles region-picking mode; queryRegion and translateRegion also switch it off when they
     * start.
     */
    fun toggleRegionSelection() {
        val current = _uiState.value
        _uiState.value = current.copy(
            isSelectingRegion = !current.isSelectingRegion
        )
    }

    fun queryRegion(
        sessionId: String,
        slideNumber: Int,
        x: Float, y: Float, width: Float, height: Float,
        talkId: String? = null,
        talkTitle: String? = null
    ) {
        viewModelScope.launch {
            // Clears the old brief, translation, error and chat before the request, so a new
            // explanation starts a fresh conversation; regionId and extractedText keep their
            // previous values until the response overwrites them.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                isSelectingRegion = false,
                errorMessage = null,
                aiBrief = null,
                translatedText = null,
                chatMessages = emptyList()
            )
            try {
                // The persona is read inside the coroutine, so it is whichever persona is set when
                // the request starts.
                val persona = _uiState.value.persona
                val response = api.queryAiRegion(
                    sessionId, slideNumber,
                    AiRegionRequest(
                        regionX = x, regionY = y,
                        regionWidth = width, regionHeight = height,
                        talkId = talkId, talkTitle = talkTitle,
                        personaPrompt = persona.systemPrompt
                    )
                )
                // Copies the latest state rather than an earlier snapshot, so changes made while
                // the request was pending are kept. The chat restarts with a single assistant
                // message holding the brief, or fallback text when the brief is null.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    regionId = response.regionId,
                    aiBrief = response.aiBrief,
                    extractedText = response.extractedText,
                    chatMessages = listOf(
                        AiMessage("assistant", response.aiBrief ?: "No explanation available.")
                    )
                )
            } catch (e: Exception) {
                // On failure, the fields cleared at the start stay empty and only the loading flag
                // and the error change.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "AI query failed: ${e.message}"
                )
            }
        }
    }

    fun summarizeFullSlide(
        sessionId: String,
        slideNumber: Int,
        talkId: String? = null,
        talkTitle: String? = null
    ) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                aiBrief = null,
                translatedText = null,
                chatMessages = emptyList()
            )
            try {
                val persona = _uiState.value.persona
                // The whole slide is sent as the region from 0,0 with width and height 1, together
                // with fullSlide = true; unlike queryRegion, this does not reset
                // isSelectingRegion.
                val response = api.queryAiRegion(
                    sessionId, slideNumber,
                    AiRegionRequest(
                        regionX = 0f, regionY = 0f,
                        regionWidth = 1f, regionHeight = 1f,
                        talkId = talkId, talkTitle = talkTitle,
                        fullSlide = true,
                        personaPrompt = persona.systemPrompt
                    )
                )
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    regionId = response.regionId,
                    aiBrief = response.aiBrief,
                    extractedText = response.extractedText,
                    chatMessages = listOf(
                        AiMessage("assistant", response.aiBrief ?: "No summary available.")
                    )
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Summarization failed: ${e.message}"
                )
            }
        }
    }

    fun sendFollowUp(message: String) {
        // Without a regionId, no explanation is active, so the message is dropped and the state is
        // left unchanged.
        val regionId = _uiState.value.regionId ?: return

        // The user message and the loading flag are set synchronously, before the coroutine
        // starts, so the message shows at once.
        val updatedMessages = _uiState.value.chatMessages + AiMessage("user", message)
        _uiState.value = _uiState.value.copy(
            chatMessages = updatedMessages,
            isLoading = true
        )

        viewModelScope.launch {
            try {
                val persona = _uiState.value.persona
                val response = api.aiChat(
                    regionId,
                    AiChatRequest(message = message, personaPrompt = persona.systemPrompt)
                )
                // Appends to the list as it is when the reply arrives, not to updatedMessages, so
                // if clearResult ran meanwhile, the answer lands in the emptied list.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    chatMessages = _uiState.value.chatMessages + AiMessage("assistant", response.response)
                )
            } catch (e: Exception) {
                // On failure, the user's message stays in the chat with no reply after it.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Follow-up failed: ${e.message}"
                )
            }
        }
    }

    fun translateFullSlide(sessionId: String, slideNumber: Int, targetLanguage: String) {
        viewModelScope.launch {
            // Unlike explanations, this keeps the chat and regionId while loading; a later
            // follow-up still goes to the previously explained region.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                translatedText = null
            )
            try {
                val response = api.translateRegion(
                    sessionId, slideNumber,
                    AiTranslateRequest(
                        regionX = 0f, regionY = 0f,
                        regionWidth = 1f, regionHeight = 1f,
                        targetLanguage = targetLanguage,
                        fullSlide = true
                    )
                )
                // Writes the translation to both aiBrief and translatedText and replaces the chat
                // with one formatted message. For example, language "fr" and text "Bonjour" give a
                // bold "Translation (fr):" heading, a blank line, then "Bonjour", or "No text
                // found." when the text is null.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    aiBrief = response.translatedText,
                    translatedText = response.translatedText,
                    chatMessages = listOf(
                        AiMessage("assistant", "**Translation (${response.targetLanguage}):**\n\n${response.translatedText ?: "No text found."}")
                    )
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Translation failed: ${e.message}"
                )
            }
        }
    }

    fun translateRegion(
        sessionId: String,
        slideNumber: Int,
        x: Float, y: Float, width: Float, height: Float,
        targetLanguage: String
    ) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                isSelectingRegion = false,
                errorMessage = null,
                translatedText = null
            )
            try {
                // fullSlide is not passed here, so AiTranslateRequest's default applies.
                val response = api.translateRegion(
                    sessionId, slideNumber,
                    AiTranslateRequest(
                        regionX = x, regionY = y,
                        regionWidth = width, regionHeight = height,
                        targetLanguage = targetLanguage
                    )
                )
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    aiBrief = response.translatedText,
                    translatedText = response.translatedText,
                    chatMessages = listOf(
                        AiMessage("assistant", "**Translation (${response.targetLanguage}):**\n\n${response.translatedText ?: "No text found."}")
                    )
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Translation failed: ${e.message}"
                )
            }
        }
    }

    /**
     * Choosing a persona also closes the picker; it affects only requests started afterwards.
     */
    fun setPersona(persona: AiPersona) {
        _uiState.value = _uiState.value.copy(persona = persona, showPersonaPicker = false)
    }

    fun showPersonaPicker() {
        _uiState.value = _uiState.value.copy(showPersonaPicker = true)
    }

    fun dismissPersonaPicker() {
        _uiState.value = _uiState.value.copy(showPersonaPicker = false)
    }

    fun showTranslateDialog() {
        _uiState.value = _uiState.value.copy(showTranslateDialog = true)
    }

    fun dismissTranslateDialog() {
        _uiState.value = _uiState.value.copy(showTranslateDialog = false)
    }

    /**
     * Resets only the result and chat fields, leaving persona, dialogs, loading and error
     * untouched; after this, sendFollowUp does nothing until a new explanation sets a regionId.
     */
    fun clearResult() {
        _uiState.value = _uiState.value.copy(
            regionId = null,
            aiBrief = null,
            extractedText = null,
            translatedText = null,
            chatMessages = emptyList()
        )
    }

    /**
     * Clears only the message, so results shown before the failure stay visible.
     */
    fun dismissError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}
