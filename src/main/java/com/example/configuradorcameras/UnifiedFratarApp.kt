/*
 * Compose UI for the whole app. A root composable switches screens by a saved UnifiedRoute, and
 * each screen reads state from CameraConfigViewModel or SyncViewModel and calls back into them.
 * The CCV flow goes from researcher and project selection to a point module, shown as a list or a
 * full-screen map, and then to a per-point route: installation, battery replacement or occurrence
 * report. The root owns the chosen ids and the active point. After a camera route, it registers
 * the service offline, adds an entry to the session history and reloads the project's points.
 * Points added in the field and the history use plain remember, so they are lost when the activity
 * is recreated.
 */
package com.example.configuradorcameras

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.PendingSyncRecord
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import java.io.File
import java.util.UUID

private const val TAG = "UnifiedFratarApp"

// Service types of the offline installations; FirebaseRepository reads "removal" and "battery"
// out of them, and anything else counts as an installation.
private const val SERVICE_INSTALLATION = "installation"
private const val SERVICE_BATTERY_REPLACEMENT = "battery_replacement"
private const val SERVICE_REMOVAL = "removal"

/**
 * Root of the app. The current screen is a saved UnifiedRoute, and the CCV context (the
 * chosen researcher, project and point) lives here so that every route reads the same values.
 */
