// Stands in for the shop backend's native AR endpoints: session manifests by launch token, the GLB and PNG files they name, and quality samples.
package stubs.shop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

// Serves <token>.json from the folder as the session manifest for that token, and any other file
// under the folder by its path. Binds loopback; port 0 picks a free port.
class ShopStubServer(folder: File, port: Int = 0) {
    private val root = folder.canonicalFile
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    // POSTed quality samples, as their JSON bodies.
    val qualitySamples: MutableList<String> = CopyOnWriteArrayList()

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): ShopStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val token = exchange.requestHeaders.getFirst("X-AR-Launch-Token")
        println("${exchange.requestMethod} $path")
        when {
            path == "/api/ar/native-session" && exchange.requestMethod == "GET" ->
                manifestFor(token)?.let { send(exchange, 200, "application/json", it.readBytes()) }
                    ?: send(exchange, 404, "text/plain", "unknown token".toByteArray())
            path == "/api/ar/native-session/geo-quality" && exchange.requestMethod == "POST" -> {
                if (manifestFor(token) == null) {
                    send(exchange, 404, "text/plain", "unknown token".toByteArray())
                    return
                }
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                qualitySamples += body
                println("quality sample for $token: $body")
                send(exchange, 204, "text/plain", ByteArray(0))
            }
            else -> {
                val file = File(root, path).canonicalFile
                if (exchange.requestMethod == "GET" && file.isFile && file.path.startsWith(root.path + File.separator)) {
                    send(exchange, 200, contentType(file.name), file.readBytes())
                } else {
                    send(exchange, 404, "text/plain", "not found".toByteArray())
                }
            }
        }
    }

    private fun manifestFor(token: String?): File? =
        token?.takeIf { it.matches(Regex("[A-Za-z0-9_-]+")) }
            ?.let { File(root, "$it.json") }
            ?.takeIf { it.isFile }

    private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "glb" -> "model/gltf-binary"
        "png" -> "image/png"
        "json" -> "application/json"
        else -> "application/octet-stream"
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}

// Usage: ShopStubServerKt <port> <folder>; port 0 picks a free port, printed on start.
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: <port> <folder>" }
    val folder = File(args[1])
    val server = ShopStubServer(folder, args[0].toInt()).start()
    println("shop stand-in on http://127.0.0.1:${server.port} serving ${folder.canonicalPath}")
}
