/*
 * Holds process-wide Firebase access. initialize sets up FirebaseApp at most once and records
 * whether Firebase is usable. The OrNull getters then lazily create and cache Firestore (with
 * offline persistence) and Storage, but only while that flag is true. Any failure during setup or
 * creation clears the flag, so later calls return null and the throwing getters raise
 * IllegalStateException. initialize must run before any getter, because the flag starts false.
 * Collections and StoragePaths supply the collection names and the Cloud Storage object paths, and
 * photo paths are built from sanitized segments.
 */
package com.example.configuradorcameras

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.storage.FirebaseStorage

/**
 * Configuração centralizada do Firebase para o aplicativo
 * Gerencia instâncias de Firebase e configurações
 */
object FirebaseConfig {
    
    @Volatile
    private var firebaseAvailable: Boolean = false
    /**
     * Cached after the first successful lookup and never reset, but it is only handed out while
     * the flag is true.
     */
    private var firestore: FirebaseFirestore? = null
    private var storage: FirebaseStorage? = null
    
    /**
     * Inicializa o Firebase na aplicação
     */
    fun initialize(app: Application) {
        try {
            // Evita inicializar o Firebase mais de uma vez.
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(app)
            }

            // Re-reads the app list instead of assuming initializeApp worked, so the flag reflects
            // whether an app actually exists.
            val initializedApps = FirebaseApp.getApps(app)
            firebaseAvailable = initializedApps.isNotEmpty()
            if (!firebaseAvailable) {
                Log.w("FirebaseConfig", "Firebase disabled: no FirebaseApp instances were initialized.")
            }
        } catch (e: Exception) {
            // Any exception leaves the app in local-only mode rather than failing startup.
            firebaseAvailable = false
            Log.e("FirebaseConfig", "Failed to initialize Firebase. Running in local-only mode.", e)
        }
    }

    /**
     * Retorna o Firestore ou null; uma falha ao obtê-lo desativa o Firebase
     */
    fun getFirestoreOrNull(): FirebaseFirestore? {
        if (!firebaseAvailable) return null
        if (firestore == null) {
            // Settings are applied only once, right after getInstance, because the instance is
            // then cached and this block does not run again.
            firestore = try {
                FirebaseFirestore.getInstance().apply {
                    firestoreSettings = FirebaseFirestoreSettings.Builder()
                        .setPersistenceEnabled(true)
                        .build()
                }
            } catch (e: Exception) {
                // Clearing the shared flag also makes getStorageOrNull return null, even if a
                // Storage instance is already cached, since both getters check the flag first.
                firebaseAvailable = false
                Log.e("FirebaseConfig", "Firestore unavailable. Disabling Firebase.", e)
                null
            }
        }
        return firestore
    }

    /**
     * Retorna o Storage ou null; uma falha ao obtê-lo desativa o Firebase
     */
    fun getStorageOrNull(): FirebaseStorage? {
        if (!firebaseAvailable) return null
        if (storage == null) {
            storage = try {
                FirebaseStorage.getInstance()
            } catch (e: Exception) {
                // Clearing the shared flag likewise makes getFirestoreOrNull return null from then
                // on, even with a cached Firestore instance.
                firebaseAvailable = false
                Log.e("FirebaseConfig", "Storage unavailable. Disabling Firebase.", e)
                null
            }
        }
        return storage
    }
    
    /**
     * Obtém instância do Firestore
     */
    fun getFirestore(): FirebaseFirestore = getFirestoreOrNull()
        ?: throw IllegalStateException("Firebase is not available.")
    
    /**
     * Obtém instância do Storage
     */
    fun getStorage(): FirebaseStorage = getStorageOrNull()
        ?: throw IllegalStateException("Firebase is not available.")
    
    /**
     * Constantes de coleção do Firestore
     */
    object Collections {
        const val PROJECTS = "projects"
        const val SURVEYS = "pesquisas"
        const val SURVEY_EVENTS = "eventos"
        const val CAMERAS = "cameras"
        const val INSTALLATION_POINTS = "installation_points"
        const val PHOTOS = "photos"
        const val SURVEY_POINTS = "pontos"
        const val CAMERA_INSTALLATIONS = "ccv_installations"
        const val OCCURRENCES = "occurrences"
        const val RESEARCHERS = "pesquisadores"
        const val RESEARCHER_GROUPING_ACCESS = "acessos_agrupamento"
    }
    
    /**
     * Caminhos no Cloud Storage
     */
    object StoragePaths {
        const val PHOTOS = "photos"
        const val CAMERA_PHOTOS = "camera_photos"
        const val INSTALLATION_PHOTOS = "installation_photos"

        /**
         * Null or blank input falls back to the given name, and each character outside letters,
         * digits, dot, underscore and hyphen becomes an underscore, e.g. "P 01/A" gives "P_01_A".
         */
        private fun sanitizePathSegment(value: String?, fallback: String): String {
            val safeValue = value?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
            return safeValue.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        }

        fun getPhotoPath(
            projectCode: String?,
            pointCode: String?,
            captureType: String,
            cameraIp: String,
            timestamp: Long
        ): String {
            val sanitizedProject = sanitizePathSegment(projectCode, "sem_projeto")
            val sanitizedPointCode = sanitizePathSegment(pointCode, "sem_ponto")
            val sanitizedCaptureType = sanitizePathSegment(captureType, "registro")
            val sanitizedCameraIp = sanitizePathSegment(cameraIp, "camera")
            return "$CAMERA_PHOTOS/$sanitizedProject/$sanitizedPointCode/$sanitizedCaptureType/${sanitizedCameraIp}_$timestamp.jpg"
        }

        /**
         * Unlike getPhotoPath, installationId and photoType are inserted as given, without
         * sanitizing.
         */
        fun getInstallationPhotoPath(installationId: String, photoType: String, timestamp: Long): String {
            return "$INSTALLATION_PHOTOS/$installationId/${photoType}_$timestamp.jpg"
        }
    }
}
