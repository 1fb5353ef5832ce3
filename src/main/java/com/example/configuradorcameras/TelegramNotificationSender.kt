/*
 * Builds a plain-text occurrence report and posts it to the Telegram Bot API, optionally followed
 * by JPEG photos, through one shared OkHttp client. loadSettings must run first: it turns three
 * app_prefs values into the volatile settings snapshot. Each public send reads that snapshot once,
 * switches to Dispatchers.IO and builds its text with buildOccurrenceText. It then calls
 * sendMessage, sendPhoto or sendMediaGroup, which all go through post. post turns each HTTP
 * exchange into null or an error string, and the public methods wrap that in a TelegramSendResult.
 */
package com.example.configuradorcameras

import android.content.Context
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A photo as it is sent to Telegram: the file name shown in the chat and its bytes.
 */
data class TelegramPhotoPayload(
    val fileName: String,
    val bytes: ByteArray
)

/**
 * Outcome of a send, returned as a value. post catches exceptions thrown while executing the call,
 * so those failures arrive here as Error.
 */
sealed class TelegramSendResult {
    /** No bot token, chat or API address is configured, so nothing was sent. */
    object Disabled : TelegramSendResult()
    /**
     * message is the text built by post; sendOccurrencePhotos may append how many photos got
     * through.
     */
    data class Error(val message: String?) : TelegramSendResult()
    /**
     * Number of photos delivered; the text-only send always reports 0.
     */
    data class Sent(val photoCount: Int) : TelegramSendResult()
}

/**
 * Sends occurrence reports through the Telegram Bot API. The API address, bot token and chat id
 * come from app_prefs through loadSettings; while any of them is missing every send answers
 * Disabled.
 */
object TelegramNotificationSender {
    private const val TAG = "TelegramNotificationSender"
    private const val PREFS_NAME = "app_prefs"
    const val KEY_API_BASE_URL = "telegram_api_base_url"
    const val KEY_BOT_TOKEN = "telegram_bot_token"
    const val KEY_CHAT_ID = "telegram_chat_id"

    // Telegram accepts at most 10 photos in one media group.
    private const val MAX_MEDIA_GROUP_SIZE = 10

    /**
     * Snapshot of the three values, each trimmed and non-blank. baseUrl has its trailing slashes
     * removed, so post can append "/bot…" without producing a double slash.
     */
    private data class TelegramSettings(val baseUrl: String, val botToken: String, val chatId: String)

    /**
     * Volatile so that a snapshot written by loadSettings is seen by sends running on IO threads;
     * null means disabled.
     */
    @Volatile
    private var settings: TelegramSettings? = null

    /**
     * Shared by every request so OkHttp can pool connections; connect waits up to 15 s, reads and
     * writes up to 60 s each.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Reads the settings again; when one of the three is blank the sender is disabled.
     */
    fun loadSettings(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key and a value of only spaces both end up empty here, so either one disables
        // the sender.
        val baseUrl = prefs.getString(KEY_API_BASE_URL, null).orEmpty().trim()
        val botToken = prefs.getString(KEY_BOT_TOKEN, null).orEmpty().trim()
        val chatId = prefs.getString(KEY_CHAT_ID, null).orEmpty().trim()
        settings = if (baseUrl.isEmpty() || botToken.isEmpty() || chatId.isEmpty()) {
            null
        } else {
            // Only trailing slashes are stripped, so a base ending in "//" loses both.
            TelegramSettings(baseUrl.trimEnd('/'), botToken, chatId)
        }
    }

    suspend fun sendOccurrenceMessage(
        occurrenceName: String,
        description: String,
        projectCode: String,
        pointCode: String,
        pointName: String,
        cameraIp: String,
        latitude: Double?,
        longitude: Double?,
        compassAzimuth: Float?
    ): TelegramSendResult = withContext(Dispatchers.IO) {
        // The snapshot is read once, so the whole send keeps one configuration even if
        // loadSettings runs in the meantime.
        val current = settings ?: return@withContext TelegramSendResult.Disabled
        val text = buildOccurrenceText(
            occurrenceName, description, projectCode, pointCode, pointName,
            cameraIp, latitude, longitude, compassAzimuth
        )
        val error = sendMessage(current, text)
        if (error != null) TelegramSendResult.Error(error) else TelegramSendResult.Sent(0)
    }

