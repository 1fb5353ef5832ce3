// Stand-in for the camera itself (an OpenIPC camera running Majestic): an SSH server (Apache MINA
// sshd) that runs the app's shell commands through CameraShell, and an HTTP server (the JDK's
// com.sun.net.httpserver) for the snapshot image (/image.jpg), the web interface's command runner
// (/cgi-bin/run.cgi) and the SD card files. Both answer from one in-memory CameraDeviceState.
//
// How it starts: CameraStandIn().start() listens on 127.0.0.2, SSH on port 22 and HTTP on port 80,
// the ports the app uses; the app reaches it with camera_ip = "127.0.0.2". stop() closes both. The
// SSH host key is generated in memory and any password is accepted.
package com.example.configuradorcameras.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

class CameraStandIn(
    private val host: String = "127.0.0.2",
    private val sshPort: Int = 22,
    private val httpPort: Int = 80,
    wlandev: String? = null,
) {
    // A fresh camera: Majestic defaults, the boot scripts the app runs and an empty SD card.
    val state = CameraDeviceState(
        defaultConfig = mapOf(
            ".osd.template" to "%d.%m.%Y %H:%M:%S",
            ".image.mirror" to "false",
            ".image.flip" to "false",
            ".video0.codec" to "h264",
            ".video0.fps" to "20",
            ".video0.bitrate" to "1024",
            ".watchdog.enabled" to "true",
        ),
        ubootEnv = listOfNotNull(wlandev?.let { "wlandev" to it }).toMap(),
        files = mapOf(
            "/etc/init.d/S95majestic" to "#!/bin/sh\n".toByteArray(),
            "/etc/init.d/S99wifi_gpio_delay" to "#!/bin/sh\n".toByteArray(),
        ),
        directories = listOf("/tmp", "/mnt/mmcblk0p1", "/overlay/root/etc"),
    )
    private val shell = CameraShell(state)
    private var sshd: SshServer? = null
    private var http: HttpServer? = null

    fun start(): CameraStandIn {
        sshd = SshServer.setUpDefaultServer().apply {
            host = this@CameraStandIn.host
            port = sshPort
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            passwordAuthenticator = PasswordAuthenticator { _, _, _ -> true }
            commandFactory = CommandFactory { _, command -> ShellCommand(command) }
            start()
        }
        http = HttpServer.create(InetSocketAddress(host, httpPort), 0).apply {
            executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "camera-stand-in-http").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handleHttp(it) } }
            start()
        }
        return this
    }

    fun stop() {
        sshd?.stop(true)
        http?.stop(0)
        sshd = null
        http = null
    }

    private fun handleHttp(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "GET" && path == "/image.jpg" -> {
                // The image comes from Majestic, so it is missing while Majestic is stopped.
                val running = synchronized(state) { "majestic" in state.running }
                if (running) respond(exchange, 200, "image/jpeg", snapshotJpeg()) else respond(exchange, 503, "text/plain", "majestic stopped\n".toByteArray())
            }
            exchange.requestMethod == "POST" && path == "/cgi-bin/run.cgi" -> {
                val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&')
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                val command = form["cmd"] ?: return respond(exchange, 400, "text/plain", "missing cmd\n".toByteArray())
                val out = ByteArrayOutputStream()
                val err = ByteArrayOutputStream()
                val status = shell.run(command, { ByteArray(0) }, out, err)
                if (status == 0) respond(exchange, 200, "text/plain", out.toByteArray()) else respond(exchange, 500, "text/plain", err.toByteArray())
            }
            exchange.requestMethod == "GET" -> {
                val bytes = synchronized(state) { state.files[CameraDeviceState.normalizePath(path)] }
                if (bytes != null) respond(exchange, 200, "application/octet-stream", bytes) else respond(exchange, 404, "text/plain", "not found\n".toByteArray())
            }
            else -> respond(exchange, 405, "text/plain", ByteArray(0))
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    /**
     * A small scene drawn from the current settings: a gradient with a white block in its top-left
     * corner, which mirror and flip move to the other side, encoded as JPEG.
     */
    fun snapshotJpeg(): ByteArray {
        val (mirror, flip) = synchronized(state) {
            (state.config[".image.mirror"] == "true") to (state.config[".image.flip"] == "true")
        }
        val width = 64
        val height = 48
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val sceneX = if (mirror) width - 1 - x else x
                val sceneY = if (flip) height - 1 - y else y
                val rgb = if (sceneX < width / 4 && sceneY < height / 4) {
                    0xFFFFFF
                } else {
                    ((sceneX * 255 / width) shl 16) or ((sceneY * 255 / height) shl 8) or 0x40
                }
                image.setRGB(x, y, rgb)
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    // One SSH exec request: the command line runs on its own thread and its status ends the channel.
    private inner class ShellCommand(private val command: String) : Command {
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private lateinit var error: OutputStream
        private lateinit var exitCallback: ExitCallback

        override fun setInputStream(stream: InputStream) { input = stream }
        override fun setOutputStream(stream: OutputStream) { output = stream }
        override fun setErrorStream(stream: OutputStream) { error = stream }
        override fun setExitCallback(callback: ExitCallback) { exitCallback = callback }

        override fun start(channel: ChannelSession, env: Environment) {
            thread(isDaemon = true, name = "camera-stand-in-ssh") {
                val status = try {
                    shell.run(command, { input.readBytes() }, output, error)
                } catch (e: Exception) {
                    error.write("sh: ${e.message}\n".toByteArray())
                    1
                }
                output.flush()
                error.flush()
                exitCallback.onExit(status)
            }
        }

        override fun destroy(channel: ChannelSession) = Unit
    }
}