@Composable
fun UnifiedFratarApp(viewModel: CameraConfigViewModel, syncViewModel: SyncViewModel) {
    // The route and its CCV context are saved, so a recreated activity comes back to the same screen.
    var currentRoute by rememberSaveable { mutableStateOf(UnifiedRoute.HomeScreen) }
    // Both ids stay null until CcvSelection continues. While either is null, registerPointService
    // does nothing and backToCcvModule skips the reload.
    var ccvResearcherId by rememberSaveable { mutableStateOf<String?>(null) }
    var ccvProjectId by rememberSaveable { mutableStateOf<String?>(null) }
    // Set by openPointRoute before any per-point route opens. Because it is kept with
    // rememberSaveable, InstallationPoint must be a type a Bundle can store.
    var activePoint by rememberSaveable { mutableStateOf<InstallationPoint?>(null) }
    // Points added in the field exist only on this device until they are installed, so they are
    // kept beside the downloaded ones for the current project.
    val addedPoints = remember { mutableStateListOf<InstallationPoint>() }
    // Local log of the actions done on each point during this session, keyed by point id.
    val pointHistory = remember { mutableStateMapOf<String, List<PointHistoryEntry>>() }
    // Read through a delegate, so the helpers below see the latest IP, OSD, GPS and compass values
    // when they run, not the values from when they were created.
    val uiState by viewModel.uiState.collectAsState()

    // Runs once when the root enters composition: it loads the cached sync data and checks for an
    // update without the user asking.
    LaunchedEffect(Unit) {
        syncViewModel.loadCachedData()
        viewModel.checkForAppUpdates(userInitiated = false)
    }

    // The final outcome of an occurrence report arrives after the report has closed, so it is
    // shown once on the current screen.
    val context = LocalContext.current
    // Keyed on the message, so each new non-null message shows one toast. Clearing it changes the
    // key to null, which reruns the effect, and that run does nothing.
    LaunchedEffect(uiState.occurrenceFinalMessage) {
        uiState.occurrenceFinalMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            viewModel.clearOccurrenceFinalMessage()
        }
    }

    fun recordAction(point: InstallationPoint, actionType: PointActionType) {
        // Builds a new, longer list instead of changing the old one; assigning it to the state map
        // is what makes readers recompose.
        pointHistory[point.id] = pointHistory[point.id].orEmpty() + PointHistoryEntry(actionType)
    }

    // Coming back from a point's route reloads the points from the cache, so a status changed by
    // the saved installation shows in the list.
    fun backToCcvModule() {
        // Copying to locals lets the null checks smart-cast. Without both ids the reload is
        // skipped, but the route still changes.
        val researcherId = ccvResearcherId
        val projectId = ccvProjectId
        if (researcherId != null && projectId != null) {
            syncViewModel.loadProjectPoints(researcherId, projectId)
        }
        currentRoute = UnifiedRoute.CcvModule
    }

    fun registerPointService(point: InstallationPoint, serviceType: String, useCameraSettings: Boolean) {
        // Without a project and a researcher, nothing is registered and nothing is logged.
        val projectId = ccvProjectId ?: return
        val researcherId = ccvResearcherId ?: return
        Log.d(TAG, "Registrando $serviceType do ponto ${point.code}")
        // The point's id is passed as pointCode. Position and azimuth come from the device's
        // current readings, not from the point. With useCameraSettings false, as for removal, the
        // IP and both OSD values are sent as empty strings.
        syncViewModel.registerOfflineInstallation(
            cameraCode = point.cameraCode,
            pointCode = point.id,
            batteryCode = point.batteryCode,
            cameraIp = if (useCameraSettings) uiState.ip else "",
            osd1 = if (useCameraSettings) uiState.osd1 else "",
            osd2 = if (useCameraSettings) uiState.osd2 else "",
            projectId = projectId,
            researcherId = researcherId,
            serviceType = serviceType,
            latitude = uiState.latitude,
            longitude = uiState.longitude,
            azimuth = uiState.compassAzimuth,
            notes = null,
            pointName = point.name
        )
    }

    fun openPointRoute(point: InstallationPoint, route: UnifiedRoute) {
        activePoint = point
        // Only the two camera routes set the sync context; leaving either of them calls
        // clearSyncContext. The occurrence route does not touch it.
        if (route == UnifiedRoute.InstallationCameraConfig || route == UnifiedRoute.BatteryReplacementConfig) {
            viewModel.updateSyncContext(ccvProjectId, point.code)
        }
        currentRoute = route
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (currentRoute) {
            UnifiedRoute.HomeScreen -> HomeScreen(
                viewModel = viewModel,
                showUpdatePrompt = uiState.showUpdatePromptDialog,
                updateVersionName = uiState.apkUpdateState.manifest?.versionName,
                onNavigate = { currentRoute = it }
            )

            UnifiedRoute.ProjectSelection -> ProjectSelectionScreen(
                syncViewModel = syncViewModel,
                onBack = { currentRoute = UnifiedRoute.HomeScreen }
            )

            UnifiedRoute.CcvSelection -> CcvSelectionScreen(
                syncViewModel = syncViewModel,
                initialResearcherId = ccvResearcherId,
                initialProjectId = ccvProjectId,
                onBack = { currentRoute = UnifiedRoute.HomeScreen },
                onContinue = { researcherId, projectId ->
                    if (projectId != ccvProjectId) {
                        // Field-added points belong to the previous project, so they are dropped
                        // when the project changes; choosing the same project again keeps them.
                        // The session history is never cleared here.
                        addedPoints.clear()
                    }
                    ccvResearcherId = researcherId
                    ccvProjectId = projectId
                    syncViewModel.loadProjectForCcv(researcherId, projectId)
                    currentRoute = UnifiedRoute.CcvModule
                }
            )

            // The empty fallback only shows when no project is chosen; CcvSelection sets the
            // project before it navigates here.
            UnifiedRoute.CcvModule -> CcvModuleScreen(
                syncViewModel = syncViewModel,
                projectId = ccvProjectId.orEmpty(),
                addedPoints = addedPoints,
                pointHistory = pointHistory,
                currentLatitude = uiState.latitude,
                currentLongitude = uiState.longitude,
                onBack = { currentRoute = UnifiedRoute.CcvSelection },
                onInstallation = { openPointRoute(it, UnifiedRoute.InstallationCameraConfig) },
                onBatteryReplacement = { openPointRoute(it, UnifiedRoute.BatteryReplacementConfig) },
                onRemoval = { point ->
                    registerPointService(point, SERVICE_REMOVAL, useCameraSettings = false)
                    recordAction(point, PointActionType.Removal)
                },
                onOccurrence = { openPointRoute(it, UnifiedRoute.OccurrenceReport) }
            )

            // Leaving and saving both return through backToCcvModule, so the point list is
            // reloaded either way.
            UnifiedRoute.OccurrenceReport -> OccurrenceReportScreen(
                viewModel = viewModel,
                projectCode = ccvProjectId,
                pointCode = activePoint?.code,
                pointName = activePoint?.name,
                onBack = { backToCcvModule() },
                onSaved = { backToCcvModule() }
            )

            // One screen serves both routes; isBattery chooses the title, the service type sent to
            // registration and the history entry.
            UnifiedRoute.InstallationCameraConfig,
            UnifiedRoute.BatteryReplacementConfig -> {
                val isBattery = currentRoute == UnifiedRoute.BatteryReplacementConfig
                CameraRouteScreen(
                    viewModel = viewModel,
                    title = if (isBattery) "Troca de bateria" else "Instalação",
                    subtitle = activePoint?.let { "${it.code} - ${it.name}" },
                    onBack = {
                        viewModel.clearSyncContext()
                        backToCcvModule()
                    },
                    onDone = {
                        activePoint?.let { point ->
                            registerPointService(
                                point,
                                if (isBattery) SERVICE_BATTERY_REPLACEMENT else SERVICE_INSTALLATION,
                                useCameraSettings = true
                            )
                            // The history entry is added right after registration is requested,
                            // then the sync context is cleared and the module reloads.
                            recordAction(
                                point,
                                if (isBattery) PointActionType.BatteryReplacement else PointActionType.Installation
                            )
                        }
                        viewModel.clearSyncContext()
                        backToCcvModule()
                    }
                )
            }

            // Standalone configurator: with onDone null the point actions are hidden, and nothing
            // is registered on leaving.
            UnifiedRoute.CameraConnectionModule -> CameraRouteScreen(
                viewModel = viewModel,
                title = "Configurador de câmera",
                subtitle = null,
                onBack = { currentRoute = UnifiedRoute.HomeScreen },
                onDone = null
            )
        }
    }
}

