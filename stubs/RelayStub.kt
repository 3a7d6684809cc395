/*
 * Stand-in for the remote AI relay server (a server that commands other machines, not rebuilt
 * here). HTTPS on localhost with a self-signed certificate for localhost, written to a trust
 * store that the phone side installs: POST /api/device-pair trades the printed code for a device
 * token, and GET /device is the WebSocket that sends tool calls to the phone. Start: see README.
 */
package stubs

import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class RelayStub(val code: String = "%06d".format(Random.nextInt(1_000_000))) {
    private val server = MockWebServer()
    @Volatile private var token: String? = null
    @Volatile private var socket: WebSocket? = null
    private var lastId = 0
    /** Every message the phone sent: hellos and replies to calls. */
    val received = LinkedBlockingQueue<JSONObject>()
    val url get() = "https://localhost:${server.port}"

    private val device = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { received.put(JSONObject(text)) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    fun start(port: Int = 0, trust: File = File("target/relay-trust.p12")): RelayStub {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/device-pair" -> {
                    val j = JSONObject(request.body.readUtf8())
                    if (j.optString("code") != code)
                        MockResponse().setResponseCode(403).setBody(JSONObject().put("error", "配對碼不對").toString())
                    else MockResponse().setBody(JSONObject().put("device_token", UUID.randomUUID().toString().also { token = it })
                        .put("device_name", j.optString("device_name")).put("user", "stub-user").toString())
                }
                "/device" ->
                    if (token != null && request.getHeader("Authorization") == "Bearer $token") MockResponse().withWebSocketUpgrade(device)
                    else MockResponse().setResponseCode(401)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(port)
        trust.parentFile?.mkdirs()
        trust.outputStream().use {
            KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("relay", cert.certificate) }
                .store(it, "changeit".toCharArray())
        }
        return this
    }

    /** Sends a tool call to the connected phone; returns its id. */
    fun call(method: String, params: JSONObject): Int {
        val id = ++lastId
        socket!!.send(JSONObject().put("id", id).put("method", method).put("params", params).toString())
        return id
    }

    /** Closes the phone's socket with 4001 and forgets its token. */
    fun revoke() { token = null; socket?.close(4001, "revoked") }

    fun stop() = server.shutdown()

    // One certificate a process, so that a phone that trusts it once keeps trusting it.
    private companion object { val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build() }
}
