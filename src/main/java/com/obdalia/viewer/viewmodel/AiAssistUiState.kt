/*
 * Holds one immutable snapshot of the AI assistant screen: selection and loading flags, brief,
 * extracted and translated text, chat history, chosen persona, dialog visibility and any error.
 */
package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.AiMessage

data class AiAssistUiState(
    val isSelectingRegion: Boolean = false,
    val isLoading: Boolean = false,
    val regionId: String? = null,
    val aiBrief: String? = null,
    val extractedText: String? = null,
    val chatMessages: List<AiMessage> = emptyList(),
    val persona: AiPersona = AiPersona.DEFAULT,
    val showPersonaPicker: Boolean = false,
    val showTranslateDialog: Boolean = false,
    val translatedText: String? = null,
    val errorMessage: String? = null
)