/**
 * Home screen with three entries: project management, the standalone camera configurator and the
 * CCV flow. It never changes the route itself; it reports the target through onNavigate. The
 * update dialog is shown over it while showUpdatePrompt is true.
 */
@Composable
private fun HomeScreen(
    viewModel: CameraConfigViewModel,
    showUpdatePrompt: Boolean,
    updateVersionName: String?,
    onNavigate: (UnifiedRoute) -> Unit
) {
    val context = LocalContext.current
    // The version sentence falls back to a generic one when the update manifest has no version
    // name.
    if (showUpdatePrompt) {
        AlertDialog(
            onDismissRequest = DismissUpdatePrompt(viewModel),
            title = ComposableSingletonsUnifiedFratarAppKt.lambda_1768370255,
            text = {
                Text(
                    updateVersionName?.let { "A versão $it do aplicativo está disponível." }
                        ?: "Uma nova versão do aplicativo está disponível."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.downloadAndInstallUpdate(context) },
                    content = ComposableSingletonsUnifiedFratarAppKt.lambda1049494122
                )
            },
            dismissButton = {
                TextButton(
                    onClick = DismissUpdatePrompt(viewModel),
                    content = ComposableSingletonsUnifiedFratarAppKt.lambda_1798892308
                )
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("FRATAR", style = MaterialTheme.typography.headlineMedium)
        Button(
            onClick = { onNavigate(UnifiedRoute.ProjectSelection) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsUnifiedFratarAppKt.lambda896796994
        )
        HomeCard(
            onClick = { onNavigate(UnifiedRoute.CameraConnectionModule) },
            content = ComposableSingletonsUnifiedFratarAppKt.lambda_1303967603
        )
        HomeCard(
            onClick = { onNavigate(UnifiedRoute.CcvSelection) },
            content = ComposableSingletonsUnifiedFratarAppKt.lambda950324588
        )
    }
}

@Composable
private fun HomeCard(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Fixed at 140 dp tall; the caller's content runs in the Card's ColumnScope.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp),
        content = content
    )
}

/**
 * A line of feedback from the sync view model; tapping it clears the messages.
 */
@Composable
private fun SyncMessages(state: SyncUiState, syncViewModel: SyncViewModel) {
    // An error and a success message can show at the same time; tapping either one calls
    // clearMessages.
    state.errorMessage?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.clickable { syncViewModel.clearMessages() }
        )
    }
    state.successMessage?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.clickable { syncViewModel.clearMessages() }
        )
    }
}

/**
 * Manages downloaded projects, pending uploads and clearing local data, all inside one lazy list.
 * The list has a header, one row per cached project, an upload section, the optional pending
 * records and a clear button. The project selection stays local until a download button passes it
 * to the view model.
 */
