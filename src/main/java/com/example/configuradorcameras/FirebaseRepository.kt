/*
 * Uploads camera photos to Firebase Storage and records their metadata in the Firestore "photos"
 * collection. It writes camera events under pesquisas/{project}/pontos/{point}/eventos/{camera},
 * stores occurrences, and reads photos and events back. Both clients are read once when the object
 * is built and may be null, and each public method reports errors as a Result instead of throwing.
 * saveCompleteInstallation first calls uploadCameraPhotoDetailed and then saveCameraInstallation,
 * passing the new storage path as the event's image references. When an event arrives without
 * usable image references, saveCameraInstallation looks up the newest matching document in
 * "photos" to fill them.
 */
package com.example.configuradorcameras

import android.net.Uri
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.tasks.await

/**
 * Repositório para gerenciar operações com Firebase
 */
class FirebaseRepository {
    /**
     * Null when Firebase could not be set up; every method that needs it then returns
     * firebaseUnavailableResult instead of touching Firestore.
     */
    private val firestore: FirebaseFirestore? = FirebaseConfig.getFirestoreOrNull()
    /**
     * Only the photo upload path uses Storage, so a null value here makes only uploads (and
     * saveCompleteInstallation) fail.
     */
    private val storage: FirebaseStorage? = FirebaseConfig.getStorageOrNull()

    companion object {
        private const val TAG = "FirebaseRepository"
    }

    /**
     * Generic in T so any Result-returning method can return it directly; it logs a warning and
     * wraps an IllegalStateException that names the operation.
     */
    private fun <T> firebaseUnavailableResult(operation: String): Result<T> {
        val error = IllegalStateException(
            "Firebase indisponível para $operation. Verifique o google-services.json."
        )
        Log.w(TAG, error.message ?: "Firebase indisponível")
        return Result.failure(error)
    }

    /**
     * Formats epoch milliseconds in the device's time zone with no offset suffix. Null or
     * non-numeric input uses the current time, so an event without "timestamp" gets the save time.
     * Example: 0 in a UTC zone gives "1970-01-01T00:00:00".
     */
    private fun toIsoDateTime(value: Any?): String {
        val millis = (value as? Number)?.toLong() ?: System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        format.timeZone = TimeZone.getDefault()
        return format.format(Date(millis))
    }

    /**
     * Keeps only String elements, trims them and drops empty ones. A missing key or a non-list
     * value yields an empty list. Example: ["  a ", 3, ""] becomes ["a"].
     */
    private fun extractStringList(source: Map<String, Any?>, key: String): List<String> {
        return (source[key] as? List<*>)
            ?.mapNotNull { it as? String }
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
    }

    /**
     * Case-insensitive prefix check after trimming, so "Instalado/x.jpg" counts as legacy.
     */
    private fun isLegacyPortalPhotoPath(value: String): Boolean {
        val normalized = value.trim().lowercase(Locale.ROOT)
        return normalized.startsWith("instalado/") || normalized.startsWith("visada/")
    }

    /**
     * Chooses the image reference to store. A null or blank explicit value yields the fallback
     * unchanged, even if that is null. A non-legacy explicit value wins. A legacy one is replaced
     * by the fallback when that is non-blank. Example: explicit "visada/1.jpg" with fallback
     * "photos/a.jpg" gives "photos/a.jpg".
     */
    private fun resolveEventPhotoReference(explicitValue: String?, fallbackValue: String?): String? {
        val candidate = explicitValue?.trim()?.takeIf { it.isNotEmpty() } ?: return fallbackValue
        if (!isLegacyPortalPhotoPath(candidate)) {
            return candidate
        }
        return fallbackValue?.takeIf { it.isNotBlank() } ?: candidate
    }

