/*
 * Replacement for the app's backend, written from the app's calls.
 * Everything users write lives here, in memory only: users and tokens, groups, messages, read
 * marks, annotations, whispers, saved slides, streaks, quiz completions, push tokens.
 * All access goes through tx { }, which holds the store's lock.
 */
package com.obdalia.stubs.backend

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64

class User(val id: String, val name: String) { var pushToken: String? = null }
class Group(val id: String, val name: String, val sessionId: String, val joinCode: String, val createdAt: String) {
    val members = LinkedHashMap<String, String>() // user id -> joined_at
}
class Msg(val w: ChatW, val senderId: String, val talkId: String?)
class Whisper(val id: String, val groupId: String, val name: String?, val memberIds: List<String>, val createdAt: String)
class StreakState(var current: Int = 0, var longest: Int = 0, var last: LocalDate? = null, var total: Int = 0, var updatedAt: Double? = null)

class HttpError(val code: Int, msg: String) : Exception(msg)
fun notFound(what: String): Nothing = throw HttpError(404, "$what not found")
fun badRequest(what: String): Nothing = throw HttpError(400, what)

fun now(): String = Instant.now().toString()
fun epoch(): Double = System.currentTimeMillis() / 1000.0

class Store {
    private val random = SecureRandom()
    private val counters = HashMap<String, Int>()
    fun nextId(prefix: String) = "$prefix-${counters.merge(prefix, 1, Int::plus)}"

    private val users = HashMap<String, User>()
    private val usersByDevice = HashMap<String, User>()
    private val tokens = HashMap<String, User>()
    val groups = LinkedHashMap<String, Group>()
    val messages = HashMap<String, MutableList<Msg>>() // group id ->
    val readMarks = HashMap<Pair<String, String>, Int>() // (group, user) -> messages seen
    val annotations = HashMap<Pair<String, String>, MutableList<StrokeW>>() // (group, slide id) ->
    val whispers = LinkedHashMap<String, Whisper>()
    val whisperMessages = HashMap<String, MutableList<WhisperMsgW>>()
    val saved = HashMap<String, LinkedHashMap<Pair<String, Int>, SavedSlideW>>() // user -> (session, slide) ->
    private val streaks = HashMap<String, StreakState>()
    val completions = HashMap<Pair<String, String>, CompletionW>() // (user, talk) ->

    /** One user per device id; every bootstrap hands out a fresh bearer token for it. */
    fun bootstrap(deviceId: String): Pair<String, User> {
        val user = usersByDevice.getOrPut(deviceId) {
            val hex = ByteArray(4).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            User("u-$hex", "Student ${hex.take(4).uppercase()}").also { users[it.id] = it }
        }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })
        tokens[token] = user
        return token to user
    }

    fun userForToken(token: String) = tokens[token]
    fun name(userId: String) = users[userId]?.name

    fun newJoinCode(): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..6).map { abc[random.nextInt(abc.length)] }.joinToString("")
            if (groups.values.none { it.joinCode == code }) return code
        }
    }

    fun groupW(g: Group) = GroupW(g.id, g.name, g.sessionId, g.joinCode, g.members.size, g.createdAt)

    /** The group, if it exists and [user] is one of its members. */
    fun memberGroup(groupId: String, user: User): Group {
        val g = groups[groupId] ?: notFound("group")
        if (user.id !in g.members) throw HttpError(403, "not a member of this group")
        return g
    }

    fun addMessage(g: Group, user: User, text: String, slideId: String?): ChatW {
        val w = ChatW(nextId("m"), text, user.name, now(), slideId, g.id)
        messages.getOrPut(g.id) { mutableListOf() } += Msg(w, user.id, talkIdOfSlide(slideId))
        return w
    }

    fun unread(g: Group, user: User) = (messages[g.id] ?: emptyList()).drop(readMarks[g.id to user.id] ?: 0).count { it.senderId != user.id }

    fun whisperW(w: Whisper) = WhisperW(w.id, w.groupId, w.name, w.memberIds.map { WhisperMemberW(it, name(it)) }, w.createdAt)

    fun memberWhisper(whisperId: String, user: User): Whisper {
        val w = whispers[whisperId] ?: notFound("whisper")
        if (user.id !in w.memberIds) throw HttpError(403, "not a member of this whisper")
        return w
    }

    fun addWhisperMessage(w: Whisper, user: User, text: String) =
        WhisperMsgW(nextId("wm"), w.id, user.id, user.name, text, now()).also { whisperMessages.getOrPut(w.id) { mutableListOf() } += it }

    fun streak(userId: String) = (streaks[userId] ?: StreakState()).let { StreakW(userId, it.current, it.longest, it.last?.toString(), it.total, it.updatedAt) }

    /** Counts today (UTC) once: the day after the last active day grows the streak, a gap restarts it at 1. */
    fun recordStreak(userId: String): StreakW {
        val s = streaks.getOrPut(userId) { StreakState() }
        val today = LocalDate.now(ZoneOffset.UTC)
        if (s.last != today) {
            s.current = if (s.last == today.minusDays(1)) s.current + 1 else 1
            s.longest = maxOf(s.longest, s.current)
            s.total++
            s.last = today
        }
        s.updatedAt = epoch()
        return streak(userId)
    }
}

fun <T> Store.tx(block: Store.() -> T): T = synchronized(this) { block() }
