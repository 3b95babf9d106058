/*
  Stand-in for the cart-sharing API, which can't be reached here: a small HTTP server on a free
  local port. POST make/saveWithMetadata stores the posted cart under a new 5-character id and
  answers {"cartid": id}; GET get/{id} answers the stored items and vendor, or an error text.
  Tests and the start point the app's "cartApiUrl" property at url.
 */
package cartapi

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class CartApiServer {
    private val carts = ConcurrentHashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/make/saveWithMetadata") { exchange ->
            val body = exchange.requestBody.reader().use { JsonParser.parseReader(it).asJsonObject }
            val chars = ('A'..'Z') + ('0'..'9')
            var id: String
            do {
                id = (1..5).map { chars.random() }.joinToString("")
            } while (carts.putIfAbsent(id, body) != null)
            reply(exchange, JsonObject().apply { addProperty("cartid", id) })
        }
        server.createContext("/get/") { exchange ->
            val cart = carts[exchange.requestURI.path.removePrefix("/get/")]
            reply(exchange, JsonObject().apply {
                add("items", cart?.get("cart"))
                add("store", cart?.get("vendor"))
                addProperty("error", if (cart == null) "No cart is stored under that id" else null)
            })
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
