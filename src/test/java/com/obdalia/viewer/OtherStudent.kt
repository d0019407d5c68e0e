/*
 * Each instance enrolls as its own device when built, so every classmate has a separate session
 * token. The API, chat and voice clients share one ktor client, whose default request adds that
 * token to every call.
 */
package com.obdalia.viewer

import com.obdalia.viewer.data.model.DeviceBootstrapRequest
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.data.websocket.ChatWebSocketService
import com.obdalia.viewer.data.websocket.VoiceSignalingClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** A classmate on another device, using the app's own API and socket clients against the backend replacement. */
class OtherStudent(name: String) {
    /**
     * Null until init stores the session token; defaultRequest reads it on every request, so the
     * bootstrap call itself goes out without Authorization.
     */
    private var token: String? = null
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        defaultRequest { token?.let { header(HttpHeaders.Authorization, "Bearer $it") } }
    }
    val api = ObdaLiaApi(client, Backend.url)
    /**
     * The first http becomes ws, so an https address turns into wss.
     */
    val chat = ChatWebSocketService(client, Backend.url.replaceFirst("http", "ws"), json)
    val voice = VoiceSignalingClient(client, Backend.url.replaceFirst("http", "ws"), json)
    val userId: String

    init {
        // nanoTime keeps device ids distinct even when two classmates share a name.
        val session = runBlocking { api.deviceBootstrap(DeviceBootstrapRequest("device-$name-${System.nanoTime()}", name)) }
        token = session.sessionToken
        userId = session.user.userId
    }
}
