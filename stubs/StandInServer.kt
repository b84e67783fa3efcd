/*
 * Stand-in for the player's server, which can't be had here (it commands other machines, so it is
 * not rebuilt). It serves the REST API (`<name>.php` under /applay/apiv2/), the media files and the
 * WebSocket on localhost, from a media folder and the activation codes given at its start, prints
 * what the app sends, and sends the app the commands and pushes given to it (one JSON line each).
 * It is not part of the app.
 *
 *   StandInServer --port 8080 --media DIR --code CODE=STATION_ID [--code …] [--commands FILE]
 *                 [--update VERSION_CODE=APK_FILE]
 *
 * Without --commands, the lines typed on standard input are sent over the WebSocket.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

class StandInServer(
    private val mediaDir: File,
    private val codes: Map<String, String>,
    /** The app update offered: (version code, APK file); none while null. */
    var update: Pair<Int, File>? = null,
) {
    private val server = MockWebServer()
    private val gson = Gson()
    private val tokens = HashMap<String, String>() // token -> station id
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val queued = CopyOnWriteArrayList<String>()

    /** Stations answered as disabled (station_enabled false, manifest 403 station_disabled). */
    val disabled = CopyOnWriteArraySet<String>()

    /** Stations answered as paid; the stand-in answers unpaid, and only a test's own call adds one. */
    val paid = CopyOnWriteArraySet<String>()

    /** Every REST call the app made, as (endpoint name, body), in order. */
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    /** Every WebSocket message the app sent, in order. */
    val messages = CopyOnWriteArrayList<JsonObject>()

    val apiUrl: String get() = server.url("/applay/apiv2/").toString()
    val wsUrl: String get() = server.url("/ws").toString().replaceFirst("http", "ws")

    fun start(port: Int = 0): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(port)
        println("stand-in: API $apiUrl  WebSocket $wsUrl")
        return this
    }

    fun close() = server.shutdown()

    /** Sends one JSON text to every connected app; kept until one connects. */
    fun push(json: String) {
        if (sockets.isEmpty()) queued.add(json) else sockets.forEach { it.send(json) }
    }

    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(socketListener(request))
        if (path.startsWith("/media/")) return media(request, path.removePrefix("/media/"))
        // The app's network probes: its public address, and a file to time a download with.
        if (path == "/ip") return MockResponse().setBody(request.requestUrl!!.host.let { if (it == "localhost") "127.0.0.1" else it })
        // Sent at a network's pace: over loopback it would arrive too fast to time (under 10 ms).
        if (path == "/speed") return MockResponse().setBody(Buffer().write(ByteArray(256 * 1024)))
            .throttleBody(64 * 1024, 25, TimeUnit.MILLISECONDS)
        val name = path.substringAfterLast('/').removeSuffix(".php")
        val body = request.body.readUtf8()
        println("<- $name ${request.requestUrl!!.query ?: ""}$body")
        received.add(name to body)
        val req = if (body.startsWith("{")) JsonParser.parseString(body).asJsonObject else JsonObject()
        val token = req.get("token")?.asString
        val station = token?.let { tokens[it] }
        return when (name) {
            "login" -> {
                val code = req.get("activation_code")?.asString
                val id = codes[code]
                if (id == null) json(mapOf("message" to "Código de ativação inválido"))
                else {
                    val newToken = UUID.randomUUID().toString()
                    tokens[newToken] = id
                    json(mapOf("token" to newToken, "station_id" to id, "message" to "ok"))
                }
            }
            "update_apk" -> {
                val (code, apk) = update ?: (0 to null)
                json(mapOf("version_code" to code, "version_name" to "$code", "download_url" to apk?.let { mediaUrl(it) },
                    "sha256" to apk?.let { sha256(it) }, "size_bytes" to apk?.length()))
            }
            "report_error" -> json(mapOf("error" to false, "logged" to true))
            else -> if (station == null) json(mapOf("error_code" to "station_not_found"), 401) else when (name) {
                "manifest" -> if (station in disabled) json(mapOf("error_code" to "station_disabled"), 403)
                    else manifest(station, req.get("last_manifest")?.asString)
                "telemetry", "access" -> json(mapOf("message" to "ok", "station_id" to station, "station_enabled" to (station !in disabled),
                    "payment_status" to (station in paid), "server_time_ms" to System.currentTimeMillis()))
                "ping" -> json(mapOf("message" to "ok", "station_id" to station, "timestamp" to System.currentTimeMillis() / 1000,
                    "server_time_ms" to System.currentTimeMillis(), "data" to mapOf("formato" to "H", "auto_start_enabled" to 1)))
                "session" -> json(mapOf("status" to "success", "user" to mapOf("id" to station, "nome" to station, "formato" to "H")))
                "validate" -> json(mapOf("status" to "success", "data" to mapOf("id" to station, "nome" to station, "formato" to "H")))
                "health_check", "download_status" -> json(mapOf("success" to true))
                "sync_views" -> json(mapOf("status" to "success", "synced_count" to (req.getAsJsonArray("views")?.size() ?: 0)))
                "app_logs" -> json(mapOf("success" to true, "saved" to (req.getAsJsonArray("logs")?.size() ?: 0)))
                else -> json(mapOf("message" to "ok"))
            }
        }
    }

    private fun files() = mediaDir.listFiles { f -> f.isFile && !f.name.startsWith(".") }.orEmpty().sortedBy { it.name }

    private fun mediaUrl(file: File) = server.url("/media/" + file.name).toString()

    private fun sha256(file: File) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private fun manifest(station: String, lastManifest: String?): MockResponse {
        val files = files()
        val medias = files.mapIndexed { i, file ->
            val id = CRC32().apply { update(file.name.toByteArray()) }.value.toString()
            val layout = file.name.endsWith(".json") && file.readText().contains("\"layouts\"")
            mapOf("id" to id, "playlist_id" to "1", "station_id" to station, "url" to mediaUrl(file), "position" to i + 1,
                "duration" to 10, "module_id" to if (layout) 101 else null, "layout_json" to if (layout) file.readText() else null,
                "file_size" to file.length(), "checksum" to "sha256:" + sha256(file), "updated_at" to file.lastModified().toString())
        }
        val version = CRC32().apply { files.forEach { update("${it.name}:${it.length()}:${it.lastModified()};".toByteArray()) } }.value.toString(16)
        return json(mapOf("manifest_version" to version, "has_changes" to (version != lastManifest), "medias" to medias,
            "media_count" to medias.size, "server_time_ms" to System.currentTimeMillis(),
            "flags" to mapOf("telemetry_interval_s" to 60)))
    }

    /** Serves a listed file, from the offset of a "Range: bytes=N-" request when one is given. */
    private fun media(request: RecordedRequest, name: String): MockResponse {
        val file = File(mediaDir, name).takeIf { it.isFile && it.parentFile == mediaDir } ?: update?.second?.takeIf { it.name == name }
            ?: return MockResponse().setResponseCode(404)
        val bytes = file.readBytes()
        val from = request.getHeader("Range")?.removePrefix("bytes=")?.substringBefore("-")?.toIntOrNull()
        println("<- media $name ${request.getHeader("Range") ?: ""}")
        if (from == null || from == 0) return MockResponse().setBody(Buffer().write(bytes)).setHeader("Accept-Ranges", "bytes")
        if (from >= bytes.size) return MockResponse().setResponseCode(416)
        return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            .setBody(Buffer().write(bytes, from, bytes.size - from))
    }

    private fun socketListener(request: RecordedRequest) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            println("ws: connected ${request.requestUrl!!.queryParameter("station_id")}")
            sockets.add(webSocket)
            webSocket.send(gson.toJson(mapOf("type" to "hello", "station_id" to request.requestUrl!!.queryParameter("station_id"))))
            queued.toList().also { queued.clear() }.forEach { webSocket.send(it) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            messages.add(message)
            if (message.get("type")?.asString == "ping") {
                webSocket.send(gson.toJson(mapOf("type" to "pong", "ping_id" to message.get("ping_id")?.asString)))
            } else println("ws: $text")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).map { it[0] to it.getOrElse(1) { "" } }
            fun all(name: String) = options.filter { it.first == name }.map { it.second }
            val update = all("--update").firstOrNull()?.split("=", limit = 2)?.let { it[0].toInt() to File(it[1]) }
            val server = StandInServer(File(all("--media").firstOrNull() ?: "."),
                all("--code").associate { it.substringBefore("=") to it.substringAfter("=") }, update)
            server.start(all("--port").firstOrNull()?.toInt() ?: 8080)
            val commands = all("--commands").firstOrNull()?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
            commands.lineSequence().filter { it.isNotBlank() }.forEach { server.push(it.trim()) }
            Thread.currentThread().join()
        }
    }
}
