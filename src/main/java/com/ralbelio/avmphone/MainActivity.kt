/*
 * Loads a bundled HTML page into a full-screen WebView and exposes a JavaScript object, App, whose
 * methods read and change car, GPS-sharing, relay and AI-control state through CarLink,
 * GpsShareService, RelayService and Geocode. Quick getters return JSON text synchronously. req
 * runs slower work on a new thread and later calls window.__res(id, text) on the UI thread, so the
 * page matches each reply by the id it chose. Settings live in two SharedPreferences stores: "car"
 * for GPS sharing, and RelayService.prefs for the relay and the control-consent flags.
 */
package com.ralbelio.avmphone

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Collections
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the WebView UI page and bridges it to CarLink.
 * Async webview API calls run on a worker thread and reply via a request id.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    /**
     * Kinds of req calls still in flight, allowing one per kind at a time. The set is synchronized
     * because adds happen on the JavaScript bridge thread and removes happen on worker threads.
     */
    private val busy = Collections.synchronizedSet(HashSet<String>())

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before the WebView is built, so it runs ahead of any bridge call the page can
        // make.
        CarLink.start(this)

        web = WebView(this).apply {
            setBackgroundColor(0xFF07090C.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = true
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
            // The page reaches Bridge as window.App. Only methods marked @JavascriptInterface are
            // callable from script.
            addJavascriptInterface(Bridge(), "App")
            loadUrl("file:///android_asset/index.html")
        }
        setContentView(web)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        window.statusBarColor = 0xFF07090C.toInt()
        window.navigationBarColor = 0xFF07090C.toInt()

        // Ask for location and, on Android 13+, notifications.
        val needs = mutableListOf<String>()
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            needs += android.Manifest.permission.ACCESS_FINE_LOCATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            needs += android.Manifest.permission.POST_NOTIFICATIONS
        // Request code 1. The answer arrives in onRequestPermissionsResult, which ignores the
        // code.
        if (needs.isNotEmpty()) requestPermissions(needs.toTypedArray(), 1)

        // Restart the relay if the user left it on.
        if (RelayService.paired(this) && RelayService.prefs(this).getBoolean("on", false)) RelayService.start(this)
    }

    /**
     * A null result becomes an empty string, so the page gets "" both for a rejected or failed
     * request and for an empty answer. JSONObject.quote turns the text into a JavaScript string
     * literal, so quotes and newlines inside the JSON survive. The window.__res guard skips the
     * call if the page never defined it, and any throw from evaluateJavascript is swallowed.
     */
    private fun reply(id: Int, json: String?) {
        val payload = "window.__res && window.__res($id, ${JSONObject.quote(json ?: "")})"
        runOnUiThread { try { web.evaluateJavascript(payload, null) } catch (_: Throwable) {} }
    }

    override fun onRequestPermissionsResult(rc: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(rc, perms, res)
        // Lets the page re-check permission state after every request, including code 2 from
        // shareGps.
        web.evaluateJavascript("window.onPerm && window.onPerm()", null)
    }

    inner class Bridge {
        @JavascriptInterface
        fun carInfo(): String = JSONObject()
            .put("ip", CarLink.ip ?: JSONObject.NULL).put("seen", CarLink.seen())
            .put("name", CarLink.name).put("ver", CarLink.ver).toString()

        /** Synchronous car status. */
        @JavascriptInterface
        fun status(): String = CarLink.get("/status") ?: ""

        @JavascriptInterface
        fun req(id: Int, kind: String, arg: String) {
            // If a "route" request is still running, a second req("route") gets an immediate empty
            // reply and does no work. Requests of different kinds run in parallel.
            if (!busy.add(kind)) { reply(id, null); return }
            thread {
                val out: String? = try {
                    // Each branch yields JSON text or null. Any exception, such as malformed JSON
                    // in arg, also ends as null through the catch below.
                    when (kind) {
                        "status" -> CarLink.get("/status")
                        "route"  -> CarLink.get("/route")
                        "scene"  -> CarLink.get("/scene" + if (arg.isNotEmpty()) "?$arg" else "")
                        "carpair" -> {
                            // Build.MODEL is passed as this device's name. A null error gives
                            // {"ok":true}; an error string e gives {"err":e}.
                            val err = CarLink.controlPair(arg, Build.MODEL)
                            if (err == null) JSONObject().put("ok", true).toString()
                            else JSONObject().put("err", err).toString()
                        }
                        "control" -> {
                            // Missing cmd or arg fields become empty strings through optString
                            // rather than throwing.
                            val o = JSONObject(arg); val c = o.optString("cmd"); val a = o.optString("arg")
                            val err = CarLink.control(c, a)
                            if (err == null) JSONObject().put("ok", true).toString()
                            else JSONObject().put("err", err).toString()
                        }
                        "pair"   -> {
                            val o = JSONObject(arg)
                            val e = RelayService.pair(this@MainActivity, o.optString("server"), o.optString("code"), o.optString("name"))
                            // The relay starts right after a successful pairing, whatever the
                            // stored "on" flag says.
                            if (e == null) { RelayService.start(this@MainActivity); JSONObject().put("ok", true).toString() }
                            else JSONObject().put("err", e).toString()
                        }
                        "search" -> search(arg)
                        else -> null
                    }
                } catch (_: Throwable) { null }
                // Runs on every path because the catch wraps the whole when. It comes before the
                // reply so the page can resend the same kind as soon as it gets the answer.
                busy.remove(kind)
                reply(id, out)
            }
        }

        @JavascriptInterface
        fun navTo(name: String, lat: Double, lon: Double): Boolean =
            CarLink.post("/nav", JSONObject().put("name", name).put("lat", lat).put("lon", lon).toString()) != null

        @JavascriptInterface
        fun navStop(): Boolean = CarLink.post("/nav/stop", "{}") != null

        @JavascriptInterface
        fun setIp(ip: String) { CarLink.manual(ip) }

        /** Start/stop GPS sharing; asks for location permission first if missing. */
        @JavascriptInterface
        fun shareGps(on: Boolean) {
            if (on) {
                // Without permission, this asks for it with code 2 on the UI thread and returns
                // before saving the "share" flag. The flag keeps its old value until the page
                // calls again after onPerm.
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread { requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 2) }
                    return
                }
                GpsShareService.start(this@MainActivity)
            } else {
                GpsShareService.stop(this@MainActivity)
            }
            getSharedPreferences("car", MODE_PRIVATE).edit().putBoolean("share", on).apply()
        }

        /** {on, age(sec)} — share service liveness for the UI indicator. */
        @JavascriptInterface
        fun sharing(): String = JSONObject()
            .put("on", GpsShareService.running)
            .put("age", if (GpsShareService.lastSentAt == 0L) -1L
                        else (System.currentTimeMillis() - GpsShareService.lastSentAt) / 1000).toString()

        /** Place search biased near the user's last known location. */
        @JavascriptInterface
        fun search(q: String): String {
            // Stays null when no provider has a fix, which leaves the search unbiased and drops
            // "dist" from every result.
            var near: Location? = null
            try {
                val lm = getSystemService(LOCATION_SERVICE) as LocationManager
                // Takes the newest fix by timestamp across the three providers. A provider that
                // throws, for example because permission is denied, is skipped.
                near = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                    .mapNotNull { try { lm.getLastKnownLocation(it) } catch (_: Throwable) { null } }
                    .maxByOrNull { it.time }
            } catch (_: Throwable) {}
            return try {
                // When demoted is true, a fixed prefix is prepended to every address in the
                // result.
                val (pois, demoted) = Geocode.search(q, near?.latitude, near?.longitude)
                JSONArray().apply {
                    pois.forEach { p ->
                        put(JSONObject().put("name", p.name)
                            .put("addr", if (demoted) "（找不到門牌，先到這條路）${p.addr}" else p.addr)
                            .put("lat", p.lat).put("lon", p.lon).also { obj ->
                                if (near != null) {
                                    val res = FloatArray(1)
                                    // distanceBetween writes the metres into res[0], so "dist" is
                                    // in metres from the last known position.
                                    Location.distanceBetween(near.latitude, near.longitude, p.lat, p.lon, res)
                                    obj.put("dist", res[0])
                                }
                            })
                        }
                }.toString()
            } catch (t: Throwable) {
                // Failures return an object instead of an array, for example {"err":"IOException:
                // timeout"}, so the page must check the shape.
                JSONObject().put("err", "${t.javaClass.simpleName}: ${t.message ?: ""}").toString()
            }
        }

        // ---- relay ----

        /** {paired, on, running, state, server, name, user, lastCall, lastCallAgo} */
        @JavascriptInterface
        fun relayInfo(): String = JSONObject().put("paired", RelayService.paired(this@MainActivity))
                .put("on", RelayService.prefs(this@MainActivity).getBoolean("on", false))
                .put("running", RelayService.running).put("state", RelayService.state)
                .put("server", RelayService.prefs(this@MainActivity).getString("server", RelayService.DEFAULT_SERVER))
                .put("name", RelayService.prefs(this@MainActivity).getString("name", "E60"))
                .put("user", RelayService.prefs(this@MainActivity).getString("user", ""))
                .put("lastCall", RelayService.lastCall)
                .put("lastCallAgo", if (RelayService.lastCallAt == 0L) -1L
                                    else (System.currentTimeMillis() - RelayService.lastCallAt) / 1000)
                .toString()

        @JavascriptInterface
        fun relaySet(on: Boolean) {
            // Saved first, so onCreate restarts the relay on the next launch when it is paired.
            // Turning it on while unpaired stops the service instead.
            RelayService.prefs(this@MainActivity).edit().putBoolean("on", on).apply()
            if (on && RelayService.paired(this@MainActivity)) RelayService.start(this@MainActivity)
            else RelayService.stop(this@MainActivity)
        }

        @JavascriptInterface
        fun relayUnpair() { RelayService.unpair(this@MainActivity) }

        // ---- car control ----

        /** {paired, aiAllowed} — is an AI paired, and is the "allow AI control" consent given. */
        @JavascriptInterface
        fun ctlInfo(): String = JSONObject()
            .put("paired", CarLink.controlPaired())
            .put("aiAllowed", RelayService.prefs(this@MainActivity).getBoolean("allowControl", false))
            .toString()

        @JavascriptInterface
        fun ctlUnpair() { CarLink.controlUnpair() }

        /** The user-level consent for an external AI to control the car (off by default). */
        @JavascriptInterface
        fun setAiControl(on: Boolean) {
            // Only stored here. Within this class, ctlInfo is the only reader of the flag.
            RelayService.prefs(this@MainActivity).edit().putBoolean("allowControl", on).apply()
        }

        /**
         * Defaults to true when never set, unlike the relay "on" flag, which defaults to false.
         */
        @JavascriptInterface
        fun wantShare(): Boolean = getSharedPreferences("car", MODE_PRIVATE).getBoolean("share", true)
    }
}
