/*
 * Carries one photo's upload time, camera score, storage path and URL for ranking.
 */
package com.example.configuradorcameras

data class LatestPhotoCandidate(
    val uploadedAt: Long,
    val cameraScore: Int,
    val storagePath: String,
    val photoUrl: String
)
