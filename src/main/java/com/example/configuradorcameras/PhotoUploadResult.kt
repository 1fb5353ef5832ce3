/*
 * Pairs the download URL of an uploaded photo with its storage path.
 */
package com.example.configuradorcameras

data class PhotoUploadResult(
    val downloadUrl: String,
    val storagePath: String
)
