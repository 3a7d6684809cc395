/*
 * Keeps one shared record of the car unit's address, port, name and version. That record is filled
 * by manual entry, by the saved preference, or by UDP beacons read on a daemon thread, and HTTP
 * requests are sent to that address. start must run first, because it loads the preferences the
 * other calls read and write. get and post return only 2xx bodies, while pairing and control read
 * raw status codes so that a 401 can drop the stored token. Beacons and 2xx responses refresh
 * seenAt, which seen() treats as a six-second liveness window.
 */
package com.ralbelio.avmphone

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import kotlin.concurrent.thread
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/** 探索車機（它廣播 UDP 信標）+ 連到它的 HTTP。 */
object CarLink {
    const val BEACON_PORT = 8766

    @Volatile var ip: String? = null; private set
    @Volatile var port: Int = 8765; private set
    @Volatile var name: String = ""; private set
    @Volatile var ver: String = ""; private set

    @Volatile var seenAt = 0L; private set
    @Volatile private var listening = false
    private var prefs: SharedPreferences? = null
    private var lock: WifiManager.MulticastLock? = null

    /** 手動指定車機 IP。 */
    fun manual(ipText: String) {
        val v = ipText.trim()
        if (v.isNotEmpty()) {
            ip = v
            seenAt = System.currentTimeMillis()   // 當成「找到車機」
        }
        // A blank entry keeps the in-memory ip but still saves an empty "ip"; start ignores that
        // empty value later.
        prefs?.edit()?.putString("ip", v)?.apply()
    }

    fun start(ctx: Context) {
        prefs = ctx.getSharedPreferences("car", Context.MODE_PRIVATE)
        // The saved address is used only while no address is known yet.
        if (ip == null) prefs?.getString("ip", null)?.takeIf { it.isNotEmpty() }?.let { ip = it }   // 上次連過的車機優先
        // prefs is reloaded on every call, but only one listener thread is ever started while
        // listening stays true.
        if (listening) return
        listening = true
        try {   // 取得多播鎖以接收廣播
            // The lock is not reference-counted and is acquired once per listener start; any
            // failure is ignored and listening continues without it.
            lock = (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createMulticastLock("avm-beacon").apply { setReferenceCounted(false); acquire() }
        } catch (_: Throwable) {}
        thread(name = "beacon", isDaemon = true) {
            try {
                // The socket is created unbound so reuseAddress can be set before binding to the
                // beacon port.
                DatagramSocket(null).use { s ->
                    s.reuseAddress = true
                    s.broadcast = true
                    s.bind(InetSocketAddress(BEACON_PORT))
                    // A beacon longer than 1024 bytes is cut short, fails to parse as JSON and is
                    // dropped by the catch below.
                    val buf = ByteArray(1024)
                    while (listening) {
                        val p = DatagramPacket(buf, buf.size)
                        try {
                            s.receive(p)
                            val j = JSONObject(String(p.data, 0, p.length))
                            // Packets that are not JSON or lack svc "avm" change nothing.
                            if (j.optString("svc") == "avm") {
                                ip = p.address.hostAddress
                                port = j.optInt("port", 8765)
                                name = j.optString("name"); ver = j.optString("ver")
                                seenAt = System.currentTimeMillis()
                                prefs?.edit()?.putString("ip", ip)?.apply()   // 記住
                            }
                        } catch (_: Throwable) {}
                    }
                }
            } catch (_: Throwable) { listening = false }
        }
    }

    /**
     * For example, with seenAt at 10000 ms, a call at 15999 gives true and one at 16000 gives
     * false; the initial 0 gives false.
     */
    fun seen(): Boolean = System.currentTimeMillis() - seenAt < 6000

    /** GET 回內容字串；非 2xx 或失敗回 null。 */
    fun get(path: String): String? = req("GET", path, null)
    fun post(path: String, body: String): String? = req("POST", path, body)

    /**
     * Non-2xx codes such as 404, and connection failures, both collapse to null here.
     */
    private fun req(method: String, path: String, body: String?): String? =
        raw(method, path, body, null)?.takeIf { it.first in 200..299 }?.second

    // 回 (status, body)，連得上就給：控制 API 要區分 401（該重配對）跟一般錯誤
    // 帶 token 的只送到配對時的車機（信標誰都能發，不能讓它把 token 引走）
    private fun raw(method: String, path: String, body: String?, tok: String?): Pair<Int, String>? {
        // Token requests go to the address saved at pairing but still use the latest beaconed
        // port.
        val base = (if (tok != null) prefs?.getString("cip", null) else ip) ?: return null
        return try {
            val c = URL("http://$base:$port$path").openConnection() as HttpURLConnection
            c.connectTimeout = 1500; c.readTimeout = 3000; c.requestMethod = method
            if (tok != null) c.setRequestProperty("Authorization", "Bearer $tok")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            // A missing error stream yields an empty body rather than null.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code in 200..299) seenAt = System.currentTimeMillis()
            code to text
        } catch (_: Throwable) { null }
    }

    // ===== 遠端控制通道：手機當遙控器，走控制 API（中控台 2.1+）=====
    fun controlPaired() = !prefs?.getString("ctok", null).isNullOrEmpty()
    fun controlUnpair() { prefs?.edit()?.remove("ctok")?.apply() }

    /** 配對：車機上看 PIN。成功存 token，回 null；失敗回原因字串。 */
    fun controlPair(pin: String, name: String): String? {
        val r = raw("POST", "/pair", JSONObject().put("pin", pin.trim()).put("name", name).toString(), null)
            ?: return "連不上車機（手機要連著車機、中控台 2.1 以上）"
        // On success, the token is stored together with the address that was paired.
        return if (r.first in 200..299) { prefs?.edit()?.putString("ctok", JSONObject(r.second).getString("token"))?.putString("cip", ip)?.apply(); null }
               else runCatching { JSONObject(r.second).optString("err", "HTTP ${r.first}") }.getOrDefault("HTTP ${r.first}")
    }

    /** 送出控制：回 null=成功，否則原因字串。 */
    fun control(cmd: String, arg: String): String? {
        val tok = prefs?.getString("ctok", null) ?: return "還沒跟中控台配對車控（中控台 → 車控 → 配對手機）"
        val r = raw("POST", "/control", JSONObject().put("cmd", cmd).put("arg", arg).toString(), tok)
            ?: return "連不上車機"
        // A 401 clears the token, so controlPaired becomes false until pairing is done again.
        if (r.first == 401) { controlUnpair(); return "中控台已取消配對，請重新配對" }
        return if (r.first in 200..299) null
               else runCatching { JSONObject(r.second).optString("err", "HTTP ${r.first}") }.getOrDefault("HTTP ${r.first}")
    }
}
