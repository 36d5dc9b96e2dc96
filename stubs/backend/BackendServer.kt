// Stand-in for the app's REST back end (the server behind AppRemoteSource and AppRemoteSourceWl), which cannot
// be had here. It answers only the calls the app makes, from the files in data/: it keeps the FCM tokens it is
// sent per phone number, serves the whitelist, and verifies deep-link tokens. See README.
package com.veltanix.android.jackalholiday.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class BackendServer(private val dataDir: File = File("stubs/backend/data")) {

    private val gson = Gson()
    private lateinit var server: HttpServer

    /** FCM tokens received, by the phone number they were sent with. */
    val fcmTokens = ConcurrentHashMap<String, MutableSet<String>>()

    /** Listens on the host and port of [baseUrl], the app's base_url_api. */
    fun start(baseUrl: String): BackendServer {
        val url = URI(baseUrl)
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        server.createContext("${url.path}api/fcm-token") { it.answer(if (it.requestMethod == "POST") fcmToken(it) else 405 to null) }
        server.createContext("${url.path}api/whitelist-url") { it.answer(whitelist()) }
        server.createContext("${url.path}api/verify-wa-token") { it.answer(verify(it.params()["token"])) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun fcmToken(exchange: HttpExchange): Pair<Int, Any?> {
        val form = parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val token = form["token"] ?: return 400 to mapOf("status" to "BAD_REQUEST")
        fcmTokens.getOrPut(form["no_telp"].orEmpty()) { ConcurrentHashMap.newKeySet() }.add(token)
        return 200 to mapOf("status" to "OK")
    }

    private fun whitelist(): Pair<Int, Any?> =
        200 to mapOf("status" to "OK", "data" to gson.fromJson(File(dataDir, "whitelist.json").readText(), List::class.java))

    private fun verify(token: String?): Pair<Int, Any?> {
        val accounts = gson.fromJson(File(dataDir, "accounts.json").readText(), JsonObject::class.java)
        val phone = token?.let { accounts.getAsJsonObject("tokens").get(it)?.asString }
            ?: return 401 to mapOf("status" to "INVALID_TOKEN")
        val user = accounts.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it.get("no_telp").asString == phone }
        return if (user != null) 200 to mapOf("status" to "OK", "result" to user)
        else 200 to mapOf("status" to "NOT_REGISTERED", "telp" to phone)
    }

    private fun HttpExchange.params() = parse(requestURI.rawQuery.orEmpty())

    private fun HttpExchange.answer(response: Pair<Int, Any?>) {
        val body = gson.toJson(response.second).toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(response.first, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    private fun parse(encoded: String): Map<String, String> =
        encoded.split('&').filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
