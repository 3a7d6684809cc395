/*
 * Stand-in for the car's head unit (a device, not rebuilt here). It sends its beacon to
 * 127.0.0.1:8766 every 2 s and serves the head unit's HTTP API on localhost; its state is only
 * what the phone sent it. Start: see README.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONObject

class CarStub(port: Int = 8765, val pin: String = "%06d".format(Random.nextInt(1_000_000))) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port get() = server.address.port
    private val tokens = mutableSetOf<String>()
    private var route: Any = JSONObject.NULL
    private var gps: Any = JSONObject.NULL
    private val controls = JSONObject()
    @Volatile private var on = true

    fun start(): CarStub {
        server.createContext("/") { x -> synchronized(this) { handle(x) } }
        server.start()
        thread(isDaemon = true, name = "car-beacon") {
            DatagramSocket().use { s ->
                while (on) {
                    val b = JSONObject().put("svc", "avm").put("port", port).put("name", "Stub car").put("ver", "2.1")
                        .toString().toByteArray()
                    s.send(DatagramPacket(b, b.size, InetAddress.getLoopbackAddress(), 8766))
                    Thread.sleep(2000)
                }
            }
        }
        return this
    }

    fun stop() { on = false; server.stop(0) }

    private fun handle(x: HttpExchange) {
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val ok = 200 to "{\"ok\":true}"
        val (code, out) = when ("${x.requestMethod} ${x.requestURI.path}") {
            "GET /status" -> 200 to JSONObject().put("route", route).put("gps", gps).put("controls", controls).toString()
            "GET /route" -> 200 to route.toString()
            "GET /scene" -> 200 to JSONObject().apply {
                val q = x.requestURI.query.orEmpty().split("&")
                if ("real=1" in q) put("bowl", png("bowl"))
                if ("ground=1" in q) put("ground", png("ground"))
            }.toString()
            "POST /nav" -> { route = JSONObject(body); ok }
            "POST /nav/stop" -> { route = JSONObject.NULL; ok }
            "POST /gps" -> { gps = JSONObject(body); ok }
            "POST /pair" ->
                if (JSONObject(body).optString("pin") != pin) 403 to JSONObject().put("err", "PIN 不對").toString()
                else 200 to JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it }).toString()
            "POST /control" -> {
                val j = JSONObject(body)
                when {
                    x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens ->
                        401 to JSONObject().put("err", "not paired").toString()
                    j.optString("cmd").isEmpty() -> 400 to JSONObject().put("err", "cmd required").toString()
                    else -> { controls.put(j.getString("cmd"), j.optString("arg")); ok }
                }
            }
            else -> 404 to JSONObject().put("err", "not found").toString()
        }
        val bytes = out.toByteArray()
        x.responseHeaders.set("Content-Type", "application/json")
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun png(name: String) =
        "data:image/png;base64," + Base64.getEncoder().encodeToString(File("stubs/$name.png").readBytes())
}
