/*
 * Runs the app's outgoing senders against local HTTP and SMTP servers on loopback. It covers
 * queued notifications sent to Pushover and by e-mail, occurrences whose photos go through the
 * Telegram Bot API, and the APK update check and download. Every sender takes its endpoints and
 * credentials from the "app_prefs" preferences. Each test writes those keys before building the
 * object under test, and rewriting them mid-test changes where the next send goes. Servers passed
 * through started, and the Room database kept in db, are closed in tearDown.
 */
package com.example.configuradorcameras

import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.configuradorcameras.stubs.PushoverStubServer
import com.example.configuradorcameras.stubs.SmtpStubServer
import com.example.configuradorcameras.stubs.TelegramStubServer
import com.example.configuradorcameras.stubs.UpdateStubServer
import com.google.gson.Gson
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class SendersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * Servers registered by started, closed after each test.
     */
    private val closeables = mutableListOf<Closeable>()
    /**
     * Built on the first pushoverRepository call and reused afterwards, so every repository made
     * in one test shares the same notification and occurrence queue.
     */
    private var db: AppDatabase? = null

    @After
    fun tearDown() {
        closeables.forEach { it.close() }
        db?.close()
    }

    /**
     * Registers the server for closing and returns that same server, so it can wrap a start() call
     * directly.
     */
    private fun <T : Closeable> started(server: T): T = server.also { closeables += it }

    /** Builds the repository the way MainActivity does, with the Pushover base URL from app_prefs. */
    private fun pushoverRepository(): PushoverRepository {
        // This is an on-disk database, not an in-memory one, with migrations added for each step
        // from version 3 to 9.
        val database = db ?: Room.databaseBuilder(context, AppDatabase::class.java, "pushover-database")
            .addMigrations(
                AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6,
                AppDatabase.MIGRATION_6_7, AppDatabase.MIGRATION_7_8, AppDatabase.MIGRATION_8_9
            )
            .build().also { db = it }
        // The base URL is read with !!, so pushover_base_url must be set before this call or it
        // throws. Retrofit also needs the URL to end in "/", which the closed-port URLs below
        // keep.
        val service = Retrofit.Builder()
            .baseUrl(prefs.getString("pushover_base_url", null)!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PushoverService::class.java)
        return PushoverRepository(
            context = context,
            api = service,
            notificationDao = database.notificationDao(),
            occurrenceDao = database.occurrenceDao(),
            cameraRepository = CameraRepository(baseUrl = "http://127.0.0.2/", gson = Gson()),
            emailSender = EmailSender()
        )
    }

    /** A loopback port with nothing listening on it. */
    private fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /**
     * Raw settings JSON is passed only when an image is, so a notification without an image has
     * its configuration attachment built from its own fields.
     */
    private fun storeConfiguration(repository: PushoverRepository, image: ByteArray?) = runBlocking {
        repository.storeCameraConfigurationNotification(
            ip = "127.0.0.2", osd1 = "P01", osd2 = "Projeto X",
            configResultsMessage = "OSD aplicado", cameraImageBytes = image,
            rawSettingsJson = if (image != null) """{"osd":"P01"}""" else null,
            latitude = -23.5, longitude = -46.6, azimuth = 87.46f
        ).getOrThrow()
    }

    private fun imagesDir() = File(context.filesDir, "pushover_images")

    @Test
    fun storedNotificationsReachPushoverAndMailAndAreRemoved() = runBlocking {
        val pushover = started(PushoverStubServer(appToken = "app-token-1", userKey = "user-key-1").start())
        val smtp = started(SmtpStubServer().start())
        prefs.edit {
            putString("pushover_base_url", pushover.baseUrl)
            putString("pushover_token", "app-token-1")
            putString("pushover_user", "user-key-1")
            putString("smtp_host", "127.0.0.1")
            putInt("smtp_port", smtp.port)
            putString("smtp_from", "app@example.test")
            putString("smtp_to", "equipe@example.test")
        }
        val repository = pushoverRepository()
        // 3000 bytes with a repeating 0–250 pattern give content that a byte-for-byte comparison
        // can check.
        val image = ByteArray(3000) { (it % 251).toByte() }
        storeConfiguration(repository, image)
        storeConfiguration(repository, null)
        assertEquals(2, repository.getStoredNotificationCount())
        // Only the first notification has an image, so only one file was copied.
        assertEquals(1, imagesDir().listFiles()!!.size)

        val summary = repository.sendPendingNotifications().getOrThrow()

        assertTrue(summary, summary.contains("Pushover: 2 enviados, 0 falhas."))
        assertTrue(summary, summary.contains("E-mail: 2 enviados, 0 falhas."))
        // All notifications were removed because both channels succeeded for each of them.
        assertTrue(summary, summary.contains("2 de 2 notificações processadas e removidas."))
        assertEquals(0, repository.getStoredNotificationCount())
        // Removing a notification also deletes its copied image.
        assertEquals(0, imagesDir().listFiles()!!.size)

        // One message came as a form, the other as multipart with the image.
        assertEquals(2, pushover.messages.size)
        assertTrue(pushover.messages.all { it.title == "Camera Config: 127.0.0.2" && it.message == "OSD aplicado" && it.priority == "0" })
        val withImage = pushover.messages.single { it.attachment != null }
        assertArrayEquals(image, withImage.attachment)
        assertEquals("image/jpeg", withImage.attachmentContentType)

        assertEquals(2, smtp.mails.size)
        // The mail with the image carries both imagem.jpg and configuracao.json, and the latter
        // holds the raw settings passed in.
        val mail = smtp.mails.single { it.attachments.containsKey("imagem.jpg") }
        assertEquals("FRATAR - Camera Config: 127.0.0.2", mail.subject)
        assertEquals("equipe@example.test", mail.to)
        assertArrayEquals(image, mail.attachments["imagem.jpg"])
        assertEquals("""{"osd":"P01"}""", mail.attachments["configuracao.json"]!!.toString(Charsets.UTF_8))
        // An azimuth of 87.46 is shown to one decimal place, which gives 87.5°.
        assertTrue(mail.text, mail.text.contains("Latitude: -23.5") && mail.text.contains("Bússola: 87.5°"))
        val plain = smtp.mails.single { !it.attachments.containsKey("imagem.jpg") }
        // Without raw settings, the JSON is generated and contains a "cameraIp" key, written with
        // ": " spacing.
        assertTrue(plain.attachments["configuracao.json"]!!.toString(Charsets.UTF_8).contains("\"cameraIp\": \"127.0.0.2\""))
    }

    @Test
    fun notificationStaysQueuedWhenNothingIsConfiguredOrNoServerIsReachable() = runBlocking {
        // Without a token or an SMTP server nothing is sent, even with both stand-ins running.
        val pushover = started(PushoverStubServer(appToken = "app-token-1", userKey = "user-key-1").start())
        val smtp = started(SmtpStubServer().start())
        // Only the base URL is set, with no token, user or SMTP settings.
        prefs.edit { putString("pushover_base_url", pushover.baseUrl) }
        val unconfigured = pushoverRepository()
        storeConfiguration(unconfigured, null)
        assertTrue(unconfigured.fetchSecrets().exceptionOrNull()!!.message!!.contains("Pushover não configurado"))
        // EmailSender is called directly here and fails before any connection, since no SMTP
        // settings exist.
        val mailResult = EmailSender().sendEmailWithAttachment("s", "{}", "corpo", null)
        assertTrue(mailResult.exceptionOrNull()!!.message!!.contains("E-mail não configurado"))

        val first = unconfigured.sendPendingNotifications().getOrThrow()
        // Nothing was sent, so the one notification stays queued and 0 of 1 is reported as
        // removed.
        assertTrue(first, first.contains("0 de 1 notificações processadas e removidas."))
        assertTrue(pushover.messages.isEmpty())
        assertTrue(smtp.mails.isEmpty())

        // Configured, but both servers are down: the notifications stay queued with their image.
        prefs.edit {
            // Both endpoints point at closed ports, so every connection attempt is refused.
            putString("pushover_base_url", "http://127.0.0.1:${closedPort()}/")
            putString("pushover_token", "app-token-1")
            putString("pushover_user", "user-key-1")
            putString("smtp_host", "127.0.0.1")
            putInt("smtp_port", closedPort())
            putString("smtp_from", "app@example.test")
            putString("smtp_to", "equipe@example.test")
        }
        val repository = pushoverRepository()
        // The queue now holds two notifications, this one and the one left by the unconfigured
        // repository in the same database, which is why each channel reports 2 failures.
        storeConfiguration(repository, byteArrayOf(1, 2, 3))

        val second = repository.sendPendingNotifications().getOrThrow()
        assertTrue(second, second.contains("Pushover: 0 enviados, 2 falhas."))
        assertTrue(second, second.contains("E-mail: 0 enviados, 2 falhas."))
        assertEquals(2, repository.getStoredNotificationCount())
        // Failed notifications keep their copied image for a later retry.
        assertEquals(1, imagesDir().listFiles()!!.size)
    }

    @Test
    fun occurrenceWithPhotosReachesTelegramAndUnconfiguredTelegramIsDisabled() = runBlocking {
        val telegram = started(TelegramStubServer(botToken = "123:bot-token").start())
        prefs.edit {
            // pushoverRepository needs some base URL. Pointing it at a closed port keeps Pushover
            // out of this test.
            putString("pushover_base_url", "http://127.0.0.1:${closedPort()}/")
            putString("telegram_api_base_url", telegram.baseUrl)
            putString("telegram_bot_token", "123:bot-token")
            putString("telegram_chat_id", "-1001")
        }
        val repository = pushoverRepository()
        // Eleven photos: a media group of ten, then the last one alone with sendPhoto.
        val photos = (1..11).map { index ->
            File(context.cacheDir, "captura_$index.jpg").apply { writeBytes(ByteArray(500 + index) { index.toByte() }) }
        }
        // The Result holds the new occurrence id as a Long, which toInt narrows for the later
        // deletion call.
        val occurrenceId = repository.storeOccurrence(
            name = "Câmera caída", description = "Suporte quebrado", projectCode = "PRJ1",
            pointCode = "P01", pointName = "Ponto 1", cameraIp = "127.0.0.2",
            latitude = -23.5, longitude = -46.6, azimuth = 12.34f, photoFiles = photos
        ).getOrThrow().toInt()
        // The photos are copied, and their paths are stored as a JSON array string whose entries
        // must all exist on disk.
        val stored = db!!.occurrenceDao().getAllOccurrences().single()
        assertEquals(11, stored.photosCount)
        val copies = JSONArray(stored.photosPaths).let { array -> (0 until array.length()).map { File(array.getString(it)) } }
        assertTrue(copies.all { it.exists() })

        // fetchSecrets runs before each send below, so the Telegram sender works from whatever the
        // preferences hold at that moment.
        repository.fetchSecrets()
        val result = TelegramNotificationSender.sendOccurrencePhotos(
            occurrenceName = "Câmera caída", description = "Suporte quebrado", projectCode = "PRJ1",
            pointCode = "P01", pointName = "Ponto 1", cameraIp = "127.0.0.2",
            latitude = -23.5, longitude = -46.6, compassAzimuth = 12.34f,
            photoFiles = photos.mapIndexed { index, file -> TelegramPhotoPayload("photo_${index + 1}.jpg", file.readBytes()) }
        )

        // Sent counts photos: 10 in the media group plus 1 sent alone makes 11.
        assertEquals(TelegramSendResult.Sent(11), result)
        val text = telegram.texts.single()
        assertEquals("-1001", text.chatId)
        assertTrue(text.text, text.text.contains("Ocorrência: Câmera caída") && text.text.contains("Ponto: P01 - Ponto 1") && text.text.contains("Bússola: 12.3°"))
        // One entry is recorded for each photo, so the ten photos of the media group produce ten
        // sendMediaGroup entries.
        assertEquals(List(10) { "sendMediaGroup" } + "sendPhoto", telegram.photos.map { it.method })
        assertEquals((1..11).map { "photo_$it.jpg" }, telegram.photos.map { it.fileName })
        photos.forEachIndexed { index, file -> assertArrayEquals(file.readBytes(), telegram.photos[index].bytes) }

        // Telegram having the photos removes no copy that the sync still uploads.
        repository.deleteOccurrenceTelegramPayload(occurrenceId)
        assertTrue(copies.all { it.exists() })
        assertEquals(1, repository.getUnsyncedOccurrencesCount())

        // A token the Bot API refuses gives an error; without settings the sender is disabled.
        prefs.edit { putString("telegram_bot_token", "999:other") }
        repository.fetchSecrets()
        val refused = TelegramNotificationSender.sendOccurrenceMessage("A", "", "PRJ1", "P01", "Ponto 1", "127.0.0.2", null, null, null)
        // The Bot API's refusal of the token surfaces as an Error whose message contains
        // "Unauthorized".
        assertTrue(refused.toString(), (refused as TelegramSendResult.Error).message!!.contains("Unauthorized"))
        prefs.edit { remove("telegram_bot_token") }
        repository.fetchSecrets()
        val disabled = TelegramNotificationSender.sendOccurrenceMessage("A", "", "PRJ1", "P01", "Ponto 1", "127.0.0.2", null, null, null)
        // With no bot token, the sender reports Disabled instead of trying a request.
        assertEquals(TelegramSendResult.Disabled, disabled)
        // Neither the refused nor the disabled call added a text, so only the occurrence message
        // was recorded.
        assertEquals(1, telegram.texts.size)
    }

    /**
     * The installed version code as a Long, so the manifest can advertise a version one higher or
     * an equal one.
     */
    private fun installedVersionCode(): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    @Test
    fun newerUpdateIsFoundDownloadedWithProgressAndGivesAnInstallIntent() = runBlocking {
        clearFileProviderRoots()
        // 200,000 bytes make the download long enough to report progress several times.
        val apk = ByteArray(200_000) { (it * 7).toByte() }
        // The manifest offers the installed version code plus one, which makes an update
        // available.
        val server = started(UpdateStubServer(installedVersionCode() + 1, "9.9.9", apk).start())
        prefs.edit { putString("update_manifest_url", server.manifestUrl) }
        val repository = ApkUpdateRepository(context = context)

        val check = repository.checkForUpdate()
        assertTrue(check.isUpdateAvailable)
        assertEquals("9.9.9", check.manifest.versionName)

        val handle = repository.enqueueDownload(check.manifest)
        val progress = mutableListOf<ApkDownloadProgress>()
        // awaitDownload returns the finished file and calls the lambda with each progress report
        // along the way.
        val file = repository.awaitDownload(handle) { progress += it }

        assertArrayEquals(apk, file.readBytes())
        assertTrue(progress.size > 2)
        assertTrue(progress.all { it.totalBytes == apk.size.toLong() })
        // Progress must never go backwards: the reported sequence already equals its sorted copy.
        assertEquals(progress.map { it.bytesDownloaded }.sorted(), progress.map { it.bytesDownloaded })
        assertEquals(100, progress.last().percent)
        assertEquals(apk.size.toLong(), progress.last().bytesDownloaded)

        val intent = repository.buildInstallIntent(file)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.example.configuradorcameras.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The FileProvider path /cache/updates maps to cacheDir/updates, where the file is saved.
        assertEquals("/cache/updates/${file.name}", intent.data!!.path)
        assertEquals(File(context.cacheDir, "updates/${file.name}"), file)
    }

    @Test
    fun updateCheckAnswersUpToDateAndFailsWithoutAServer() = runBlocking {
        // The manifest offers the installed version itself, so no update is available.
        val server = started(UpdateStubServer(installedVersionCode(), "atual", ByteArray(10)).start())
        prefs.edit { putString("update_manifest_url", server.manifestUrl) }
        val repository = ApkUpdateRepository(context = context)
        assertFalse(repository.checkForUpdate().isUpdateAvailable)
        // Checking alone downloads nothing: the server counted no APK requests.
        assertEquals(0, server.downloads.get())

        // With the manifest URL removed, the check throws IllegalStateException instead of
        // returning a result.
        prefs.edit { remove("update_manifest_url") }
        try {
            repository.checkForUpdate()
            fail("sem servidor configurado a verificação deveria falhar")
        } catch (expected: IllegalStateException) {
            assertTrue(expected.message!!.contains("não configurado"))
        }
    }
}
