/*
 * Runs CameraConfigViewModel under Robolectric against a CameraStandIn camera, an in-memory Room
 * database and freshly reset Firestore and Storage instances. Each test checks what a user action
 * leaves in uiState and in the camera's own state. setUp builds every dependency anew and points
 * both the repository and the view model at the camera. tearDown clears the ViewModelStore before
 * it stops the camera and closes the database. Tests start an action and then poll with
 * awaitState, which advances Robolectric's main looper in 100 ms steps until a condition on
 * uiState holds or 30 seconds of wall time pass.
 */
package com.example.configuradorcameras

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import com.example.configuradorcameras.stubs.CameraStandIn
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.jakewharton.threetenabp.AndroidThreeTen
import java.io.File
import java.net.BindException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Drives CameraConfigViewModel as CameraConfigViewModelFactory creates it, with the repositories
// built the way MainActivity builds them, against the camera stand-in on 127.0.0.2.
@RunWith(RobolectricTestRunner::class)
class CameraConfigViewModelTest {
    /**
     * Robolectric's application gives Room, the repositories and Firebase a real Context, and
     * gives the notification images a filesDir.
     */
    private lateinit var app: Application
    /**
     * Holds the camera that startCamera started. Tests read and seed its state directly, for
     * example its files, config, env and reboot count.
     */
    private lateinit var camera: CameraStandIn
    /**
     * In-memory Room database built anew for each test, so the stored-notification count starts at
     * zero.
     */
    private lateinit var database: AppDatabase
    private lateinit var viewModel: CameraConfigViewModel
    /**
     * Held by the test rather than by an activity, so the view model lives for exactly one test
     * and tearDown decides when it is cleared.
     */
    private val viewModelStore = ViewModelStore()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // ThreeTen's time-zone data has to be loaded before any org.threeten.bp date code looks up
        // a zone.
        AndroidThreeTen.init(app)
        // The camera runs before the view model exists, so the first connect finds its ports open.
        camera = startCamera()
        // In memory, so rows stored in one test never reach the next, and nothing is left on disk
        // after close.
        database = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        FirebaseConfig.initialize(app)
        // Initialization comes first so that getFirestore works. The resets then drop the
        // documents and files of earlier tests, which lets the photo test expect exactly one
        // photos document.
        FirebaseFirestore.resetStandInForTests()
        FirebaseStorage.resetStandInForTests()