    /**
     * Returns the storagePath, or else the photoUrl, of the best "photos" document for the point.
     * Project and capture type must match case-insensitively. A matching camera IP ranks first,
     * then the newest upload. Any query error is logged and turned into null.
     */
    private suspend fun findLatestPhotoReference(
        firestore: FirebaseFirestore,
        projectCode: String,
        pointCode: String,
        cameraIp: String?,
        captureType: String
    ): String? {
        return try {
            val normalizedProject = projectCode.trim()
            val normalizedCaptureType = captureType.trim().lowercase(Locale.ROOT)
            val normalizedCameraIp = cameraIp?.trim()?.takeIf { it.isNotEmpty() }
            // Only pointCode is filtered by the server, and as an exact case-sensitive match. All
            // other checks run in memory over every photo of that point.
            val candidates = firestore.collection("photos")
                .whereEqualTo("pointCode", pointCode)
                .get()
                .await()
                .documents
                .mapNotNull { snapshot ->
                    val data = snapshot.data ?: return@mapNotNull null
                    val projectInDoc = (data["projectCode"] as? String)?.trim().orEmpty()
                    if (!projectInDoc.equals(normalizedProject, ignoreCase = true)) return@mapNotNull null

                    val captureInDoc = (data["captureType"] as? String)?.trim().orEmpty()
                    if (!captureInDoc.equals(normalizedCaptureType, ignoreCase = true)) return@mapNotNull null

                    val cameraInDoc = (data["cameraIp"] as? String)?.trim().orEmpty()
                    // The camera score only orders candidates and never excludes them. Without an
                    // IP all scores are 0 and order is purely by time. Example: a same-camera
                    // photo at 100 ranks above another camera's photo at 200.
                    val cameraMatchScore = when {
                        normalizedCameraIp == null -> 0
                        cameraInDoc.equals(normalizedCameraIp, ignoreCase = true) -> 1
                        else -> 0
                    }

                    // uploadedAt is preferred over capturedAt. Documents with neither get 0 and
                    // sort last among equal camera scores.
                    val timestamp = (data["uploadedAt"] as? Number)?.toLong()
                        ?: (data["capturedAt"] as? Number)?.toLong()
                        ?: 0L

                    Triple(
                        timestamp,
                        cameraMatchScore,
                        Pair(
                            (data["storagePath"] as? String)?.trim().orEmpty(),
                            (data["photoUrl"] as? String)?.trim().orEmpty()
                        )
                    )
                }
                .sortedWith(
                    compareByDescending<Triple<Long, Int, Pair<String, String>>> { it.second }
                        .thenByDescending { it.first }
                )

            // Only the top candidate is examined. If both its path and URL are blank the result is
            // null, even when lower-ranked documents have values.
            val best = candidates.firstOrNull() ?: return null
            val (storagePath, photoUrl) = best.third
            when {
                storagePath.isNotBlank() -> storagePath
                photoUrl.isNotBlank() -> photoUrl
                else -> null
            }
        } catch (e: Exception) {
            // Returning null lets saveCameraInstallation still save the event, using whatever
            // other references it has.
            Log.w(TAG, "Falha ao buscar foto de fallback ($captureType) para projeto=$projectCode ponto=$pointCode", e)
            null
        }
    }

    /**
     * Faz upload de foto da câmera para Firebase Storage
     * e salva metadados no Firestore
     */
    suspend fun uploadCameraPhoto(
        photoFile: File,
        cameraIp: String,
        osd1: String,
        osd2: String,
        metadata: PhotoMetadata,
        projectCode: String? = null,
        pointCode: String? = null,
        pointName: String? = null,
        captureType: String = "field_capture"
    ): Result<String> {
        // Same upload as the detailed variant, but the caller gets only the download URL and loses
        // the storage path.
        return uploadCameraPhotoDetailed(
            photoFile = photoFile,
            cameraIp = cameraIp,
            osd1 = osd1,
            osd2 = osd2,
            metadata = metadata,
            projectCode = projectCode,
            pointCode = pointCode,
            pointName = pointName,
            captureType = captureType
        ).map { it.downloadUrl }
    }

