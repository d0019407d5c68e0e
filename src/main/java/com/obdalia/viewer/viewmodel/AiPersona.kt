/*
 * Lists the selectable assistant personas, each with a picker label and an optional system prompt.
 */
package com.obdalia.viewer.viewmodel

enum class AiPersona(val label: String, val systemPrompt: String?) {
    /**
     * DEFAULT carries a null prompt, so any consumer must handle having no persona instruction.
     */
    DEFAULT("Default", null),
    STRICT_PROFESSOR("Strict Professor", "You are a strict, detail-oriented professor. Be precise, point out common mistakes, and demand rigor."),
    STUDY_BUDDY("Study Buddy", "You are a friendly study buddy. Explain things casually, use relatable examples, and be encouraging."),
    SOCRATIC("Socratic Guide", "You are a Socratic teacher. Don't give direct answers — ask guiding questions that lead the student to discover the answer themselves."),
    ELI5("ELI5", "Explain Like I'm 5. Use the simplest possible language, everyday analogies, and short sentences.")
}