        // As in MainActivity; the Pushover address is a closed loopback port, nothing here sends.
        val cameraRepository = CameraRepository(baseUrl = "http://127.0.0.1/", gson = Gson())
        val pushoverService = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:9/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PushoverService::class.java)
        // Uses the test's own DAOs, so rows that the view model stores through this repository can
        // be read back from database in the assertions.
        val pushoverRepository = PushoverRepository(
            context = app,
            api = pushoverService,
            notificationDao = database.notificationDao(),
            occurrenceDao = database.occurrenceDao(),
            cameraRepository = cameraRepository,
            emailSender = EmailSender()
        )
        // Gets every dependency. ViewModelProvider calls it once and keeps the resulting view
        // model in viewModelStore.
        val factory = CameraConfigViewModelFactory(
            cameraRepository = cameraRepository,
            pushoverRepository = pushoverRepository,
            apkUpdateRepository = ApkUpdateRepository(context = app),
            firebaseRepository = FirebaseRepository(),
            firmwareVersionCatalog = FirmwareVersionCatalog()
        )
        viewModel = ViewModelProvider(viewModelStore, factory)[CameraConfigViewModel::class.java]
        // The saved camera_ip reaches the repository and the view model, as MainActivity does.
        cameraRepository.updateBaseUrlFromIp("127.0.0.2")
        viewModel.updateIp("127.0.0.2")
    }

    // The camera's ports are fixed, so a stand-in still held by another test run is waited for.
    private fun startCamera(): CameraStandIn {
        // Retries for up to two minutes. Each failed try stops its half-started instance, sleeps
        // 500 ms and builds a fresh CameraStandIn, which gives roughly 240 tries before the last
        // BindException is rethrown.
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            val standIn = CameraStandIn()
            try {
                // start returns the running instance, and that instance becomes the camera field.
                return standIn.start()
            } catch (e: BindException) {
                // Stopping the failed instance frees any port it did manage to bind before the
                // next try.
                standIn.stop()
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
    }

    @After
    fun tearDown() {
        // Cancels the view model's coroutines before the database closes.
        viewModelStore.clear()
        // The isInitialized checks let teardown run even when setUp threw partway, for example
        // when startCamera gave up after its deadline.
        if (::camera.isInitialized) camera.stop()
        if (::database.isInitialized) database.close()
    }

    /** Runs the main looper (and its delays) until the state meets the condition. */
    private fun awaitState(what: String, condition: (CameraConfigUiState) -> Boolean): CameraConfigUiState {
        // A 30 s wall-clock limit. Each pass runs 100 ms of looper time, so looper time can run
        // well ahead of real time while the view model waits on delays.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Runs every task posted to the main looper that is due within the next 100 ms,
            // including delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val state = viewModel.uiState.value
            // The condition and the return value use the same snapshot, so the caller's assertions
            // see exactly the state that satisfied the condition.
            if (condition(state)) return state
            // fail throws, which ends the loop. The message carries the last state so that a
            // timeout shows what was reached.
            if (System.currentTimeMillis() > deadline) fail("Tempo esgotado esperando $what: $state")
            // The short sleep gives work running off the main thread, such as the camera's
            // replies, time to progress between looper passes.
            Thread.sleep(5)
        }
    }

    /**
     * Returns once the connection finished, meaning a success status, recordings no longer loading
     * and an image present, or once any error appeared. Tests that need success check errorMessage
     * themselves.
     */
    private fun connect(): CameraConfigUiState {
        viewModel.connectToCamera()
        return awaitState("a conexão") {
            (it.statusMessage?.startsWith("Conexão concluída") == true && !it.recordingsState.isLoading &&
                it.imageBytes != null) || it.errorMessage != null
        }
    }

    /**
     * Reads one dotted cli key, such as .video0.bitrate, from the camera's config while holding
     * camera.state's monitor. Null means the key was never set.
     */
    private fun config(key: String) = synchronized(camera.state) { camera.state.config[key] }

    @Test
    fun connectingRunsEveryStepAndFillsTheSnapshot() {
        val state = connect()

        assertNull(state.errorMessage)
        // All seven steps must be SUCCESS, so a failed or skipped step fails the test even when no
        // errorMessage was set.
        assertEquals(7, state.operationSteps.size)
        assertTrue(state.operationSteps.all { it.result == OperationStepResult.SUCCESS })
        assertTrue(state.isCameraConnected)
        assertFalse(state.isLoading)
        // No wlandev was passed to CameraStandIn, so detection yields the 1.7 profile, as
        // CameraRepositoryTest also shows.
        assertEquals(CameraHardwareProfile.CAMERA_1_7, state.cameraProfile)
        assertEquals(1024, state.videoBitrateKbps)
        assertEquals(BitratePreset.MEDIUM, state.bitratePreset)
        assertEquals(20, state.videoFps)
        assertEquals("h264", state.videoCodec)
        assertEquals(false, state.mirror)
        assertEquals(true, state.watchdogSpecialEnabled)
        assertEquals(RecordingStatus.NOT_RECORDING, state.recordingStatus)
        assertEquals("/mnt/mmcblk0p1", state.recordingsState.currentPath)
        // Compared byte for byte, so imageBytes must be exactly the JPEG that the camera serves.
        assertArrayEquals(camera.snapshotJpeg(), state.imageBytes)
        // The 1.7 profile gets the always-on U-Boot setting in step 1.
        assertEquals("1", camera.state.env["always_on"])
    }

    @Test
    fun applyingMirrorAndBitrateReachesTheCamera() {
        connect()

        // The change goes to the camera and the test waits for the success status message.
        viewModel.applyMirror(true)
        var state = awaitState("o espelhamento") { it.statusMessage == "Espelhamento atualizado com sucesso." || it.errorMessage != null }
        assertNull(state.errorMessage)
        // The camera keeps config values as text, so the mirror flag arrives as the string "true".
        assertEquals("true", config(".image.mirror"))
        assertEquals(true, state.mirror)
        // The persistent config held in state reflects the change too, not only the live mirror
        // flag.
        assertEquals(true, state.persistentConfig?.mirrorEnabled)
        assertFalse(state.isLoading)

        viewModel.selectBitratePreset(BitratePreset.CUSTOM)
        // Spaces inside the custom input are dropped, so "7 5 0" is applied as 750 kbps, as both
        // the status message and the camera config show.
        viewModel.updateBitrateCustomInput("7 5 0")
        viewModel.applyBitrate()
        // && binds tighter than ||, so this waits for a finished bitrate status or for any error.
        state = awaitState("o bitrate") { !it.isLoading && it.statusMessage?.startsWith("Bitrate") == true || it.errorMessage != null }
        assertEquals("Bitrate atualizado para 750 kbps.", state.statusMessage)
        assertEquals("750", config(".video0.bitrate"))
        assertEquals(750, state.videoBitrateKbps)
        assertEquals(BitratePreset.CUSTOM, state.bitratePreset)

        // A zero bitrate is refused before anything is sent.
        viewModel.updateBitrateCustomInput("0")
        viewModel.applyBitrate()
        // The refusal happens synchronously. statusMessage is already set without any looper run,
        // and the camera still holds 750.
        assertEquals("Informe um bitrate válido em kbps.", viewModel.uiState.value.statusMessage)
        assertEquals("750", config(".video0.bitrate"))
    }

    @Test
    fun adminPasswordUnlocksOnlyWhenItMatches() {
        // Unlocking needs no connection and answers synchronously, so uiState is read directly
        // without awaitState.
        viewModel.unlockOpenIpcSettings("errada")
        var state = viewModel.uiState.value
        assertEquals("Senha incorreta.", state.errorMessage)
        assertTrue(state.showStatusDialog)
        assertFalse(state.isOpenIpcUnlocked)

        // Locked settings refuse the codec change without touching the camera.
        viewModel.toggleVideoCodec(useH265 = true)
        // The locked check answers synchronously as well, before the camera is involved.
        assertEquals("Desbloqueie os Ajustes LumenCam antes de alterar o codec.", viewModel.uiState.value.errorMessage)

        // Surrounding spaces are trimmed before the comparison, so the padded password unlocks.
        viewModel.unlockOpenIpcSettings(" frataradmin ")
        state = viewModel.uiState.value
        assertTrue(state.isOpenIpcUnlocked)
        assertNull(state.errorMessage)
        viewModel.lockOpenIpcSettings()
        assertFalse(viewModel.uiState.value.isOpenIpcUnlocked)
    }

    @Test
    fun formatAndRebootGoThroughTheirConfirmations() {
        // Without a connection neither confirmation opens.
        viewModel.requestCameraReboot()
        // Without a connection the request is refused synchronously with an error, and no dialog
        // opens.
        assertEquals("Conecte-se à câmera antes de reiniciá-la.", viewModel.uiState.value.errorMessage)
        assertFalse(viewModel.uiState.value.showRebootDialog)

        // A recording under the day folder gives the format something to delete, and lets the test
        // show that cancelling keeps it.
        camera.state.putFile("/mnt/mmcblk0p1/2026-12-13/00.mp4", ByteArray(10))
        connect()
        // A request only opens the dialog. formatSdCard or the dismissal then decides what
        // happens.
        viewModel.requestFormatSdCard()
        assertTrue(viewModel.uiState.value.showFormatSdDialog)
        viewModel.dismissFormatSdCardConfirmation()
        assertFalse(viewModel.uiState.value.showFormatSdDialog)
        assertTrue("/mnt/mmcblk0p1/2026-12-13/00.mp4" in camera.state.files)

        viewModel.requestFormatSdCard()
        // Runs while the dialog is open, as it would after the user confirms.
        viewModel.formatSdCard()
        var state = awaitState("a formatação") { !it.isLoading && (it.statusMessage?.startsWith("Cartão") == true || it.errorMessage != null) }
        assertNull(state.errorMessage)
        assertFalse(state.showFormatSdDialog)
        // Nothing under the SD mount is left. Files elsewhere on the camera are not checked.
        assertFalse(camera.state.files.keys.any { it.startsWith("/mnt/mmcblk0p1/") })

        viewModel.requestCameraReboot()
        assertTrue(viewModel.uiState.value.showRebootDialog)
        viewModel.rebootCamera()
        state = awaitState("o reboot") { !it.isLoading && (it.statusMessage?.startsWith("Comando de reinicialização") == true || it.errorMessage != null) }
        assertNull(state.errorMessage)
        // Exactly one reboot reached the camera, and the view model then treats the camera as
        // disconnected.
        assertEquals(1, camera.state.reboots)
        assertFalse(state.isCameraConnected)
        assertFalse(state.showRebootDialog)
    }

    @Test
    fun recordingsBrowserEntersAFolderAndGoesUp() {
        // One day folder holds a recording and the other is empty, so the listing has a folder to
        // enter and a second entry to compare against.
        camera.state.putFile("/mnt/mmcblk0p1/2026-12-13/00.mp4", ByteArray(10))
        camera.state.mkdirs("/mnt/mmcblk0p1/2026-12-12")
        val root = connect().recordingsState
        // Entries come sorted by path with directories flagged true, so the empty earlier day
        // folder comes before the folder that holds the recording.
        assertEquals(
            listOf(
                CameraRecordingEntry("/mnt/mmcblk0p1/2026-12-12", true),
                CameraRecordingEntry("/mnt/mmcblk0p1/2026-12-13", true),
            ),
            root.entries
        )

        // entries[1] is the folder with the mp4, and the wait below keys on its path ending in 13.
        viewModel.enterRecordingDirectory(root.entries[1])
        var recordings = awaitState("a pasta") { it.recordingsState.currentPath.endsWith("13") && !it.recordingsState.isLoading }.recordingsState
        assertEquals(listOf("/mnt/mmcblk0p1/2026-12-13/00.mp4"), recordings.entries.map { it.path })
        assertNull(recordings.error)

        viewModel.navigateUpRecordings()
        // Going up returns to the SD mount root and gives the same listing as the first connect.
        recordings = awaitState("a raiz") { it.recordingsState.currentPath == "/mnt/mmcblk0p1" && !it.recordingsState.isLoading }.recordingsState
        assertEquals(root.entries, recordings.entries)
    }

    @Test
    fun storingTheConfigurationResultRaisesTheStoredCount() = runBlocking {
        // Waits until the count from the empty database reaches the state, so the later value of 1
        // is the rise caused by this store.
        awaitState("a contagem inicial") { it.storedNotificationCount == 0 }
        // The location is saved with the stored notification and checked below as its latitude.
        viewModel.updateLocation(-23.5, -46.6)
        viewModel.storeConfigurationResult("Configuração aplicada", "{\"a\":1}")
        val state = awaitState("o armazenamento") { it.statusMessage != null || it.errorMessage != null }
        assertEquals(1, state.storedNotificationCount)
        assertEquals("Configuração armazenada localmente.", state.statusMessage)

        val stored = database.notificationDao().getAll().single()
        assertEquals("Configuração aplicada", stored.message)
        // The camera IP comes from updateIp in setUp, not from the store call.
        assertEquals("127.0.0.2", stored.cameraIp)
        assertEquals("{\"a\":1}", stored.rawSettingsJson)
        assertEquals(-23.5, stored.latitude!!, 0.0)
        // The camera's current image is kept with the notification.
        assertArrayEquals(camera.snapshotJpeg(), File(app.filesDir, "pushover_images/${stored.imageFileName}").readBytes())
    }

    @Test
    fun uploadPhotoStoresTheLocalRecordAndUploadsToStorage() = runBlocking {
        // Context values are trimmed, so the padded project code reaches Firestore as P1.
        viewModel.updateSyncContext(" P1 ", "CCV7")
        viewModel.updateOsd1("PONTO 7")
        val photo = File(app.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(4, 5, 6)) }

        // Moves the upload state to Capturing before any photo file is handed over.
        viewModel.markPhotoCaptureRequested()
        assertEquals(PhotoUploadState.Capturing, viewModel.uiState.value.photoUploadState)
        viewModel.uploadPhoto(photo, PhotoCaptureKind.VALIDATION_VISADA)
        // Waits until the state leaves Saving and Capturing, whatever the outcome. The next line
        // checks that the outcome is Success.
        val state = awaitState("a foto") { it.photoUploadState !is PhotoUploadState.Saving && it.photoUploadState !is PhotoUploadState.Capturing }
        assertEquals(PhotoUploadState.Success("Foto registrada e armazenada localmente."), state.photoUploadState)
        assertEquals(1, state.storedNotificationCount)
        // The temporary photo file is deleted once it has been handled.
        assertFalse(photo.exists())

        val firestore = FirebaseConfig.getFirestore()
        // setUp reset the photos collection, so the single document is this upload.
        val doc = firestore.collection("photos").get().await().documents.single()
        // captureType is stored as the lower-case name of the PhotoCaptureKind, and the IP comes
        // from setUp.
        assertEquals(listOf("P1", "CCV7", "validation_visada", "127.0.0.2"),
            listOf(doc.getString("projectCode"), doc.getString("pointCode"), doc.getString("captureType"), doc.getString("cameraIp")))
        // storagePath resolves through Storage to a download URL whose path is a local file
        // holding the uploaded bytes.
        val uploaded = FirebaseStorage.getInstance().reference.child(doc.getString("storagePath")!!).downloadUrl.await()
        assertArrayEquals(byteArrayOf(4, 5, 6), File(uploaded.path!!).readBytes())
    }

    @Test
    fun submitOccurrenceStoresTheOccurrence() = runBlocking {
        // A blank name fails synchronously with Failure, before anything is stored.
        viewModel.submitOccurrence("  ", "", null, null, null, emptyList())
        assertEquals(OccurrenceSubmitState.Failure("Informe o nome da ocorrência."), viewModel.uiState.value.occurrenceSubmitState)

        // Clears the Failure so that the wait below cannot match the earlier result.
        viewModel.resetOccurrenceSubmitState()
        viewModel.updateSyncContext("P1", "CCV7")
        val photo = File(app.cacheDir, "ocorrencia.jpg").apply { writeBytes(byteArrayOf(7, 8)) }
        // Name and description are trimmed. The project and point codes come from
        // updateSyncContext, and the camera IP comes from setUp.
        viewModel.submitOccurrence(" Poste caído ", " sem energia ", null, " ", "Ponto 7", listOf(photo))
        // Without Pushover or Telegram settings the report stays local and the sender is disabled.
        val state = awaitState("a ocorrência") {
            it.occurrenceFinalMessage != null || it.occurrenceSubmitState is OccurrenceSubmitState.Failure
        }
        assertEquals("Ocorrência registrada localmente e enviada ao Telegram (1 foto(s)).", state.occurrenceFinalMessage)
        val stored = database.occurrenceDao().getAllOccurrences().single()
        assertEquals(listOf("Poste caído", "sem energia", "P1", "CCV7", "Ponto 7", "127.0.0.2"),
            listOf(stored.name, stored.description, stored.projectCode, stored.pointCode, stored.pointName, stored.cameraIp))
        // photosCount is the number of files passed in, here one.
        assertEquals(1, stored.photosCount)
    }

    @Test
    fun firmwareUpdateUploadsTheBundledPackageAndStreamsSysupgrade() {
        connect()
        // Takes a Context so that the firmware image named by the camera profile can be read from
        // the app's assets, as the test does below.
        viewModel.executeFirmwareUpdate(app)
        val state = awaitState("a atualização") { !it.isLoading && it.statusMessage?.startsWith("Atualização enviada") == true }
        assertTrue(state.operationSteps.all { it.result == OperationStepResult.SUCCESS })
        // The monitor reaches 100 percent when the update finishes.
        assertEquals(100, state.firmwareUpdateMonitor.progressPercent)
        // The camera's sysupgrade reports the size of the image it received over SSH.
        val assetName = state.cameraProfile.firmwareAssetName!!
        val asset = app.assets.open(assetName).readBytes()
        val log = state.firmwareUpdateMonitor.consoleText
        // The byte count in the log must equal the asset's size, which shows the whole file
        // reached the camera's /tmp under its asset name.
        assertTrue(log, log.contains("Updating rootfs from /tmp/$assetName (${asset.size} bytes)"))
        assertTrue(log.contains("Writing rootfs: 100%"))
    }

    @Test
    fun connectingToASilentAddressSuggestsTheCameraWifi() {
        // Nothing listens on this address, so the first request fails.
        viewModel.updateIp("127.0.0.3")
        viewModel.connectToCamera()
        val state = awaitState("a falha") { it.errorMessage != null }
        assertTrue(state.errorMessage!!.startsWith("Não foi possível se comunicar com a câmera no endereço 127.0.0.3."))
        // Alongside the message, the state shows the button that opens the Wi-Fi settings.
        assertTrue(state.showOpenWifiSettingsButton)
        assertFalse(state.isCameraConnected)
        assertFalse(state.isLoading)
        // The step list stays empty because the failure comes before any step is recorded.
        assertTrue(state.operationSteps.isEmpty())
    }
}
