/*
 * Replacement for the app's backend (REST + the /ws/groups/{id} socket), written from the app's
 * calls in ObdaLiaApi.kt, ChatWebSocketService.kt and VoiceSignalingClient.kt.
 *
 *   java -jar target/backend.jar --port 8080 --data sample
 *
 * Binds 127.0.0.1 only (--port 0 picks a free port) and prints one line to stdout when ready:
 * "listening on http://127.0.0.1:PORT".
 */
package com.obdalia.stubs.backend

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
import io.ktor.http.HttpStatusCode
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

/** Paths that act for a user: the app always has its token by the time it calls them. */
private fun needsUser(path: String) =
    path.startsWith("/api/groups") || path.startsWith("/api/whispers") || path.startsWith("/api/viewer") || path.startsWith("/ws/")

fun Application.backend(content: Content, store: Store) {
    val hub = Hub(store)
    val ai = AiStandIn(content, store)
    install(ContentNegotiation) { json(JSON) }
    install(WebSockets)
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            val path = call.request.path()
            if (needsUser(path)) {
                val token = call.request.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
                val user = synchronized(store) { store.userForToken(token) } ?: throw HttpError(401, "missing or unknown bearer token")
                call.attributes.put(USER, user)
                // The socket's group is checked before the upgrade, so a refusal is a plain HTTP answer.
                if (path.startsWith("/ws/groups/")) synchronized(store) { store.memberGroup(path.removePrefix("/ws/groups/").trimEnd('/'), user) }
            }
            proceed()
        } catch (e: HttpError) {
            call.respond(HttpStatusCode.fromValue(e.code), ErrorResp(e.message ?: ""))
            finish()
        } catch (e: Exception) {
            val bad = e is BadRequestException || e is SerializationException || e is IllegalArgumentException
            if (!bad) e.printStackTrace()
            call.respond(if (bad) HttpStatusCode.BadRequest else HttpStatusCode.InternalServerError, ErrorResp(e.message ?: e.javaClass.simpleName))
            finish()
        }
    }
    routing {
        contentRoutes(content)
        userRoutes(content, store, hub)
        aiRoutes(ai)
        groupSocket(store, hub)
    }
}

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    var port = 8080
    var data = "sample"
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args.getOrNull(++i)?.toIntOrNull() ?: usage()
            "--data" -> data = args.getOrNull(++i) ?: usage()
            else -> usage()
        }
        i++
    }
    val dir = File(data)
    if (!dir.isDirectory) { System.err.println("data folder not found: $data"); exitProcess(2) }
    val content = Content(dir)
    val store = Store()
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { backend(content, store) }
    server.start(wait = false)
    val actual = runBlocking { server.engine.resolvedConnectors().first().port }
    println("listening on http://127.0.0.1:$actual")
    System.out.flush()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(200, 1000) })
    Thread.currentThread().join()
}

private fun usage(): Nothing {
    System.err.println("usage: java -jar backend.jar [--port PORT] [--data DIR]")
    exitProcess(2)
}
