package com.example.configuradorcameras

import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.threeten.bp.LocalDate

/**
 * Talks to one camera at a time: shell commands and files go over SSH to the camera's address, the
 * snapshot image and the web interface go over HTTP to the same address. Every call returns a
 * Result; a command that ran but failed is still a success carrying its SshResult, except where
 * the member needs the command's output to give its value.
 */
class CameraRepository(
    baseUrl: String,
    private val gson: Gson,
    // Gives the host to reach in place of a camera address; a setting may point a fixed address elsewhere.
    private val hostFor: (String) -> String = { it },
) {
    @Volatile
    private var baseUrl: String = baseUrlFor(baseUrl)

    // Rebuilt whenever the address changes, so a session never outlives the camera it was opened on.
    @Volatile
    private var sshClient: SshClient = SshCommandExecutor(parseEndpoint(baseUrl).second)

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Points the repository at the camera with this address. A bare IP becomes http://IP/; the SSH
     * session of the previous address is closed only when the address actually changes.
     */
    fun updateBaseUrlFromIp(ip: String) {
        val newBaseUrl = baseUrlFor(ip)
        synchronized(this) {
            // This return leaves the whole function, so the same address keeps the open session
            // untouched.
            if (newBaseUrl == baseUrl) return
            baseUrl = newBaseUrl
            // The old session is closed before the replacement is stored, and both happen under
            // the lock, so no caller sees a closed client.
            sshClient.close()
            // baseUrl is already routed through hostFor, so SSH goes to the same host as HTTP.
            sshClient = SshCommandExecutor(parseEndpoint(newBaseUrl).second)
        }
    }

    suspend fun pingCamera(): Result<Unit> = pingEndpoint(baseUrl)

    // Checks that a TCP connection to the endpoint can be opened within the timeout.
    suspend fun pingEndpoint(endpoint: String): Result<Unit> {
        // Only the host and port are used; the first component of the parsed endpoint is ignored.
        val (_, host, port) = CameraRepository.parseEndpoint(endpoint)
        // Any exception, including a timeout cancellation, comes back as a failed Result instead of
        // propagating.
        return runCatching {
            // One second bounds the whole connect, including the dispatch to IO.
            withTimeout(1_000L) {
                // The blocking connect runs on the IO dispatcher, since Android refuses network
                // calls on the main thread.
                withContext(Dispatchers.IO) { pingSocketConnect(hostFor(host), port) }
            }
        }
    }

    /**
     * Reads the wlandev variable of the U-Boot environment. Only a failed SSH connection fails the
     * detection; an unreadable variable gives a null wlandev and the profile's fallback.
     */
    suspend fun detectCameraHardware(): Result<CameraHardwareDetection> =
        runCommand("fw_printenv -n wlandev").map { result ->
            val wlandev = result.stdout.trim().takeIf { result.isSuccess && it.isNotEmpty() }
            CameraHardwareDetection(CameraHardwareProfile.fromWlanDev(wlandev), wlandev)
        }

    // Sets the U-Boot variable that keeps the camera powered, unless it is already set.
    suspend fun ensureKeepPowerOnConfigured(): Result<Unit> = runCatching {
        val current = sshClient.execute("fw_printenv -n $KEEP_POWER_ON_VARIABLE")
        // A failed read falls through to the write, and an existing "1" avoids rewriting the
        // environment on every call.
        if (current.isSuccess && current.stdout.trim() == "1") return@runCatching
        sshClient.execute("fw_setenv $KEEP_POWER_ON_VARIABLE 1").orThrow("configurar Always On")
    }

    // Writes the given timeout only when the camera has no timeout file yet.
    suspend fun ensureWifiTimeoutFileExists(seconds: Int): Result<Unit> = runCatching {
        // An exit status other than 0 or 1 fails here before anything is written, and an existing
        // file is never overwritten.
        if (!fileExists(WIFI_TIMEOUT_FILE).getOrThrow()) {
            writeWifiTimeout(seconds).getOrThrow()
        }
    }

    // Sets the camera clock to the phone's local time.
    suspend fun syncCameraTime(): Result<Unit> {
        // Locale.US keeps ASCII digits for date -s. The time is formatted in the phone's default
        // time zone.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // The formatted time holds no quote, so wrapping it in single quotes is enough.
        return runCommand("date -s '$now'").mapCatching { it.orThrow("sincronizar a hora") }
    }

    // Majestic rereads its configuration on SIGHUP.
    suspend fun reloadMajestic(): Result<SshResult> = runCommand("killall -HUP majestic")

    suspend fun restartMajesticService(): Result<SshResult> = runCommand("$MAJESTIC_INIT_SCRIPT restart")

    // The marker holds a line firmware_version=<version>; a file without it gives null.
    suspend fun readFirmwareVersionMarker(): Result<String?> =
        readText(FIRMWARE_VERSION_MARKER_FILE).map { content ->
            content.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.startsWith("firmware_version=") }
                ?.substringAfter('=')
                ?.trim()
                ?.ifEmpty { null }
        }

    // The single line written here is what readFirmwareVersionMarker looks for.
    suspend fun writeFirmwareVersionMarker(version: String): Result<Unit> =
        writeText(FIRMWARE_VERSION_MARKER_FILE, "firmware_version=$version")

    // test exits with 1 for a missing file; any other non-zero status is a failure to check.
    suspend fun fileExists(path: String): Result<Boolean> =
        runCommand("test -f ${shellQuote(path)}").mapCatching { result ->
            when (result.exitStatus) {
                0 -> true
                1 -> false
                else -> throw IllegalStateException("Falha ao verificar $path: ${result.stderr}")
            }
        }

    /**
     * Reads the Majestic settings one key at a time with cli -g, plus the Wi-Fi timeout, the SSID
     * and the app's persisted config from their files. A key or file that cannot be read is null.
     */
    suspend fun collectSnapshot(): Result<CameraSnapshot> = runCatching {
        val config = JsonObject()
        // Runs one SSH command per key. A key that fails or prints nothing becomes null, but a
        // lost connection throws and fails the whole snapshot.
        val values = SNAPSHOT_KEYS.associateWith { key ->
            val result = sshClient.execute("cli -g $key")
            result.stdout.trim().takeIf { result.isSuccess && it.isNotEmpty() }
        }
        // Only keys that were read reach the JSON, so an absent key means unread rather than
        // empty.
        values.forEach { (key, value) -> if (value != null) putConfigValue(config, key, value) }
        // A non-numeric file such as "abc" keeps rawWifiTimeout as "abc" while wifiTimeoutSeconds
        // is null.
        val rawWifiTimeout = readText(WIFI_TIMEOUT_FILE).getOrNull()?.trim()?.ifEmpty { null }
        val ssid = readText(HOSTAPD_CONFIG_FILE).getOrNull()
            ?.lineSequence()
            ?.firstOrNull { it.startsWith("ssid=") }
            ?.substringAfter('=')
        // Malformed JSON gives a null config rather than a failed snapshot.
        val persistentConfig = readText(PERSISTENT_CONFIG_FILE).getOrNull()?.let { json ->
            runCatching { gson.fromJson(json, CameraPersistentConfig::class.java) }.getOrNull()
        }
        CameraSnapshot(
            config = config,
            wifiTimeoutSeconds = rawWifiTimeout?.toIntOrNull(),
            rawWifiTimeout = rawWifiTimeout,
            ssid = ssid,
            osdTemplate = values[".osd.template"],
            mirror = values[".image.mirror"]?.toBooleanStrictOrNull(),
            flip = values[".image.flip"]?.toBooleanStrictOrNull(),
            videoBitrate = values[".video0.bitrate"]?.toIntOrNull(),
            videoFps = values[".video0.fps"]?.toIntOrNull(),
            videoCodec = values[".video0.codec"],
            persistentConfig = persistentConfig,
        )
    }

    suspend fun isWatchdogSpecialEnabled(): Result<Boolean> =
        runCommand("cli -g $WATCHDOG_KEY").mapCatching { result ->
            result.orThrow("ler o watchdog").stdout.trim().equals("true", ignoreCase = true)
        }

    suspend fun setWatchdogSpecialEnabled(enabled: Boolean): Result<SshResult> =
        runCommand("cli -s $WATCHDOG_KEY ${if (enabled) "true" else "false"}")

    /**
     * Majestic records into one folder per day named after the ISO date; the camera counts as
     * recording when that folder exists and holds at least one entry.
     */
    suspend fun checkRecordingStatus(date: LocalDate): Result<Boolean> = runCatching {
        // LocalDate prints as ISO yyyy-MM-dd, which is the folder name. The path is quoted for the
        // shell.
        val listing = sshClient.execute("ls -1 ${shellQuote("$RECORDINGS_ROOT/$date")}")
        // A missing folder makes ls fail, which gives false rather than a failure. Only a
        // connection error fails the Result.
        listing.isSuccess && listing.stdout.isNotBlank()
    }

    suspend fun applyCommands(commands: List<String>): Result<SshResult> = runCatching {
        // The whole list goes to a single execute and yields one SshResult.
        sshClient.execute(commands)
    }

    suspend fun writeWifiTimeout(seconds: Int): Result<Unit> = writeText(WIFI_TIMEOUT_FILE, seconds.toString())

    /**
     * Replaces the ssid line of the access point's configuration and keeps its other lines; a
     * missing file is created with the ssid line alone.
     */
    suspend fun writeSsid(ssid: String): Result<Unit> = runCatching {
        // A missing or unreadable file counts as empty, and blank lines are dropped before
        // rewriting.
        val lines = readText(HOSTAPD_CONFIG_FILE).getOrDefault("").lines().filter { it.isNotEmpty() }
        val updated = if (lines.any { it.startsWith("ssid=") }) {
            // Every ssid= line is replaced, not only the first.
            lines.map { if (it.startsWith("ssid=")) "ssid=$ssid" else it }
        } else {
            lines + "ssid=$ssid"
        }
        writeText(HOSTAPD_CONFIG_FILE, updated.joinToString("\n")).getOrThrow()
    }

    suspend fun writePersistentConfig(config: CameraPersistentConfig): Result<Unit> =
        writeText(PERSISTENT_CONFIG_FILE, gson.toJson(config))

    // Asked through the web interface; a failed request is a failure, never "absent".
    suspend fun overlayFileExists(ip: String, path: String): Result<Boolean> =
        runWebCommand(ip, "[ -f ${shellQuote(path)} ] && echo 1 || echo 0").map { it.trim() == "1" }

    /**
     * Through the web interface, since SSH may not start on such a camera: writes the default
     * Wi-Fi timeout into the overlay and replaces the overlay's dropbear entry with an empty
     * directory.
     */
    suspend fun applyCamera2OverlayBootstrap(ip: String): Result<Unit> {
        val commands = listOf(
            "mkdir -p $CAMERA_2_0_OVERLAY_ETC_DIR",
            "printf '%s\\n' '$CAMERA_2_0_DEFAULT_WIFI_TIMEOUT_SECONDS' > $CAMERA_2_0_OVERLAY_WIFI_TIMEOUT_FILE",
            "rm -rf $CAMERA_2_0_OVERLAY_DROPBEAR_PATH",
            "mkdir -p $CAMERA_2_0_OVERLAY_DROPBEAR_PATH",
        )
        // Joined with &&, so a failing step stops the rest, and rm runs before mkdir recreates the
        // path empty. The printed output is discarded.
        return runWebCommand(ip, commands.joinToString(" && ")).map { }
    }

    suspend fun restartCameraViaMajesticWeb(ip: String): Result<Unit> = runWebCommand(ip, "reboot").map { }

    // With no arguments sysupgrade reports the firmware; "-n" resets the settings.
    suspend fun runSysupgrade(vararg args: String): Result<SshResult> =
        runCommand((listOf("sysupgrade") + args).joinToString(" "))

    suspend fun runSysupgradeStreaming(
        args: Array<String>,
        onStdout: (String) -> Unit,
        onStderr: (String) -> Unit,
    ): Result<SshResult> = runCatching {
        sshClient.executeStreaming((listOf("sysupgrade") + args).joinToString(" "), onStdout, onStderr)
    }

    suspend fun runWifiGpioDelayScript(): Result<SshResult> = runCommand(WIFI_GPIO_DELAY_SCRIPT)

    suspend fun killMajesticProcess(): Result<SshResult> = runCommand("killall majestic")

    suspend fun uploadFile(path: String, data: ByteArray, onProgress: (Long, Long) -> Unit): Result<Unit> =
        uploadFileVia(sshClient, path, data, onProgress)

    suspend fun rebootCamera(): Result<SshResult> = runCommand("reboot")

    // Removes everything on the SD card's mount point, which holds only recordings.
    suspend fun formatRecordingStorage(): Result<SshResult> = runCommand("rm -rf $RECORDINGS_ROOT/*")

    suspend fun getImage(): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            val url = "${baseUrl}image.jpg"
            // use closes the response on every path, including the throw below.
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx status is a failure, never an empty image.
                    throw IllegalStateException("A câmera respondeu HTTP ${response.code} para $url")
                }
                response.body!!.bytes()
            }
        }
    }

    // ls -p marks directories with a trailing '/', which becomes isDirectory.
    suspend fun listRecordings(path: String): Result<List<CameraRecordingEntry>> =
        runCommand("ls -1p ${shellQuote(path)}").mapCatching { result ->
            result.orThrow("listar $path").stdout.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { name ->
                    CameraRecordingEntry(path.trimEnd('/') + "/" + name.trimEnd('/'), name.endsWith("/"))
                }
        }

    /**
     * The camera's web server serves the SD card files at their own paths; with encodePath each
     * path segment is percent-encoded, so names with spaces still form a valid URL.
     */
    fun buildRecordingStreamUrl(path: String, encodePath: Boolean): String {
        val relative = path.trim().trimStart('/')
        // Splitting on '/' keeps the separators unencoded. For example, "/mnt/mmcblk0p1/a b.mp4"
        // becomes "mnt/mmcblk0p1/a%20b.mp4".
        val urlPath = if (encodePath) relative.split('/').joinToString("/") { Uri.encode(it) } else relative
        // The leading '/' was trimmed because baseUrl already ends with one.
        return baseUrl + urlPath
    }

    // Only failures are logged, and the log includes the full command text.
    private suspend fun runCommand(command: String): Result<SshResult> =
        runCatching { sshClient.execute(command) }
            .onFailure { Log.w(TAG, "Falha ao executar '$command'", it) }

    // A failed connection and a failed cat both become a failure.
    private suspend fun readText(path: String): Result<String> = runCatching {
        sshClient.readFile(path).getOrThrow()
    }

    private suspend fun writeText(path: String, content: String): Result<Unit> = runCatching {
        // appendNewLine ends each written file with a newline, so "300" is stored as "300\n".
        sshClient.writeFile(path, content, appendNewLine = true).getOrThrow()
    }

    // Runs a shell command through the camera's web interface and returns what it printed.
    private suspend fun runWebCommand(ip: String, command: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("${baseUrlFor(ip)}cgi-bin/run.cgi")
                .post(FormBody.Builder().add("cmd", command).build())
                .build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("A interface web respondeu HTTP ${response.code}: $body")
                }
                body
            }
        }.onFailure { Log.w(TAG, "Falha na interface web de $ip", it) }
    }

    // Inside runCatching this turns a non-zero exit status into a failed Result.
    private fun SshResult.orThrow(action: String): SshResult {
        if (!isSuccess) throw IllegalStateException("Falha ao $action (código $exitStatus): $stderr")
        return this
    }

    // A key such as .osd.template is stored as {"osd": {"template": value}}.
    private fun putConfigValue(config: JsonObject, key: String, value: String) {
        // Leading and trailing dots are dropped, so ".osd.template" gives ["osd", "template"]. A
        // key without dots lands at the top level.
        val parts = key.trim('.').split('.')
        var node = config
        for (part in parts.dropLast(1)) {
            // Reuses an existing intermediate object, so ".image.mirror" and ".image.flip" share
            // one "image" node.
            node = node.getAsJsonObject(part) ?: JsonObject().also { node.add(part, it) }
        }
        node.addProperty(parts.last(), value)
    }

    // POSIX single quoting: it's becomes 'it'\''s', so the shell sees the value literally.
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    // The SSH session, the snapshot and the web interface all go to the host that hostFor gives.
    private fun baseUrlFor(ip: String): String {
        val trimmed = ip.trim()
        val host = parseEndpoint(trimmed).second
        val routed = hostFor(host).let { if (it == host) trimmed else trimmed.replaceFirst(host, it) }
        val url = if (routed.contains("://")) routed else "http://$routed"
        // The trailing slash lets callers append "image.jpg", "cgi-bin/run.cgi" or a recording
        // path directly.
        return if (url.endsWith("/")) url else "$url/"
    }

    companion object {
        private const val TAG = "CameraRepository"

        private const val KEEP_POWER_ON_VARIABLE = "always_on"
        private const val WIFI_TIMEOUT_FILE = "/etc/tempo_wifi.conf"
        private const val HOSTAPD_CONFIG_FILE = "/etc/hostapd.conf"
        private const val PERSISTENT_CONFIG_FILE = "/etc/configurador_cameras.json"
        private const val FIRMWARE_VERSION_MARKER_FILE = "/etc/openipc_fw_version"
        private const val MAJESTIC_INIT_SCRIPT = "/etc/init.d/S95majestic"
        private const val WIFI_GPIO_DELAY_SCRIPT = "/etc/init.d/S99wifi_gpio_delay"
        private const val RECORDINGS_ROOT = "/mnt/mmcblk0p1"
        private const val WATCHDOG_KEY = ".watchdog.enabled"

        private val SNAPSHOT_KEYS = listOf(
            ".osd.template",
            ".image.mirror",
            ".image.flip",
            ".video0.bitrate",
            ".video0.fps",
            ".video0.codec",
        )

        /**
         * Splits an endpoint such as "192.168.80.1", "http://host:8080/" into scheme, host and
         * port. Without a scheme it is http; without a port it is 80, or 443 for https.
         */
        fun parseEndpoint(endpoint: String): Triple<String, String, Int> {
            val trimmed = endpoint.trim()
            val scheme = if (trimmed.contains("://")) trimmed.substringBefore("://").lowercase(Locale.ROOT) else "http"
            val authority = trimmed.substringAfter("://").substringBefore('/')
            val host = authority.substringBefore(':')
            val port = authority.substringAfter(':', "").toIntOrNull() ?: if (scheme == "https") 443 else 80
            return Triple(scheme, host, port)
        }
    }
}
