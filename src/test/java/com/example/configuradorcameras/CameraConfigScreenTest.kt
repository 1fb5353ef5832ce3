/*
 * Compose UI tests that drive MainActivity against a CameraStandIn: before each test a recordings
 * folder with one file is prepared, the server is bound, the camera permission is granted, the
 * home card opens the camera screen and the address is typed. Tests click through connecting,
 * applying the OSD, unlocking admin settings, the reboot and format confirmations, storing
 * results, photo capture and upload, browsing recordings and the bootstrap of a second camera
 * host. They check both the text on screen and what the camera object recorded, such as config
 * keys, files and the reboot count. waitUntil and closeStatusDialog pace each step against IO
 * threads and the status dialog that ends most actions.
 */
package com.example.configuradorcameras

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.edit
import com.example.configuradorcameras.stubs.CameraStandIn
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The camera screen as the app shows it: MainActivity, the home card "Conectar Camera", then the
 * screen talking to the camera stand-in on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner::class)
class CameraConfigScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A fresh instance per test, prepared and bound in startCamera and stopped in stopCamera.
     */
    private lateinit var camera: CameraStandIn

    @Before
    fun startCamera() {
        // Runs before anything hands out file URIs, which the photo test needs.
        clearFileProviderRoots()
        camera = CameraStandIn()
        // The folder must exist before the file is added; the recordings test opens it and the
        // format test waits for it to disappear.
        camera.state.mkdirs("/mnt/mmcblk0p1/2026-12-13")
        camera.state.putFile("/mnt/mmcblk0p1/2026-12-13/rec_0800.mp4", ByteArray(16))
        startOnSharedAddress(camera)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("Conectar Camera").performClick()
        // Replacement rather than typing, so whatever the field already holds is discarded.
        field("Endereço IP").performTextReplacement("127.0.0.2")
    }

    @After
    fun stopCamera() {
        camera.stop()
    }

    @Test
    fun connectShowsTheCameraSettings() {
        connect()
        rule.onNodeWithText("FPS: 20").assertExists()
        rule.onNodeWithText("Codec: h264").assertExists()
        rule.onNodeWithText("Bitrate: 1024 kbps").assertExists()
    }

    @Test
    fun applyingTheOsdReachesTheCamera() {
        connect()
        field("OSD 1 (ponto)").performTextReplacement("P17")
        field("OSD 2 (câmera)").performTextReplacement("CAM42")
        rule.onNodeWithText("Aplicar Configurações").performScrollTo().performClick()
        // Waits for both the stored template and the success dialog, because the camera write and
        // the message arrive asynchronously.
        waitUntil { camera.state.config[".osd.template"].orEmpty().contains("P17") && has("OSD atualizado com sucesso.") }
        closeStatusDialog()
        // Both OSD fields go into the same template key, so the second value must appear too.
        assertTrue(camera.state.config[".osd.template"].orEmpty().contains("CAM42"))

        // An address typed after the activity is recreated reaches the view model's repository.
        field("Endereço IP").performTextReplacement("127.0.0.3")
        // The first address typed before recreation does not answer; the P18 template arriving
        // after the rebuild shows the newly typed address reaches the camera.
        rule.activityRule.scenario.recreate()
        field("Endereço IP").performTextReplacement("127.0.0.2")
        field("OSD 1 (ponto)").performTextReplacement("P18")
        rule.onNodeWithText("Aplicar Configurações").performScrollTo().performClick()
        waitUntil { camera.state.config[".osd.template"].orEmpty().contains("P18") }
    }

    @Test
    fun wrongAdminPasswordIsRefused() {
        field("Senha de administrador").performScrollTo().performTextReplacement("errada")
        rule.onNodeWithText("Desbloquear").performScrollTo().performClick()
        waitUntil { has("Senha incorreta.") }
        closeStatusDialog()
        rule.onNodeWithText("Desbloquear").assertExists()
        rule.onAllNodesWithText("Configurações avançadas (OpenIPC)").assertCountEquals(0)
    }

    @Test
    fun rebootGoesThroughItsConfirmation() {
        connect()
        field("Senha de administrador").performScrollTo().performTextReplacement("frataradmin")
        rule.onNodeWithText("Desbloquear").performScrollTo().performClick()
        // Unlocking reads the settings again; the connect button is back once that is done.
        waitUntil { has("Configurações avançadas (OpenIPC)") && has("Reconectar") }
        closeStatusDialog()

        // Cancelling leaves the camera running.
        rule.onNodeWithText("Reiniciar câmera").performScrollTo().performClick()
        rule.onNodeWithText("Cancelar").performClick()
        // The dialog repeats this text, so the count drops back to one only once Cancel has closed
        // it.
        waitUntil { rule.onAllNodesWithText("Reiniciar câmera").fetchSemanticsNodes().size == 1 }
        // Cancelling must not have sent a reboot.
        assertEquals(0, camera.state.reboots)

        rule.onNodeWithText("Reiniciar câmera").performScrollTo().performClick()
        rule.onNodeWithText("Sim, reiniciar").performClick()
        waitUntil { camera.state.reboots == 1 }
    }

    @Test
    fun formattingWaitsForTheTypedWord() {
        connect()
        rule.onNodeWithText("Formatar cartão de memória").performScrollTo().performClick()
        // The match is case-sensitive, so the lowercase word keeps the button disabled.
        field("Digite FORMATAR").performTextReplacement("formatar")
        rule.onNodeWithText("Formatar").assertIsNotEnabled()
        field("Digite FORMATAR").performTextReplacement("FORMATAR")
        rule.onNodeWithText("Formatar").assertIsEnabled().performClick()
        // Success is judged by the camera, not the screen: the recordings folder no longer exists.
        waitUntil { !camera.state.isDir("/mnt/mmcblk0p1/2026-12-13") }
    }

    @Test
    fun configurationResultIsStoredAndCounted() {
        connect()
        // A fresh database starts at zero, and one store raises both the counter and the number in
        // the send button.
        rule.onNodeWithText("Registros armazenados: 0").performScrollTo().assertExists()
        rule.onNodeWithText("Armazenar resultado").performScrollTo().performClick()
        waitUntil { has("Registros armazenados: 1") }
        rule.onNodeWithText("Enviar registros (1)").assertExists()
    }

    @Test
    fun fieldPhotoIsStoredAndUploaded() {
        // Resetting both makes the later check see exactly one photos document from this test.
        FirebaseStorage.resetStandInForTests()
        FirebaseFirestore.resetStandInForTests()
        rule.onNodeWithText("Capturar foto").performScrollTo().performClick()
        rule.waitForIdle()

        // The test plays the camera app: it writes a picture to the offered URI and answers OK.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertNotNull(request)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The single-argument getParcelableExtra is deprecated on newer API levels but still works
        // here.
        @Suppress("DEPRECATION")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the picture into cacheDir under the URI's last path segment, where the screen
        // expects to read it back.
        java.io.File(rule.activity.cacheDir, output.lastPathSegment!!).writeBytes(ByteArray(64) { 7 })
        // Delivers RESULT_OK to the launcher that started the capture, as the camera app would.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())

        waitUntil { has("Foto registrada e armazenada localmente.") }
        closeStatusDialog()
        rule.onNodeWithText("Registros armazenados: 1").performScrollTo().assertExists()
        // The upload is asynchronous, so the collection is polled until it holds one document.
        waitUntil { FirebaseFirestore.getInstance().collection("photos").get().result.size() == 1 }
    }

    @Test
    fun recordingsOpenAFolderAndAStream() {
        connect()
        // Opening the folder lists its only recording, the file added in startCamera.
        rule.onNodeWithText("2026-12-13").performScrollTo().performClick()
        waitUntil { has("rec_0800.mp4") }
        rule.onNodeWithContentDescription("Abrir gravação").performScrollTo().performClick()
        // The application shadow records the viewer intent; its data must name the recording.
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString.orEmpty().contains("rec_0800.mp4"))
        // The top bar of the route has its own "Voltar"; the recordings one is the last.
        rule.onAllNodesWithText("Voltar").onLast().performScrollTo().performClick()
        // Back at the folder list, the folder is shown again and the file name is gone.
        waitUntil { has("2026-12-13") && !has("rec_0800.mp4") }
    }

    @Test
    fun camera2OverlayIsBootstrappedAndRestarted() {
        // As AppHost sets them: nothing answers for 192.168.80.1, the stand-in answers for 192.168.88.1.
        rule.activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit(commit = true) {
            putString("camera_host_192.168.80.1", "127.0.0.3")
            putString("camera_host_192.168.88.1", "127.0.0.2")
        }
        // A host key file in that folder lets the test check that configuring leaves the folder
        // present but empty.
        camera.state.putFile("/overlay/root/etc/dropbear/dropbear_rsa_host_key", ByteArray(8))
        // Typing the first fixed address, which gets no answer, leads into the chain of
        // confirmation dialogs.
        field("Endereço IP").performTextReplacement("192.168.80.1")
        rule.onNodeWithText("Conectar").performClick()
        // Each dialog appears only after the previous step's camera work, so each is waited for
        // before clicking.
        waitUntil { has("Sim, conectar") }
        rule.onNodeWithText("Sim, conectar").performClick()
        waitUntil { has("Sim, configurar") }
        rule.onNodeWithText("Sim, configurar").performClick()
        waitUntil { has("Sim, reiniciar") }
        // The exact bytes written to the overlay file are checked before the reboot is confirmed.
        assertEquals("1800\n", camera.state.files["/overlay/root/etc/tempo_wifi.conf"]?.decodeToString())
        assertTrue(camera.state.isDir("/overlay/root/etc/dropbear"))
        assertTrue(camera.state.children("/overlay/root/etc/dropbear").isEmpty())
        rule.onNodeWithText("Sim, reiniciar").performClick()
        // Done once the camera counts one reboot and the screen reports the steps as successful.
        waitUntil { camera.state.reboots == 1 && rule.onAllNodesWithText("concluídas com sucesso", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Other test runs on this machine may hold 127.0.0.2 for a while, so binding is retried until
     * the address is free.
     */
    private fun startOnSharedAddress(standIn: CameraStandIn) {
        // Retries for up to three minutes, every 500 ms, then rethrows the last bind error.
        val deadline = System.currentTimeMillis() + 180_000
        while (true) {
            try {
                standIn.start()
                return
            } catch (error: java.io.IOException) {
                // stop is called on each failure so the next start begins from a stopped server.
                standIn.stop()
                if (System.currentTimeMillis() > deadline) throw error
                Thread.sleep(500)
            }
        }
    }

    /**
     * Matches the one editable node whose text includes the label; onNode fails if none or several
     * match.
     */
    private fun field(label: String) =
        rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * A check that never throws: true as soon as at least one node shows the text.
     */
    private fun has(text: String) =
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Connecting is done when both the reconnect button and the status dialog's close button show,
     * and the dialog is then dismissed.
     */
    private fun connect() {
        rule.onNodeWithText("Conectar").performClick()
        waitUntil { has("Reconectar") && has("Fechar") }
        closeStatusDialog()
    }

    /**
     * The last Fechar node belongs to the topmost dialog; nothing is clicked when no dialog is
     * open, and waitForIdle lets the dismissal settle.
     */
    private fun closeStatusDialog() {
        if (has("Fechar")) rule.onAllNodesWithText("Fechar").onLast().performClick()
        rule.waitForIdle()
    }

    /**
     * The view model works on real IO threads and waits on the main looper, so the looper clock
     * is moved on in small steps until the condition holds.
     */
    private fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        // On timeout the failure message carries the whole semantics tree, to show what the screen
        // held.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                "Tempo esgotado esperando a tela:\n" + rule.onAllNodes(isRoot()).printToString()
            }
            // Each round moves the looper clock 200 ms and then sleeps 20 ms of real time, so IO
            // threads can post their results.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }
}
