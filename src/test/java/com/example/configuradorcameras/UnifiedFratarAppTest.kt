/*
 * Drives MainActivity end to end under Robolectric, steering the Compose UI by visible labels and
 * then checking the view model's state, shared preferences, toasts, started intents, Firestore and
 * what the host recorded for Telegram, Pushover and SMTP. The rule chain starts the host before
 * the activity and stops it after. Helpers locate and tap nodes by text, wait for text in the
 * semantics tree, or move the paused main looper's clock forward. Most CCV tests reuse
 * openCcvModule, which first downloads the project list and then picks a user and a project.
 */
package com.example.configuradorcameras

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModelProvider
import com.example.configuradorcameras.stubs.UpdateStubServer
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlin.math.cos

/**
 * The app from its start: MainActivity under Robolectric with the stand-ins running (AppHost).
 */
@RunWith(RobolectricTestRunner::class)
class UnifiedFratarAppTest {
    private val host = AppHost()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs the outer rule's setup first, so the host is ready before MainActivity
     * launches and is torn down only after the activity closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(rule)

    /**
     * Polls the semantics tree for up to 30 s until some node matches; substring=true is for
     * labels that continue with a count or a value after the matched text.
     */
    private fun waitForText(text: String, substring: Boolean = false) {
        rule.waitUntil(30_000) {
            rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun click(text: String) {
        val matcher = hasText(text) and hasClickAction()
        // performScrollTo fails without a scrollable ancestor, so scrolling is only attempted when
        // the clickable node sits inside a scrollable container.
        if (rule.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            rule.onNode(matcher).performScrollTo()
        }
        // onNode requires exactly one match, so the label must belong to a single clickable node
        // on screen.
        rule.onNode(matcher).performClick()
    }

    /** Work that resumes on the main looper needs its clock moved on in small steps. */
    private fun waitOnLooper(what: String, condition: () -> Boolean) {
        // The 60 s deadline is wall-clock time; each round moves the looper clock 200 ms and then
        // sleeps 20 ms so background threads can progress.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado esperando $what" }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** Taps Adicionar foto and plays the camera app: a picture of [fill] bytes goes to the offered URI. */
    private fun cameraAppTakesPhoto(fill: Byte): ShadowActivity.IntentForResult {
        click("Adicionar foto")
        rule.waitForIdle()
        // Takes the most recent activity started for a result, which must be the camera request
        // made by the tap above.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes 64 bytes of the fill value, for example 64 sevens, into a cacheDir file named
        // after the URI's last path segment; the caller then reports RESULT_OK.
        File(rule.activity.cacheDir, output.lastPathSegment!!).writeBytes(ByteArray(64) { fill })
        return request
    }

    /**
     * An activity-scoped provider returns the instance the screen uses, and it survives recreate,
     * so state read here matches the UI.
     */
    private fun cameraViewModel() = ViewModelProvider(rule.activity)[CameraConfigViewModel::class.java]

    /** Downloads the stand-in's project list through Gerenciar Projetos and returns home. */
    private fun downloadProjectList() {
        // Seeding has to happen before the download tap so that the list contains "Projeto Um".
        host.seedServerData()
        rule.onNodeWithText("Gerenciar Projetos").performClick()
        click("Baixar lista de projetos")
        waitForText("Projeto Um")
    }

    private fun openCcvModule() {
        downloadProjectList()
        click("Voltar")
        rule.onNodeWithText("Pesquisa CCV").performClick()
        click("Ana")
        click("Projeto Um")
        click("Continuar")
        waitForText("P01")
    }

    @Test
    fun startShowsTheHomeEntriesAndFeedsLocationAndCompass() {
        rule.onNodeWithText("Gerenciar Projetos").assertExists()
        rule.onNodeWithText("Conectar Camera").assertExists()
        rule.onNodeWithText("Pesquisa CCV").assertExists()

        // A rotation of 90 degrees about the vertical axis reads as azimuth 270.
        val sensorManager = rule.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A rotation of θ about z is the quaternion (0, 0, sin θ/2, cos θ/2); θ = 90° gives a
        // half-angle of 45°, so z = w ≈ 0.7071.
        val half = Math.toRadians(45.0)
        val event = SensorEventBuilder.newBuilder()
            .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!)
            .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat()))
            .setTimestamp(1L)
            .build()
        // Only listeners already registered with this SensorManager receive the event, so the
        // activity must have subscribed at start.
        shadowOf(sensorManager).sendSensorEventToListeners(event)
        rule.waitForIdle()

        val state = cameraViewModel().uiState.value
        // Coordinates are compared to within 1e-6 degrees and the azimuth to within 0.5 degrees.
        assertEquals(-23.55, state.latitude!!, 1e-6)
        assertEquals(-46.63, state.longitude!!, 1e-6)
        assertEquals(270f, state.compassAzimuth!!, 0.5f)
        assertEquals("127.0.0.2", state.ip)
    }