@Composable
private fun ProjectSelectionScreen(syncViewModel: SyncViewModel, onBack: () -> Unit) {
    // The State holder is kept because projectItems takes it, while state is the snapshot for this
    // composition.
    val uiStateHolder = syncViewModel.uiState.collectAsState()
    val state = uiStateHolder.value
    // The selection is an immutable Set inside a MutableState. Each change assigns a new set,
    // which updates the count shown in the download button.
    val selectedProjectIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    var showClearConfirmation by remember { mutableStateOf(false) }
    var showPendingRecords by remember { mutableStateOf(false) }

    // On entering, loads the cache and refreshes the pending-records check.
    LaunchedEffect(Unit) {
        syncViewModel.loadCachedData()
        syncViewModel.refreshSyncConferenceStatus()
    }
    // The cache status of every downloaded project is read again whenever that set changes.
    LaunchedEffect(state.downloadedProjectIds) {
        // Skipped while nothing is downloaded, so an empty set sends no status request.
        if (state.downloadedProjectIds.isNotEmpty()) {
            syncViewModel.refreshProjectMapCacheStatuses(state.downloadedProjectIds)
        }
    }

    if (showClearConfirmation) {
        // Confirming also empties the local selection before clearing, so no removed project stays
        // selected.
        AlertDialog(
            onDismissRequest = { showClearConfirmation = false },
            title = { Text("Limpar dados locais") },
            text = { Text("Apagar projetos, pontos e mapas offline deste aparelho?") },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirmation = false
                    selectedProjectIds.value = emptySet()
                    syncViewModel.clearLocalDatabase()
                }) { Text("Apagar") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearConfirmation = false },
                    content = ComposableSingletonsUnifiedFratarAppKt.lambda_1508743214
                )
            }
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack, content = ComposableSingletonsUnifiedFratarAppKt.lambda465780941)
                Text("Gerenciar Projetos", style = MaterialTheme.typography.titleLarge)
                SyncMessages(state, syncViewModel)
                // One spinner covers loading, uploading and clearing.
                if (state.isLoading || state.isUploading || state.isClearingLocalDatabase) {
                    CircularProgressIndicator()
                }
                // Both download buttons are disabled while loading, so a second download cannot
                // start from this screen.
                Button(
                    onClick = { syncViewModel.downloadProjects() },
                    enabled = !state.isLoading,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Baixar lista de projetos") }
                Button(
                    onClick = { syncViewModel.downloadSelectedProjects(selectedProjectIds.value) },
                    enabled = !state.isLoading && selectedProjectIds.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Baixar selecionados (${selectedProjectIds.value.size})") }
                if (state.cachedProjects.isEmpty()) {
                    Text("Nenhum projeto no aparelho.")
                }
            }
        }

        // The project rows sit between the header and the upload section in the same lazy list.
        projectItems(state.cachedProjects, uiStateHolder, selectedProjectIds)

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Envios pendentes: ${state.pendingUploadsCount}", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only when something is pending and no upload is running.
                    Button(
                        onClick = { syncViewModel.uploadPendingData() },
                        enabled = !state.isUploading && state.pendingUploadsCount > 0
                    ) { Text("Enviar pendentes") }
                    // Each toggle also refreshes the check, so opening the list shows fresh
                    // records.
                    OutlinedButton(onClick = {
                        showPendingRecords = !showPendingRecords
                        syncViewModel.refreshSyncConferenceStatus()
                    }) { Text(if (showPendingRecords) "Ocultar lista" else "Ver pendentes") }
                }
                state.syncConferenceMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                state.syncConferenceError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        if (showPendingRecords) {
            // The pending records are added to the list only while the toggle is on.
            items(state.pendingSyncRecords) { record -> PendingRecordRow(record) }
        }

        item {
            // Only opens the confirmation dialog; the clearing itself starts from that dialog.
            OutlinedButton(
                onClick = { showClearConfirmation = true },
                enabled = !state.isClearingLocalDatabase,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Limpar dados locais") }
        }
    }
}

@Composable
private fun PendingRecordRow(record: PendingSyncRecord) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text("${record.projectName} | ${record.pointCode} - ${record.pointName}", style = MaterialTheme.typography.bodyMedium)
        Text(
            "${record.serviceType} | câmera ${record.cameraCode} | ${record.syncStatus}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Chooses the researcher and the project for CCV work from the cached lists. The choices start
 * from the ids the root already holds and stay local until continue. On continue, both ids are
 * handed to onContinue, which loads the project and opens the module.
 */
@Composable
private fun CcvSelectionScreen(
    syncViewModel: SyncViewModel,
    initialResearcherId: String?,
    initialProjectId: String?,
    onBack: () -> Unit,
    onContinue: (researcherId: String, projectId: String) -> Unit
) {
    val state by syncViewModel.uiState.collectAsState()
    // Seeded from the root's saved ids, so coming back from the module keeps both choices
    // selected.
    var researcherId by remember { mutableStateOf(initialResearcherId) }
    var projectId by remember { mutableStateOf(initialProjectId) }

    LaunchedEffect(Unit) { syncViewModel.loadCachedData() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = onBack, content = ComposableSingletonsUnifiedFratarAppKt.lambda465780941)
        Text("Pesquisa CCV", style = MaterialTheme.typography.titleLarge)
        SyncMessages(state, syncViewModel)
        // Shown while either cached list is empty, since no selection is possible then.
        if (state.cachedResearchers.isEmpty() || state.cachedProjects.isEmpty()) {
            Text("Baixe os projetos em Gerenciar Projetos antes de continuar.")
        }

        Text("Pesquisador", style = MaterialTheme.typography.titleMedium)
        state.cachedResearchers.forEach { researcher ->
            SelectableRow(
                label = researcher.name,
                selected = researcher.id == researcherId,
                onSelect = { researcherId = researcher.id }
            )
        }

        Text("Projeto", style = MaterialTheme.typography.titleMedium)
        state.cachedProjects.forEach { project ->
            SelectableRow(
                label = project.name,
                selected = project.id == projectId,
                onSelect = { projectId = project.id }
            )
        }

        // The button is disabled unless both ids are chosen. The local copies let the click
        // smart-cast before calling onContinue.
        Button(
            onClick = {
                val chosenResearcher = researcherId
                val chosenProject = projectId
                if (chosenResearcher != null && chosenProject != null) {
                    onContinue(chosenResearcher, chosenProject)
                }
            },
            enabled = researcherId != null && projectId != null,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsUnifiedFratarAppKt.lambda346179678
        )
    }
}

