/*
 * Wires the app's dependency graph with Koin: one shared Json configuration, one HTTP client that
 * stamps the stored session token on requests, and the API, socket and identity services built on
 * that client. View models are resolved from these services. Beans declared with single are built
 * once and shared by every consumer, while factory beans are built anew on each lookup.
 */
package com.obdalia.viewer.di

import com.obdalia.viewer.auth.DeviceIdProvider
import com.obdalia.viewer.auth.IdentityBootstrapper
import com.obdalia.viewer.auth.IdentityStore
import com.obdalia.viewer.auth.PushRegistrar
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.data.websocket.ChatWebSocketService
import com.obdalia.viewer.data.websocket.VoiceSignalingClient
import com.obdalia.viewer.platform.OfflineCache
import com.obdalia.viewer.platform.PushTokenProvider
import com.obdalia.viewer.viewmodel.AiAssistViewModel
import com.obdalia.viewer.viewmodel.AnnotationViewModel
import com.obdalia.viewer.viewmodel.AudioViewModel
import com.obdalia.viewer.viewmodel.ChatViewModel
import com.obdalia.viewer.viewmodel.ClassPackViewModel
import com.obdalia.viewer.viewmodel.GroupViewModel
import com.obdalia.viewer.viewmodel.GroupVoiceViewModel
import com.obdalia.viewer.viewmodel.LiveVoiceViewModel
import com.obdalia.viewer.viewmodel.QuizViewModel
import com.obdalia.viewer.viewmodel.SavedSlidesViewModel
import com.obdalia.viewer.viewmodel.SessionViewModel
import com.obdalia.viewer.viewmodel.StreakViewModel
import com.obdalia.viewer.viewmodel.StrokeReplayViewModel
import com.obdalia.viewer.viewmodel.WhisperViewModel

import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

import org.koin.dsl.module

// The backend address; the system property obdalia.backend points the app at another one (an
// http:// address gives a ws:// socket address). It is read each time the graph builds a client.
private fun baseUrl(): String = System.getProperty("obdalia.backend", "https://backend.example")
private fun wsUrl(): String = baseUrl().replaceFirst("http", "ws")

val appModule = module {
    single {
        // Response fields that the models do not declare are skipped instead of failing decoding,
        // and lenient mode accepts loosely formatted JSON.
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }

    single {
        // The IdentityStore is fetched once, when the client is first built, and the same store is
        // then read on every request.
        val store = get<IdentityStore>()
        HttpClient {
            install(ContentNegotiation) {
                // Uses the same Json single as the socket services, so REST and socket payloads
                // decode under the same rules.
                json(get())
            }
            // Needed because ChatWebSocketService and VoiceSignalingClient open their sockets
            // through this client.
            install(WebSockets)
            install(Logging) {
                level = LogLevel.INFO
            }
            // Attach the current session token, if any, to every request.
            defaultRequest {
                // Read on each request, so a token saved after login applies to later calls
                // without rebuilding the client; a blank token counts as none and sends no
                // Authorization header.
                val token = store.getSessionToken()?.takeIf { it.isNotBlank() }
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
        }
    }

    single {
        ObdaLiaApi(
            client = get(),
            baseUrl = baseUrl(),
        )
    }

    single {
        // A single instance, so the chat, group, annotation and whisper view models all share one
        // socket service.
        ChatWebSocketService(
            client = get(),
            wsUrl = wsUrl(),
            json = get(),
        )
    }

    factory {
        // A factory, so each GroupVoiceViewModel gets its own signaling client.
        VoiceSignalingClient(
            client = get(),
            wsUrl = wsUrl(),
            json = get(),
        )
    }

    single {
        IdentityBootstrapper(
            api = get(),
            identityStore = get(),
            deviceIdProvider = get(),
        )
    }

    single {
        PushRegistrar(
            api = get(),
            identityStore = get(),
            tokenProvider = get(),
            deviceIdProvider = get(),
        )
    }

    factory { SessionViewModel(api = get()) }
    factory { ChatViewModel(api = get(), wsService = get()) }
    factory { GroupViewModel(api = get(), wsService = get()) }
    factory { AiAssistViewModel(api = get()) }
    factory { AudioViewModel(api = get()) }
    factory { AnnotationViewModel(api = get(), wsService = get()) }
    factory { WhisperViewModel(api = get(), wsService = get()) }
    factory { SavedSlidesViewModel(api = get(), identityStore = get()) }
    factory { StrokeReplayViewModel(api = get()) }
    factory { LiveVoiceViewModel(api = get()) }
    factory { GroupVoiceViewModel(signaling = get()) }
    // Unlike most view models here, StreakViewModel is a single, so every screen sees one shared
    // instance and its state.
    single { StreakViewModel(api = get(), identityStore = get()) }
    factory { QuizViewModel(api = get()) }

    // Also a single.
    single { ClassPackViewModel(api = get(), cache = get()) }
}
