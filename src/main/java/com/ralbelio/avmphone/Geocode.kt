package com.ralbelio.avmphone

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/** 目的地搜尋：問 Nominatim 式的地理編碼服務。網路請求阻塞，呼叫端丟背景執行緒。 */
object Geocode {
    class Place(val name: String, val addr: String, val lat: Double, val lon: Double)

    /** 地理編碼服務的網址；測試跟模擬時指向本機。 */
    @Volatile var base = "https://nominatim.openstreetmap.org"

    private val houseNo = Regex("[0-9０-９]+(之[0-9０-９]+)?號.*$")

    /**
     * Places for q, nearest to (lat, lon) first when a fix is given. The flag is true when q has
     * a house number that was not found and the places are for the road without it.
     */
    fun search(q: String, lat: Double?, lon: Double?): Pair<List<Place>, Boolean> {
        val hits = find(q, lat, lon)
        val road = q.replace(houseNo, "").trim()
        if (hits.isNotEmpty() || road == q.trim() || road.isEmpty()) return hits to false
        return find(road, lat, lon) to true
    }

    private fun find(q: String, lat: Double?, lon: Double?): List<Place> {
        var url = "$base/search?format=json&limit=10&q=" + URLEncoder.encode(q, "UTF-8")
        // viewbox 只是偏好，不限定範圍：附近的排前面
        if (lat != null && lon != null) url += "&viewbox=${lon - 0.3},${lat + 0.3},${lon + 0.3},${lat - 0.3}"
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 8000
        c.setRequestProperty("User-Agent", "avmphone")
        c.setRequestProperty("Accept-Language", "zh-TW")
        if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
        val a = JSONArray(c.inputStream.bufferedReader().use { it.readText() })
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            val addr = it.optString("display_name")
            Place(it.optString("name").ifEmpty { addr.substringBefore(",") }, addr,
                it.getString("lat").toDouble(), it.getString("lon").toDouble())
        }
    }
}