/**
 * Both the whole row and the radio button call onSelect, so tapping the label also selects the
 * item.
 */
@Composable
private fun SelectableRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}

/**
 * Maps a point to the form the map screen draws.
 */
private fun InstallationPoint.toCcvPointUi(): CcvPointUi = CcvPointUi(
    code = code,
    name = name,
    location = address.orEmpty(),
    status = status,
    latitude = latitude,
    longitude = longitude,
    movements = movements.map { CcvMovementUi(it.code, it.latitude, it.longitude) }
)

/**
 * Point module for the chosen project, shown either as a list or as a full-screen map. Downloaded
 * and field-added points are merged into one list. In the list, tapping a point opens
 * PointActionsDialog, which closes itself and then hands the point to the root's callbacks. The
 * map gets the same points and callbacks directly.
 */
@Composable
private fun CcvModuleScreen(
    syncViewModel: SyncViewModel,
    projectId: String,
    addedPoints: MutableList<InstallationPoint>,
    pointHistory: Map<String, List<PointHistoryEntry>>,
    currentLatitude: Double?,
    currentLongitude: Double?,
    onBack: () -> Unit,
    onInstallation: (InstallationPoint) -> Unit,
    onBatteryReplacement: (InstallationPoint) -> Unit,
    onRemoval: (InstallationPoint) -> Unit,
    onOccurrence: (InstallationPoint) -> Unit
) {
    val state by syncViewModel.uiState.collectAsState()
    // Plain remember, so the view goes back to List whenever this screen leaves composition, for
    // example after a point's route.
    var mode by remember { mutableStateOf(CcvVisualizationMode.List) }
    var showAddPointDialog by remember { mutableStateOf(false) }
    var actionPoint by remember { mutableStateOf<InstallationPoint?>(null) }
    // Downloaded points come first. A field-added point is appended only if no downloaded point
    // has its id, so a point in both lists shows once: 5 downloaded and 2 new added points give 7.
    val points = state.installationPoints + addedPoints.filter { added ->
        state.installationPoints.none { it.id == added.id }
    }

    // The new point gets a random UUID, the typed name and location, and the same timestamp twice.
    // It is added to the root's list, so it survives switching between list and map.
    if (showAddPointDialog) {
        AddPointDialog(
            onDismiss = { showAddPointDialog = false },
            onAdd = { name, location ->
                val now = System.currentTimeMillis()
                // The new point takes the current GPS position, or 0,0 while no fix is known.
                addedPoints.add(
                    InstallationPoint(
                        UUID.randomUUID().toString(), projectId, name, name, null,
                        currentLatitude ?: 0.0, currentLongitude ?: 0.0, location, null,
                        "ccv", "pending", null, null, null, null, null, emptyList(), now, now, 0L
                    )
                )
                showAddPointDialog = false
            }
        )
    }

    // Each action first closes the dialog, then hands the point to the root.
    actionPoint?.let { point ->
        PointActionsDialog(
            point = point,
            history = pointHistory[point.id].orEmpty(),
            onDismiss = { actionPoint = null },
            onInstallation = { actionPoint = null; onInstallation(point) },
            onBatteryReplacement = { actionPoint = null; onBatteryReplacement(point) },
            onRemoval = { actionPoint = null; onRemoval(point) },
            onOccurrence = { actionPoint = null; onOccurrence(point) }
        )
    }

    when (mode) {
        CcvVisualizationMode.List -> Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                TextButton(onClick = onBack, content = ComposableSingletonsUnifiedFratarAppKt.lambda950269084)
                // Disabled when there are no points, so the map cannot be opened empty from here.
                IconButton(
                    onClick = { mode = CcvVisualizationMode.FullscreenMap },
                    enabled = points.isNotEmpty(),
                    content = ComposableSingletonsUnifiedFratarAppKt.lambda_1499972522
                )
            }
            // Shows the raw project id until the project's name is loaded.
            Text(state.selectedProject?.name ?: projectId, style = MaterialTheme.typography.titleLarge)
            Text("Pontos: ${points.size} | Envios pendentes: ${state.pendingUploadsCount}")
            SyncMessages(state, syncViewModel)
            if (state.isLoading) {
                CircularProgressIndicator()
            }
            Button(
                onClick = { showAddPointDialog = true },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsUnifiedFratarAppKt.lambda_758217749
            )
            // weight(1f) gives the list the height left under the header; tapping a row sets
            // actionPoint, which opens the dialog above.
            LazyColumn(modifier = Modifier.weight(1f)) {
                installationPointItems(points) { point -> actionPoint = point }
            }
        }

        // Map actions skip PointActionsDialog, so the session history is not shown on this path.
        CcvVisualizationMode.FullscreenMap -> FullscreenMapScreen(
            syncViewModel = syncViewModel,
            projectId = projectId,
            points = points,
            onClose = { mode = CcvVisualizationMode.List },
            onInstallation = onInstallation,
            onBatteryReplacement = onBatteryReplacement,
            onRemoval = onRemoval,
            onOccurrence = onOccurrence
        )
    }
}

