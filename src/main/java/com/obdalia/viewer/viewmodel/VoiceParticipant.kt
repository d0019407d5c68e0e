package com.obdalia.viewer.viewmodel

/** A voice participant, identified by user id and username. */
data class VoiceParticipant(val userId: String, val username: String)
