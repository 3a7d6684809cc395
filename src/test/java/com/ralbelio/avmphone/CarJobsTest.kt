/*
 * Checks the bridge's car-facing jobs against a CarStub and a GeoStub on free loopback ports.
 * Before each test, Geocode is pointed at the geo stub, a fresh Phone is built, and the test waits
 * until CarLink has heard the car's beacon with that port. Answers are read either straight from
 * bridge methods or through phone.req, which calls App.req and waits for the page callback. The
 * tests cover discovery, manual IP, scene images, search with road fallback, navigation, GPS
 * sharing, control pairing and unreachable services.
 */
package com.ralbelio.avmphone

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CarStub
import stubs.GeoStub
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class CarJobsTest {
    /**
     * Port 0 lets the OS choose a free port. JUnit builds a new instance for each test, so each
     * test gets its own stubs.
     */
    private val car = CarStub(0).start()
    private val geo = GeoStub(0).start()
    private lateinit var phone: Phone
    private val app get() = phone.bridge

    private fun carStatus() = JSONObject(app.status())

    @Before fun launch() {
        Geocode.base = geo.url
        phone = Phone()
        phone.until { CarLink.port == car.port && CarLink.seen() }
    }

    /**
     * The phone is closed first so its services stop before the stubs they talk to.
     */
    @After fun close() { phone.close(); car.stop(); geo.stop() }

    @Test fun beaconShowsTheCar() {
        val info = JSONObject(app.carInfo())
        // The beacon is sent from loopback, so its sender address becomes the car's ip.
        assertEquals("127.0.0.1", info.getString("ip"))
        assertEquals("Stub car", info.getString("name"))
        assertTrue(info.getBoolean("seen"))
    }

    @Test fun manualIpIsUsedAndRemembered() {
        // Surrounding spaces are trimmed before the address is used and saved in the "car"
        // preferences.
        app.setIp(" localhost ")
        assertEquals("localhost", JSONObject(app.carInfo()).getString("ip"))
        assertEquals("localhost", phone.activity.getSharedPreferences("car", Context.MODE_PRIVATE).getString("ip", null))
        // A status reply with a route key shows that requests now reach the stub through
        // "localhost".
        assertTrue(carStatus().has("route"))
    }

    @Test fun statusRouteAndSceneComeBack() {
        assertEquals(app.status(), phone.req("status"))
        // The stub's route starts as JSON null, so the reply text is "null".
        assertEquals("null", phone.req("route"))
        // The argument becomes the scene query; both flags make the stub add both images.
        val scene = JSONObject(phone.req("scene", "real=1&ground=1"))
        assertTrue(scene.getString("ground").startsWith("data:image/png;base64,"))
        assertTrue(scene.getString("bowl").startsWith("data:image/png;base64,"))
    }

    @Test fun searchNearThePhoneWithRoadFallback() {
        // Geocode's viewbox spans ±0.3° around this fix, and the geo stub ranks places by distance
        // from the box centre, which is the fix itself.
        phone.fix(25.0478, 121.5170)
        val hits = JSONArray(phone.req("search", "車站"))
        assertEquals("台北車站", hits.getJSONObject(0).getString("name"))
        assertTrue(hits.getJSONObject(0).getDouble("dist") < 50)
        assertTrue(hits.getJSONObject(1).getDouble("dist") > 50_000)
        // The first search finds nothing. Removing "999號" leaves "忠孝西路一段", which is searched again
        // with the road flag set, so the bridge marks the address.
        val road = JSONArray(app.search("忠孝西路一段999號")).getJSONObject(0)
        assertEquals("新光三越台北站前店", road.getString("name"))
        assertTrue(road.getString("addr").startsWith("（找不到門牌"))
        // No house number: no second search, no road flag.
        assertEquals("[]", app.search("不存在的地方"))
    }

    @Test fun navigationIsSentAndStopped() {
        assertTrue(app.navTo("台北101", 25.034, 121.5645))
        assertEquals("台北101", JSONObject(phone.req("route")).getString("name"))
        assertTrue(app.navStop())
        assertTrue(carStatus().isNull("route"))
    }

    @Test fun gpsIsSharedWithTheCar() {
        // The start request is only queued; pump creates the service and runs its start command.
        app.shareGps(true)
        phone.pump()
        assertTrue(GpsShareService.running)
        phone.fix(24.1372, 120.6869)
        // The fix travels through the service's worker thread, so the test polls instead of
        // checking once.
        phone.until { !carStatus().isNull("gps") }
        assertEquals(120.6869, carStatus().getJSONObject("gps").getDouble("lon"), 1e-9)
        phone.until { JSONObject(app.sharing()).getLong("age") >= 0 }
        assertTrue(JSONObject(app.sharing()).getBoolean("on"))
        app.shareGps(false)
        phone.pump()
        assertFalse(GpsShareService.running)
        // Turning sharing off also clears the remembered wish to share.
        assertFalse(app.wantShare())
    }

    @Test fun controlPairsByPinSendsCommandsAndUnpairsOn401() {
        assertEquals("還沒跟中控台配對車控（中控台 → 車控 → 配對手機）",
            JSONObject(phone.req("control", """{"cmd":"ac","arg":"on"}""")).getString("err"))
        // "000000x" never equals the stub's six-digit PIN, so the stub answers 403 and its error
        // text is passed through.
        assertEquals("PIN 不對", JSONObject(phone.req("carpair", "000000x")).getString("err"))
        // The spaces around the PIN must be trimmed by the app, because the stub compares the PIN
        // exactly.
        assertTrue(JSONObject(phone.req("carpair", " ${car.pin} ")).getBoolean("ok"))
        assertTrue(JSONObject(app.ctlInfo()).getBoolean("paired"))
        assertTrue(JSONObject(phone.req("control", """{"cmd":"ac","arg":"on"}""")).getBoolean("ok"))
        assertEquals("on", carStatus().getJSONObject("controls").getString("ac"))
        assertEquals("cmd required", JSONObject(phone.req("control", "{}")).getString("err"))
        // An argument that is not JSON gets an empty reply.
        assertEquals("", phone.req("control", "not json"))
        // A second head unit on the network announces itself: commands still go to the paired car.
        ServerSocket(car.port, 1, InetAddress.getByName("127.0.0.2")).use { second ->
            second.soTimeout = 100
            val b = JSONObject().put("svc", "avm").put("port", car.port).toString().toByteArray()
            DatagramSocket(InetSocketAddress("127.0.0.2", 0)).use { it.send(DatagramPacket(b, b.size, InetAddress.getLoopbackAddress(), 8766)) }
            // CarLink follows the most recent beacon's sender.
            phone.until { CarLink.ip == "127.0.0.2" }
            assertTrue(JSONObject(phone.req("control", """{"cmd":"ac","arg":"off"}""")).getBoolean("ok"))
            // accept times out after 100 ms, showing that the control request did not go to the
            // second unit.
            assertTrue(runCatching { second.accept() }.isFailure)
        }
        // The stub's beacon, sent every 2 s, moves CarLink back to 127.0.0.1.
        phone.until { CarLink.ip == "127.0.0.1" }
        assertEquals("off", carStatus().getJSONObject("controls").getString("ac"))
        // A car that no longer knows the token answers 401, and the phone forgets it.
        car.stop()
        // A new stub on the same port has an empty token set, so the saved token draws a 401.
        val other = CarStub(car.port).start()
        try {
            assertEquals("中控台已取消配對，請重新配對", JSONObject(phone.req("control", """{"cmd":"ac"}""")).getString("err"))
            assertFalse(JSONObject(app.ctlInfo()).getBoolean("paired"))
        } finally { other.stop() }
    }

    @Test fun unreachableServicesAnswerFailures() {
        // With both services down, each job reports failure as an empty string, false, or an error
        // text.
        car.stop(); geo.stop()
        assertEquals("", app.status())
        assertFalse(app.navStop())
        assertTrue(JSONObject(phone.req("carpair", "1")).getString("err").startsWith("連不上車機"))
        // The search error text begins with the exception's class name.
        assertTrue(JSONObject(app.search("台北車站")).getString("err").startsWith("ConnectException"))
        assertEquals("", phone.req("unknown"))
    }
}
