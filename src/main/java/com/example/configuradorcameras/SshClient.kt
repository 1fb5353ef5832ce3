package com.example.configuradorcameras

/**
 * Runs shell commands and file transfers on the camera. execute returns the command's own result,
 * while the Result-returning members fold a failed command into a failure.
 */
interface SshClient {
    /**
     * Returns a Result rather than an SshResult, so a connection problem is not mixed with a
     * command's exit status.
     */
    suspend fun ensureConnected(): Result<Unit>

    fun close()

    /**
     * A nonzero exit still returns normally; check isSuccess before trusting stdout.
     */
    suspend fun execute(command: String): SshResult

    // The commands run one after another in a single shell, joined with "; ".
    suspend fun execute(commands: List<String>): SshResult

    // The callbacks receive the output chunk by chunk while the command runs.
    suspend fun executeStreaming(
        command: String,
        onStdout: ((String) -> Unit)?,
        onStderr: ((String) -> Unit)?,
    ): SshResult

    suspend fun readFile(path: String): Result<String>

    suspend fun writeFile(path: String, content: String, appendNewLine: Boolean): Result<Unit>

    suspend fun uploadFile(path: String, data: ByteArray): Result<Unit>

    // onProgress receives the bytes sent so far and the total.
    suspend fun uploadFile(path: String, data: ByteArray, onProgress: (Long, Long) -> Unit): Result<Unit>
}
