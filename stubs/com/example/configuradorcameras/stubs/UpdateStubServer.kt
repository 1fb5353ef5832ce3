// Stand-in for the app's update server: it serves the update manifest (GET manifest.json, with
// versionCode, versionName and a relative apkUrl) and the APK file it points to, with its length,
// and counts the downloads.
package com.example.configuradorcameras.stubs

import com.google.gson.JsonObject
import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger

class UpdateStubServer(
    private val versionCode: Long,
    private val versionName: String,
    private val apkBytes: ByteArray
) : Closeable {

    private val server = StubHttp.loopbackServer()
    private val apkPath = "files/configuradorcameras-$versionName.apk"

    val downloads = AtomicInteger(0)

    /** The address to give the app as update_manifest_url. */
    val manifestUrl: String get() = "http://127.0.0.1:${server.address.port}/manifest.json"

    init {
        server.createContext("/manifest.json") { exchange ->
            val manifest = JsonObject().apply {
                addProperty("versionCode", versionCode)
                addProperty("versionName", versionName)
                addProperty("apkUrl", apkPath)
            }
            StubHttp.respond(exchange, 200, manifest.toString())
        }
        server.createContext("/$apkPath") { exchange ->
            downloads.incrementAndGet()
            exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(200, apkBytes.size.toLong())
            // Written in blocks so the client sees the body arrive in parts.
            exchange.responseBody.use { output ->
                for (offset in apkBytes.indices step BLOCK_SIZE) {
                    output.write(apkBytes, offset, minOf(BLOCK_SIZE, apkBytes.size - offset))
                    output.flush()
                }
            }
        }
    }

    fun start(): UpdateStubServer {
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
    }

    private companion object {
        const val BLOCK_SIZE = 16 * 1024
    }
}