    /**
     * Runs in a fixed order: Storage upload, download-URL fetch, then Firestore metadata insert.
     * If a later step throws, the failure is returned and any Storage object already written stays
     * in place.
     */
    suspend fun uploadCameraPhotoDetailed(
        photoFile: File,
        cameraIp: String,
        osd1: String,
        osd2: String,
        metadata: PhotoMetadata,
        projectCode: String? = null,
        pointCode: String? = null,
        pointName: String? = null,
        captureType: String = "field_capture"
    ): Result<PhotoUploadResult> {
        val firestore = firestore ?: return firebaseUnavailableResult("uploadCameraPhoto")
        val storage = storage ?: return firebaseUnavailableResult("uploadCameraPhoto")
        return try {
            val timestamp = System.currentTimeMillis()
            // Blank or null codes become placeholder values, so the storage path and the metadata
            // document always carry non-empty project and point codes.
            val safeProjectCode = projectCode?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_PROJETO"
            val safePointCode = pointCode?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_PONTO"
            // Point name falls back to trimmed osd1, then to a placeholder when osd1 is blank too.
            val safePointName = pointName?.trim()?.takeIf { it.isNotEmpty() } ?: osd1.trim().ifBlank { "SEM_NOME_PONTO" }
            val safeCaptureType = captureType.trim().ifEmpty { "field_capture" }
            // The same timestamp is used in the path and stored as uploadedAt.
            // findLatestPhotoReference later sorts by that uploadedAt.
            val storagePath = FirebaseConfig.StoragePaths.getPhotoPath(
                projectCode = safeProjectCode,
                pointCode = safePointCode,
                captureType = safeCaptureType,
                cameraIp = cameraIp,
                timestamp = timestamp
            )
            val photoRef = storage.reference.child(storagePath)

            // Upload da foto
            photoRef.putFile(Uri.fromFile(photoFile)).await()

            // Obtém URL de download
            val downloadUrl = photoRef.downloadUrl.await().toString()

            // Salva metadados no Firestore
            val metadataMap = hashMapOf(
                "cameraIp" to cameraIp,
                "osd1" to osd1,
                "osd2" to osd2,
                "projectCode" to safeProjectCode,
                "pointCode" to safePointCode,
                "pointName" to safePointName,
                "captureType" to safeCaptureType,
                "photoUrl" to downloadUrl,
                "storagePath" to storagePath,
                "latitude" to metadata.latitude,
                "longitude" to metadata.longitude,
                "azimuth" to metadata.azimuth,
                "capturedAt" to metadata.capturedAtMillis,
                "uploadedAt" to timestamp,
                "timestamp" to SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                    .format(Date(metadata.capturedAtMillis))
            )

            // add() creates a new auto-id document, so each upload adds one photo record and never
            // updates an earlier one.
            firestore.collection("photos").add(metadataMap).await()

            Log.d(TAG, "Foto salva com sucesso: $downloadUrl")
            Result.success(PhotoUploadResult(downloadUrl = downloadUrl, storagePath = storagePath))
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao fazer upload da foto", e)
            Result.failure(e)
        }
    }