@Composable
private fun AddPointDialog(onDismiss: () -> Unit, onAdd: (name: String, location: String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    // Confirm is enabled only with a non-blank name. Both values are trimmed before onAdd, so the
    // location may be empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Novo ponto") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = ComposableSingletonsUnifiedFratarAppKt.lambda1746391673,
                    singleLine = true
                )
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    label = ComposableSingletonsUnifiedFratarAppKt.lambda_426003998,
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onAdd(name.trim(), location.trim()) },
                enabled = name.isNotBlank(),
                content = ComposableSingletonsUnifiedFratarAppKt.lambda244184063
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsUnifiedFratarAppKt.lambda_1508743214)
        }
    )
}

@Composable
private fun PointActionsDialog(
    point: InstallationPoint,
    history: List<PointHistoryEntry>,
    onDismiss: () -> Unit,
    onInstallation: () -> Unit,
    onBatteryReplacement: () -> Unit,
    onRemoval: () -> Unit,
    onOccurrence: () -> Unit
) {
    // After an installation and then a removal, the text reads "Última ação nesta sessão: Retirada
    // (2 no total)".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${point.code} - ${point.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                history.lastOrNull()?.let { last ->
                    Text("Última ação nesta sessão: ${last.actionType.label()} (${history.size} no total)")
                }
                Button(onClick = onInstallation, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsUnifiedFratarAppKt.lambda_1298867800)
                Button(onClick = onBatteryReplacement, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsUnifiedFratarAppKt.lambda75502827)
                Button(onClick = onRemoval, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsUnifiedFratarAppKt.lambda_1524329644)
                OutlinedButton(onClick = onOccurrence, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsUnifiedFratarAppKt.lambda_1016012058)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsUnifiedFratarAppKt.lambda_282556704)
        }
    )
}

/**
 * Only three action types exist, so occurrence reports never appear in the session history.
 */
private fun PointActionType.label(): String = when (this) {
    PointActionType.Installation -> "Instalação"
    PointActionType.BatteryReplacement -> "Troca bateria"
    PointActionType.Removal -> "Retirada"
}

/**
 * The project's points on a full-screen MapLibre map drawn from the offline style of the chosen
 * layer, with the layer choice on top and a row of point buttons and actions at the bottom.
 */
