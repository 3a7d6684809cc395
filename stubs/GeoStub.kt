/*
 * Stand-in for the Nominatim-style geocoding web service that Geocode asks. GET /search answers
 * from stubs/places.json: every word of q must stand in a place's name or address; the places
 * nearest the viewbox's centre come first; at most `limit`. Start: see README.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class GeoStub(port: Int = 8767) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    private val places = JSONArray(File("stubs/places.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun start(): GeoStub {
        server.createContext("/search") { x ->
            val q = x.requestURI.rawQuery.orEmpty().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val words = q["q"].orEmpty().split(" ").filter { it.isNotBlank() }
            val box = q["viewbox"]?.split(",")?.map { it.toDouble() }
            val hits = places.filter { p -> words.all { it in p.getString("name") || it in p.getString("addr") } }
                .sortedBy { p ->
                    if (box == null) 0.0
                    else Math.hypot(p.getDouble("lon") - (box[0] + box[2]) / 2, p.getDouble("lat") - (box[1] + box[3]) / 2)
                }
                .take(q["limit"]?.toInt() ?: 10)
                .map { p ->
                    JSONObject().put("name", p.getString("name")).put("display_name", p.getString("addr"))
                        .put("lat", p.getDouble("lat").toString()).put("lon", p.getDouble("lon").toString())
                }
            val bytes = JSONArray(hits).toString().toByteArray()
            x.sendResponseHeaders(200, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)
}
