/*
 * Covers the relay path. A RelayStub stands in for the remote server; the phone pairs with it by
 * code, RelayService connects, and tool calls sent from the relay are answered by the phone
 * through the car and geo stubs. relay.received collects every message the phone sends, and call()
 * picks out a reply by its request id.
 */
package com.ralbelio.avmphone

import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import stubs.CarStub
import stubs.GeoStub
import stubs.Phone
import stubs.RelayStub

@RunWith(RobolectricTestRunner::class)
class RelayJobsTest {
    private val car = CarStub(0).start()
    private val geo = GeoStub(0).start()
    // The phone trusts the stand-in's certificate as one installed on it.
    private val relay = RelayStub().start().also {
        // Points the JVM's default TLS trust store at the stub's certificate file before any https
        // connection in the test is made.
        System.setProperty("javax.net.ssl.trustStore", "target/relay-trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }
    private lateinit var phone: Phone
    private val app get() = phone.bridge
    private fun info() = JSONObject(app.relayInfo())

    private fun pair(server: String, code: String) =
        JSONObject(phone.req("pair", JSONObject().put("server", server).put("code", code).put("name", "Pixel").toString()))

    /** Sends a tool call from the relay and waits for the phone's answer. */
    private fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        val id = relay.call(method, params)
        // Messages arrive on other threads, so the test pumps until one with the call's id shows
        // up.
        phone.until { relay.received.any { it.optInt("id") == id } }
        return relay.received.first { it.optInt("id") == id }
    }

    @Before fun launch() {
        Geocode.base = geo.url
        phone = Phone()
        phone.until { CarLink.port == car.port && CarLink.seen() }
    }

    @After fun close() { phone.close(); car.stop(); geo.stop(); relay.stop() }

    private fun connect() {
        // Paired with a trailing slash; the stored server read back in the next test has none, so
        // the app strips it.
        assertTrue(pair(relay.url + "/", relay.code).getBoolean("ok"))
        phone.until { RelayService.state == "已連線" }
    }

    @Test fun pairingByCodeStartsTheRelay() {
        // Before any pairing, the info shows the default server.
        assertEquals(RelayService.DEFAULT_SERVER, info().getString("server"))
        assertEquals("配對碼不對", pair(relay.url, "wrong").getString("err"))
        // A non-https server is refused with this message.
        assertEquals("伺服器要用 https://", pair("http://localhost:1", relay.code).getString("err"))
        connect()
        val i = info()
        assertEquals(relay.url, i.getString("server"))
        assertEquals("stub-user", i.getString("user"))
        assertTrue(i.getBoolean("paired") && i.getBoolean("on") && i.getBoolean("running"))
        // Once connected, the phone sends a hello that includes the car's name taken from its
        // beacon.
        phone.until { relay.received.any { it.optString("type") == "hello" } }
        val hello = relay.received.first { it.optString("type") == "hello" }.getJSONObject("info")
        assertEquals("1.0", hello.getString("app"))
        assertEquals("Stub car", hello.getString("carName"))
    }

    @Test fun relaySwitchAndUnpair() {
        connect()
        // Switching the relay off queues a service stop; pump carries it out.
        app.relaySet(false)
        phone.pump()
        assertFalse(info().getBoolean("running"))
        app.relaySet(true)
        phone.until { RelayService.state == "已連線" }
        // After unpairing, turning the relay on again starts nothing.
        app.relayUnpair()
        phone.pump()
        val i = info()
        assertFalse(i.getBoolean("paired") || i.getBoolean("on") || i.getBoolean("running"))
        app.relaySet(true)
        phone.pump()
        assertFalse(RelayService.running)
    }

    @Test fun toolCallsReachTheCar() {
        connect()
        // Gives a fix so that status and location have a position to report.
        phone.fix(25.0478, 121.5170)
        assertTrue(call("status").getJSONObject("result").has("gps"))
        val cam = call("camera", JSONObject().put("view", "both")).getJSONObject("result")
        assertTrue(cam.getString("ground").startsWith("data:image") && cam.getString("bowl").startsWith("data:image"))
        val hits = call("search", JSONObject().put("query", "車站")).getJSONArray("result")
        assertEquals("台北車站", hits.getJSONObject(0).getString("name"))
        assertEquals(25.0478, call("location").getJSONObject("result").getDouble("lat"), 1e-9)
        call("nav_to", JSONObject().put("name", "台北101").put("lat", 25.034).put("lon", 121.5645))
        assertEquals("台北101", JSONObject(app.status()).getJSONObject("route").getString("name"))
        assertTrue(call("nav_stop").getJSONObject("result").getBoolean("ok"))
        // Unknown methods and missing parameters come back as an error field instead of a result.
        assertEquals("unknown method fly", call("fly").getString("error"))
        assertEquals("null", call("route").get("result").toString())
        assertEquals("query required", call("search").getString("error"))
        // The failed search was the last call, so lastCall names a method even when its call
        // fails.
        assertEquals("search", RelayService.lastCall)
    }

    @Test fun aiControlNeedsConsent() {
        connect()
        // The phone is paired with the car first, so only the missing consent can block the
        // control call.
        assertTrue(JSONObject(phone.req("carpair", car.pin)).getBoolean("ok"))
        val ac = JSONObject().put("cmd", "ac").put("arg", "on")
        assertEquals("手機 App 沒有開「允許 AI 遠端控制」", call("control", ac).getString("error"))
        assertFalse(JSONObject(app.ctlInfo()).getBoolean("aiAllowed"))
        app.setAiControl(true)
        assertTrue(JSONObject(app.ctlInfo()).getBoolean("aiAllowed"))
        assertTrue(call("control", ac).getJSONObject("result").getBoolean("ok"))
        assertEquals("on", JSONObject(app.status()).getJSONObject("controls").getString("ac"))
    }

    @Test fun revokeStopsReconnecting() {
        connect()
        relay.revoke()
        phone.until { RelayService.state == "已被撤銷，請重新配對" }
        // Moves the Robolectric clock ahead so that any delayed reconnect would be due, and gives
        // background threads half a second; the state must stay revoked.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        phone.pump()
        Thread.sleep(500)
        assertEquals("已被撤銷，請重新配對", info().getString("state"))
    }
}