@Composable
private fun FullscreenMapScreen(
    syncViewModel: SyncViewModel,
    projectId: String,
    points: List<InstallationPoint>,
    onClose: () -> Unit,
    onInstallation: (InstallationPoint) -> Unit,
    onBatteryReplacement: (InstallationPoint) -> Unit,
    onRemoval: (InstallationPoint) -> Unit,
    onOccurrence: (InstallationPoint) -> Unit
) {
    val offlineMapRepository = syncViewModel.syncRepository.offlineMapRepository
    // Starts from the layer stored in the repository, or the first enum entry when none is stored.
    // A chip click stores the new choice as well, so the layer is kept for later visits.
    var layer by remember {
        mutableStateOf(offlineMapRepository.getSelectedLayer() ?: OfflineMapLayer.entries.first())
    }
    // An empty string means no point is selected; both marker taps and the point row write the
    // code here.
    var selectedPointCode by remember { mutableStateOf("") }
    // Rebuilt only when the points list changes.
    val pointItems = remember(points) { points.map { it.toCcvPointUi() } }
    // Looked up by code, so if two points share a code the first one wins.
    val selectedPoint = points.firstOrNull { it.code == selectedPointCode }
    // Restarts whenever projectId or layer changes. The previous answer stays shown until the new
    // check finishes.
    val layerReady by produceState(initialValue = false, projectId, layer) {
        value = offlineMapRepository.isProjectLayerReady(projectId, layer)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // renderState bundles the layer id, the selected code and the points' hash, so the map is
        // redrawn only when one of these changes.
        OfflineMapView(
            styleUri = offlineMapRepository.styleUriFor(layer),
            renderState = OfflineMapRenderState(layer.id, selectedPointCode, pointItems.hashCode()),
            points = pointItems,
            onMarkerSelected = { selectedPointCode = it },
            modifier = Modifier.fillMaxSize()
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip stores its layer in the repository and in local state. The new
                    // layer changes styleUri and renderState, which triggers a redraw.
                    OfflineMapLayer.entries.forEach { option ->
                        FilterChip(
                            selected = option == layer,
                            onClick = {
                                offlineMapRepository.setSelectedLayer(option)
                                layer = option
                            },
                            label = { Text(option.displayName) }
                        )
                    }
                }
                IconButton(onClick = onClose, content = ComposableSingletonsUnifiedFratarAppKt.lambda_1298511344)
            }
            Surface(shape = MaterialTheme.shapes.small, tonalElevation = 2.dp) {
                // Reflects the readiness check for this project and layer only; the map is drawn
                // from the style either way.
                Text(
                    if (layerReady) "Mapa offline pronto" else "Mapa offline não baixado para esta camada",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(4.dp)
                )
            }
        }

        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            tonalElevation = 2.dp
        ) {
            Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The item content is built from the point list and the selection, then invoked
                // for each index of the row.
                val pointItemContent = FullscreenPointItem(pointItems, selectedPointCode) { selectedPointCode = it }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(pointItems.size) { index -> pointItemContent.invoke(this, index) }
                }
                // The action panel exists only while the selected code matches a point.
                selectedPoint?.let { point ->
                    // Three buttons share a phone's width, so their side padding is narrow.
                    val compactPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                    Text("${point.code} - ${point.name}", style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Button(onClick = { onInstallation(point) }, modifier = Modifier.weight(1f), contentPadding = compactPadding, content = ComposableSingletonsUnifiedFratarAppKt.lambda922211599)
                        Button(onClick = { onBatteryReplacement(point) }, modifier = Modifier.weight(1f), contentPadding = compactPadding, content = ComposableSingletonsUnifiedFratarAppKt.lambda_40010123)
                        Button(onClick = { onRemoval(point) }, modifier = Modifier.weight(1f), contentPadding = compactPadding, content = ComposableSingletonsUnifiedFratarAppKt.lambda640736492)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        OutlinedButton(onClick = { onOccurrence(point) }, modifier = Modifier.weight(1f), content = ComposableSingletonsUnifiedFratarAppKt.lambda_799131759)
                        // Clears the selection, which hides this panel and, on the next redraw,
                        // fits the camera to all points again.
                        OutlinedButton(onClick = { selectedPointCode = "" }, modifier = Modifier.weight(1f), content = ComposableSingletonsUnifiedFratarAppKt.lambda_1448554660)
                    }
                }
            }
        }
    }
}

/**
 * MapView hosted in an AndroidView. The map follows the screen's lifecycle, and it is redrawn
 * only when the layer, the selected point or the points change.
 */
