// Stands in for the IPTV panel server (player_api.php, xmltv.php) and the speed test's download file and upload sink.
package com.zallerio.blackuhdpro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Answers from stubs/panel/panel.json for the user "demo" with the password "secret", on 127.0.0.1 only. */
class PanelServer {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val data = JSONObject(File("stubs/panel/panel.json").readText())

    /** Starts on a free port and gives the address to save as the account's server. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/player_api.php") { handle(it) { q -> playerApi(q) } }
        http.createContext("/xmltv.php") { handle(it) { q -> if (loggedIn(q)) 200 to xmltv() else 401 to "" } }
        http.createContext("/speedtest/1M.bin") { download(it) }
        http.createContext("/speedtest/upload") { upload(it) }
        executor = Executors.newCachedThreadPool().also { http.executor = it }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange, answer: (Map<String, String>) -> Pair<Int, String>) {
        exchange.use {
            val (status, body) = answer(query(it.requestURI.rawQuery))
            val bytes = body.toByteArray()
            it.responseHeaders.add("Content-Type", if (it.requestURI.path.endsWith("xmltv.php")) "text/xml" else "application/json")
            it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) it.responseBody.write(bytes)
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun loggedIn(q: Map<String, String>) = q["username"] == "demo" && q["password"] == "secret"

    private fun playerApi(q: Map<String, String>): Pair<Int, String> {
        if (!loggedIn(q)) return 200 to JSONObject().put("user_info", JSONObject().put("auth", 0)).toString()
        val category = q["category_id"]
        val body: Any = when (q["action"]) {
            null -> JSONObject().put("user_info", JSONObject().put("username", "demo").put("password", "secret")
                .put("auth", 1).put("status", "Active").put("allowed_output_formats", JSONArray(listOf("ts", "m3u8"))))
            "get_live_categories" -> data.getJSONArray("live_categories")
            "get_vod_categories" -> data.getJSONArray("vod_categories")
            "get_series_categories" -> data.getJSONArray("series_categories")
            "get_live_streams" -> inCategory("live_streams", category)
            "get_vod_streams" -> inCategory("vod_streams", category)
            "get_series" -> JSONArray(inCategory("series", category).objects().map { s ->
                JSONObject().apply { for (key in listOf("series_id", "name", "cover", "category_id")) put(key, s.get(key)) }
            })
            "get_vod_info" -> vodInfo(q["vod_id"])
            "get_series_info" -> seriesInfo(q["series_id"])
            else -> JSONArray()
        }
        return 200 to body.toString()
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun inCategory(key: String, category: String?) =
        JSONArray(data.getJSONArray(key).objects().filter { category == null || it.getString("category_id") == category })

    private fun vodInfo(id: String?): JSONObject {
        val movie = data.getJSONArray("vod_streams").objects().firstOrNull { it.getString("stream_id") == id } ?: return JSONObject()
        val info = JSONObject(data.getJSONObject("vod_info").getJSONObject(id!!).toString()).put("name", movie.getString("name"))
        val movieData = JSONObject()
        for (key in listOf("stream_id", "name", "container_extension", "category_id")) movieData.put(key, movie.get(key))
        return JSONObject().put("info", info).put("movie_data", movieData)
    }

    private fun seriesInfo(id: String?): JSONObject {
        val series = data.getJSONArray("series").objects().firstOrNull { it.getString("series_id") == id } ?: return JSONObject()
        val info = JSONObject()
        for (key in listOf("name", "cover", "category_id", "director", "genre", "cast", "releasedate", "rating", "plot", "youtube_trailer")) {
            info.put(key, series.get(key))
        }
        return JSONObject().put("info", info).put("seasons", series.getJSONArray("seasons")).put("episodes", series.getJSONObject("episodes"))
    }

    /** The guide entries of panel.json are [start, stop, title, desc] with minutes counted from now. */
    private fun xmltv(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Guide times are rebuilt from the current whole minute on every request, so unlike a real
        // panel's fixed schedule the programmes always sit around now. For example, an entry [-30,
        // 30] runs from half an hour ago to half an hour ahead.
        val now = System.currentTimeMillis() / 60000 * 60000
        fun at(minutes: Int) = format.format(Date(now + minutes * 60000L))
        val guide = data.getJSONObject("guide")
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"panel stand-in\">\n")
        for (channel in guide.keys()) xml.append("<channel id=\"${escape(channel)}\"><display-name>${escape(channel)}</display-name></channel>\n")
        for (channel in guide.keys()) {
            val entries = guide.getJSONArray(channel)
            for (i in 0 until entries.length()) {
                val e = entries.getJSONArray(i)
                xml.append("<programme start=\"${at(e.getInt(0))}\" stop=\"${at(e.getInt(1))}\" channel=\"${escape(channel)}\">")
                    .append("<title>${escape(e.getString(2))}</title><desc>${escape(e.getString(3))}</desc></programme>\n")
            }
        }
        return xml.append("</tv>\n").toString()
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun download(exchange: HttpExchange) = exchange.use {
        it.responseHeaders.add("Content-Type", "application/octet-stream")
        it.sendResponseHeaders(200, 1_000_000)
        val chunk = ByteArray(10_000) { i -> (i % 251).toByte() }
        repeat(100) { _ -> it.responseBody.write(chunk) }
    }

    private fun upload(exchange: HttpExchange) = exchange.use {
        it.requestBody.readBytes()
        val body = "OK".toByteArray()
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }
}