    /**
     * Salva informações de evento de campo no Firestore
     */
    suspend fun saveCameraInstallation(installationData: Map<String, Any?>): Result<String> {
        // Accepts a loosely typed map with alias keys and writes one event document, merged into
        // any existing one.
        val firestore = firestore ?: return firebaseUnavailableResult("saveCameraInstallation")
        return try {
            // The alias is picked before trimming, so a present but blank "projectCode" fails here
            // without trying "projectId". The return inside the elvis exits the whole method with
            // a failure.
            val projectCode = (installationData["projectCode"] as? String ?: installationData["projectId"] as? String)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return Result.failure(IllegalArgumentException("projectCode ausente para salvar evento."))
            val pointCode = (installationData["pointCode"] as? String ?: installationData["pointId"] as? String)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return Result.failure(IllegalArgumentException("pointCode ausente para salvar evento."))
            // The camera code becomes the event document id, so repeated saves for the same camera
            // at the same point merge into one document.
            val eventCode = (installationData["numero_camera"] as? String ?: installationData["cameraCode"] as? String)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return Result.failure(IllegalArgumentException("numero_camera/cameraCode ausente para salvar evento."))
            val serviceType = (installationData["serviceType"] as? String)?.trim()?.lowercase(Locale.getDefault()).orEmpty()
            val photoUrls = extractStringList(installationData, "photoUrls")
            val photoStoragePaths = extractStringList(installationData, "photoStoragePaths")
            val cameraIp = (installationData["cameraIp"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            // Field photo: first storage path, else first URL.
            val fallbackFieldPhoto = photoStoragePaths.getOrNull(0) ?: photoUrls.getOrNull(0)
            // Validation photo prefers any storage path over URLs. Example: paths [p0] with URLs
            // [u0, u1] gives p0, not u1.
            val fallbackValidationPhoto = photoStoragePaths.getOrNull(1) ?: photoStoragePaths.getOrNull(0) ?: photoUrls.getOrNull(1) ?: photoUrls.getOrNull(0)

            val resolvedImagemPontoReference = resolveEventPhotoReference(
                explicitValue = installationData["imagem_ponto_url"] as? String,
                fallbackValue = fallbackFieldPhoto
            )
            val resolvedImagemPrintReference = resolveEventPhotoReference(
                explicitValue = installationData["imagem_print_url"] as? String,
                fallbackValue = fallbackValidationPhoto
            )

            val latestFieldPhotoReference: String?
            val latestValidationPhotoReference: String?
            if (resolvedImagemPontoReference.isNullOrBlank() || resolvedImagemPrintReference.isNullOrBlank()) {
                latestFieldPhotoReference = findLatestPhotoReference(
                    firestore = firestore,
                    projectCode = projectCode,
                    pointCode = pointCode,
                    cameraIp = cameraIp,
                    captureType = "field_capture"
                )
                latestValidationPhotoReference = findLatestPhotoReference(
                    firestore = firestore,
                    projectCode = projectCode,
                    pointCode = pointCode,
                    cameraIp = cameraIp,
                    captureType = "validation_visada"
                )
            } else {
                latestFieldPhotoReference = null
                latestValidationPhotoReference = null
            }

            // Point image: resolved value, then latest field capture, then latest validation
            // capture. The print image tries validation first and ends with the point image.
            // Example: when only a field_capture photo exists, both fields point to it.
            val imagemPontoReferencia =
                resolvedImagemPontoReference?.takeIf { it.isNotBlank() }
                    ?: latestFieldPhotoReference
                    ?: latestValidationPhotoReference
            val imagemPrintReferencia =
                resolvedImagemPrintReference?.takeIf { it.isNotBlank() }
                    ?: latestValidationPhotoReference
                    ?: latestFieldPhotoReference
                    ?: imagemPontoReferencia

            // Falls back to the researcher id, then to a placeholder, so responsavel_* is never
            // null.
            val researcherName = (installationData["researcherName"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: (installationData["researcherId"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: "NAO_INFORMADO"

            // A missing "id" is written as null. updated_at is set by the server, and
            // getCameraInstallations reads it back as a Timestamp.
            val eventData = hashMapOf<String, Any?>(
                "id" to installationData["id"],
                "numero_camera" to eventCode,
                "imagem_ponto_url" to imagemPontoReferencia,
                "imagem_print_url" to imagemPrintReferencia,
                "updated_at" to FieldValue.serverTimestamp(),
                "app_synced_at" to System.currentTimeMillis()
            )

            // Removal is checked first by substring on the lowercased service type. Otherwise
            // "battery" selects troca_bateria, and anything else, including an empty type, is
            // treated as instalacao. Example: "battery_swap" gives troca_bateria.
            if (serviceType.contains("retirada") || serviceType.contains("removal")) {
                eventData["tipo_evento"] = "retirada"
                // Removal events write no coordinates; only installation-type events store
                // latitude and longitude.
                eventData["data_retirada"] = toIsoDateTime(installationData["timestamp"])
                eventData["responsavel_retirada"] = researcherName
                eventData["observacoes_retirada"] = installationData["notes"] as? String
            } else {
                eventData["tipo_evento"] = if (serviceType.contains("battery")) "troca_bateria" else "instalacao"
                eventData["data_instalacao"] = toIsoDateTime(installationData["timestamp"])
                eventData["responsavel_instalacao"] = researcherName
                eventData["latitude_instalacao"] = installationData["latitude"]
                eventData["longitude_instalacao"] = installationData["longitude"]
                eventData["observacoes_instalacao"] = installationData["notes"] as? String
            }

            // Merge keeps fields written by earlier events for this camera. A removal after an
            // installation keeps data_instalacao, while tipo_evento is overwritten to "retirada".
            firestore.collection("pesquisas")
                .document(projectCode)
                .collection("pontos")
                .document(pointCode)
                .collection("eventos")
                .document(eventCode)
                .set(eventData, SetOptions.merge())
                .await()

            Log.d(TAG, "Evento salvo com sucesso: pesquisa=$projectCode ponto=$pointCode camera=$eventCode")
            // The id returned is the trimmed camera code used as the document id, not a generated
            // id.
            Result.success(eventCode)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar evento", e)
            Result.failure(e)
        }
    }

    /**
     * Salva ocorrencia operacional global no Firestore.
     */
    suspend fun saveOccurrence(occurrenceData: Map<String, Any?>): Result<String> {
        val firestore = firestore ?: return firebaseUnavailableResult("saveOccurrence")
        return try {
            val occurrenceId = (occurrenceData["id"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            // Only a Long is accepted; an Int, a Double or a missing value uses the current time.
            val createdAt = occurrenceData["createdAt"] as? Long ?: System.currentTimeMillis()

            // Every text field gets a default, and counts are read only when they are Int, else 0.
            // photoUrls is stored with whatever type the caller passed.
            val payload = hashMapOf<String, Any?>(
                "name" to ((occurrenceData["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: "Sem nome"),
                "description" to ((occurrenceData["description"] as? String)?.trim() ?: ""),
                "projectCode" to ((occurrenceData["projectCode"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_PROJETO"),
                "pointCode" to ((occurrenceData["pointCode"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_PONTO"),
                "pointName" to ((occurrenceData["pointName"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_NOME_PONTO"),
                "cameraIp" to ((occurrenceData["cameraIp"] as? String)?.trim() ?: ""),
                "photoUrls" to (occurrenceData["photoUrls"] ?: emptyList<String>()),
                "photosCount" to ((occurrenceData["photosCount"] as? Int) ?: 0),
                "photosRequested" to ((occurrenceData["photosRequested"] as? Int) ?: 0),
                "photosFailed" to ((occurrenceData["photosFailed"] as? Int) ?: 0),
                "latitude" to occurrenceData["latitude"],
                "longitude" to occurrenceData["longitude"],
                "azimuth" to occurrenceData["azimuth"],
                "createdAt" to createdAt,
                "timestamp" to SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                    .format(Date(createdAt)),
                "syncedAt" to System.currentTimeMillis()
            )

            // With an id, the write is a merge into that document, so saving again updates it.
            // Without one, add() creates a new auto-id document each call.
            val occurrenceDocId = if (occurrenceId != null) {
                firestore.collection("occurrences")
                    .document(occurrenceId)
                    .set(payload + mapOf("id" to occurrenceId), SetOptions.merge())
                    .await()
                occurrenceId
            } else {
                firestore.collection("occurrences").add(payload).await().id
            }

            Log.d(TAG, "Ocorrência salva com sucesso: $occurrenceDocId")
            Result.success(occurrenceDocId)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar ocorrência", e)
            Result.failure(e)
        }
    }

    /**
     * Recupera fotos de uma câmera específica
     */
    suspend fun getCameraPhotos(cameraIp: String?): Result<List<Map<String, Any>>> {
        val firestore = firestore ?: return firebaseUnavailableResult("getCameraPhotos")
        return try {
            // orderBy on capturedAt leaves out documents that lack that field. A null cameraIp
            // matches documents whose cameraIp is null.
            val documents = firestore.collection("photos")
                .whereEqualTo("cameraIp", cameraIp)
                .orderBy("capturedAt", Query.Direction.DESCENDING)
                .get()
                .await()
                .documents

            val photos = documents.map { doc ->
                doc.data ?: emptyMap<String, Any>()
            }

            Log.d(TAG, "Fotos recuperadas: ${photos.size}")
            Result.success(photos)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao buscar fotos", e)
            Result.failure(e)
        }
    }

    /**
     * Recupera eventos de instalação para um código de câmera específico.
     */
    suspend fun getCameraInstallations(
        cameraCode: String
    ): Result<List<Map<String, Any?>>> {
        val firestore = firestore ?: return firebaseUnavailableResult("getCameraInstallations")
        return try {
            // The collection group query searches every "eventos" subcollection across all
            // projects and points.
            val events = firestore.collectionGroup("eventos")
                .whereEqualTo("numero_camera", cameraCode)
                .get()
                .await()
                .documents

            val mappedEvents = events.map { doc ->
                val eventData = (doc.data ?: emptyMap<String, Any?>()).toMutableMap()
                // Project and point codes come from the document path. Example:
                // "pesquisas/P1/pontos/X9/eventos/C3" gives P1 at index 1 and X9 at index 3.
                val path = doc.reference.path.split("/")
                eventData["projectCode"] = path.getOrNull(1)
                eventData["pointCode"] = path.getOrNull(3)
                eventData["eventId"] = doc.id
                // Overwrites any stored "timestamp" field. A missing or non-Timestamp updated_at
                // becomes the current time, which puts such events first in the descending sort.
                eventData["timestamp"] = when (val ts = eventData["updated_at"]) {
                    is Timestamp -> ts.toDate().time
                    else -> System.currentTimeMillis()
                }
                eventData
            }.sortedWith(
                compareByDescending<Map<String, Any?>> {
                    when (val timestamp = it["timestamp"]) {
                        is Number -> timestamp.toLong()
                        else -> 0L
                    }
                }
            )

            Log.d(TAG, "Eventos recuperados para camera $cameraCode: ${mappedEvents.size}")
            Result.success(mappedEvents)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao buscar eventos da camera", e)
            Result.failure(e)
        }
    }

    /**
     * Marca uma notificação como sincronizada
     */
    suspend fun markNotificationAsSynced(
        notificationId: Int,
        firebaseId: String
    ): Result<Unit> {
        return try {
            Log.d(TAG, "Notificacao $notificationId sincronizada com Firebase: $firebaseId")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao marcar notificacao como sincronizada", e)
            Result.failure(e)
        }
    }

    /**
     * Salva instalação completa (foto e evento)
     */
    suspend fun saveCompleteInstallation(
        cameraIp: String,
        osd1: String,
        osd2: String,
        cameraCode: String,
        batteryCode: String,
        photoFile: File,
        metadata: PhotoMetadata,
        projectCode: String? = null,
        pointCode: String? = null,
        pointName: String? = null
    ): Result<Map<String, String>> {
        // Uploads with captureType "installation_record", then saves the event. A failure in
        // either step is returned as is, and a photo already uploaded remains when the event save
        // fails.
        return try {
            // Upload da foto
            val photoUploadResult = uploadCameraPhotoDetailed(
                photoFile = photoFile,
                cameraIp = cameraIp,
                osd1 = osd1,
                osd2 = osd2,
                metadata = metadata,
                projectCode = projectCode,
                pointCode = pointCode,
                pointName = pointName,
                captureType = "installation_record"
            )

            if (photoUploadResult.isFailure) {
                return Result.failure(photoUploadResult.exceptionOrNull() ?: Exception("Erro ao fazer upload da foto"))
            }

            val uploadedPhoto = photoUploadResult.getOrNull()
                ?: return Result.failure(Exception("Upload de foto sem retorno"))
            val photoUrl = uploadedPhoto.downloadUrl
            val photoStoragePath = uploadedPhoto.storagePath

            // Repeats the upload's normalization so the event uses the same codes as the photo
            // record.
            val safeProjectCode = projectCode?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_PROJETO"
            val safePointCode = pointCode?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_PONTO"
            // Unlike the upload, the fallback is raw osd1, neither trimmed nor checked for blank.
            val safePointName = pointName?.trim()?.takeIf { it.isNotEmpty() } ?: osd1

            // Salva evento no Firestore
            val eventData = hashMapOf(
                "projectCode" to safeProjectCode,
                "pointCode" to safePointCode,
                "pointName" to safePointName,
                "cameraIp" to cameraIp,
                "numero_camera" to cameraCode,
                "cameraCode" to cameraCode,
                "batteryCode" to batteryCode,
                "serviceType" to "installation",
                "photoUrls" to listOf(photoUrl),
                "photoStoragePaths" to listOf(photoStoragePath),
                "imagem_ponto_url" to photoStoragePath,
                "imagem_print_url" to photoStoragePath,
                "latitude" to metadata.latitude,
                "longitude" to metadata.longitude,
                "azimuth" to metadata.azimuth,
                "timestamp" to System.currentTimeMillis(),
                "notes" to "OSD2: $osd2"
            )

            val installationResult = saveCameraInstallation(eventData)
            if (installationResult.isFailure) {
                return Result.failure(installationResult.exceptionOrNull() ?: Exception("Erro ao salvar evento"))
            }

            // On success this is the trimmed camera code, because saveCameraInstallation fails
            // earlier for a blank one.
            val eventId = installationResult.getOrNull() ?: ""

            Log.d(TAG, "Instalação completa salva: eventId=$eventId, photoUrl=$photoUrl")
            Result.success(
                mapOf(
                    "installationId" to eventId,
                    "photoUrl" to photoUrl,
                    "photoStoragePath" to photoStoragePath
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar instalacao completa", e)
            Result.failure(e)
        }
    }
}
