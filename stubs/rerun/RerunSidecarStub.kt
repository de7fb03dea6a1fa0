// Stands in for the Rerun sidecar host program that RerunBridge streams its NDJSON lines to.
package stubs.rerun

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** `stubs.rerun.RerunSidecarStubKt [port] [outputDir]`: port 9876 and the temp folder unless given. */
fun main(args: Array<String>) {
    val outputDir = File(args.getOrNull(1) ?: System.getProperty("java.io.tmpdir"))
    val sidecar = RerunSidecarStub(args.getOrNull(0)?.toInt() ?: 9876, outputDir)
    println("Rerun sidecar stand-in on 127.0.0.1:${sidecar.port}, saving to ${outputDir.absolutePath}")
    sidecar.serve()
}

/**
 * Listens on 127.0.0.1:[port] (0 picks a free one, then [port] tells which), keeps every line it
 * receives and, on the save control line, writes them all to a file in [outputDir] and answers
 * on that connection with an ack holding the file's path, a file: URL for it and the line count.
 */
class RerunSidecarStub(port: Int, private val outputDir: File) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val lines = mutableListOf<String>()
    private var saves = 0

    val port: Int get() = server.localPort

    /** Serves on a background thread. */
    fun start(): RerunSidecarStub = apply { thread(isDaemon = true) { serve() } }

    /** Serves until [close]. */
    fun serve() {
        while (true) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                return
            }
            thread(isDaemon = true) { receive(socket) }
        }
    }

    override fun close() = server.close()

    private fun receive(socket: Socket) = socket.use {
        val reader = it.getInputStream().bufferedReader()
        val writer = it.getOutputStream().bufferedWriter()
        try {
            while (true) {
                val line = reader.readLine() ?: break
                when {
                    line.isBlank() -> continue
                    SAVE_NOW.matches(line) -> {
                        writer.write(save())
                        writer.flush()
                    }
                    else -> synchronized(lines) { lines += line }
                }
            }
        } catch (e: IOException) {
            // Connection dropped.
        }
    }

    private fun save(): String {
        val kept = synchronized(lines) { lines.toList() }
        return try {
            val file = synchronized(this) { File(outputDir, "rerun-${System.currentTimeMillis()}-${++saves}.ndjson") }
            outputDir.mkdirs()
            file.writeText(kept.joinToString("") { "$it\n" })
            "{\"t\":\"control_ack\",\"op\":\"save_now\",\"success\":true,\"path\":${quote(file.absolutePath)}," +
                "\"viewer_url\":${quote(file.toPath().toUri().toString())},\"events\":${kept.size}}\n"
        } catch (e: IOException) {
            "{\"t\":\"control_ack\",\"op\":\"save_now\",\"success\":false,\"reason\":${quote(e.toString())}}\n"
        }
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) {
            when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }

    private companion object {
        val SAVE_NOW = Regex("""\s*\{\s*"t"\s*:\s*"control"\s*,\s*"op"\s*:\s*"save_now"\s*}\s*""")
    }
}
