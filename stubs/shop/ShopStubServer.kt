// Stands in for the shop backend's native AR endpoints: session manifests by launch token, the GLB and PNG files they name, quality samples, and native capture uploads.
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

    // Uploaded captures: the session, the location fields as sent, and the photo.
    class CaptureUpload(val session: String, val latitude: String, val longitude: String, val accuracyM: String, val photo: ByteArray)

    val captureUploads: MutableList<CaptureUpload> = CopyOnWriteArrayList()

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
        val upload = CAPTURE_UPLOAD.matchEntire(path)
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
            upload != null && exchange.requestMethod == "POST" -> takeCapture(exchange, upload.groupValues[1])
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

    private fun takeCapture(exchange: HttpExchange, session: String) {
        if (exchange.requestHeaders.getFirst("X-AR-Capture-Token") == null) {
            send(exchange, 401, "text/plain", "missing capture token".toByteArray())
            return
        }
        val parts = formParts(exchange)
        val (latitude, longitude, accuracy) = listOf("capture_latitude", "capture_longitude", "capture_accuracy_m")
            .map { parts[it]?.toString(Charsets.UTF_8) }
        val photo = parts["file"]
        if (latitude == null || longitude == null || accuracy == null || photo == null) {
            send(exchange, 400, "text/plain", "missing capture field".toByteArray())
            return
        }
        captureUploads += CaptureUpload(session, latitude, longitude, accuracy, photo)
        println("capture upload for $session: $latitude, $longitude, $accuracy m, photo ${photo.size} bytes")
        send(exchange, 201, "text/plain", ByteArray(0))
    }

    // The parts of a multipart/form-data body by name. ISO-8859-1 keeps each byte as one char.
    private fun formParts(exchange: HttpExchange): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return emptyMap()
        val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val name = Regex("; name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n", ""))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) }
        }.toMap()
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

    private companion object {
        val CAPTURE_UPLOAD = Regex("/ar-conversions/native-captures/([^/]+)/upload")
    }
}

// Usage: ShopStubServerKt <port> <folder>; port 0 picks a free port, printed on start.
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: <port> <folder>" }
    val folder = File(args[1])
    val server = ShopStubServer(folder, args[0].toInt()).start()
    println("shop stand-in on http://127.0.0.1:${server.port} serving ${folder.canonicalPath}")
}
