/*
 * Runs shell commands on one remote host over a single shared SSH session that is opened on first
 * use, and reads, writes and uploads files through those commands. Each public suspend method
 * switches to the IO dispatcher and hands off to executeInternal or uploadFileInternal. Both of
 * these open a new exec channel on the session returned by ensureSession. That session is created
 * under a lock with retries and reused while it stays connected. Any channel failure drops it
 * through closeOnError, so the next call reconnects.
 */
package com.example.configuradorcameras

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SshCommandExecutor(
    private val host: String,
    private val port: Int = 22,
    private val username: String = "root",
    private val password: String = "CHANGE_ME",
    private val timeoutMs: Int = 10000,
) : SshClient {

    /**
     * One JSch instance builds every session attempt.
     */
    private val jsch = JSch()
    /**
     * Volatile so the lock-free fast path in ensureSession sees the latest session. It is only
     * written while holding sessionLock.
     */
    @Volatile
    private var session: Session? = null
    private val sessionLock = Any()

    /**
     * runCatching turns a failed connection, after all retries, into a failed Result instead of a
     * thrown exception.
     */
    override suspend fun ensureConnected(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ensureSession()
            Unit
        }
    }

    /**
     * Clearing the field makes the next command open a fresh session rather than reuse a closed
     * one.
     */
    override fun close() {
        synchronized(sessionLock) {
            session?.takeIf { it.isConnected }?.disconnect()
            session = null
        }
    }

    override suspend fun execute(command: String): SshResult = withContext(Dispatchers.IO) {
        executeInternal(command)
    }

    /**
     * Blank entries are dropped and the rest are joined with "; ", so each command runs even if an
     * earlier one fails. The reported exit status is the last command's. For example, ["a", " ",
     * "b"] becomes "a; b".
     */
    override suspend fun execute(commands: List<String>): SshResult = withContext(Dispatchers.IO) {
        val joined = commands
            .filter { it.isNotBlank() }
            .joinToString("; ")
        executeInternal(joined)
    }

    override suspend fun executeStreaming(
        command: String,
        onStdout: ((String) -> Unit)?,
        onStderr: ((String) -> Unit)?,
    ): SshResult = withContext(Dispatchers.IO) {
        executeInternal(command, onStdout, onStderr)
    }

    override suspend fun readFile(path: String): Result<String> = withContext(Dispatchers.IO) {
        val result = executeInternal("cat ${singleQuote(path)}")
        if (result.isSuccess) {
            // All trailing CR and LF characters are removed, so "x\n\n" becomes "x".
            Result.success(result.stdout.trimEnd('\n', '\r'))
        } else {
            Result.failure(IllegalStateException("Failed to read $path: ${result.stderr}"))
        }
    }

    /**
     * Convenience overload that writes the content with no trailing newline.
     */
    suspend fun writeFile(path: String, content: String): Result<Unit> = writeFile(path, content, appendNewLine = false)

    override suspend fun writeFile(path: String, content: String, appendNewLine: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        // Escape the characters that stay special inside a double-quoted shell string
        val safe = content
            .replace("\\", "\\\\")
            .replace("$", "\\$")
            .replace("`", "\\`")
            .replace("\"", "\\\"")
        // In the shell, "%s\\n" arrives as %s\n, so printf adds one newline. The content goes in
        // as an argument, not as the format, so any % in it is printed literally.
        val format = if (appendNewLine) "%s\\n" else "%s"
        // The > redirect truncates the file, replacing its previous contents.
        val command = "printf \"$format\" \"$safe\" > ${singleQuote(path)}"
        val result = executeInternal(command)
        if (result.isSuccess) Result.success(Unit) else Result.failure(IllegalStateException("Failed to write $path: ${result.stderr}"))
    }

    override suspend fun uploadFile(path: String, data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            uploadFileInternal(path, data, onProgress = null)
        }
    }

    override suspend fun uploadFile(
        path: String,
        data: ByteArray,
        onProgress: (Long, Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            uploadFileInternal(path, data, onProgress)
        }
    }

    private fun executeInternal(
        command: String,
        onStdout: ((String) -> Unit)? = null,
        onStderr: ((String) -> Unit)? = null,
    ): SshResult {
        val activeSession = ensureSession()
        // If no channel can be opened, the shared session is discarded so the next call
        // reconnects.
        val channel = try {
            (activeSession.openChannel("exec") as ChannelExec)
        } catch (t: Exception) {
            closeOnError()
            throw t
        }

        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        // Fixed 4 KiB buffers are reused for every read from their stream.
        val stdoutBuffer = ByteArray(4 * 1024)
        val stderrBuffer = ByteArray(4 * 1024)

        try {
            channel.setCommand(command)
            channel.setInputStream(null)
            val stdoutStream = channel.inputStream
            val stderrStream = channel.extInputStream

            channel.connect(timeoutMs)

            // Poll both streams until the channel is closed and nothing is left to read
            while (true) {
                // Reads everything currently available, then sleeps 50 ms. The loop only ends once
                // the channel is closed and neither stream has bytes left.
                drainStream(stdoutStream, stdout, stdoutBuffer, onStdout)
                drainStream(stderrStream, stderr, stderrBuffer, onStderr)

                if (channel.isClosed) {
                    drainStream(stdoutStream, stdout, stdoutBuffer, onStdout)
                    drainStream(stderrStream, stderr, stderrBuffer, onStderr)
                    if (!hasPendingBytes(stdoutStream) && !hasPendingBytes(stderrStream)) {
                        break
                    }
                }

                try {
                    Thread.sleep(50)
                } catch (_: InterruptedException) {
                    break
                }
            }

            val exit = channel.exitStatus
            // The full output is decoded once at the end, so multi-byte characters split across
            // reads come out whole. The per-chunk callbacks do not get this guarantee.
            val stdoutText = stdout.toString(Charsets.UTF_8.name())
            val stderrText = stderr.toString(Charsets.UTF_8.name())
            return SshResult(exit, stdoutText, stderrText)
        } catch (e: Exception) {
            // Any failure while running the command also drops the shared session.
            closeOnError()
            throw e
        } finally {
            // Only the channel is disconnected here; a healthy session stays open for reuse.
            if (channel.isConnected) {
                channel.disconnect()
            }
        }
    }

    private fun uploadFileInternal(
        path: String,
        data: ByteArray,
        onProgress: ((Long, Long) -> Unit)?,
    ) {
        val activeSession = ensureSession()
        val channel = try {
            (activeSession.openChannel("exec") as ChannelExec)
        } catch (t: Exception) {
            closeOnError()
            throw t
        }

        val stdoutCapture = ByteArrayOutputStream()
        val stderrCapture = ByteArrayOutputStream()
        try {
            channel.setCommand("cat > ${singleQuote(path)}")
            channel.setInputStream(null)
            // The setter chooses where the remote stdout is captured. The getter used below
            // instead returns a stream that feeds the remote command's stdin.
            channel.outputStream = stdoutCapture
            channel.setErrStream(stderrCapture)
            channel.connect(timeoutMs)
            // Progress is reported once at zero, then after each chunk. For 40000 bytes that gives
            // 0, 16384, 32768, 40000. Empty data only reports (0, 0).
            onProgress?.invoke(0L, data.size.toLong())

            val output = channel.outputStream
            // use closes the stream after writing, which sends EOF so cat can finish and the
            // channel can close.
            output.use { stream ->
                var offset = 0
                var remaining = data.size
                while (remaining > 0) {
                    val chunk = minOf(16 * 1024, remaining)
                    stream.write(data, offset, chunk)
                    offset += chunk
                    remaining -= chunk
                    onProgress?.invoke(offset.toLong(), data.size.toLong())
                }
                stream.flush()
            }

            while (!channel.isClosed) {
                try {
                    Thread.sleep(50)
                } catch (_: InterruptedException) {
                    break
                }
            }

            // A non-zero exit raises an error carrying stderr. The catch below then also drops the
            // session.
            val exitCode = channel.exitStatus
            if (exitCode != 0) {
                val err = stderrCapture.toString(Charsets.UTF_8.name())
                throw IllegalStateException("Failed to upload $path (exit $exitCode): $err")
            }
        } catch (e: Exception) {
            closeOnError()
            throw e
        } finally {
            if (channel.isConnected) {
                channel.disconnect()
            }
        }
    }

    /**
     * Wraps the input in single quotes and turns each embedded quote into '\''. For example, it's
     * becomes 'it'\''s', and an empty input becomes ''.
     */
    private fun singleQuote(input: String): String {
        if (input.isEmpty()) return "''"
        val builder = StringBuilder(input.length + 2)
        builder.append('\'')
        for (char in input) {
            if (char == '\'') {
                builder.append("'\\''")
            } else {
                builder.append(char)
            }
        }
        builder.append('\'')
        return builder.toString()
    }

    /**
     * A null stream counts as having nothing pending.
     */
    private fun hasPendingBytes(stream: InputStream?): Boolean = stream != null && stream.available() > 0

    private fun drainStream(
        stream: InputStream?,
        sink: ByteArrayOutputStream,
        buffer: ByteArray,
        onChunk: ((String) -> Unit)?,
    ) {
        if (stream == null) return
        // Only reads while available() reports bytes, so the polling loop never waits on an idle
        // stream.
        while (stream.available() > 0) {
            val read = stream.read(buffer, 0, buffer.size)
            if (read <= 0) break
            sink.write(buffer, 0, read)
            if (onChunk != null) {
                // Each chunk is decoded separately, so a multi-byte character split across two
                // reads reaches the callback broken.
                val chunk = String(buffer, 0, read, Charsets.UTF_8)
                onChunk(chunk)
            }
        }
    }

    /**
     * Double-checked locking: connected sessions are returned without locking. The second check
     * inside the lock stops concurrent callers from each opening a session.
     */
    private fun ensureSession(): Session {
        val existing = session
        if (existing != null && existing.isConnected) {
            return existing
        }
        synchronized(sessionLock) {
            val current = session
            if (current != null && current.isConnected) {
                return current
            }
            // Tries up to MAX_CONNECT_ATTEMPTS times with RETRY_DELAY_MS between tries and
            // rethrows the last failure. With the defaults, the worst case is three timeouts plus
            // 700 ms of waiting.
            repeat(MAX_CONNECT_ATTEMPTS) { attempt ->
                val newSession = jsch.getSession(username, host, port)
                newSession.setPassword(password)
                newSession.setConfig("StrictHostKeyChecking", "no")
                newSession.setConfig("PreferredAuthentications", "password,keyboard-interactive")
                newSession.timeout = timeoutMs
                try {
                    newSession.connect(timeoutMs)
                    this.session = newSession
                    return newSession
                } catch (e: Exception) {
                    if (newSession.isConnected) {
                        newSession.disconnect()
                    }
                    if (attempt == MAX_CONNECT_ATTEMPTS - 1) {
                        throw e
                    }
                    try {
                        Thread.sleep(RETRY_DELAY_MS)
                    } catch (_: InterruptedException) {
                        // The interrupt flag is restored, and the next attempt starts without the
                        // full delay.
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
        // Satisfies the return type. With a positive attempt count, every path above returns or
        // throws before reaching this line.
        error("Falha ao estabelecer sessão SSH")
    }

    /**
     * Called after any channel failure, so the next operation starts with a fresh session.
     */
    private fun closeOnError() {
        synchronized(sessionLock) {
            session?.takeIf { it.isConnected }?.disconnect()
            session = null
        }
    }

    companion object {
        private const val MAX_CONNECT_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 350L
    }
}