    @Test
    fun projectsDownloadWithTheirCacheStatus() {
        downloadProjectList()
        click("Projeto Um")
        // The "(1)" in the label is the count of selected projects, here the single one tapped.
        click("Baixar selecionados (1)")
        waitForText("Baixado no aparelho")
        waitForText("Mapa offline:", substring = true)
    }

    @Test
    fun ccvPointsAddAndRegisterInstallationsThenUpload() {
        openCcvModule()
        // Ana sees only the points of her grouping.
        rule.onNodeWithText("P02").assertDoesNotExist()

        click("Adicionar Novo Ponto")
        rule.onNode(hasText("Nome do Ponto")).performTextInput("Novo 1")
        rule.onNode(hasText("Local")).performTextInput("Trilha norte")
        click("Adicionar")
        waitForText("Trilha norte")

        rule.onNodeWithText("P01").performClick()
        click("Instalação")
        click("Concluído")
        // Each recorded installation action queues one pending upload, so Instalação gives 1 and
        // Retirada gives 2.
        waitForText("Envios pendentes: 1", substring = true)

        rule.onNodeWithText("P01").performClick()
        click("Retirada")
        waitForText("Envios pendentes: 2", substring = true)

        click("Voltar")
        click("Voltar")
        rule.onNodeWithText("Gerenciar Projetos").performClick()
        // Scrolls the container until the button is composed, because a lazy list may not have
        // built it yet.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Enviar pendentes"))
        waitForText("Envios pendentes: 2")
        click("Enviar pendentes")
        waitForText("Envios pendentes: 0")
    }

    @Test
    fun occurrenceReportWithAPhotoReachesTelegramAndTheNextReportSaves() {
        openCcvModule()
        clearFileProviderRoots()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("P01").performClick()
        click("Registrar ocorrência")
        rule.onNode(hasText("Ocorrência")).performTextInput("Ninho de vespas")
        val request = cameraAppTakesPhoto(7)
        // Delivers RESULT_OK for the camera intent; the app then reads the bytes already written
        // to the offered file.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitForText("Fotos: 1")
        // The activity is recreated while the camera app is open: the answer and the first photo both stay.
        val second = cameraAppTakesPhoto(8)
        rule.activityRule.scenario.recreate()
        // The result is dispatched by request code through the new activity's registry, so it
        // reaches the recreated activity rather than the one that made the request.
        rule.activity.activityResultRegistry.dispatchResult(second.requestCode, Activity.RESULT_OK, Intent())
        waitForText("Fotos: 2")
        click("Salvar ocorrência")
        waitForText("Adicionar Novo Ponto")
        // The final toast is shown only after work resumes on the main looper, so each round also
        // idles Compose before checking for it.
        waitOnLooper("a mensagem final") {
            rule.waitForIdle()
            ShadowToast.showedToast("Ocorrência enviada para o backend (2 foto(s)).")
        }
        assertEquals(1, host.telegram.texts.size)
        // The photos must arrive in capture order: the fill-7 bytes first, then the fill-8 bytes.
        assertEquals(listOf(List(64) { 7.toByte() }, List(64) { 8.toByte() }), host.telegram.photos.map { it.bytes.toList() })

        // The next report opens and saves, rather than closing with the last report's message.
        rule.onNodeWithText("P01").performClick()
        click("Registrar ocorrência")
        rule.onNode(hasText("Ocorrência")).performTextInput("Trilha alagada")
        click("Salvar ocorrência")
        waitForText("Adicionar Novo Ponto")
        // With no photo taken, the second report is stored locally with a count of 0.
        assertTrue(ShadowToast.showedToast("Ocorrência registrada localmente (0 foto(s))."))

        // The first report's photo is still there for the upload.
        click("Voltar")
        click("Voltar")
        rule.onNodeWithText("Gerenciar Projetos").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Enviar pendentes"))
        click("Enviar pendentes")
        waitForText("Envios pendentes: 0")
        // Sorting by createdAt puts the first report (2 photos) before the second (0 photos).
        val uploaded = FirebaseFirestore.getInstance().collection("occurrences").get().result.documents
        assertEquals(listOf(2L, 0L), uploaded.sortedBy { it.getLong("createdAt") }.map { it.getLong("photosCount") })
    }

