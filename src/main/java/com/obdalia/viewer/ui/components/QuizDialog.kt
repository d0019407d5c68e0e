/*
 * Renders a quiz as a Material 3 alert dialog driven entirely by a QuizUiState snapshot, and
 * reports user actions back through callbacks instead of changing state itself. QuizDialog chooses
 * the title, body and buttons from the state flags. The body checks them in priority order:
 * loading, error, finished, then the current question. QuestionPanel shows one question and, once
 * an answer index is known, colours the rows and locks further clicks. ResultPanel shows the
 * score, a message band and an optional streak. The caller must update answers, currentIndex and
 * isFinished in response to onAnswer and onNext for the dialog to advance.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdalia.viewer.data.model.QuizQuestion
import com.obdalia.viewer.viewmodel.QuizUiState

@Composable
fun QuizDialog(
    state: QuizUiState,
    onAnswer: (Int) -> Unit,
    onNext: () -> Unit,
    onDismiss: () -> Unit
) {
    // With no talkId nothing is composed at all, so the dialog is hidden rather than shown empty.
    if (state.talkId == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when {
                // Finished is checked before submitting, so Done shows even if isSubmitting is
                // still set.
                state.isFinished -> Button(onClick = onDismiss) { Text("Done") }
                state.isSubmitting -> CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                // Next or Finish appears only once answers holds an entry for the current index,
                // so the user must pick an option first. With total 5, index 4 shows Finish and
                // indexes 0 to 3 show Next.
                state.answers.containsKey(state.currentIndex) -> Button(onClick = onNext) {
                    Text(if (state.currentIndex == state.total - 1) "Finish" else "Next")
                }
            }
        },
        dismissButton = {
            if (!state.isFinished) TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = {
            when {
                state.isFinished -> Text("Beat the bell — done!", fontWeight = FontWeight.Bold)
                state.quiz != null -> Text(
                    "Quiz · ${state.currentIndex + 1} of ${state.total}",
                    fontWeight = FontWeight.Bold
                )
                else -> Text("Quiz", fontWeight = FontWeight.Bold)
            }
        },
        text = {
            when {
                // Loading takes precedence over an error or a finished result, so a spinner hides
                // them until loading ends.
                state.isLoading -> Box(
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
                state.error != null -> Text(state.error)
                state.isFinished -> ResultPanel(state)
                else -> {
                    val q = state.currentQuestion
                    // If there is no current question, the body stays empty rather than failing.
                    if (q != null) {
                        // Progress counts the questions already passed, so with total 5 the first
                        // question shows 0 and the last shows 0.8. The total check avoids dividing
                        // by zero.
                        val progress = if (state.total > 0) {
                            state.currentIndex.toFloat() / state.total
                        } else 0f
                        QuestionPanel(
                            question = q,
                            answered = state.answers[state.currentIndex],
                            onAnswer = onAnswer,
                            progress = progress
                        )
                    }
                }
            }
        }
    )
}

@Composable
private fun QuestionPanel(
    question: QuizQuestion,
    answered: Int?,
    onAnswer: (Int) -> Unit,
    progress: Float
) {
    Column {
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
        )
        Spacer(Modifier.height(12.dp))
        Text(question.question, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))
        question.options.forEachIndexed { i, opt ->
            val chosen = answered == i
            val correct = i == question.correctIndex
            val showResult = answered != null
            // Before answering every row is transparent. Afterwards the correct row turns green,
            // and a wrong chosen row turns red, so a right answer shows only green.
            val bg = when {
                !showResult -> Color.Transparent
                correct -> Color(0x33_22C55E)
                chosen -> Color(0x33_EF4444)
                else -> Color.Transparent
            }
            // After answering, the correct row gets a solid green border and a wrong choice a red
            // one, while the others keep a faded outline.
            val border = when {
                !showResult && chosen -> MaterialTheme.colorScheme.primary
                showResult && correct -> Color(0xFF22C55E)
                showResult && chosen -> Color(0xFFEF4444)
                else -> MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
            }
            // Clicks are disabled once answered, so an answer cannot be changed. onAnswer receives
            // the zero-based option index.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(bg)
                    .border(1.dp, border, RoundedCornerShape(10.dp))
                    .clickable(enabled = !showResult) { onAnswer(i) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label letter comes from the index by character arithmetic, so 0 gives A and
                // 2 gives C.
                Text("${('A' + i)}.", modifier = Modifier.width(28.dp), fontWeight = FontWeight.Bold)
                Text(opt, fontSize = 14.sp)
            }
        }
        // The explanation appears only after an answer and only when the question has one.
        if (answered != null && question.explain != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                question.explain,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun ResultPanel(state: QuizUiState) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "${state.score} / ${state.total}",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // Integer division truncates the percentage, so a score of 7 out of 9 gives 700 / 9 = 77,
        // which falls in the Solid recall band. A total of 0 gives 0.
        val pct = if (state.total > 0) (state.score * 100 / state.total) else 0
        val msg = when {
            pct >= 90 -> "🔥 Nailed it."
            pct >= 70 -> "💪 Solid recall."
            pct >= 40 -> "Worth a re-read."
            else -> "Worth a re-read — try again after reviewing the slides."
        }
        Text(msg, fontSize = 14.sp)
        // The streak line is shown only when streakAfter is non-null.
        state.streakAfter?.let { s ->
            Spacer(Modifier.height(10.dp))
            Text(
                "Streak: ${s.currentStreak} 🔥",
                color = Color(0xFFD97706),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
