/*
 * Drives SyncViewModel through five flows: downloading researchers and projects, showing a
 * project's points filtered by a researcher's grouping access, recording installations offline,
 * uploading them, and clearing local data. Each test starts from Firestore data written by
 * seedFirestore, a fresh in-memory Room database and a view model from SyncViewModelFactory. It
 * then calls a view-model action and waits for its Job before checking uiState, the Room tables or
 * Firestore. setOnline toggles the Internet capability through Robolectric's ConnectivityManager
 * shadow, which decides whether an action goes online or falls back to the cache. All waiting goes
 * through awaitUntil, which idles the main looper.
 */
package com.example.configuradorcameras

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.room.Room
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * SyncViewModel wired as MainActivity wires it: a Room database, the Firestore and Storage
 * stand-ins holding the data each test puts there, and the real OfflineMapRepository over the
 * MapLibre stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SyncViewModelTest {

    private lateinit var context: Application
    private lateinit var database: AppDatabase
    private lateinit var firestore: FirebaseFirestore
    private lateinit var syncRepository: SyncRepository
    private lateinit var viewModel: SyncViewModel

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        setOnline(true)
        // Firebase is initialized before FirebaseFirestore.getInstance, which needs a default
        // FirebaseApp.
        FirebaseConfig.initialize(context)
        firestore = FirebaseFirestore.getInstance()
        // The data is seeded before the repositories are built, so the first action already finds
        // it.
        seedFirestore()
        // An in-memory database makes each test start empty. It is closed in tearDown.
        database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        syncRepository = SyncRepository(
            context = context,
            notificationDao = database.notificationDao(),
            occurrenceDao = database.occurrenceDao(),
            researcherDao = database.researcherDao(),
            researcherGroupingAccessDao = database.researcherGroupingAccessDao(),
            projectDao = database.projectDao(),
            installationPointDao = database.installationPointDao(),
            installationDao = database.installationDao(),
            firebaseDownload = FirebaseDownloadRepository(),
            firebaseRepository = FirebaseRepository()
        )
        viewModel = SyncViewModelFactory(syncRepository).create(SyncViewModel::class.java)
    }

    @After
    fun tearDown() {
        database.close()
    }

    @Test
    fun downloadingGivesTheStandInsResearchersAndProjects() {
        // Offline nothing is fetched and the user is told why.
        setOnline(false)
        await(viewModel.downloadProjects())
        // The offline attempt sets the error message and caches nothing.
        assertTrue(viewModel.uiState.value.errorMessage!!.contains("Sem conexão"))
        assertTrue(viewModel.uiState.value.cachedProjects.isEmpty())

        setOnline(true)
        await(viewModel.downloadProjects())

        val state = viewModel.uiState.value
        assertFalse(state.isLoading)
        // Both seeded researchers are cached, compared as a sorted list of names.
        assertEquals(listOf("Ana", "Bruno"), state.cachedResearchers.map { it.name }.sorted())
        assertEquals(listOf("p1"), state.cachedProjects.map { it.id })
        assertEquals("Projeto Um", state.cachedProjects.single().name)
    }

    @Test
    fun downloadingAProjectStoresItsPointsAndStartsItsMapCache() {
        await(viewModel.downloadSelectedProjects(setOf("p1")))

        val state = viewModel.uiState.value
        assertEquals(setOf("p1"), state.downloadedProjectIds)
        val points = runBlocking { syncRepository.getCachedPoints("p1") }
        // Both of the project's points are cached, in P01, P02 order.
        assertEquals(listOf("P01", "P02"), points.map { it.code })
        val cacheStatus = state.projectMapCacheStatuses.getValue("p1")
        // Downloading a project starts its map cache. Each default layer must have left
        // NOT_STARTED, though it need not be READY yet.
        OfflineMapLayer.defaultPrefetchLayers.forEach { layer ->
            assertTrue(cacheStatus.statusFor(layer).state != OfflineMapCacheState.NOT_STARTED)
        }

        // A project the stand-in does not have is reported and nothing more is stored.
        await(viewModel.downloadSelectedProjects(setOf("nao-existe")))
        assertNotNull(viewModel.uiState.value.errorMessage)
        // The failed download leaves the set of downloaded projects unchanged.
        assertEquals(setOf("p1"), viewModel.uiState.value.downloadedProjectIds)
    }

    @Test
    fun ccvShowsOnlyThePointsOfTheResearchersGroupingsOnlineAndFromTheCache() {
        await(viewModel.downloadProjects())
        // The researcher id comes back trimmed, as selectedResearcherId shows.
        await(viewModel.loadProjectForCcv(" r1 ", "p1"))

        var state = viewModel.uiState.value
        assertEquals("r1", state.selectedResearcherId)
        assertEquals("Projeto Um", state.selectedProject?.name)
        // r1's only access is to grouping G1, and P01 is the only point in G1. P02 is in G2.
        assertEquals(listOf("P01"), state.installationPoints.map { it.code })
        assertTrue(state.successMessage!!.contains("carregado da internet"))

        // Offline the same filter runs over the cached points.
        setOnline(false)
        // No full project download happened in this test, so the online load above must have
        // cached the points this offline load reads.
        await(viewModel.loadProjectForCcv("r1", "p1"))
        state = viewModel.uiState.value
        assertEquals(listOf("P01"), state.installationPoints.map { it.code })
        assertTrue(state.successMessage!!.startsWith("Projeto carregado do cache local"))

        // A researcher without access to any grouping of the project sees no point.
        await(viewModel.loadProjectForCcv("r2", "p1"))
        // r2 has no access rows, so the same filter leaves nothing.
        assertTrue(viewModel.uiState.value.installationPoints.isEmpty())

        // A project that was never downloaded cannot be shown offline.
        await(viewModel.loadProjectForCcv("r1", "p9"))
        assertEquals(
            "Sem internet e sem dados locais desse projeto. Baixe online primeiro.",
            viewModel.uiState.value.errorMessage
        )
        // The failed offline load keeps the previously selected project.
        assertEquals("p1", viewModel.uiState.value.selectedProjectId)
    }

    @Test
    fun offlineInstallationIsPendingUntilUploadedWithItsPhoto() {
        // Loading online first caches the project before connectivity is dropped.
        await(viewModel.loadProjectForCcv("r1", "p1"))
        setOnline(false)
        await(
            viewModel.registerOfflineInstallation(
                "CAM1", "P01", "", "127.0.0.2", "", "OSD2", "p1", "r1", "instalacao",
                -23.5, -46.6, 90f, "ok", "Ponto 1"
            )
        )
        awaitSyncConference()
        assertEquals(1, viewModel.uiState.value.pendingUploadsCount)
        val record = viewModel.uiState.value.pendingSyncRecords.single()
        assertEquals("CAM1", record.cameraCode)
        assertEquals("pending", record.syncStatus)
        val stored = runBlocking { database.installationDao().getAll() }.single()
        // An empty battery code is stored as "SEM_BATERIA", and osd1 is filled from the point name
        // passed last.
        assertEquals("SEM_BATERIA", stored.batteryCode)
        assertEquals("Ponto 1", stored.osd1)

        // A second installation carries a field photo.
        val photo = File(context.cacheDir, "foto_p02.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // This save goes to the repository directly, not through the view model.
        runBlocking {
            syncRepository.saveInstallationOffline(
                "P02", "p1", "r1", "127.0.0.3", "Ponto 2", "", "CAM2", "BAT2", "instalacao",
                photo, -23.6, -46.7, null, null
            )
        }
        // The count reaches 2 with no view-model call in between, so uiState follows the stored
        // installations.
        awaitUntil { viewModel.uiState.value.pendingUploadsCount == 2 }

        // Uploading needs the internet.
        await(viewModel.uploadPendingData())
        awaitSyncConference()
        // The offline upload is refused, and both records stay pending.
        assertTrue(viewModel.uiState.value.errorMessage!!.contains("Sem conexão"))
        assertEquals(2, viewModel.uiState.value.pendingUploadsCount)

        setOnline(true)
        await(viewModel.uploadPendingData())
        awaitSyncConference()

        val state = viewModel.uiState.value
        assertEquals(0, state.pendingUploadsCount)
        assertTrue(state.pendingSyncRecords.isEmpty())
        assertEquals("2 registro(s) sincronizado(s)", state.successMessage)
        val installations = runBlocking { database.installationDao().getAll() }
        assertTrue(installations.all { it.syncStatus == "synced" })

        // Events are stored under pesquisas/{project}/pontos/{point code}/eventos, keyed by camera
        // code.
        val events = firestore.collection("pesquisas").document("p1").collection("pontos")
        val firstEvent = events.document("P01").collection("eventos").document("CAM1").get().awaitDone()
        assertTrue(firstEvent.exists())
        assertEquals("instalacao", firstEvent.getString("tipo_evento"))
        val secondEvent = events.document("P02").collection("eventos").document("CAM2").get().awaitDone()
        val photoPath = secondEvent.getString("imagem_ponto_url")!!
        // The photo is uploaded under camera_photos/{project}/{point}/, and a document in "photos"
        // records the same storage path.
        assertTrue(photoPath.startsWith("camera_photos/p1/P02/"))
        val photoDocs = firestore.collection("photos").whereEqualTo("pointCode", "P02").get().awaitDone()
        assertEquals(photoPath, photoDocs.documents.single().getString("storagePath"))
    }

    @Test
    fun clearingEmptiesTheDatabaseAndTheMapRegions() {
        await(viewModel.downloadProjects())
        await(viewModel.downloadSelectedProjects(setOf("p1")))
        await(
            viewModel.registerOfflineInstallation(
                null, "P01", null, "", "", "", "p1", "r1", "instalacao", null, null, null, null, "Ponto 1"
            )
        )
        awaitSyncConference()

        // Clearing must run after the download and the registration, so there is data for it to
        // remove.
        await(viewModel.clearLocalDatabase())

        val state = viewModel.uiState.value
        assertEquals("Banco local limpo.", state.successMessage)
        assertEquals(0, state.pendingUploadsCount)
        runBlocking {
            assertTrue(syncRepository.getCachedProjects().isEmpty())
            assertTrue(syncRepository.getCachedResearchers().isEmpty())
            assertTrue(syncRepository.getCachedPoints("p1").isEmpty())
            assertEquals(0, syncRepository.getPendingUploadsCount())
            // Grouping access rows are removed along with projects, researchers, points and
            // pending records.
            assertTrue(database.researcherGroupingAccessDao().getAllActiveViewAccessesByResearcher("r1").isEmpty())
        }
        // Statuses are refreshed explicitly. Since clearing also removed the map regions, each
        // layer reads NOT_STARTED again.
        await(viewModel.refreshProjectMapCacheStatuses(setOf("p1")))
        val cacheStatus = viewModel.uiState.value.projectMapCacheStatuses.getValue("p1")
        OfflineMapLayer.defaultPrefetchLayers.forEach { layer ->
            assertEquals(OfflineMapCacheState.NOT_STARTED, cacheStatus.statusFor(layer).state)
        }
    }

    /**
     * Two researchers, one project with two points in two groupings, and one access that lets
     * r1 view grouping G1 only.
     */
    private fun seedFirestore() {
        // Merge writes leave any other fields of an existing document alone.
        val merge = SetOptions.merge()
        firestore.collection("pesquisadores").document("r1")
            .set(mapOf("nome" to "Ana", "ativo" to true), merge).awaitDone()
        firestore.collection("pesquisadores").document("r2")
            .set(mapOf("nome" to "Bruno", "ativo" to true), merge).awaitDone()
        val project = firestore.collection("pesquisas").document("p1")
        project.set(mapOf("nome" to "Projeto Um", "status" to "coleta"), merge).awaitDone()
        project.collection("pontos").document("a").set(
            mapOf("codigo" to "P01", "nome" to "Ponto 1", "latitude" to -23.5, "longitude" to -46.6, "agrupamento_id" to "G1"),
            merge
        ).awaitDone()
        project.collection("pontos").document("b").set(
            mapOf("codigo" to "P02", "nome" to "Ponto 2", "latitude" to -23.6, "longitude" to -46.7, "agrupamento_id" to "G2"),
            merge
        ).awaitDone()
        // This single access row grants r1 grouping G1 of p1 and nothing else.
        firestore.collection("acessos_agrupamento").document("p1_G1").set(
            mapOf("pesquisador_id" to "r1", "pesquisa_id" to "p1", "agrupamento_id" to "G1", "pesquisa_nome" to "Projeto Um"),
            merge
        ).awaitDone()
    }

    /**
     * Offline here means the active network lacks the Internet capability, not that there is no
     * network at all.
     */
    private fun setOnline(online: Boolean) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    // The actions run on the main looper, which Robolectric only advances when asked.
    private fun awaitUntil(condition: () -> Boolean) {
        // After 30 seconds the wait fails with "Tempo esgotado". Between checks it idles the main
        // looper and sleeps 5 ms so background threads can progress.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A final idle runs work that was posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun await(job: Job) = awaitUntil { job.isCompleted }

    /**
     * The pending counts and records in uiState settle only once this check has finished.
     */
    private fun awaitSyncConference() = awaitUntil { !viewModel.uiState.value.isCheckingSyncConference }

    /**
     * Firestore Task listeners are delivered on the main looper, so the looper must be idled.
     * result throws if the task failed.
     */
    private fun <T> Task<T>.awaitDone(): T {
        awaitUntil { isComplete }
        return result
    }
}