    @Test
    fun fullscreenMapShowsThePointsWithTheLayerChoice() {
        openCcvModule()
        rule.onNodeWithContentDescription("Ver no mapa").performClick()
        rule.onNodeWithContentDescription("Fechar mapa").assertExists()
        OfflineMapLayer.entries.forEach { rule.onNodeWithText(it.displayName).assertExists() }

        rule.onNodeWithText(OfflineMapLayer.OSM.displayName).performClick()
        val prefs = rule.activity.getSharedPreferences("offline_map_preferences", Context.MODE_PRIVATE)
        // Tapping a layer persists its id under selected_layer in offline_map_preferences.
        assertEquals(OfflineMapLayer.OSM.id, prefs.getString("selected_layer", null))

        // Matching on the click action picks the P01 marker on the map rather than plain text; its
        // details include "Troca bateria".
        rule.onNode(hasText("P01") and hasClickAction()).performClick()
        rule.onNodeWithText("Troca bateria").assertExists()
    }

    @Test
    fun newerVersionIsOfferedDismissedWithDepoisAndInstalled() {
        val installed = PackageInfoCompat.getLongVersionCode(
            rule.activity.packageManager.getPackageInfo(rule.activity.packageName, 0)
        )
        // The offered version code is installed + 1, so it is always newer; use closes the server
        // when the block ends.
        UpdateStubServer(installed + 1, "9.9.9", ByteArray(4096)).start().use { newer ->
            rule.activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("update_manifest_url", newer.manifestUrl).commit()
            clearFileProviderRoots()
            cameraViewModel().checkForAppUpdates(userInitiated = false)
            waitForText("Nova versão disponível")
            click("Depois")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Nova versão disponível")).fetchSemanticsNodes().isEmpty() }

            // A second automatic check offers the same version again, so Depois postpones the
            // offer rather than suppressing that version.
            cameraViewModel().checkForAppUpdates(userInitiated = false)
            waitForText("Nova versão disponível")
            click("Atualizar agora")
            rule.waitUntil(30_000) {
                cameraViewModel().uiState.value.apkUpdateState.status == ApkUpdateStatusType.INSTALLING
            }
            // Only one download happens, even though the version was offered twice.
            assertEquals(1, newer.downloads.get())
            // Newest first: the installer, after the "install unknown apps" settings it needs.
            val started = generateSequence { shadowOf(rule.activity.application).nextStartedActivity }.map { it.action }.toList()
            assertEquals(listOf(Intent.ACTION_VIEW, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), started)
        }
    }

    @Test
    fun storedConfigurationResultIsSentToPushoverAndMail() {
        rule.onNodeWithText("Conectar Camera").performClick()
        click("Conectar")
        // The connection waits for Majestic on the main looper, so its clock is moved on.
        val deadline = System.currentTimeMillis() + 60_000
        // Same clock-stepping loop as waitOnLooper, waiting until the camera is connected and
        // loading has finished.
        while (!cameraViewModel().uiState.value.let { it.isCameraConnected && !it.isLoading }) {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado esperando a conexão" }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        // Clears the status dialog left open by the connection before the next tap.
        cameraViewModel().dismissStatusDialog()
        click("Armazenar resultado")
        waitForText("Registros armazenados: 1")
        click("Enviar registros (1)")
        waitForText("Registros armazenados: 0")
        // Sending one stored record produces exactly one Pushover message and one email.
        assertEquals(1, host.pushover.messages.size)
        assertEquals(1, host.smtp.mails.size)
    }
}
