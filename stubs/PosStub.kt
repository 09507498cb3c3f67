/*
 * A stand-in for the venue's POS server: the server the app pairs with and talks to
 * (prefs.serverUrl). It is not the real one; it keeps the venue in memory, starts from
 * stubs/seed.json and answers every endpoint the app calls, pushing changes on GET /events.
 * Standalone: see stubs/README.md. Tests: PosStub().start(), then url, then stop().
 */
package ro.gallario.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class PosStub(private val port: Int = 0, seed: File = defaultSeed()) {
    val venue = Venue(JSONObject(seed.readText()))

    /** The server's clock (epoch ms); tests may move it, e.g. past a take-over's expiresAt. */
    var now: () -> Long
        get() = venue.now
        set(v) { venue.now = v }

    private lateinit var server: HttpServer
    private lateinit var ticker: ScheduledExecutorService
    private val streams = CopyOnWriteArrayList<OutputStream>()
    private val lock = Any()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private class Route(val method: String, val parts: List<String>, val run: (Req) -> JSONObject)

    private val routes = listOf(
        route("POST /pair", venue::pair),
        route("POST /pos/signin", venue::signIn),
        route("POST /pos/signout", venue::signOut),
        route("GET /pos/catalog", venue::catalog),
        route("GET /pos/products/{id}/notes", venue::notes),
        route("POST /pos/out", venue::out),
        route("GET /pos/tables", venue::tables),
        route("POST /pos/tables", venue::open),
        route("GET /pos/tables/{id}", venue::tableDetail),
        route("POST /pos/tables/{id}/requests", venue::ask),
        route("POST /pos/tables/{id}/cart", venue::cartAdd),
        route("POST /pos/tables/{id}/cart/{line}", venue::cartLine),
        route("POST /pos/tables/{id}/ready", venue::ready),
        route("POST /pos/tables/{id}/rounds", venue::rounds),
        route("GET /pos/tables/{id}/bill", venue::bill),
        route("POST /pos/tables/{id}/pay", venue::pay),
        route("POST /pos/requests/{id}/answer", venue::answerRequest),
        route("GET /pos/tickets", venue::liveTickets),
        route("GET /pos/tickets/past", venue::pastTickets),
        route("POST /pos/tickets/{id}/{what}", venue::ticketAction),
        route("POST /pos/calls/{id}/reply", venue::reply),
        route("POST /pos/approve", venue::approve),
        route("POST /pos/admin/x", venue::xReport),
        route("POST /pos/admin/z", venue::zReport),
        route("POST /pos/admin/z/photo", venue::zPhoto),
        route("GET /pos/admin/receipts", venue::receipts),
        route("POST /pos/admin/receipts/{id}/reprint", venue::reprint),
        route("POST /pos/admin/receipts/{id}/void", venue::voidReceipt),
        route("GET /pos/counts", venue::countsList),
        route("POST /pos/counts", venue::countStart),
        route("GET /pos/counts/{id}", venue::countGet),
        route("PUT /pos/counts/{id}", venue::countSave),
        route("GET /products/kitchen", venue::stockProducts),
        route("POST /commands", venue::command),
        route("POST /commands/confirm", venue::confirm),
        route("GET /requests/menu", venue::askMenu),
        route("POST /requests", venue::askKitchen),
        route("GET /requests/mine", venue::myRequests),
        route("GET /requests/open", venue::openRequests),
        route("POST /requests/{id}/done", venue::requestDone),
        route("GET /app/latest", venue::latest),
    )

    private fun route(spec: String, run: (Req) -> JSONObject): Route {
        val (method, path) = spec.split(" ")
        return Route(method, path.trim('/').split("/"), run)
    }

    fun start(): PosStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "pos-stub").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        ticker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "pos-stub-tick").apply { isDaemon = true } }
        // Every second: take-overs whose time ran out; every 15 s a comment line keeps streams alive.
        ticker.scheduleAtFixedRate({ synchronized(lock) { venue.sweep(); push() } }, 1, 1, TimeUnit.SECONDS)
        ticker.scheduleAtFixedRate({ write(": ping\n\n") }, 15, 15, TimeUnit.SECONDS)
        return this
    }

    fun stop() {
        ticker.shutdownNow()
        streams.forEach { runCatching { it.close() } }
        streams.clear()
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod
            val path = ex.requestURI.path
            if (method == "GET" && path == "/events") return events(ex)
            if (method == "GET" && path.startsWith("/app/") && path != "/app/latest") {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                if (!synchronized(lock) { venue.paired(token) }) return send(ex, 401, JSONObject().put("error", "This device is not paired. Pair it again."))
                val bytes = synchronized(lock) { venue.releaseFile(path.removePrefix("/app/")) }
                    ?: return send(ex, 404, JSONObject().put("error", "No such file"))
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
                return
            }
            val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val parts = path.trim('/').split("/")
            val hits = routes.filter { it.parts.size == parts.size && it.parts.indices.all { i -> it.parts[i].startsWith("{") || it.parts[i] == parts[i] } }
            // A literal segment wins over a parameter (/pos/tickets/past before /pos/tickets/{id}).
            val r = hits.filter { it.method == method }.maxByOrNull { rt -> rt.parts.count { !it.startsWith("{") } }
            if (r == null) {
                return if (hits.isEmpty()) send(ex, 404, JSONObject().put("error", "No such endpoint: $method $path"))
                else send(ex, 405, JSONObject().put("error", "$method is not allowed on $path"))
            }
            val params = r.parts.indices.filter { r.parts[it].startsWith("{") }.associate { r.parts[it].trim('{', '}') to parts[it] }
            val auth = ex.requestHeaders.getFirst("Authorization")
            val (status, json) = try {
                val body = if (text.isBlank()) JSONObject() else JSONObject(text)
                val req = Req(params, body, auth?.removePrefix("Bearer ")?.trim(), ex.requestHeaders.getFirst("X-Pos-Session"))
                synchronized(lock) {
                    try {
                        venue.sweep()
                        200 to r.run(req)
                    } finally { push() }
                }
            } catch (f: Fail) {
                f.status to JSONObject().put("error", f.message)
            } catch (e: JSONException) {
                400 to JSONObject().put("error", "Bad request: ${e.message}")
            }
            send(ex, status, json)
        } catch (e: Exception) {
            runCatching { send(ex, 500, JSONObject().put("error", "Server error: $e")) }
        }
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** GET /events: Server-Sent Events; the stream stays open and every change is written to it. */
    private fun events(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (!synchronized(lock) { venue.paired(token) }) return send(ex, 401, JSONObject().put("error", "This device is not paired. Pair it again."))
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.responseHeaders.add("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        out.write(": connected\n\n".toByteArray()); out.flush()
        streams += out
    }

    /** Sends the events the last change queued. Called under the lock, so events keep their order. */
    private fun push() {
        for ((type, data) in venue.drain()) write("event: $type\ndata: $data\n\n")
    }

    private fun write(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        for (s in streams) {
            try {
                synchronized(s) { s.write(bytes); s.flush() }
            } catch (e: IOException) {
                streams.remove(s)
                runCatching { s.close() }
            }
        }
    }

    companion object {
        /** stubs/seed.json, or the file named by the gallario.stub.seed property. */
        fun defaultSeed(): File {
            System.getProperty("gallario.stub.seed")?.let { return File(it) }
            return listOf(File("stubs/seed.json"), File("seed.json"), File("../stubs/seed.json")).firstOrNull { it.isFile }
                ?: File("stubs/seed.json")
        }
    }
}

/** Starts the stand-in on 127.0.0.1: port from args[0], or GALLARIO_STUB_PORT (property or env), else 8080. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
        ?: (System.getProperty("GALLARIO_STUB_PORT") ?: System.getenv("GALLARIO_STUB_PORT"))?.toIntOrNull()
        ?: 8080
    val stub = PosStub(port).start()
    println("Stand-in POS server on ${stub.url} (pairing code in stubs/seed.json)")
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop(); done.countDown() })
    done.await()
}
