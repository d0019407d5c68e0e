/*
 * Wraps the backend's REST endpoints in one class built on a Ktor HttpClient. Each suspend method
 * joins baseUrl to a fixed route, sends a GET, POST or DELETE, and decodes the response body into
 * a model type through the client's content negotiation. Where the server wraps a list or a value
 * in an envelope object (slides, talks, active talk, saved slides), the method returns only the
 * inner field. The plain, non-suspend methods send nothing; they only build absolute URLs for
 * loaders to fetch later. The only state is the client and baseUrl, both fixed at construction.
 */
package com.obdalia.viewer.data.remote

import com.obdalia.viewer.data.model.ActiveTalkResponse
import com.obdalia.viewer.data.model.AiChatRequest
import com.obdalia.viewer.data.model.AiChatResponse
import com.obdalia.viewer.data.model.AiRegionRequest
import com.obdalia.viewer.data.model.AiRegionResponse
import com.obdalia.viewer.data.model.AiTranslateRequest
import com.obdalia.viewer.data.model.AiTranslateResponse
import com.obdalia.viewer.data.model.AnnotationsResponse
import com.obdalia.viewer.data.model.ChatMessage
import com.obdalia.viewer.data.model.ClassPack
import com.obdalia.viewer.data.model.CreateGroupRequest
import com.obdalia.viewer.data.model.CreateWhisperRequest
import com.obdalia.viewer.data.model.DeviceBootstrapRequest
import com.obdalia.viewer.data.model.DeviceBootstrapResponse
import com.obdalia.viewer.data.model.Group
import com.obdalia.viewer.data.model.GroupMember
import com.obdalia.viewer.data.model.HomeworkFeedback
import com.obdalia.viewer.data.model.JoinGroupRequest
import com.obdalia.viewer.data.model.LiveChunksInfo
import com.obdalia.viewer.data.model.Quiz
import com.obdalia.viewer.data.model.QuizCompleteRequest
import com.obdalia.viewer.data.model.QuizCompleteResponse
import com.obdalia.viewer.data.model.Recording
import com.obdalia.viewer.data.model.RecordingDetail
import com.obdalia.viewer.data.model.SaveSlideRequest
import com.obdalia.viewer.data.model.SavedSlide
import com.obdalia.viewer.data.model.SavedSlidesResponse
import com.obdalia.viewer.data.model.SendMessageRequest
import com.obdalia.viewer.data.model.SendWhisperRequest
import com.obdalia.viewer.data.model.Session
import com.obdalia.viewer.data.model.Slide
import com.obdalia.viewer.data.model.SlidesResponse
import com.obdalia.viewer.data.model.Streak
import com.obdalia.viewer.data.model.Talk
import com.obdalia.viewer.data.model.TalkLiveState
import com.obdalia.viewer.data.model.TalksResponse
import com.obdalia.viewer.data.model.Whisper
import com.obdalia.viewer.data.model.WhisperMessage

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Every route starts with "/" and is appended straight to baseUrl, so baseUrl must not end with a
 * slash or paths come out as "//api/...". Path ids are interpolated as given, with no URL
 * encoding.
 */
class ObdaLiaApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Session / Slides
    suspend fun getSession(sessionId: String): Session {
        val resp: HttpResponse = client.get("$baseUrl/api/cloud/session/$sessionId")
        return resp.body()
    }

    /**
     * When talkId is set, it wins and sessionId is ignored. The talk route returns a bare list,
     * while the session route returns a SlidesResponse envelope that is unwrapped here.
     */
    suspend fun getSlides(sessionId: String, talkId: String? = null): List<Slide> {
        return if (talkId != null) {
            client.get("$baseUrl/api/cloud/talk/$talkId/slides").body()
        } else {
            val response: SlidesResponse = client.get("$baseUrl/api/cloud/session/$sessionId/slides").body()
            response.slides
        }
    }

    /**
     * Returns null when the response carries no active talk, so callers must handle a session with
     * nothing live.
     */
    suspend fun getActiveTalk(sessionId: String): Talk? {
        val response: ActiveTalkResponse = client.get("$baseUrl/api/cloud/session/$sessionId/active-talk").body()
        return response.activeTalk
    }

    suspend fun getTalks(sessionId: String): List<Talk> {
        val response: TalksResponse = client.get("$baseUrl/api/cloud/session/$sessionId/talks").body()
        return response.talks
    }

    /**
     * Builds a URL only and makes no request. With talkId "t1" and slide 3 it gives
     * "$baseUrl/api/cloud/talk/t1/slides/3"; without a talk it uses the session route
     * "/api/cloud/slides/{sessionId}/3", which has a different shape from the list route in
     * getSlides.
     */
    fun slideImageUrl(sessionId: String, slideNumber: Int, talkId: String? = null): String {
        return if (talkId != null) {
            "$baseUrl/api/cloud/talk/$talkId/slides/$slideNumber"
        } else {
            "$baseUrl/api/cloud/slides/$sessionId/$slideNumber"
        }
    }

    /**
     * Chooses between the two routes the same way as slideImageUrl and appends "/thumbnail".
     */
    fun slideThumbnailUrl(sessionId: String, slideNumber: Int, talkId: String? = null): String {
        return if (talkId != null) {
            "$baseUrl/api/cloud/talk/$talkId/slides/$slideNumber/thumbnail"
        } else {
            "$baseUrl/api/cloud/slides/$sessionId/$slideNumber/thumbnail"
        }
    }

    // Groups
    suspend fun getGroups(sessionId: String): List<Group> {
        // session_id goes into the query string by interpolation, not parameter(), so it is not
        // encoded the way the other query values are.
        return client.get("$baseUrl/api/groups?session_id=$sessionId").body()
    }

    suspend fun getGroupBySession(sessionId: String): Group {
        return client.get("$baseUrl/api/groups/by-session/$sessionId").body()
    }

    suspend fun createGroup(sessionId: String, groupName: String): Group {
        return client.post("$baseUrl/api/groups/create") {
            contentType(ContentType.Application.Json)
            setBody(CreateGroupRequest(sessionId, groupName))
        }.body()
    }

    suspend fun joinGroup(joinCode: String): Group {
        return client.post("$baseUrl/api/groups/join") {
            contentType(ContentType.Application.Json)
            setBody(JoinGroupRequest(joinCode))
        }.body()
    }

    suspend fun getGroupMembers(groupId: String): List<GroupMember> {
        return client.get("$baseUrl/api/groups/$groupId/members").body()
    }

    // Chat
    suspend fun getGroupMessages(
        groupId: String,
        slideId: String? = null,
        talkId: String? = null,
        limit: Int = 50,
    ): List<ChatMessage> {
        // limit is always sent (50 by default). slide_id and talk_id are added only when they are
        // non-null, so each filter is optional on its own.
        return client.get("$baseUrl/api/groups/$groupId/messages") {
            parameter("limit", limit)
            slideId?.let { parameter("slide_id", it) }
            talkId?.let { parameter("talk_id", it) }
        }.body()
    }

    /**
     * Posts to the same route as sendChatMessage, but with a typed SendMessageRequest body instead
     * of a map.
     */
    suspend fun sendGroupMessage(groupId: String, text: String, slideId: String? = null): ChatMessage {
        return client.post("$baseUrl/api/groups/$groupId/messages") {
            contentType(ContentType.Application.Json)
            setBody(SendMessageRequest(text, slideId))
        }.body()
    }

    suspend fun getUnreadCount(groupId: String): Int {
        // The body is decoded as a String-to-Int map, and a missing "count" key gives 0.
        val resp: Map<String, Int> = client.get("$baseUrl/api/groups/$groupId/unread-count").body()
        return resp["count"] ?: 0
    }

    suspend fun markRead(groupId: String) {
        // Sends no body and ignores the response, so callers learn nothing about success from this
        // call.
        client.post("$baseUrl/api/groups/$groupId/messages/mark-read")
    }

    /**
     * Hits the same route as getGroupMessages with no query parameters at all: no limit, slide or
     * talk filter.
     */
    suspend fun getChatHistory(groupId: String): List<ChatMessage> {
        return client.get("$baseUrl/api/groups/$groupId/messages").body()
    }

    suspend fun sendChatMessage(groupId: String, content: String, slideId: String? = null): ChatMessage {
        // The map keeps the "slide_id" key even when slideId is null, so the field is always
        // present in the JSON.
        val body = mapOf("content" to content, "slide_id" to slideId)
        return client.post("$baseUrl/api/groups/$groupId/messages") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()
    }

    // AI
    suspend fun queryAiRegion(
        sessionId: String,
        slideNumber: Int,
        request: AiRegionRequest,
    ): AiRegionResponse {
        // The session and slide number choose the slide through the path, and the region details
        // travel in the JSON body.
        return client.post("$baseUrl/api/ai/region/$sessionId/$slideNumber") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
    }

    suspend fun aiChat(regionId: String, request: AiChatRequest): AiChatResponse {
        return client.post("$baseUrl/api/ai/chat/$regionId") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
    }

    suspend fun translateRegion(
        sessionId: String,
        slideNumber: Int,
        request: AiTranslateRequest,
    ): AiTranslateResponse {
        // Follows the same path scheme as queryAiRegion, with a translate request in place of a
        // region query.
        return client.post("$baseUrl/api/ai/translate/$sessionId/$slideNumber") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
    }

    // Voice
    suspend fun getRecordings(sessionId: String, talkId: String? = null): List<Recording> {
        // talk_id is added only when it is non-null. Without it, the request asks for every
        // recording in the session.
        return client.get("$baseUrl/api/voice/session/$sessionId/recordings") {
            talkId?.let { parameter("talk_id", it) }
        }.body()
    }

    suspend fun getRecordingDetail(recordingId: String): RecordingDetail {
        return client.get("$baseUrl/api/voice/recording/$recordingId").body()
    }

    /**
     * Builds a URL only, for a media player to stream from directly.
     */
    fun getAudioStreamUrl(recordingId: String): String {
        return "$baseUrl/api/voice/recording/$recordingId/audio"
    }

    suspend fun getTalkLiveState(talkId: String): TalkLiveState {
        return client.get("$baseUrl/api/cloud/talk/$talkId/live-state").body()
    }

    suspend fun getLiveChunks(recordingId: String): LiveChunksInfo {
        // Returns metadata about the live chunks. Each chunk is then fetched through liveChunkUrl,
        // e.g. recording "r" with index 0 gives "$baseUrl/api/voice/live/r/chunk/0".
        return client.get("$baseUrl/api/voice/live/$recordingId/chunks").body()
    }

    fun liveChunkUrl(recordingId: String, chunkIndex: Int): String {
        return "$baseUrl/api/voice/live/$recordingId/chunk/$chunkIndex"
    }

    // Annotations
    suspend fun getAnnotations(groupId: String, slideId: String): AnnotationsResponse {
        return client.get("$baseUrl/api/groups/$groupId/annotations/slide/$slideId").body()
    }

    // Whispers
    suspend fun getWhispers(groupId: String): List<Whisper> {
        return client.get("$baseUrl/api/groups/$groupId/whispers").body()
    }

    /**
     * The member ids and the optional name go in a CreateWhisperRequest. A null name is passed
     * through unchanged.
     */
    suspend fun createWhisper(groupId: String, memberIds: List<String>, name: String? = null): Whisper {
        return client.post("$baseUrl/api/groups/$groupId/whispers") {
            contentType(ContentType.Application.Json)
            setBody(CreateWhisperRequest(memberIds, name))
        }.body()
    }

    suspend fun getWhisperMessages(whisperId: String, limit: Int = 50): List<WhisperMessage> {
        return client.get("$baseUrl/api/whispers/$whisperId/messages") {
            parameter("limit", limit)
        }.body()
    }

    suspend fun sendWhisperMessage(whisperId: String, text: String): WhisperMessage {
        return client.post("$baseUrl/api/whispers/$whisperId/messages") {
            contentType(ContentType.Application.Json)
            setBody(SendWhisperRequest(text))
        }.body()
    }

    /** Homework photo check. Multipart POST → returns AI feedback. */
    suspend fun submitHomeworkCheck(
        imageBytes: ByteArray,
        subject: String? = null,
        grade: String? = null,
        language: String = "Bangla",
    ): HomeworkFeedback {
        // The image part is always labelled image/jpeg and named homework.jpg, whatever the bytes
        // really are. subject and grade are sent only when non-null, and language is always sent,
        // defaulting to "Bangla".
        val form = io.ktor.client.request.forms.formData {
            append("image", imageBytes, io.ktor.http.Headers.build {
                append(io.ktor.http.HttpHeaders.ContentType, "image/jpeg")
                append(io.ktor.http.HttpHeaders.ContentDisposition, "filename=\"homework.jpg\"")
            })
            if (subject != null) append("subject", subject)
            if (grade != null) append("grade", grade)
            append("language", language)
        }
        // No content type is set here because MultiPartFormDataContent provides the multipart
        // header with its boundary.
        return client.post("$baseUrl/api/viewer/homework-check") {
            setBody(io.ktor.client.request.forms.MultiPartFormDataContent(form))
        }.body()
    }

    /** FCM token enrollment. */
    suspend fun registerPushToken(
        fcmToken: String,
        platform: String = "android",
        deviceLabel: String? = null,
    ) {
        // A null deviceLabel becomes "" so every value in the map is a String. The response is not
        // read.
        client.post("$baseUrl/api/viewer/push/register") {
            contentType(ContentType.Application.Json)
            setBody(
                mapOf(
                    "fcm_token" to fcmToken,
                    "platform" to platform,
                    "device_label" to (deviceLabel ?: ""),
                )
            )
        }
    }

    /** Streak counter. */
    suspend fun getStreak(): Streak =
        client.get("$baseUrl/api/viewer/streak").body()

    /**
     * A POST with no body that records the event and returns the streak as decoded from the reply.
     */
    suspend fun recordStreakEvent(): Streak =
        client.post("$baseUrl/api/viewer/streak/record").body()

    /** Class Pack for a talk. */
    suspend fun getClassPack(talkId: String): ClassPack =
        client.get("$baseUrl/api/cloud/talk/$talkId/class-pack").body()

    /** Talk quiz. */
    suspend fun getTalkQuiz(talkId: String): Quiz =
        client.get("$baseUrl/api/cloud/talk/$talkId/quiz").body()

    suspend fun completeQuiz(
        talkId: String,
        score: Int,
        total: Int,
    ): QuizCompleteResponse =
        client.post("$baseUrl/api/viewer/talk/$talkId/quiz-complete") {
            contentType(ContentType.Application.Json)
            // score and total are sent exactly as given, with no check that score is at most
            // total.
            setBody(QuizCompleteRequest(score, total))
        }.body()

    /** Save a slide. */
    suspend fun saveSlide(
        request: SaveSlideRequest,
    ): SavedSlide =
        client.post("$baseUrl/api/viewer/save-slide") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()

    suspend fun unsaveSlide(sessionId: String, slideNumber: Int): Boolean {
        // Unlike the other calls, this one never decodes a body.
        val resp = client.delete("$baseUrl/api/viewer/saved-slide/$sessionId/$slideNumber")
        // Success is judged only by a 2xx status: 204 gives true, and 404 or 500 give false.
        return resp.status.value in 200..299
    }

    suspend fun getSavedSlides(sessionId: String? = null): List<SavedSlide> {
        val resp: SavedSlidesResponse = client.get(
            "$baseUrl/api/viewer/saved-slides",
        ) {
            // With no sessionId the query is left out, asking for saved slides across all
            // sessions.
            if (sessionId != null) parameter("session_id", sessionId)
        }.body()
        return resp.slides
    }

    /** Stroke replay recording. Returns raw JSON. */
    suspend fun getStrokeRecording(talkId: String): kotlinx.serialization.json.JsonElement =
        client.get("$baseUrl/api/cloud/talk/$talkId/stroke-recording").body()

    /** Resolve a server-relative URL (e.g. /api/cloud/slides/...) to absolute. */
    fun absoluteUrl(path: String): String =
        if (path.startsWith("http")) path else "$baseUrl$path"

    /** Enrolls the device with the backend. */
    suspend fun deviceBootstrap(
        request: DeviceBootstrapRequest,
    ): DeviceBootstrapResponse =
        client.post("$baseUrl/api/auth/device-bootstrap") {
            // The JSON content type is set before setBody so the request object is serialized as
            // JSON by the client's content negotiation.
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
}