@Composable
private fun OfflineMapView(
    styleUri: String,
    renderState: OfflineMapRenderState,
    points: List<CcvPointUi>,
    onMarkerSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Created once, with onCreate(null) called straight away; the observer below forwards start,
    // resume, pause and stop.
    val mapView = remember {
        MapView(context).apply { onCreate(null) }
    }
    // The last state drawn; update compares the new renderState against it to skip redraws.
    val lastRendered = remember { mutableStateOf<OfflineMapRenderState?>(null) }

    DisposableEffect(lifecycle, mapView) {
        // Only the four start/stop events are forwarded; create and destroy are not handled by
        // this observer.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        // A newly added observer is brought up to the lifecycle's current state, so on a resumed
        // screen the map gets onStart and onResume at once.
        lifecycle.addObserver(observer)
        // The effect's dispose result is built from the lifecycle, the observer and the view.
        MapViewDisposer(lifecycle, observer, mapView)
    }

    // update runs on every recomposition of this AndroidView; the equality check makes repeated
    // runs with the same render state do nothing.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { view ->
            if (lastRendered.value == renderState) return@AndroidView
            lastRendered.value = renderState
            view.getMapAsync { map ->
                map.setStyle(Style.Builder().fromUri(styleUri)) {
                    // Each redraw loads the style again and removes all markers before adding the
                    // current ones, even when only the selection changed.
                    map.clear()
                    points.forEach { point ->
                        map.addMarker(MarkerOptions().position(LatLng(point.latitude, point.longitude)).title(point.code))
                    }
                    // A marker without a title reports an empty code, which clears the selection.
                    // Returning true marks the click as handled.
                    map.setOnMarkerClickListener { marker ->
                        onMarkerSelected(marker.title ?: "")
                        true
                    }
                    // The camera is placed by case. A selected point is shown at zoom 16. With no
                    // selection, a single point is shown at zoom 15, and several points are fitted
                    // with 64 px of padding. With no points, the camera is not moved.
                    val selected = points.firstOrNull { it.code == renderState.selectedPointCode }
                    when {
                        selected != null -> map.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(LatLng(selected.latitude, selected.longitude), 16.0)
                        )
                        points.size == 1 -> map.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(LatLng(points[0].latitude, points[0].longitude), 15.0)
                        )
                        points.size > 1 -> {
                            val bounds = LatLngBounds.Builder()
                            points.forEach { bounds.include(LatLng(it.latitude, it.longitude)) }
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 64))
                        }
                    }
                }
            }
        }
    )
}

/**
 * Hosts the camera configurator. On a CCV point, "Concluído" hands the result back through
 * onDone, and "Validar visada" uploads the current camera image as the point's validation photo.
 */
@Composable
private fun CameraRouteScreen(
    viewModel: CameraConfigViewModel,
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    onDone: (() -> Unit)?
) {
    // Plain remember, so the dialog is closed again whenever this route is reopened.
    var showVisadaDialog by remember { mutableStateOf(false) }

    if (showVisadaDialog) {
        VisadaValidationDialog(viewModel = viewModel, onDismiss = { showVisadaDialog = false })
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Surface(tonalElevation = 2.dp) {
            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onBack, content = ComposableSingletonsUnifiedFratarAppKt.lambda1535815209)
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(title, style = MaterialTheme.typography.titleMedium)
                        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                // The point's actions get their own row, so they fit beside each other on a
                // narrow phone.
                if (onDone != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                    ) {
                        // Opens the preview dialog; the upload only happens from that dialog's
                        // confirm button.
                        OutlinedButton(onClick = { showVisadaDialog = true }) { Text("Validar visada") }
                        Button(onClick = onDone, content = ComposableSingletonsUnifiedFratarAppKt.lambda1957422100)
                    }
                }
            }
        }
        // weight(1f) gives the configurator all the height under the header.
        CameraConfigScreen(viewModel, Modifier.weight(1f))
    }
}

/**
 * Previews the camera image held in the view model's state and uploads it as the point's
 * validation photo. The refresh button asks the view model for a new image. The preview follows
 * uiState.imageBytes, and confirming saves those bytes to a file before calling uploadPhoto.
 */
@Composable
private fun VisadaValidationDialog(viewModel: CameraConfigViewModel, onDismiss: () -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The preview and the upload both use this one value from the current composition.
    val imageBytes = uiState.imageBytes
    // Decoded again only when the byte array changes; bytes that cannot be decoded give null,
    // which shows the no-image text.
    val bitmap = remember(imageBytes) {
        imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Validar visada") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The spinner shows above any current preview while a fetch is running.
                if (uiState.isFetchingImage) {
                    CircularProgressIndicator()
                }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "Imagem da câmera",
                        modifier = Modifier.fillMaxWidth().height(200.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text("Sem imagem da câmera. Toque em Atualizar.")
                }
                TextButton(onClick = { viewModel.fetchCameraImage() }, content = ComposableSingletonsUnifiedFratarAppKt.lambda560025692)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    imageBytes?.let { bytes ->
                        viewModel.uploadPhoto(saveVisadaImage(context, bytes), PhotoCaptureKind.VALIDATION_VISADA)
                    }
                    onDismiss()
                },
                enabled = imageBytes != null,
                content = ComposableSingletonsUnifiedFratarAppKt.lambda2117931270
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsUnifiedFratarAppKt.lambda74528136)
        }
    )
}

/**
 * The camera image is written to the cache folder, because uploadPhoto takes a file.
 */
private fun saveVisadaImage(context: Context, bytes: ByteArray): File {
    // Named by the current millisecond, as visada_<millis>.jpg, inside the app's cache folder.
    val file = File(context.cacheDir, "visada_${System.currentTimeMillis()}.jpg")
    // writeBytes replaces any existing content; an I/O error propagates to the confirm button's
    // click handler.
    file.writeBytes(bytes)
    return file
}
