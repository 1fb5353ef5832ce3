/*
 * Delegates a byte-array upload to the given SshClient, passing the progress callback through
 * unchanged.
 */
package com.example.configuradorcameras

internal suspend fun uploadFileVia(client: SshClient, path: String, data: ByteArray, onProgress: (Long, Long) -> Unit) =
    client.uploadFile(path, data, onProgress)
