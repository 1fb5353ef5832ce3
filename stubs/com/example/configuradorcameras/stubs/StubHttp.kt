// Shared request handling for the HTTP stand-ins of this folder (Pushover, Telegram and the update
// server): a loopback HttpServer on a free port, and the reading of form and multipart bodies.
package com.example.configuradorcameras.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * One field of a posted form; fileName and contentType are set for file parts only.
 */
class StubFormField(
    val name: String,
    val bytes: ByteArray,
    val fileName: String? = null,
    val contentType: String? = null
) {
    val text: String get() = bytes.toString(Charsets.UTF_8)
}

internal object StubHttp {

    fun loopbackServer(): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Reads an application/x-www-form-urlencoded or multipart/form-data body into its fields.
     */
    fun readForm(exchange: HttpExchange): List<StubFormField> {
        // Only the request body is read, so parameters sent in the URL query string are ignored,
        // whereas the Telegram Bot API also accepts them there.
        val body = exchange.requestBody.use { it.readBytes() }
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        return when {
            contentType.startsWith("multipart/", ignoreCase = true) -> readMultipart(body, contentType)
            else -> body.toString(Charsets.UTF_8)
                .split('&')
                .filter { it.isNotEmpty() }
                .map { pair ->
                    val name = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                    val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
                    StubFormField(name, value.toByteArray(Charsets.UTF_8))
                }
        }
    }

    private fun readMultipart(body: ByteArray, contentType: String): List<StubFormField> {
        val fields = mutableListOf<StubFormField>()
        MultipartReader(body.toResponseBody(contentType.toMediaType())).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                part.use {
                    val disposition = it.headers["Content-Disposition"].orEmpty()
                    val name = dispositionParameter(disposition, "name") ?: return@use
                    fields += StubFormField(
                        name = name,
                        bytes = it.body.readByteArray(),
                        fileName = dispositionParameter(disposition, "filename"),
                        contentType = it.headers["Content-Type"]
                    )
                }
            }
        }
        return fields
    }

    private fun dispositionParameter(disposition: String, key: String): String? =
        Regex("""(?:^|;)\s*$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)

    fun respond(exchange: HttpExchange, status: Int, body: String, contentType: String = "application/json") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "$contentType; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
