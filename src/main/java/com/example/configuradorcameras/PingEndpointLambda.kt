package com.example.configuradorcameras

import kotlinx.coroutines.withTimeout

// Checks that a TCP connection to the endpoint can be opened within the timeout.
private suspend fun pingEndpoint(endpoint: String): Result<Unit> {
    // Only the host and port are used; the first component of the parsed endpoint is ignored.
    val (_, host, port) = CameraRepository.parseEndpoint(endpoint)
    // Any exception, including a timeout cancellation, comes back as a failed Result instead of
    // propagating.
    return runCatching {
        withTimeout(1_000L) {
            pingSocketConnect(host, port)
        }
    }
}
