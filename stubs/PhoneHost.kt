/*
 * Stand-in for the Android phone's part that Robolectric does not do. It runs MainActivity under
 * Robolectric with the project's manifest and assets, answers permission requests as a user
 * tapping Allow, starts and stops the services the app asks for, keeps the clock and main looper
 * in step with real time, gives GPS fixes, and calls the App bridge as the page's script would.
 * Start: see README.
 */
package stubs

import android.app.Service
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.ralbelio.avmphone.Geocode
import com.ralbelio.avmphone.MainActivity
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

class Phone {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    val bridge = shadowOf(web).getJavascriptInterface("App") as MainActivity.Bridge
    /** Every script the app has evaluated in the page, oldest first. */
    val scripts = mutableListOf<String>()
    var onScript: (String) -> Unit = {}
    private val services = HashMap<String, ServiceController<Service>>()
    private var answered: Any? = null
    private var clock = System.currentTimeMillis()
    private var lastId = 1000

    init { pump() }

    /** Does Android's part for what the app asked since the last call, with the clock moved to now. */
    fun pump() {
        val app = shadowOf(activity.application)
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { r ->
            answered = r
            app.grantPermissions(*r.requestedPermissions)
            activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
            seen()
        }
        val now = System.currentTimeMillis()
        ShadowSystemClock.advanceBy(Duration.ofMillis(now - clock)); clock = now
        val main = shadowOf(Looper.getMainLooper())
        // Services are started after the looper has run dry: starting one runs the looper itself.
        do {
            while (!main.isIdle) { main.runOneTask(); seen() }
            val start = app.nextStartedService
            @Suppress("UNCHECKED_CAST")
            if (start != null) services.getOrPut(start.component!!.className) {
                Robolectric.buildService(Class.forName(start.component!!.className) as Class<Service>, start).create()
            }.startCommand(0, 1)
            val stop = app.nextStoppedService
            if (stop != null) services.remove(stop.component!!.className)?.destroy()
            seen()
        } while (start != null || stop != null)
    }

    private fun seen() {
        val s = shadowOf(web).lastEvaluatedJavascript ?: return
        if (scripts.lastOrNull() !== s) { scripts += s; onScript(s) }
    }

    /** Pumps until cond holds, for at most the given seconds. */
    fun until(seconds: Int = 15, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20); pump()
        }
    }

    /** Calls App.req as the page's script does, pumps until its window.__res reply, and returns the reply's text. */
    fun req(kind: String, arg: String = ""): String {
        val head = "window.__res && window.__res(${++lastId}, "
        bridge.req(lastId, kind, arg)
        until { scripts.any { it.startsWith(head) } }
        return JSONTokener(scripts.last { it.startsWith(head) }.removePrefix(head).removeSuffix(")")).nextValue() as String
    }

    /** Gives the phone a GPS fix, as its location hardware would. */
    fun fix(lat: Double, lon: Double) {
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })
        pump()
    }

    /** Runs a typed line: `gps LAT LON`, or a bridge method and its arguments, the last taking the rest. */
    fun type(line: String): Any? {
        val name = line.substringBefore(' ')
        if (name == "gps") { val (lat, lon) = line.split(' ').drop(1).map { it.toDouble() }; fix(lat, lon); return null }
        val m = MainActivity.Bridge::class.java.methods
            .first { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
        val words = line.split(' ', limit = m.parameterCount + 1).drop(1)
        val args = m.parameterTypes.mapIndexed<Class<*>, Any> { i, t ->
            val w = words.getOrElse(i) { "" }
            when (t) { Int::class.java -> w.toInt(); Boolean::class.java -> w.toBoolean(); Double::class.java -> w.toDouble(); else -> w }
        }
        return m.invoke(bridge, *args.toTypedArray()).also { pump() }.takeIf { m.returnType != Void.TYPE }
    }

    /** Stops the services that still run, as Android does when the app's process ends. */
    fun close() = services.values.forEach { it.destroy() }
}

@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    @Test fun run() {
        Geocode.base = System.getProperty("geocode", Geocode.base)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put("quit") }
        val phone = Phone()
        phone.scripts.forEach { println("js: $it") }
        phone.onScript = { println("js: $it") }
        while (true) {
            phone.pump()
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == "quit") break
            if (line.isEmpty()) continue
            try { phone.type(line)?.let { println("-> $it") } } catch (t: Throwable) { println("! ${t.cause ?: t}") }
        }
        phone.close()
    }
}

/** Starts one stand-in: car [port] | geo [port] | relay [port] | phone. */
fun main(args: Array<String>) {
    val port = args.getOrNull(1)?.toInt()
    when (args.firstOrNull()) {
        "car" -> CarStub(port ?: 8765).start().let { println("car stub on 127.0.0.1:${it.port}, pairing PIN ${it.pin}") }
        "geo" -> println("geocoder stub on ${GeoStub(port ?: 8767).start().url}")
        "relay" -> {
            val relay = RelayStub().start(port ?: 8443)
            println("relay stub on ${relay.url}, pairing code ${relay.code}; trust store target/relay-trust.p12")
            thread(isDaemon = true) { while (true) println("< ${relay.received.take()}") }
            System.`in`.bufferedReader().forEachLine { line ->
                try {
                    if (line.trim() == "revoke") relay.revoke()
                    else if (line.isNotBlank()) relay.call(line.trim().substringBefore(' '),
                        JSONObject(line.trim().substringAfter(' ', "{}")))
                } catch (t: Throwable) { println("! $t") }
            }
            relay.stop()
        }
        "phone" -> JUnitCore.runClasses(PhoneHost::class.java).failures.forEach { println(it.trace) }
        else -> println("usage: car|geo|relay [port] | phone")
    }
}
