/*
 * Holds one quiz session as an immutable value that QuizViewModel replaces with copies; the
 * getters derive the current question, the count and the score.
 */
package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.Quiz
import com.obdalia.viewer.data.model.QuizQuestion
import com.obdalia.viewer.data.model.Streak

data class QuizUiState(
    val talkId: String? = null,
    val isLoading: Boolean = false,
    val quiz: Quiz? = null,
    val currentIndex: Int = 0,
    val answers: Map<Int, Int> = emptyMap(),     // questionIndex -> chosenIndex
    val isFinished: Boolean = false,
    val isSubmitting: Boolean = false,
    val streakAfter: Streak? = null,
    val error: String? = null
) {
    val currentQuestion: QuizQuestion? get() = quiz?.questions?.getOrNull(currentIndex)
    val total: Int get() = quiz?.questions?.size ?: 0
    /**
     * Unanswered questions are missing from the map and never match, so answers {0→1} with correct
     * indices 1, 2 score 1 of 2.
     */
    val score: Int get() = quiz?.questions?.indices?.count { i -> answers[i] == quiz!!.questions[i].correctIndex } ?: 0
}
