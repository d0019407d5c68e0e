/*
 * Replacement for the app's backend (REST + the /ws/groups/{id} socket), written from the app's
 * calls in ObdaLiaApi.kt, ChatWebSocketService.kt and VoiceSignalingClient.kt.
 *
 *   java -jar target/backend.jar --port 8080 --data sample
 *
 * Binds 127.0.0.1 only (--port 0 picks a free port); when ready prints one line to stdout:
 * "listening on http://127.0.0.1:PORT".
 */
package com.obdalia.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.util.AttributeKey
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.system.exitProcess

val JSON = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
val USER = AttributeKey<User>("user")

/** Paths that act for a user (401 without a valid bearer token): the app has its token by then. */
private fun needsUser(path: String) = listOf("/api/groups", "/api/whispers", "/api/viewer", "/ws/").any { path.startsWith(it) }

fun Application.backend(content: Content, store: Store) {
    val hub = Hub(store)
    install(ContentNegotiation) { json(JSON) }
    install(WebSockets)
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            val path = call.request.path()
            if (needsUser(path)) {
                val token = call.request.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
                val user = store.tx { userForToken(token) } ?: throw HttpError(401, "missing or unknown bearer token")
                call.attributes.put(USER, user)
                // A socket's group is checked before the upgrade, so a refusal is a plain HTTP answer.
                if (path.startsWith("/ws/groups/")) store.tx { memberGroup(path.removePrefix("/ws/groups/").trimEnd('/'), user) }
            }
            proceed()
        } catch (e: Exception) {
            val code = when (e) {
                is HttpError -> e.code
                is BadRequestException, is SerializationException, is IllegalArgumentException -> 400
                else -> 500.also { e.printStackTrace() }
            }
            call.respond(HttpStatusCode.fromValue(code), mapOf("detail" to (e.message ?: e.javaClass.simpleName)))
            finish()
        }
    }
    routing {
        contentRoutes(content)
        aiRoutes(AiStandIn(content, store))
        userRoutes(content, store, hub)
        groupSocket(hub)
    }
}

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrNull(1) }
    val port = (opts["--port"] ?: "8080").toIntOrNull()
    val dir = File(opts["--data"] ?: "sample")
    if (port == null || opts.keys.any { it !in setOf("--port", "--data") } || !dir.isDirectory) {
        System.err.println("usage: java -jar backend.jar [--port PORT] [--data DIR]  (DIR must exist)")
        exitProcess(2)
    }
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { backend(Content(dir), Store()) }
    server.start(wait = false)
    println("listening on http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}")
    System.out.flush()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(200, 1000) })
    Thread.currentThread().join()
}
