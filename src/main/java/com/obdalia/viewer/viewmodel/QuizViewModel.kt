/*
 * Exposes the quiz session as one StateFlow of QuizUiState, and every change replaces it with a
 * copy. The other calls depend on open having set talkId and quiz: without them answer and next
 * return early, and submit skips the network call.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.data.remote.ObdaLiaApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the "talk is over" quiz flow:
 * - open(talkId) loads the quiz for the talk
 * - answer(index) records a choice; next() advances and, after the last question, submits the score
 */
class QuizViewModel(private val api: ObdaLiaApi) : ViewModel() {

    private val _uiState = MutableStateFlow(QuizUiState())
    val uiState: StateFlow<QuizUiState> = _uiState.asStateFlow()

    fun open(talkId: String) {
        // Starting from a fresh state drops the answers, progress and errors of any earlier talk
        // before loading.
        _uiState.value = QuizUiState(talkId = talkId, isLoading = true)
        viewModelScope.launch {
            try {
                val quiz = api.getTalkQuiz(talkId)
                _uiState.value = _uiState.value.copy(isLoading = false, quiz = quiz)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Quiz not ready: ${e.message}"
                )
            }
        }
    }

    fun answer(optionIndex: Int) {
        val state = _uiState.value
        state.currentQuestion ?: return
        if (state.answers.containsKey(state.currentIndex)) return // already answered
        _uiState.value = state.copy(answers = state.answers + (state.currentIndex to optionIndex))
    }

    fun next() {
        val state = _uiState.value
        val total = state.quiz?.questions?.size ?: return
        // With 3 questions, next advances from index 0 and from index 1, and calling it on index 2
        // submits instead.
        if (state.currentIndex < total - 1) {
            _uiState.value = state.copy(currentIndex = state.currentIndex + 1)
        } else {
            submit()
        }
    }

    private fun submit() {
        val state = _uiState.value
        val talkId = state.talkId ?: return
        // Score and total come from the snapshot read on entry, before the request is launched.
        val total = state.total
        val score = state.score
        _uiState.value = state.copy(isSubmitting = true)
        viewModelScope.launch {
            val resp = try {
                api.completeQuiz(talkId, score, total)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "Score not saved: ${e.message}")
                null
            }
            // Runs after both success and failure, so the quiz always finishes, and streakAfter
            // stays null when saving failed.
            _uiState.value = _uiState.value.copy(
                isFinished = true,
                isSubmitting = false,
                streakAfter = resp?.streak
            )
        }
    }

    fun close() {
        // Returns to the empty default state and discards the loaded quiz and all answers.
        _uiState.value = QuizUiState()
    }
}