    /**
     * The report text goes first as a message, then the photos in groups of up to ten; a group
     * of one is sent with sendPhoto. The first failure stops the send and is returned.
     */
    suspend fun sendOccurrencePhotos(
        occurrenceName: String,
        description: String,
        projectCode: String,
        pointCode: String,
        pointName: String,
        cameraIp: String,
        latitude: Double?,
        longitude: Double?,
        compassAzimuth: Float?,
        photoFiles: List<TelegramPhotoPayload>
    ): TelegramSendResult = withContext(Dispatchers.IO) {
        val current = settings ?: return@withContext TelegramSendResult.Disabled
        val text = buildOccurrenceText(
            occurrenceName, description, projectCode, pointCode, pointName,
            cameraIp, latitude, longitude, compassAzimuth
        )
        // If the text message fails, no photo is attempted and the text's error is returned as it
        // stands.
        sendMessage(current, text)?.let { return@withContext TelegramSendResult.Error(it) }

        var sentPhotos = 0
        // chunked splits 23 photos into groups of 10, 10 and 3. An empty list gives no groups, so
        // the result is Sent(0) after the text.
        for (group in photoFiles.chunked(MAX_MEDIA_GROUP_SIZE)) {
            // A group holding one photo, such as the last group of 21 photos, goes through
            // sendPhoto instead of a media group.
            val error = if (group.size == 1) sendPhoto(current, group[0]) else sendMediaGroup(current, group)
            if (error != null) {
                // sentPhotos counts only the groups already accepted. With 23 photos and a failure
                // on the third group, the message ends "(20 de 23 foto(s) enviadas)".
                return@withContext TelegramSendResult.Error("$error ($sentPhotos de ${photoFiles.size} foto(s) enviadas)")
            }
            sentPhotos += group.size
        }
        TelegramSendResult.Sent(sentPhotos)
    }

    private fun buildOccurrenceText(
        occurrenceName: String,
        description: String,
        projectCode: String,
        pointCode: String,
        pointName: String,
        cameraIp: String,
        latitude: Double?,
        longitude: Double?,
        compassAzimuth: Float?
    ): String = buildString {
        append("Ocorrência: ").append(occurrenceName).append('\n')
        // Only an empty description is left out; a description made only of spaces is still
        // printed.
        if (description.isNotEmpty()) append("Descrição: ").append(description).append('\n')
        append("Projeto: ").append(projectCode).append('\n')
        append("Ponto: ").append(pointCode).append(" - ").append(pointName).append('\n')
        // There is no trailing newline here, and each optional line below starts with '\n', so the
        // text never ends in a line break.
        append("Câmera: ").append(cameraIp)
        // Both coordinates are needed; if only one is known, the location line is dropped.
        if (latitude != null && longitude != null) {
            append('\n').append("Localização: ").append(latitude).append(", ").append(longitude)
        }
        if (compassAzimuth != null) {
            // Locale.US keeps a decimal point whatever the device locale is, so 123.456f prints as
            // "123.5°".
            append('\n').append("Bússola: ").append(String.format(Locale.US, "%.1f°", compassAzimuth))
        }
    }

    /**
     * Sent as url-encoded form fields; the result is post's null or its error string.
     */
    private fun sendMessage(settings: TelegramSettings, text: String): String? {
        val body = FormBody.Builder()
            .add("chat_id", settings.chatId)
            .add("text", text)
            .build()
        return post(settings, "sendMessage", body)
    }

    private fun sendPhoto(settings: TelegramSettings, photo: TelegramPhotoPayload): String? {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("chat_id", settings.chatId)
            .addFormDataPart("photo", photo.fileName, photo.bytes.toRequestBody(JPEG))
            .build()
        return post(settings, "sendPhoto", body)
    }

    /**
     * Each photo is attached as its own part and referenced from the media list by attach://.
     */
    private fun sendMediaGroup(settings: TelegramSettings, photos: List<TelegramPhotoPayload>): String? {
        val media = JsonArray()
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("chat_id", settings.chatId)
        photos.forEachIndexed { index, photo ->
            val partName = "photo$index"
            media.add(JsonObject().apply {
                addProperty("type", "photo")
                addProperty("media", "attach://$partName")
            })
            builder.addFormDataPart(partName, photo.fileName, photo.bytes.toRequestBody(JPEG))
        }
        builder.addFormDataPart("media", media.toString())
        return post(settings, "sendMediaGroup", builder.build())
    }

    /**
     * Returns null when Telegram answers ok, else a message describing the failure.
     */
    private fun post(settings: TelegramSettings, method: String, body: RequestBody): String? {
        val request = Request.Builder()
            .url("${settings.baseUrl}/bot${settings.botToken}/$method")
            .post(body)
            .build()
        return try {
            // use closes the response even when reading or parsing the body throws.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A body that is not a JSON object gives a null json instead of an exception, so
                // the failure branch can still build its message.
                val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                // Success needs both a 2xx status and "ok": true in the body; if ok is missing,
                // the call counts as failed.
                val ok = json?.get("ok")?.asBoolean == true
                if (response.isSuccessful && ok) {
                    null
                } else {
                    // Telegram's own description is preferred; otherwise the HTTP reason phrase is
                    // used.
                    val description = json?.get("description")?.asString ?: response.message
                    Log.e(TAG, "Telegram $method falhou: ${response.code} $description")
                    "Telegram recusou o envio (${response.code}): $description"
                }
            }
        } catch (e: Exception) {
            // I/O failures and timeouts from execute end up here and are returned as a string
            // instead of being thrown.
            Log.e(TAG, "Erro ao chamar Telegram $method", e)
            "Falha ao contatar o Telegram: ${e.message}"
        }
    }

    /**
     * Media type used by every photo part in sendPhoto and sendMediaGroup.
     */
    private val JPEG = "image/jpeg".toMediaType()
}
