/*
 * Queues outgoing reports (camera configuration results, photo records and plain messages) as rows
 * in a local notification table, with an optional JPEG under filesDir/pushover_images, and later
 * drains that queue. sendAllStoredNotificationsToFratar reads every queued row, tries Pushover and
 * e-mail on their own for each one, and deletes a row and its image once either channel succeeds.
 * Settings come from the private app_prefs SharedPreferences, and fetchSecrets loads the e-mail
 * and Telegram sender settings before any send. Occurrences go to a separate table, with photo
 * copies under occurrences_photos, a synced flag and a later cleanup of those copies. All database
 * and file work runs on Dispatchers.IO.
 */
package com.example.configuradorcameras

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own: the queue lives in the DAOs and in files under
 * context.filesDir, so several instances built on the same context share one queue.
 */
class PushoverRepository(
    private val context: Context,
    private val api: PushoverService,
    private val notificationDao: NotificationDao,
    private val occurrenceDao: OccurrenceDao,
    private val cameraRepository: CameraRepository,
    private val emailSender: EmailSender
) {

    /**
     * The same preferences file is read again on every access to pushoverToken and pushoverUser,
     * so a change to a setting applies on the next call without rebuilding this repository.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // The Pushover application token and user key are read from app_prefs on every use; they
    // stay empty until a setting supplies them.
    private val pushoverToken: String
        get() = prefs.getString(KEY_PUSHOVER_TOKEN, null).orEmpty().trim()
    private val pushoverUser: String
        get() = prefs.getString(KEY_PUSHOVER_USER, null).orEmpty().trim()

    /**
     * Loads the senders' settings from app_prefs: the SMTP server into the e-mail sender and the
     * Bot API address, bot token and chat into the Telegram sender. It fails when the Pushover
     * token or user is missing, since queued reports cannot then go to Pushover.
     */
    suspend fun fetchSecrets(): Result<Unit> = withContext(Dispatchers.IO) {
        // Both senders are loaded before the Pushover check, so they get their settings even when
        // this returns a failure; callers that ignore the Result depend on this order.
        emailSender.loadSettings(context)
        TelegramNotificationSender.loadSettings(context)
        if (pushoverToken.isEmpty() || pushoverUser.isEmpty()) {
            Result.failure(IllegalStateException("Pushover não configurado: defina $KEY_PUSHOVER_TOKEN e $KEY_PUSHOVER_USER nas configurações."))
        } else {
            Result.success(Unit)
        }
    }

    /**
     * Local time in the default locale at one-second resolution; the string is only stored and
     * shown, and queue order is left to the DAO.
     */
    private fun getTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

    /**
     * True when there is a connected active network; it does not prove a server is reachable.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        // The safe cast makes a missing connectivity service count as offline instead of throwing.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // activeNetworkInfo is deprecated but still answers; the suppression only keeps the build
        // quiet.
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Queues a message without an image, using the caller's token and user exactly as given;
     * detailedSettings is stored as rawSettingsJson and later becomes the JSON body of the e-mail.
     */
    suspend fun sendNotification(
        token: String,
        user: String,
        title: String,
        message: String,
        priority: Int,
        detailedSettings: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Only stored locally; the actual send is done by sendAllStoredNotificationsToFratar
        try {
            saveNotificationLocally(
                token = token,
                user = user,
                title = title,
                message = message,
                priority = priority,
                imageBytes = null,
                timestamp = getTimestamp(),
                rawSettingsJson = detailedSettings
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Shared by every store method: it writes the optional image first and then inserts one row
     * that points to the image only by file name, relative to pushover_images.
     */
    private suspend fun saveNotificationLocally(
        token: String,
        user: String,
        title: String,
        message: String,
        priority: Int,
        imageBytes: ByteArray?,
        timestamp: String, // Pass timestamp
        cameraIp: String? = null, // Optional camera IP
        rawSettingsJson: String? = null, // To store raw camera settings
        latitude: Double? = null,
        longitude: Double? = null,
        azimuth: Float? = null
    ) {
        // An empty name marks "no image"; the sending loop checks for it before building a path.
        val imageFileName = if (imageBytes != null) {
            "${System.currentTimeMillis()}.jpg"
        } else {
            ""
        }

        if (imageBytes != null && imageFileName.isNotEmpty()) {
            val imageFile = File(context.filesDir, "pushover_images/$imageFileName")
            imageFile.parentFile?.mkdirs() // Garante que o diretório exista
            // The file exists before the row is inserted, so a queued row never points to an image
            // that has not been written yet.
            imageFile.writeBytes(imageBytes)
        }

        val notification = Notification(
            token = token,
            user = user,
            title = title,
            message = message,
            priority = priority,
            imageFileName = imageFileName,
            timestamp = timestamp,
            cameraIp = cameraIp,
            rawSettingsJson = rawSettingsJson,
            latitude = latitude,
            longitude = longitude,
            azimuth = azimuth
        )
        // Room performs the insert on the caller's IO context; any exception goes up to the public
        // method that called this one.
        notificationDao.insert(notification)
    }

    suspend fun storeCameraConfigurationNotification(
        ip: String,
        osd1: String,
        osd2: String,
        configResultsMessage: String,
        cameraImageBytes: ByteArray?,
        rawSettingsJson: String?,
        latitude: Double?,
        longitude: Double?,
        azimuth: Float?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val title = "Camera Config: $ip"

        val timestamp = getTimestamp()
        // Pushover treats 0 as normal priority; it is sent as the string "0".
        val priority = 0

        // Save locally to DB (with raw JSON and location)
        saveNotificationLocally(
            token = pushoverToken,
            user = pushoverUser.ifEmpty { "fallback-user" },
            title = title,
            message = configResultsMessage,
            priority = priority,
            imageBytes = cameraImageBytes,
            timestamp = timestamp,
            cameraIp = ip,
            rawSettingsJson = rawSettingsJson,
            latitude = latitude,
            longitude = longitude,
            azimuth = azimuth
        )

        return@withContext Result.success(Unit)
    }

    /**
     * Reads the whole photo into memory before queuing it; a missing or unreadable file throws out
     * of this call instead of returning a failure Result.
     */
    suspend fun storePhotoRecord(
        ip: String,
        osd1: String,
        osd2: String,
        projectCode: String,
        pointCode: String,
        captureKind: PhotoCaptureKind,
        metadata: PhotoMetadata,
        photoFile: File
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // captureKind prints through its toString, so the title depends on how PhotoCaptureKind
        // renders itself.
        val title = "Foto registrada: $projectCode | $captureKind"
        val message = metadata.formatForDisplay()
        val timestamp = getTimestamp()
        val priority = 0

        saveNotificationLocally(
            token = pushoverToken,
            user = pushoverUser.ifEmpty { "fallback-user" },
            title = title,
            message = message,
            priority = priority,
            imageBytes = photoFile.readBytes(),
            timestamp = timestamp,
            cameraIp = ip,
            rawSettingsJson = null,
            latitude = metadata.latitude,
            longitude = metadata.longitude,
            azimuth = metadata.azimuth
        )
        Result.success(Unit)
    }

    /**
     * Sends one e-mail now rather than queuing it; the Result of fetchSecrets is not checked, so a
     * missing Pushover setting does not stop the e-mail.
     */
    suspend fun sendEmailNotification(subject: String, jsonBody: String, formattedBody: String, imageBytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        if (isInternetAvailable(context)) {
            // Loads the current SMTP settings before sending.
            fetchSecrets()
            return@withContext emailSender.sendEmailWithAttachment(subject, jsonBody, formattedBody, imageBytes)
        } else {
            return@withContext Result.failure(Exception("Sem conexão com a internet para enviar e-mail."))
        }
    }

    /**
     * Kept as a second entry point with the same behaviour and result text.
     */
    suspend fun sendPendingNotifications(): Result<String> {
        // Delegates to sendAllStoredNotificationsToFratar
        return sendAllStoredNotificationsToFratar()
    }

    /**
     * Drains the whole queue in one pass: each row gets one Pushover attempt and one e-mail
     * attempt, and their outcomes feed four counters and the delete decision.
     */
    suspend fun sendAllStoredNotificationsToFratar(): Result<String> = withContext(Dispatchers.IO) {
        // Only the offline case returns before reading the queue, so an offline run leaves every
        // row and file untouched.
        if (!isInternetAvailable(context)) {
            return@withContext Result.failure(Exception("Sem conexão com a internet para enviar notificações."))
        }
        // Loads the current SMTP settings; a missing Pushover setting only fails that channel.
        fetchSecrets()

        var pushoverSuccessCount = 0
        var pushoverFailureCount = 0
        var emailSuccessCount = 0
        var emailFailureCount = 0
        var sentAndDeletedCount = 0

        try {
            // The snapshot is taken once; rows queued while the loop runs wait for the next call.
            val pendingNotifications = notificationDao.getAll()
            if (pendingNotifications.isEmpty()) {
                return@withContext Result.success("Nenhuma notificação armazenada para enviar.")
            }

            for (notification in pendingNotifications) {
                // A row whose file has gone missing is still sent, only without an image.
                val imageFile = if (notification.imageFileName.isNotEmpty()) {
                    File(context.filesDir, "pushover_images/${notification.imageFileName}")
                } else {
                    null
                }
                // readBytes is outside the per-channel try blocks, so an unreadable image ends the
                // whole run through the outer catch.
                val fileBytes = if (imageFile?.exists() == true) imageFile.readBytes() else null
                var pushoverSuccess = false
                var emailSuccess = false

                try {
                    // The check uses the token stored in the row, not the current setting; the
                    // exception is caught below as a Pushover failure, and the e-mail attempt
                    // still runs.
                    if (notification.token.isBlank()) {
                        throw IllegalStateException("Pushover não configurado: defina $KEY_PUSHOVER_TOKEN nas configurações.")
                    }
                    // The plain call takes strings, while the image call needs every field as a
                    // text/plain multipart part next to the JPEG part.
                    val pushoverResp = if (fileBytes == null) {
                        api.sendNotificationWithoutImage(
                            notification.token,
                            notification.user,
                            notification.message,
                            notification.title,
                            notification.priority.toString()
                        )
                    } else {
                        val imagePart = prepareImagePart(fileBytes)
                        api.sendNotificationWithImage(
                            notification.token.toRequestBody("text/plain".toMediaTypeOrNull()),
                            notification.user.toRequestBody("text/plain".toMediaTypeOrNull()),
                            notification.message.toRequestBody("text/plain".toMediaTypeOrNull()),
                            notification.title.toRequestBody("text/plain".toMediaTypeOrNull()),
                            notification.priority.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                            imagePart
                        )
                    }
                    // Only an HTTP success status counts; a failure status is logged with its code
                    // and message but not retried here.
                    if (pushoverResp.isSuccessful) {
                        pushoverSuccess = true
                        pushoverSuccessCount++
                    } else {
                        pushoverFailureCount++
                        Log.e("PushoverRepository", "Falha ao enviar notificação Pushover ID ${notification.id}: ${pushoverResp.code()} - ${pushoverResp.message()}")
                    }
                } catch (e: Exception) {
                    pushoverFailureCount++
                    Log.e("PushoverRepository", "Erro ao enviar notificação Pushover ID ${notification.id}", e)
                }

                // Enviar por E-mail
                try {
                    val emailSubject = "FRATAR - ${notification.title}"
                    
                    // Corpo JSON: usar rawSettingsJson se disponível, senão mensagem descritiva
                    val emailJsonBody = if (!notification.rawSettingsJson.isNullOrBlank()) {
                        notification.rawSettingsJson
                    } else {
                        // Rows without camera settings, such as photo records and plain messages,
                        // get a small object indented by four spaces so the e-mail always has a
                        // JSON body.
                        JSONObject()
                            .put("title", notification.title)
                            .put("timestamp", notification.timestamp)
                            .put("details", "Conteúdo completo no corpo do e-mail. Configurações detalhadas não disponíveis em formato JSON.")
                            .put("cameraIp", notification.cameraIp ?: "N/A")
                            .toString(4)
                    }

                    // Corpo da mensagem (texto): incluir informações de localização se disponíveis
                    val emailFormattedBodyBuilder = StringBuilder(notification.message)
                    
                    // Adicionar informações de localização no corpo do email
                    val locationInfo = mutableListOf<String>()
                    // Each coordinate is added only when present, so a row with just an azimuth
                    // gets one line under the heading.
                    notification.latitude?.let { locationInfo.add("Latitude: $it") }
                    notification.longitude?.let { locationInfo.add("Longitude: $it") }
                    // Rounds to one decimal in the default locale: 123.456 gives "123.5°", or
                    // "123,5°" in a locale with a decimal comma.
                    notification.azimuth?.let { locationInfo.add("Bússola: ${"%.1f°".format(it)}") }
                    
                    if (locationInfo.isNotEmpty()) {
                        emailFormattedBodyBuilder.append("\n\nLocalização / Orientação:\n")
                        emailFormattedBodyBuilder.append(locationInfo.joinToString("\n"))
                    }

                    // Enviar e-mail com imagem se disponível
                    val emailResult = emailSender.sendEmailWithAttachment(
                        emailSubject,
                        emailJsonBody,
                        emailFormattedBodyBuilder.toString(),
                        fileBytes
                    )
                    if (emailResult.isSuccess) {
                        emailSuccess = true
                        emailSuccessCount++
                    } else {
                        emailFailureCount++
                        Log.e("PushoverRepository", "Falha ao enviar notificação por Email ID ${notification.id}: ${emailResult.exceptionOrNull()?.message}")
                    }
                } catch (e: Exception) {
                    emailFailureCount++
                    Log.e("PushoverRepository", "Erro ao enviar notificação por Email ID ${notification.id}", e)
                }

                // Deletar se foi enviado com sucesso por ALGUM dos canais
                if (pushoverSuccess || emailSuccess) {
                    // A row is removed when either channel succeeded, so one that only reached
                    // e-mail is not tried on Pushover again.
                    try {
                        notificationDao.deleteById(notification.id)
                        // The image goes after the row; if the row delete throws, both stay and
                        // the row is sent again on the next run.
                        imageFile?.delete()
                        sentAndDeletedCount++
                    } catch (e: Exception) {
                        Log.e("PushoverRepository", "Erro ao deletar notificação ID ${notification.id} após envio.", e)
                    }
                }
            }

            // trimIndent strips the shared indent, giving four lines such as "E-mail: 2 enviados,
            // 1 falhas." and "2 de 3 notificações processadas e removidas.".
            val resultMessage = """
                Envios para Fratar:
                Pushover: $pushoverSuccessCount enviados, $pushoverFailureCount falhas.
                E-mail: $emailSuccessCount enviados, $emailFailureCount falhas.
                $sentAndDeletedCount de ${pendingNotifications.size} notificações processadas e removidas.
            """.trimIndent()
            return@withContext Result.success(resultMessage)

        } catch (e: Exception) {
            // Reached only by errors outside the per-channel try blocks, such as the DAO read or
            // an image read; rows deleted earlier in the same run stay deleted.
            Log.e("PushoverRepository", "Erro geral ao enviar notificações para Fratar", e)
            return@withContext Result.failure(Exception("Erro ao enviar notificações para Fratar: ${e.message}", e))
        }
    }

    /**
     * The part is named "attachment" with a fixed name and JPEG type whatever the bytes are;
     * passing offset 0 and the full size sends the whole array.
     */
    private fun prepareImagePart(imageBytes: ByteArray): MultipartBody.Part {
        val imageFileName = "image.jpg"
        val mediaType = "image/jpeg".toMediaTypeOrNull()
        val requestFile = imageBytes.toRequestBody(mediaType, 0, imageBytes.size)
        return MultipartBody.Part.createFormData("attachment", imageFileName, requestFile)
    }

    suspend fun getStoredNotificationCount(): Int {
        return withContext(Dispatchers.IO) {
            // Counts every queued row, including rows that have already failed before.
            notificationDao.getCount()
        }
    }

    /**
     * Armazena uma ocorrência localmente no Room.
     * As fotos são copiadas para um diretório interno e os caminhos são salvos.
     */
    suspend fun storeOccurrence(
        name: String,
        description: String,
        projectCode: String,
        pointCode: String,
        pointName: String,
        cameraIp: String,
        latitude: Double?,
        longitude: Double?,
        azimuth: Float?,
        photoFiles: List<File>
    ): Result<Long> = withContext(Dispatchers.IO) {
        // Any failure while copying or inserting becomes a failure Result; copies already made
        // stay in occurrences_photos without a row.
        try {
            val photoPaths = mutableListOf<String>()
            
            // Criar diretório para fotos de ocorrências
            val occurrencesDir = File(context.filesDir, "occurrences_photos")
            if (!occurrencesDir.exists()) {
                // mkdirs also creates missing parents; a directory that already exists is left as
                // it is.
                occurrencesDir.mkdirs()
            }
            
            // Copiar fotos para armazenamento interno
            photoFiles.forEach { file ->
                if (file.exists()) {
                    // The time prefix together with the original name keeps copies apart, and
                    // overwrite=true replaces an earlier copy that has the same name.
                    val timestamp = System.currentTimeMillis()
                    val destFile = File(occurrencesDir, "occ_${timestamp}_${file.name}")
                    file.copyTo(destFile, overwrite = true)
                    // Absolute paths are stored so that the cleanup can compare each file's parent
                    // with occurrences_photos.
                    photoPaths.add(destFile.absolutePath)
                }
            }
            
            // Files that do not exist are skipped, so photosCount can be lower than the list
            // given; for example, two existing files give a two-entry JSON array and photosCount
            // 2.
            val photosJson = JSONArray(photoPaths).toString()
            
            val occurrence = Occurrence(
                name = name,
                description = description,
                projectCode = projectCode,
                pointCode = pointCode,
                pointName = pointName,
                cameraIp = cameraIp,
                latitude = latitude,
                longitude = longitude,
                azimuth = azimuth,
                photosPaths = photosJson,
                photosCount = photoPaths.size,
                createdAt = System.currentTimeMillis()
            )
            
            // Returns the new row id, which callers pass on as the occurrence id.
            val id = occurrenceDao.insert(occurrence)
            android.util.Log.d("PushoverRepository", "Ocorrência salva localmente com ID: $id")
            Result.success(id)
        } catch (e: Exception) {
            android.util.Log.e("PushoverRepository", "Erro ao armazenar ocorrência localmente", e)
            Result.failure(e)
        }
    }
    
    suspend fun getUnsyncedOccurrencesCount(): Int {
        return withContext(Dispatchers.IO) {
            // What counts as unsynced is decided by the DAO query.
            occurrenceDao.getUnsyncedCount()
        }
    }
    
    suspend fun markOccurrenceAsSynced(id: Int) {
        withContext(Dispatchers.IO) {
            // Records the current time in milliseconds as the sync time of that row.
            occurrenceDao.markAsSynced(id, System.currentTimeMillis())
        }
    }

    /**
     * Called once Telegram has the occurrence's photos: their local copies are deleted to free
     * space, but only for an occurrence already uploaded, since "Enviar pendentes" still sends
     * the copies of an unsynced one. A null id, or an id with no such row, removes nothing.
     */
    suspend fun deleteOccurrenceTelegramPayload(occurrenceId: Int?) {
        if (occurrenceId == null) return
        withContext(Dispatchers.IO) {
            // Loads every occurrence and filters in memory; an unsynced occurrence matches nothing
            // and keeps its photos.
            val occurrence = occurrenceDao.getAllOccurrences()
                .firstOrNull { it.id == occurrenceId && it.syncedToFirebase }
                ?: return@withContext
            val occurrencesDir = File(context.filesDir, "occurrences_photos")
            // Stored paths that are not a valid JSON array end the cleanup without deleting
            // anything.
            val paths = runCatching { JSONArray(occurrence.photosPaths) }.getOrNull() ?: return@withContext
            for (index in 0 until paths.length()) {
                val photo = File(paths.optString(index))
                // Only the copies made by storeOccurrence are removed.
                if (photo.parentFile == occurrencesDir && photo.delete()) {
                    Log.d("PushoverRepository", "Foto da ocorrência $occurrenceId removida após envio ao Telegram: ${photo.name}")
                }
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "app_prefs"
        /**
         * Public so that other code can read and write the same preference keys.
         */
        const val KEY_PUSHOVER_TOKEN = "pushover_token"
        const val KEY_PUSHOVER_USER = "pushover_user"
    }
}
