package com.example.configuradorcameras

import android.content.Context
import android.util.Log

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

internal class LocalMapStyleHttpServer(
    private val context: Context,
    private val port: Int
) {
    @Volatile
    private var serverSocket: ServerSocket? = null

    fun styleUrlFor(layer: OfflineMapLayer): String {
        ensureStarted()
        return "http://127.0.0.1:$port/styles/${layer.id}.json"
    }

    @Synchronized
    private fun ensureStarted() {
        val existingSocket = serverSocket
        // Returns early only while the current socket is open; a closed or never-created socket
        // starts a new server on the same port.
        if (existingSocket?.isClosed == false) {
            return
        }

        val currentSocket = try {
            // Binding to the loopback address keeps the server unreachable from other devices; the
            // backlog of 8 limits queued connections.
            ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
        } catch (error: BindException) {
            throw IllegalStateException(
                "Falha ao iniciar servidor local de estilos na porta fixa $port.",
                error
            )
        }
        serverSocket = currentSocket
        Thread {
            while (!currentSocket.isClosed) {
                val clientSocket = try {
                    currentSocket.accept()
                } catch (_: SocketException) {
                    break
                } catch (error: Exception) {
                    Log.e("OfflineMapRepository", "Falha ao aceitar conexão do servidor local de estilos.", error)
                    break
                }
                // Clients are served one at a time on this thread, so a slow request delays every
                // later connection.
                handleClient(clientSocket)
            }
        }.apply {
            // A daemon thread does not keep the JVM alive on its own.
            isDaemon = true
            name = "offline-map-style-server"
        }.start()
    }

    private fun handleClient(client: Socket) {
        try {
            // A client that connects and never sends a full request would otherwise block the
            // single accept thread forever; after 5 seconds the read throws and the socket is
            // closed.
            client.soTimeout = 5_000
            val input = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8))
            val requestLine = input.readLine().orEmpty()
            val parts = requestLine.split(' ')
            val method = parts.getOrNull(0).orEmpty()
            val path = parts.getOrNull(1).orEmpty()

            // Skip the request headers up to the blank line.
            do {
                val header = input.readLine()
            } while (header != null && header.isNotBlank())

            if (method != "GET" && method != "HEAD") {
                writeResponse(client, "405 Method Not Allowed", ByteArray(0))
                return
            }

            // Only these two exact paths map to assets, so no request path can reach any other
            // asset file.
            val assetName = when (path) {
                "/styles/google_hybrid.json" -> "offline_map_styles/google_hybrid.json"
                "/styles/osm.json" -> "offline_map_styles/osm.json"
                else -> null
            }

            if (assetName == null) {
                writeResponse(client, "404 Not Found", ByteArray(0))
                return
            }

            val bytes = context.assets.open(assetName).use { it.readBytes() }
            writeResponse(
                socket = client,
                status = "200 OK",
                body = if (method == "HEAD") ByteArray(0) else bytes,
                contentLength = bytes.size
            )
        } catch (error: Exception) {
            Log.w("OfflineMapRepository", "Falha ao responder requisição do servidor local de estilos.", error)
        } finally {
            runCatching { client.close() }
        }
    }

    private fun writeResponse(
        socket: Socket,
        status: String,
        body: ByteArray,
        contentLength: Int = body.size
    ) {
        BufferedOutputStream(socket.getOutputStream()).use { output ->
            val headers = buildString {
                append("HTTP/1.1 ")
                append(status)
                append("\r\n")
                append("Content-Type: application/json; charset=utf-8\r\n")
                append("Content-Length: ")
                append(contentLength)
                append("\r\n")
                // With Connection: close and an exact Content-Length, clients know the response is
                // complete when the socket closes.
                append("Connection: close\r\n")
                append("\r\n")
            }
            output.write(headers.toByteArray(Charsets.UTF_8))
            if (body.isNotEmpty()) {
                output.write(body)
            }
            output.flush()
        }
    }
}
