/*
 * Keeps a foreground service holding one WebSocket to a relay server, authenticated with the
 * bearer token that pair stores, and answers the server's JSON requests by forwarding them to the
 * car through CarLink or by using the phone's location and Geocode. onStartCommand posts the first
 * connect onto a dedicated handler thread, and the socket listener passes each request that has an
 * id to a small thread pool. There, handle runs call and sends back a reply with the same id and
 * either a result or an error. Closures and failures go through retry, which schedules connect
 * again on the handler. The UI reads status from the companion's volatile fields, and pairing data
 * lives in the "relay" shared preferences.
 */
package com.ralbelio.avmphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 遠端 AI 中繼。前景服務，跟 car-mcp 伺服器維持一條 WebSocket（/device，
 * Authorization: Bearer device token）。伺服器送來的工具呼叫（車況、導航、
 * 360、定位、遠端控制）在這裡轉給車機，結果再送回伺服器。
 */
class RelayService : Service() {
    /**
     * Pings every 25 seconds keep the socket alive, and a zero read timeout means no read timeout,
     * so a socket that sits idle waiting for requests is not dropped.
     */
    private val http = OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS).build()
    private var ws: WebSocket? = null
    private lateinit var handler: Handler

    /**
     * Three workers let a slow camera poll, which can block for about 8 seconds, run beside other
     * requests without stalling the socket's reader thread.
     */
    private val work = Executors.newFixedThreadPool(3)
    /**
     * Written by onDestroy and read on the handler and pool threads, hence volatile; once true,
     * connect and retry return at once.
     */
    @Volatile private var stopped = false
    /**
     * Reconnect delay in ms: reset to 2000 on open, doubled after each scheduled retry and capped
     * at 60000, giving 2, 4, 8, 16, 32, 60, 60 seconds.
     */
    private var backoff = 2000L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "遠端 AI 連線", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val note = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("遠端 AI 可以查看車況")
            .setContentText("透過 car-mcp 轉發：車況、360、導航（不能控制車子）")
            .setContentIntent(open).setOngoing(true).build()
        // Every start command must call startForeground because start uses startForegroundService;
        // from Q the data-sync service type is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(
            2, note,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(2, note)

        // The static running flag makes repeated start commands only refresh the notification, so
        // the handler thread and first connect are created once per service life.
        if (!running) {
            running = true; stopped = false
            CarLink.start(this)
            val t = HandlerThread("relay"); t.start()
            handler = Handler(t.looper)
            handler.post { connect() }
        }
        return START_STICKY
    }

    /**
     * Runs on the relay handler thread; with no stored token it only sets state and schedules
     * nothing.
     */
    private fun connect() {
        if (stopped) return
        val p = prefs(this)
        val token = p.getString("token", null)
        if (token.isNullOrEmpty()) { state = "還沒配對"; return }
        val server = p.getString("server", DEFAULT_SERVER)!!
        state = "連線中…"
        val req = Request.Builder()
            .url(server.replaceFirst("https://", "wss://") + "/device")
            .header("Authorization", "Bearer $token").build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Resetting backoff here means only a successful open shortens the next reconnect
                // delay.
                backoff = 2000; state = "已連線"
                hello(webSocket)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Unparsable text and messages without an id are dropped silently, because a reply
                // could not be matched to any request.
                val m = try { JSONObject(text) } catch (e: Throwable) { return }
                if (!m.has("id")) return
                work.execute { handle(webSocket, m) }
            }
            // Answering the server's close with a normal close completes the close handshake,
            // after which onClosed calls retry.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { retry(code, reason) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                retry(response?.code ?: 0, t.message ?: t.javaClass.simpleName)
            }
        })
    }

    /**
     * A failure with no HTTP response passes code 0. The state text shows the delay being
     * scheduled now, before it doubles: the first failure reads 2 seconds and leaves backoff at
     * 4000. Close code 4001 and HTTP 401 set their state and schedule nothing, so the service
     * stays idle until restarted; 4000 still retries.
     */
    private fun retry(code: Int, why: String) {
        if (stopped) return
        state = when (code) {
            4000 -> "同名裝置在別處登入"
            4001 -> "已被撤銷，請重新配對"
            401 -> "配對失效，請重新配對"
            else -> "斷線，${backoff / 1000} 秒後重連（$why）"
        }
        if (code == 4001 || code == 401) return
        handler.postDelayed({ connect() }, backoff)
        backoff = (backoff * 2).coerceAtMost(60000)
    }

    // 回報手機型號、App 版本與車機資訊，連線期間每 30 秒重送一次
    private fun hello(w: WebSocket) {
        val info = JSONObject()
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("app", try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Throwable) { "" })
            .put("carIp", if (CarLink.seen()) CarLink.ip else JSONObject.NULL)
            .put("carName", CarLink.name)
        w.send(JSONObject().put("type", "hello").put("info", info).toString())
        // The repeat fires only while this socket is still the current ws and the state still
        // reads connected, so the chain for an old socket ends after a reconnect or disconnect.
        handler.postDelayed({ if (ws === w && state == "已連線") hello(w) }, 30_000)
    }

    private fun handle(w: WebSocket, m: JSONObject) {
        // The id is sent back as received, number or string, so the server can match the reply; a
        // missing method falls through to the unknown-method error.
        val id = m.get("id")
        val method = m.optString("method")
        val params = m.optJSONObject("params") ?: JSONObject()
        lastCallAt = System.currentTimeMillis(); lastCall = method
        val out = JSONObject().put("id", id)
        // Any exception from call, including JSON errors from missing params, becomes an error
        // string in the reply instead of escaping the pool thread.
        try { out.put("result", call(method, params)) }
        catch (e: Throwable) { out.put("error", e.message ?: e.javaClass.simpleName) }
        w.send(out.toString())
    }

    // 向車機要 JSON（物件、陣列或 null），車機沒回應就丟出錯誤
    private fun carJson(path: String): Any = CarLink.get(path)?.let {
        // A body of "null" maps to JSONObject.NULL, a leading "[" to an array, and anything else
        // is parsed as an object, so non-JSON text throws and handle reports it.
        if (it.trim() == "null") JSONObject.NULL
        else if (it.trimStart().startsWith("[")) JSONArray(it)
        else JSONObject(it)
    } ?: throw IllegalStateException("車機沒有回應（手機要連著車機的熱點、中控台 2.0 以上要開著）")

    // 手機各定位來源中最新的一筆
    private fun lastLoc(): Location? = try {
        val lm = getSystemService(Context.LOCATION_SERVICE)
            as LocationManager
        // Each provider is asked separately so that one failing does not hide the others; the fix
        // with the newest time wins, and null results when none has a fix.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (e: Throwable) { null } }
            .maxByOrNull { it.time }
    } catch (e: Throwable) { null }

    private fun call(method: String, p: JSONObject): Any = when (method) {
        "status" -> carJson("/status")
        "route" -> carJson("/route")
        "scene" -> carJson("/scene")
        // 重複向車機要 360 影像，直到要的圖都到了或超過 8 秒
        "camera" -> {
            // "top" asks only "ground=1", "panorama" only "real=1", and "both" asks
            // "real=1&ground=1". Any other view also asks both, but it can never be done, so it
            // always polls until the timeout.
            val view = p.optString("view", "top")
            val need = listOfNotNull(
                if (view != "top") "real=1" else null,
                if (view != "panorama") "ground=1" else null)
                .joinToString("&")
            val before = SystemClock.elapsedRealtime()
            while (true) {
                // A response that is not an object counts as empty and the loop goes on; only
                // values starting with data:image count as images.
                val j = carJson("/scene?$need") as? JSONObject ?: JSONObject()
                val g = j.optString("ground").takeIf { it.startsWith("data:image") }
                val b = j.optString("bowl").takeIf { it.startsWith("data:image") }
                val out = JSONObject()
                    .put("ground", g ?: JSONObject.NULL)
                    .put("bowl", b ?: JSONObject.NULL)
                val done = when (view) {
                    "top" -> g != null; "panorama" -> b != null
                    "both" -> g != null && b != null
                    else -> false
                }
                // After 8 seconds whatever arrived is returned, with missing images as null; at
                // 700 ms between tries that is roughly a dozen requests.
                if (done || SystemClock.elapsedRealtime() > before + 8000) return out
                Thread.sleep(700)
            }
        }
        // 目的地搜尋：有手機定位就以它求近，並附上直線距離
        "search" -> {
            val q = p.optString("query").trim().ifEmpty { throw IllegalArgumentException("query required") }
            val loc = lastLoc()
            // When Geocode reports the flag, every hit's addr gets the same prefix.
            val (hits, demoted) = Geocode.search(q, loc?.latitude, loc?.longitude)
            val arr = JSONArray()
            for (h in hits) {
                val o = JSONObject().put("name", h.name)
                    .put("addr", (if (demoted) "（找不到門牌，這條路）" else "") + h.addr)
                    .put("lat", h.lat).put("lon", h.lon)
                if (loc != null) {
                    val d = FloatArray(1)
                    Location.distanceBetween(
                        loc.latitude, loc.longitude, h.lat, h.lon, d)
                    // Straight-line distance in meters from Location.distanceBetween; hits get no
                    // dist when there is no phone fix.
                    o.put("dist", d[0])
                }
                arr.put(o)
            }
            // 依距離排序，沒有距離的排最後
            JSONArray((0 until arr.length()).map { arr.getJSONObject(it) }
                .sortedBy { it.optDouble("dist", 1e12) })
        }
        "location" -> {
            val loc = lastLoc()
                ?: throw IllegalStateException("手機沒有定位（要允許「位置」權限）")
            // age is seconds since the fix, so a fix 2500 ms old gives 2.5; acc is the accuracy in
            // meters.
            JSONObject().put("lat", loc.latitude).put("lon", loc.longitude)
                .put("acc", loc.accuracy).put("age", (System.currentTimeMillis() - loc.time) / 1000.0)
                .put("spd", if (loc.hasSpeed()) loc.speed.toDouble() else JSONObject.NULL)  // m/s
                .put("hdg", if (loc.hasBearing()) loc.bearing.toDouble() else JSONObject.NULL)
        }
        "nav_to" -> {
            // getDouble throws when lat or lon is missing, which handle reports as an error; name
            // falls back to a default.
            val body = JSONObject().put("name", p.optString("name", "目的地"))
                .put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon"))
            CarLink.post("/nav", body.toString()) ?: throw IllegalStateException("送不到車機")
            JSONObject().put("ok", true)
        }
        "nav_stop" -> {
            CarLink.post("/nav/stop", "{}") ?: throw IllegalStateException("送不到車機")
            JSONObject().put("ok", true)
        }
        "control" -> {
            // The allowControl preference is read on each call and defaults to false, so control
            // is refused until the phone turns it on.
            if (!prefs(this).getBoolean("allowControl", false))
                throw IllegalStateException("手機 App 沒有開「允許 AI 遠端控制」")
            val cmd = p.optString("cmd"); val arg = p.optString("arg")
            // A non-null result from CarLink.control is used as the error message; null means
            // success.
            CarLink.control(cmd, arg)?.let { throw IllegalStateException(it) }
            JSONObject().put("ok", true)
        }
        else -> throw IllegalArgumentException("unknown method $method")
    }

    /**
     * stopped is set first so close callbacks fired by the shutdown do not schedule a reconnect;
     * quitSafely ends the handler thread, dropping pending hello and connect posts; shutdownNow
     * interrupts requests in flight, such as a camera poll asleep between tries.
     */
    override fun onDestroy() {
        stopped = true; running = false; state = "已關閉"
        try { ws?.close(1000, "bye") } catch (e: Throwable) {}
        try { handler.looper.quitSafely() } catch (e: Throwable) {}
        work.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val DEFAULT_SERVER = "https://car-mcp.example"
        private const val CHANNEL_ID = "relay"
        /**
         * Written only by the service and read by the UI, hence volatile with private setters.
         */
        @Volatile var running = false
            private set
        @Volatile var state = "未啟動"
            private set
        @Volatile var lastCall = ""
            private set
        @Volatile var lastCallAt: Long = 0
            private set

        fun prefs(ctx: Context) = ctx.getSharedPreferences("relay", Context.MODE_PRIVATE)
        /**
         * Counts as paired whenever any token is stored; it does not check that the server still
         * accepts it.
         */
        fun paired(ctx: Context) = !prefs(ctx).getString("token", null).isNullOrEmpty()

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, RelayService::class.java))
        }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, RelayService::class.java)) }

        /** 用配對碼換 token。網路請求阻塞，呼叫端丟背景執行緒 */
        fun pair(ctx: Context, server: String, code: String, name: String): String? {
            val url = server.trim().trimEnd('/').ifEmpty { DEFAULT_SERVER }
            if (!url.startsWith("https://")) return "伺服器要用 https://"
            return try {
                val c = (URL("$url/api/device-pair").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 10000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                c.outputStream.use {
                    it.write(JSONObject().put("code", code.trim())
                        .put("device_name", name.trim().ifEmpty { "E60" })
                        .toString().toByteArray())
                }
                // A non-2xx reply reads errorStream and returns the server's "error" field, or
                // "HTTP" and the code if the body is not JSON.
                val ok = c.responseCode in 200..299
                val body = (if (ok) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                if (!ok) return try { JSONObject(body).optString("error", "HTTP ${c.responseCode}") }
                    catch (e: Throwable) { "HTTP ${c.responseCode}" }
                // A missing device_token throws and is caught below, so it comes back as a
                // cannot-connect message; null is returned only after the prefs are saved.
                val j = JSONObject(body)
                prefs(ctx).edit()
                    .putString("server", url)
                    .putString("token", j.getString("device_token"))
                    .putString("name", j.optString("device_name", name))
                    .putString("user", j.optString("user"))
                    .putBoolean("on", true)
                    .apply()
                null
            } catch (e: Throwable) { "連不上伺服器：${e.message ?: e.javaClass.simpleName}" }
        }

        /** 解除配對：停掉服務並清掉本機 token */
        fun unpair(ctx: Context) {
            stop(ctx)
            // The token is removed after the service is asked to stop, and "on" is cleared with
            // it.
            prefs(ctx).edit().remove("token").putBoolean("on", false).apply()
        }
    }
}
