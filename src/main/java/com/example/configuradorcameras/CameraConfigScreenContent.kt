/*
 * Builds the camera configuration screen in Compose from the single CameraConfigUiState that the
 * view model publishes, and sends every user action back as a call on that view model. State flows
 * down through the cards and dialogs, which draw only what their flags and nullable fields allow.
 * Input flows up through update*, apply*, request* and the Reference callbacks. Taking the field
 * photo is the one path that keeps local state: onCapturePhoto checks the camera permission and
 * may detour through permissionLauncher, then launchFieldPhotoCapture stores the temp file in
 * pendingPhotoFile before TakePicture runs. The result callback takes that file and either passes
 * it to uploadPhoto or deletes it.
 */
package com.example.configuradorcameras

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Log tag shared by openRecording and the Wi-Fi settings button in StatusDialog.
 */
private const val TAG = "CameraConfigScreen"

/**
 * The fixed texts and icons of this screen come from the singleton object, and the
 * dialog buttons call the view model through the bound *Reference classes.
 */
private val Singletons = `ComposableSingletons$CameraConfigScreenKt`

/**
 * The camera configuration screen: the main form, the admin unlock, the advanced OpenIPC section
 * (shown only while unlocked), the image preview with the field photo, the stored configuration
 * results and the recordings browser, plus every confirmation dialog the view model can raise.
 */
@Composable
fun CameraConfigScreen(viewModel: CameraConfigViewModel, modifier: Modifier = Modifier) {
    // collectAsState recomposes the screen on every new state, and every card below reads from
    // this one snapshot, so a card never mixes fields from two different states.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // rememberSaveable keeps the typed password across configuration changes such as rotation. The
    // unlock callback below clears it after each attempt, whether or not the unlock succeeds.
    var adminPassword by rememberSaveable { mutableStateOf("") }
    // Connects the launch of the camera app with its result callback: launchFieldPhotoCapture
    // writes the file here, and the TakePicture callback reads it and then clears it.
    val pendingPhotoFile = remember { mutableStateOf<File?>(null) }
    // Set only when onCapturePhoto asks for the camera permission, so that a grant starts a
    // capture only if the request came from the photo button.
    val pendingPermission = remember { mutableStateOf(false) }

    // TakePicture reports only whether the camera app saved into the given URI, so the file itself
    // is recovered from pendingPhotoFile.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val captured = pendingPhotoFile.value
        // Cleared before the file is handled, so a later result with no new launch cannot reach
        // the same file again.
        pendingPhotoFile.value = null
        // A saved photo goes to the view model, which stores it and deletes the file afterwards;
        // a cancelled capture leaves an empty temp file that is removed here.
        if (saved && captured != null && captured.exists()) {
            viewModel.uploadPhoto(captured)
        } else if (captured != null && captured.exists()) {
            captured.delete()
        }
    }

    // The permission result arrives asynchronously, so the capture is started here rather than in
    // onCapturePhoto.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingPermission.value) {
            launchFieldPhotoCapture(context, takePictureLauncher) { pendingPhotoFile.value = it }
        }
        // Reset after every result, granted or denied, so a stale flag cannot make a later grant
        // open the camera.
        pendingPermission.value = false
    }

    // One lambda is passed to both CameraImageCard placements. The view model is told about the
    // request first, and then the capture runs either at once or after the permission dialog.
    val onCapturePhoto: () -> Unit = {
        viewModel.markPhotoCaptureRequested()
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCameraPermission) {
            launchFieldPhotoCapture(context, takePictureLauncher) { pendingPhotoFile.value = it }
        } else {
            pendingPermission.value = true
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Once a camera is connected the recordings of its SD card are listed; the view model skips
    // the load when a listing already exists.
    LaunchedEffect(uiState.isCameraConnected) {
        // The effect restarts whenever isCameraConnected changes. It loads on a change to true and
        // does nothing on a change to false.
        if (uiState.isCameraConnected) viewModel.ensureRecordingsLoaded()
    }

    // The screen scrolls as a whole, so each card is laid out at full height inside one vertical
    // scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The main form is always present, whether or not a camera is connected or the admin
        // section is unlocked.
        MainFormCard(viewModel, uiState)

        // Messages are shown here only while the status dialog is closed, so a text never
        // appears twice on the screen.
        if (!uiState.showStatusDialog) {
            // An error message takes precedence: the status message below is drawn only when
            // errorMessage is null.
            uiState.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            if (uiState.errorMessage == null) {
                uiState.statusMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }

        // The settings read from the camera are shown only while connected, because the card reads
        // the snapshot that the connection fills.
        if (uiState.isCameraConnected) {
            CurrentSettingsCard(uiState)
        }

        // CameraImageCard has two mutually exclusive positions: above the admin card while locked,
        // and below the advanced card while unlocked. Each position passes its own refresh-button
        // content, and exactly one instance exists at a time.
        if (!uiState.isOpenIpcUnlocked) {
            CameraImageCard(viewModel, uiState, Singletons.`lambda$_1678706192`, onCapturePhoto)
        }

        // AdminCard holds no state of its own: the password text lives in adminPassword above, and
        // locking and unlocking go to the view model.
        AdminCard(
            isUnlocked = uiState.isOpenIpcUnlocked,
            password = adminPassword,
            onPasswordChange = { adminPassword = it },
            onUnlock = {
                viewModel.unlockOpenIpcSettings(adminPassword)
                adminPassword = ""
            },
            onLock = { viewModel.lockOpenIpcSettings() }
        )

        if (uiState.isOpenIpcUnlocked) {
            AdvancedCard(viewModel, uiState, context)
            CameraImageCard(viewModel, uiState, Singletons.`lambda$_463137083`, onCapturePhoto)
        }

        // The result card is shown even when no camera is connected, so stored records can still
        // be sent.
        ConfigurationResultCard(viewModel, uiState)

        // The recordings browser needs a connected camera, which also matches the LaunchedEffect
        // that loads the listing.
        if (uiState.isCameraConnected) {
            RecordingsCard(viewModel, uiState, context)
        }
    }

    // The dialogs are composed after the scrolling Column, so their flags are evaluated on every
    // recomposition of the screen, independently of the cards.
    CameraConfigDialogs(viewModel, uiState, context)
}

/**
 * Camera address and the two OSD text lines, plus connect and apply-defaults. Each keystroke goes
 * straight to the view model, which owns the text.
 */
@Composable
private fun MainFormCard(viewModel: CameraConfigViewModel, uiState: CameraConfigUiState) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While the advanced section is open it carries its own IP field instead of this one.
            if (!uiState.isOpenIpcUnlocked) {
                // The Uri keyboard type offers dots and slashes for typing an address. This field
                // disappears while unlocked, because AdvancedCard draws its own IP field bound to
                // the same updateIp.
                OutlinedTextField(
                    value = uiState.ip,
                    onValueChange = viewModel::updateIp,
                    label = Singletons.`lambda$_1217404712`,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Bound to uiState.osd1, so the field shows whatever the view model keeps, including
            // any change the view model makes to the typed text.
            OutlinedTextField(
                value = uiState.osd1,
                onValueChange = viewModel::updateOsd1,
                label = Singletons.`lambda$435709377`,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.osd2,
                onValueChange = viewModel::updateOsd2,
                label = Singletons.`lambda$_1520437536`,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            ConnectButton(viewModel, uiState)
            // Applying the defaults needs a connected camera and no operation in progress.
            // Otherwise the button is disabled rather than hidden.
            Button(
                onClick = viewModel::applyAppDefaults,
                enabled = uiState.isCameraConnected && !uiState.isLoading,
                modifier = Modifier.fillMaxWidth(),
                content = Singletons.`lambda$_2109374969`
            )
        }
    }
}

/**
 * After a reboot the same button reads "Reconectar", which is the name the reboot dialog tells
 * the user to look for.
 */
@Composable
private fun ConnectButton(viewModel: CameraConfigViewModel, uiState: CameraConfigUiState) {
    // Disabled while any operation runs, so a second connect cannot start over a running one.
    OutlinedButton(
        onClick = viewModel::connectToCamera,
        enabled = !uiState.isLoading,
        modifier = Modifier.fillMaxWidth()
    ) {
        if (uiState.isLoading) {
            // The spinner replaces the label for the whole time isLoading is true, so the label
            // gives no hint of which operation is running.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(if (uiState.isCameraConnected) "Reconectar" else "Conectar")
        }
    }
}

/**
 * Each line appears only when its value is non-null. With a null snapshot all snapshot-based lines
 * are skipped, and only the title and the view-model fields remain.
 */
@Composable
private fun CurrentSettingsCard(uiState: CameraConfigUiState) {
    val snapshot = uiState.snapshot
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title always shows the camera profile name, even before any snapshot field has
            // been read.
            Text("Câmera conectada (${uiState.cameraProfile.displayName})", style = MaterialTheme.typography.titleMedium)
            uiState.firmwareVersionCurrent?.let { Text("Firmware: $it") }
            snapshot?.osdTemplate?.let { Text("OSD: $it") }
            snapshot?.ssid?.let { Text("SSID: $it") }
            snapshot?.wifiTimeoutSeconds?.let { Text("Tempo Wi-Fi: $it s") }
            uiState.videoBitrateKbps?.let { Text("Bitrate: $it kbps") }
            uiState.videoFps?.let { Text("FPS: $it") }
            uiState.videoCodec?.let { Text("Codec: $it") }
            // The recording status is a ready-made text from the view model and is shown as it is.
            uiState.recordingStatusMessage?.let { Text(it) }
        }
    }
}

/**
 * Preview of the camera image with the refresh and field-photo controls. refreshIcon is a
 * parameter so that each of the two placements on the screen can supply its own button content.
 */
@Composable
private fun CameraImageCard(
    viewModel: CameraConfigViewModel,
    uiState: CameraConfigUiState,
    refreshIcon: @Composable () -> Unit,
    onCapturePhoto: () -> Unit
) {
    val imageBytes = uiState.imageBytes
    // Decoding is remembered per byte array, so a new image is decoded once.
    val bitmap = remember(imageBytes) {
        // decodeByteArray returns null for bytes it cannot decode, so a corrupt image falls
        // through to the "Sem imagem" text instead of failing.
        imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Imagem da câmera", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // While a fetch runs, the spinner takes the place of the refresh button, so a
                // second fetch cannot be started over the first.
                if (uiState.isFetchingImage) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(
                        onClick = viewModel::fetchCameraImage,
                        enabled = uiState.isCameraConnected,
                        content = refreshIcon
                    )
                }
            }
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "Imagem da câmera",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text("Sem imagem", style = MaterialTheme.typography.bodySmall)
            }
            // Disabled only while the photo is being stored, so a new capture cannot overlap an
            // upload. The capture itself does not need a connected camera.
            Button(
                onClick = onCapturePhoto,
                enabled = uiState.photoUploadState !is PhotoUploadState.Saving,
                modifier = Modifier.fillMaxWidth(),
                content = Singletons.`lambda$248155074`
            )
            // Any photo state other than Saving, Success or Failure draws nothing, leaving the
            // card without a status line.
            when (val photoState = uiState.photoUploadState) {
                is PhotoUploadState.Saving -> Text("Armazenando foto...", style = MaterialTheme.typography.bodySmall)
                is PhotoUploadState.Success -> Text(photoState.message, style = MaterialTheme.typography.bodySmall)
                is PhotoUploadState.Failure -> Text(
                    photoState.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                else -> Unit
            }
        }
    }
}

/**
 * The locked state shows a masked password field and an unlock button; the unlocked state shows
 * only a lock button.
 */
@Composable
private fun AdminCard(
    isUnlocked: Boolean,
    password: String,
    onPasswordChange: (String) -> Unit,
    onUnlock: () -> Unit,
    onLock: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isUnlocked) {
                Text("Configurações avançadas desbloqueadas", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = onLock, content = Singletons.`lambda$_1590576997`)
            } else {
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = Singletons.`lambda$_661773557`,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                // The unlock button is enabled even with an empty field, so checking the password
                // is entirely up to unlockOpenIpcSettings.
                Button(onClick = onUnlock, content = Singletons.`lambda$_82224287`)
            }
        }
    }
}

/**
 * Each setting pairs an input that updates the view model's state with an apply button that sends
 * that state to the camera. busy disables only the buttons and switches, so the text fields stay
 * editable during an operation.
 */
@Composable
private fun AdvancedCard(viewModel: CameraConfigViewModel, uiState: CameraConfigUiState, context: Context) {
    val busy = uiState.isLoading
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Configurações avançadas (OpenIPC)", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = uiState.ip,
                onValueChange = viewModel::updateIp,
                label = Singletons.`lambda$_2032111020`,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth()
            )

            // The value stays a String in the state. The Number keyboard only suggests digits, so
            // parsing and range checks are left to updateWifiTimeoutInput and applyWifiTimeout.
            OutlinedTextField(
                value = uiState.wifiTimeoutSeconds,
                onValueChange = viewModel::updateWifiTimeoutInput,
                label = Singletons.`lambda$_1228867445`,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            Button(onClick = viewModel::applyWifiTimeout, enabled = !busy, content = Singletons.`lambda$1718208554`)

            // The field holds only the part after "FTR-"; the prefix is shown fixed in front of it.
            OutlinedTextField(
                value = uiState.ssid,
                onValueChange = viewModel::updateSsidInput,
                label = Singletons.`lambda$_477557428`,
                prefix = Singletons.`lambda$2125799771`,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Button(onClick = viewModel::applySsid, enabled = !busy, content = Singletons.`lambda$_649318175`)

            Text("Bitrate", style = MaterialTheme.typography.titleSmall)
            // The chip row scrolls horizontally, so all presets fit on narrow screens without
            // wrapping.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Chips follow the enum's declaration order, MINIMUM, MEDIUM, MAXIMUM, CUSTOM.
                // Exactly one is selected, the one equal to uiState.bitratePreset.
                BitratePreset.entries.forEach { preset ->
                    FilterChip(
                        selected = uiState.bitratePreset == preset,
                        onClick = { viewModel.selectBitratePreset(preset) },
                        label = { Text(preset.label) }
                    )
                }
            }
            // CUSTOM is the only preset that asks for a number. Any other preset shows its fixed
            // value, for example MEDIUM shows "1024 kbps".
            if (uiState.bitratePreset == BitratePreset.CUSTOM) {
                OutlinedTextField(
                    value = uiState.bitrateCustomValue,
                    onValueChange = viewModel::updateBitrateCustomInput,
                    label = Singletons.`lambda$_149450168`,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                Text("${uiState.bitratePreset.valueKbps} kbps", style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = viewModel::applyBitrate, enabled = !busy, content = Singletons.`lambda$101991842`)

            Text("FPS", style = MaterialTheme.typography.titleSmall)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Same pattern as the bitrate chips, driven by FpsPreset and uiState.fpsPreset.
                FpsPreset.entries.forEach { preset ->
                    FilterChip(
                        selected = uiState.fpsPreset == preset,
                        onClick = { viewModel.selectFpsPreset(preset) },
                        label = { Text(preset.label) }
                    )
                }
            }
            // CUSTOM opens the free fps field. Otherwise the preset's value is shown with "fps"
            // after it.
            if (uiState.fpsPreset == FpsPreset.CUSTOM) {
                OutlinedTextField(
                    value = uiState.fpsCustomValue,
                    onValueChange = viewModel::updateFpsCustomInput,
                    label = Singletons.`lambda$_173020289`,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                Text("${uiState.fpsPreset.value} fps", style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = viewModel::applyFps, enabled = !busy, content = Singletons.`lambda$853301859`)

            // A null mirror or flip counts as off. The switches have no apply button: each toggle
            // calls the apply method at once with the new checked value.
            SettingSwitch("Espelhar imagem", uiState.mirror == true, !busy, viewModel::applyMirror)
            SettingSwitch("Inverter imagem", uiState.flip == true, !busy, viewModel::applyFlip)
            // On when videoCodec equals "h265" in any letter case, so "H265" also counts. A null
            // codec or any other codec shows the switch as off.
            SettingSwitch(
                "Codec H.265",
                uiState.videoCodec.equals("h265", ignoreCase = true),
                !busy,
                viewModel::toggleVideoCodec
            )
            // A null watchdogSpecialEnabled is drawn as off, like the mirror and flip switches.
            SettingSwitch("Watchdog especial", uiState.watchdogSpecialEnabled == true, !busy, viewModel::applyWatchdogSpecialMode)

            Button(onClick = viewModel::applyAdvancedVideoProfile, enabled = !busy, content = Singletons.`lambda$1604611876`)

            // Because it sits inside the advanced card, the app self-update controls can be
            // reached only while the admin section is unlocked.
            AppUpdateSection(viewModel, uiState.apkUpdateState, uiState.appVersionName, context)

            // These three buttons only call the request* methods. The reboot and the clearing of
            // the configuration are carried out from the confirmation dialogs in
            // CameraConfigDialogs.
            Button(
                onClick = viewModel::requestFirmwareUpdateInfo,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                content = Singletons.`lambda$_918807810`
            )
            Button(
                onClick = viewModel::requestCameraReboot,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                content = Singletons.`lambda$_1667822923`
            )
            Button(
                onClick = viewModel::requestClearCameraConfiguration,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                content = Singletons.`lambda$1790349430`
            )
        }
    }
}

/**
 * The label takes all remaining width, so the switch lines up at the right edge for every setting.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/**
 * Shows the installed version and the self-update controls, reading status, manifest, percent and
 * error from ApkUpdateUiState.
 */
@Composable
private fun AppUpdateSection(
    viewModel: CameraConfigViewModel,
    apkUpdateState: ApkUpdateUiState,
    appVersionName: String,
    context: Context
) {
    Text("Aplicativo: versão $appVersionName", style = MaterialTheme.typography.titleSmall)
    // Disabled while a check or a download is running, so the state machine is never restarted
    // mid-stage.
    Button(
        onClick = { viewModel.checkForAppUpdates(true) },
        enabled = apkUpdateState.status != ApkUpdateStatusType.CHECKING &&
            apkUpdateState.status != ApkUpdateStatusType.DOWNLOADING,
        content = Singletons.`lambda$_1868481912`
    )
    // The download block appears whenever the state carries a manifest; status is not consulted
    // here.
    apkUpdateState.manifest?.let { manifest ->
        Text("Nova versão disponível: ${manifest.versionName}")
        // Context is passed through because the view model needs it to start the installer once
        // the download finishes.
        Button(
            onClick = { viewModel.downloadAndInstallUpdate(context) },
            enabled = apkUpdateState.status != ApkUpdateStatusType.DOWNLOADING,
            content = Singletons.`lambda$_1989101249`
        )
    }
    // The determinate bar is used when the percentage is known, for example 37 gives progress
    // 0.37f. A null percent, meaning unknown size, falls back to the indeterminate bar.
    if (apkUpdateState.status == ApkUpdateStatusType.DOWNLOADING) {
        val percent = apkUpdateState.downloadPercent
        if (percent != null) {
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            Text("Baixando: $percent%", style = MaterialTheme.typography.bodySmall)
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
    // The update error is drawn regardless of status, so it stays visible until the view model
    // clears it.
    apkUpdateState.error?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Stores a report of the current camera and sends the stored reports. The count shown comes from
 * the view model after each store or send.
 */
@Composable
private fun ConfigurationResultCard(viewModel: CameraConfigViewModel, uiState: CameraConfigUiState) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Registros armazenados: ${uiState.storedNotificationCount}", style = MaterialTheme.typography.titleSmall)
            // The stored report carries the last status text and the settings read from the
            // camera as JSON.
            Button(
                onClick = {
                    viewModel.storeConfigurationResult(
                        uiState.statusMessage ?: "Configuração da câmera ${uiState.ip}",
                        uiState.snapshot?.config?.toString()
                    )
                },
                enabled = uiState.isCameraConnected && !uiState.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Armazenar resultado") }
            // Disabled while sending, so the stored records are not sent twice in parallel. It
            // stays enabled with a count of zero.
            Button(
                onClick = viewModel::sendStoredNotifications,
                enabled = !uiState.isSendingStoredNotifications,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (uiState.isSendingStoredNotifications) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Enviar registros (${uiState.storedNotificationCount})")
                }
            }
        }
    }
}

/**
 * Browses the camera's recordings: a path line, up and refresh buttons, the entries, and the
 * format request.
 */
@Composable
private fun RecordingsCard(viewModel: CameraConfigViewModel, uiState: CameraConfigUiState, context: Context) {
    val recordings = uiState.recordingsState
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Gravações", style = MaterialTheme.typography.titleMedium)
            // An empty currentPath means the root and is shown as "/".
            Text(recordings.currentPath.ifEmpty { "/" }, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Navigation is disabled while a listing loads, so two loads cannot race to set
                // the current path.
                OutlinedButton(
                    onClick = viewModel::navigateUpRecordings,
                    enabled = !recordings.isLoading,
                    content = Singletons.`lambda$2028669613`
                )
                OutlinedButton(
                    onClick = viewModel::refreshRecordings,
                    enabled = !recordings.isLoading,
                    content = Singletons.`lambda$841332456`
                )
            }
            if (recordings.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            recordings.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The empty message needs all three conditions, so it never appears during a load or
            // together with an error.
            if (!recordings.isLoading && recordings.error == null && recordings.entries.isEmpty()) {
                Text("Nenhuma gravação encontrada.", style = MaterialTheme.typography.bodySmall)
            }
            // A directory row opens that folder. A file row builds the stream URL, which may be
            // null, and openRecording handles that case.
            recordings.entries.forEach { entry ->
                RecordingRow(
                    entry = entry,
                    onOpenDirectory = { viewModel.enterRecordingDirectory(entry) },
                    onPlay = { openRecording(context, viewModel.buildRecordingStreamUrl(entry)) }
                )
            }
            // Enabled by the screen-wide isLoading, not the listing's own flag. It only raises the
            // confirmation, and the formatting runs from FormatSdDialog.
            OutlinedButton(
                onClick = viewModel::requestFormatSdCard,
                enabled = !uiState.isLoading,
                modifier = Modifier.fillMaxWidth(),
                content = Singletons.`lambda$363038201`
            )
        }
    }
}

/**
 * Shows the last path segment as the name, for example "/sd/rec/clip1.mp4" gives "clip1.mp4" and
 * "/sd/rec/" gives "rec". For "/" the trimmed name is empty, so ifEmpty falls back to the full
 * path "/".
 */
@Composable
private fun RecordingRow(entry: CameraRecordingEntry, onOpenDirectory: () -> Unit, onPlay: () -> Unit) {
    val name = entry.path.trimEnd('/').substringAfterLast('/').ifEmpty { entry.path }
    // A directory row is clickable across its whole width, while a file row acts only through its
    // play button.
    if (entry.isDirectory) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenDirectory)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the name next to the icon already describes the
            // row.
            Icon(Icons.Filled.Folder, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
            Text(name)
        }
    } else {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(name, modifier = Modifier.weight(1f))
            IconButton(onClick = onPlay, content = Singletons.`lambda$967135626`)
        }
    }
}

/**
 * Hands the stream URL to whichever player the device offers; without a URL or a player the
 * user gets a short message instead.
 */
private fun openRecording(context: Context, url: String?) {
    // buildRecordingStreamUrl returns null when it cannot build an address, and that case ends
    // here with a toast.
    if (url == null) {
        Toast.makeText(context, "Não foi possível montar o endereço da gravação.", Toast.LENGTH_SHORT).show()
        return
    }
    // ACTION_VIEW lets the system choose an app for the URL's scheme. Only
    // ActivityNotFoundException is caught.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (error: ActivityNotFoundException) {
        Log.w(TAG, "Nenhum player para $url", error)
        Toast.makeText(context, "Nenhum aplicativo para abrir a gravação.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Each dialog is driven by its own show* flag. Nothing here stops two flags from being true at
 * once, so the view model is the one that decides which dialog is open.
 */
@Composable
private fun CameraConfigDialogs(viewModel: CameraConfigViewModel, uiState: CameraConfigUiState, context: Context) {
    if (uiState.showPotentialCameraDialog) {
        // Tapping outside or pressing back uses the same dismiss reference as the "no" button, so
        // both paths leave the view model in the same state.
        AlertDialog(
            onDismissRequest = DismissPotentialCameraDialogReference(viewModel)::invoke,
            title = Singletons.`lambda$375658433`,
            text = {
                Text("Foi encontrada uma câmera em ${uiState.overlayFallbackIp ?: "outro endereço"}. Deseja conectar a ela?")
            },
            confirmButton = {
                TextButton(onClick = ConfirmPotentialCameraConnectionReference(viewModel)::invoke, content = Singletons.`lambda$941723752`)
            },
            dismissButton = {
                TextButton(onClick = DismissPotentialCameraDialogReference(viewModel)::invoke, content = Singletons.`lambda$_561374554`)
            }
        )
    }

    if (uiState.showOverlayBootstrapDialog) {
        AlertDialog(
            onDismissRequest = DismissOverlayBootstrapDialogReference(viewModel)::invoke,
            title = Singletons.`lambda$297668162`,
            text = {
                Text("A câmera ${uiState.overlayFallbackIp ?: ""} ainda não tem a configuração mínima. Deseja configurá-la pela interface web?")
            },
            confirmButton = {
                TextButton(onClick = ConfirmOverlayBootstrapReference(viewModel)::invoke, content = Singletons.`lambda$863733481`)
            },
            dismissButton = {
                TextButton(onClick = DismissOverlayBootstrapDialogReference(viewModel)::invoke, content = Singletons.`lambda$_639364825`)
            }
        )
    }

    // The restart prompt shows the current status message when there is one, and a fixed question
    // otherwise.
    if (uiState.showOverlayRestartDialog) {
        AlertDialog(
            onDismissRequest = DismissOverlayRestartDialogReference(viewModel)::invoke,
            title = Singletons.`lambda$219677891`,
            text = { Text(uiState.statusMessage ?: "Deseja reiniciar a câmera agora para aplicar as configurações?") },
            confirmButton = {
                TextButton(onClick = ConfirmOverlayRestartReference(viewModel)::invoke, content = Singletons.`lambda$785743210`)
            },
            dismissButton = {
                TextButton(onClick = DismissOverlayRestartDialogReference(viewModel)::invoke, content = Singletons.`lambda$_717355096`)
            }
        )
    }

    if (uiState.showStatusDialog) {
        StatusDialog(viewModel, uiState, context)
    }

    // The firmware text can be long, so it scrolls inside the dialog. Confirming passes the
    // context to executeFirmwareUpdate.
    if (uiState.showFirmwareInfoDialog) {
        AlertDialog(
            onDismissRequest = DismissFirmwareInfoDialogReference(viewModel)::invoke,
            text = {
                Text(
                    uiState.firmwareInfoText.orEmpty(),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall
                )
            },
            confirmButton = {
                TextButton(onClick = { viewModel.executeFirmwareUpdate(context) }, content = Singletons.`lambda$629762668`)
            },
            dismissButton = {
                TextButton(onClick = DismissFirmwareInfoDialogReference(viewModel)::invoke, content = Singletons.`lambda$_873335638`)
            }
        )
    }

    // A prompt message from the view model replaces the default text when present. Confirming goes
    // through confirmUrgentFirmwareUpdate, with the context.
    if (uiState.showUrgentFirmwareUpdateDialog) {
        AlertDialog(
            onDismissRequest = DismissUrgentFirmwareUpdateDialogReference(viewModel)::invoke,
            text = { Text(uiState.firmwareUpdatePromptMessage ?: "O firmware da câmera precisa ser atualizado. Deseja atualizar agora?") },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmUrgentFirmwareUpdate(context) }, content = Singletons.`lambda$551772397`)
            },
            dismissButton = {
                TextButton(onClick = DismissUrgentFirmwareUpdateDialogReference(viewModel)::invoke, content = Singletons.`lambda$_951325909`)
            }
        )
    }

    // The reboot itself runs only from RebootCameraReference on the confirm button. Dismissing by
    // back or by tapping outside is the same as cancelling.
    if (uiState.showRebootDialog) {
        AlertDialog(
            onDismissRequest = DismissCameraRebootConfirmationReference(viewModel)::invoke,
            title = Singletons.`lambda$_92283193`,
            text = Singletons.`lambda$_843832346`,
            confirmButton = {
                TextButton(onClick = RebootCameraReference(viewModel)::invoke, content = Singletons.`lambda$473782126`)
            },
            dismissButton = {
                TextButton(onClick = DismissCameraRebootConfirmationReference(viewModel)::invoke, content = Singletons.`lambda$_1029316180`)
            }
        )
    }

    // The typed confirmation lives inside FormatSdDialog, so it is discarded whenever the flag
    // turns false.
    if (uiState.showFormatSdDialog) {
        FormatSdDialog(viewModel)
    }

    // Clearing the configuration runs only from the confirm button. Every other way out of the
    // dialog calls the dismiss reference.
    if (uiState.showClearConfigDialog) {
        AlertDialog(
            onDismissRequest = DismissClearCameraConfirmationReference(viewModel)::invoke,
            title = Singletons.`lambda$_248263735`,
            text = Singletons.`lambda$_999812888`,
            confirmButton = {
                TextButton(onClick = ClearCameraConfigurationReference(viewModel)::invoke, content = Singletons.`lambda$317801584`)
            },
            dismissButton = {
                TextButton(onClick = DismissClearCameraConfirmationReference(viewModel)::invoke, content = Singletons.`lambda$_1185296722`)
            }
        )
    }
}

/**
 * Lists the steps of the running operation with their result, the firmware update progress and
 * log when there is one, and the last message. "Abrir Wi-Fi" appears when the view model suggests
 * joining the camera's network first.
 */
@Composable
private fun StatusDialog(viewModel: CameraConfigViewModel, uiState: CameraConfigUiState, context: Context) {
    // The firmware update monitor is read once per composition, and its fields decide whether the
    // progress section is drawn.
    val monitor = uiState.firmwareUpdateMonitor
    AlertDialog(
        onDismissRequest = {
            // The dialog stays open while an operation runs, so its steps remain visible.
            if (!uiState.isLoading) viewModel.dismissStatusDialog()
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each step shows its marker from stepMarker, then its title, then details when
                // present.
                uiState.operationSteps.forEach { step ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stepMarker(step.result), modifier = Modifier.padding(end = 8.dp))
                        Column {
                            Text(step.title, style = MaterialTheme.typography.bodyMedium)
                            step.details?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                // hasVisibleContent gates the whole firmware section, so an idle monitor adds
                // nothing to the dialog.
                if (monitor.hasVisibleContent) {
                    monitor.stageLabel?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                    val percent = monitor.progressPercent
                    // A bar with a value needs both a percent and a non-indeterminate monitor, for
                    // example 42 gives progress 0.42f and the text "42%". An active monitor
                    // without a percent gets a moving bar. An inactive monitor without a percent
                    // gets no bar.
                    if (percent != null && !monitor.isIndeterminate) {
                        LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                        Text("$percent%", style = MaterialTheme.typography.bodySmall)
                    } else if (monitor.isActive) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // The console log is shown only when it has visible characters, so a blank log
                    // leaves no empty line behind.
                    if (monitor.consoleText.isNotBlank()) {
                        Text(monitor.consoleText, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Unlike the main screen, both the status and the error are shown here, since the
                // screen hides its own copies while this dialog is open.
                uiState.statusMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                uiState.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = DismissStatusDialogReference(viewModel)::invoke, enabled = !uiState.isLoading) {
                // The label says "Aguarde..." while an operation runs, and the button is disabled
                // during that time, so the dialog cannot be closed mid-operation.
                Text(if (uiState.isLoading) "Aguarde..." else "Fechar")
            }
        },
        dismissButton = {
            if (uiState.showOpenWifiSettingsButton) {
                // Opens the system Wi-Fi settings. If the device has no such screen, the failure
                // is only logged and the user sees no message.
                TextButton(
                    onClick = {
                        try {
                            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        } catch (error: ActivityNotFoundException) {
                            Log.w(TAG, "Configurações de Wi-Fi indisponíveis", error)
                        }
                    },
                    content = Singletons.`lambda$1484883502`
                )
            }
        }
    )
}

/**
 * The when is exhaustive over OperationStepResult, so adding a value to that enum stops
 * compilation here until it gets a marker.
 */
private fun stepMarker(result: OperationStepResult): String = when (result) {
    OperationStepResult.SUCCESS -> "✔"
    OperationStepResult.ERROR -> "✖"
    OperationStepResult.RUNNING -> "…"
    OperationStepResult.PENDING -> "•"
}

/**
 * The format button stays disabled until the word FORMATAR is typed exactly, as the field label
 * asks.
 */
@Composable
private fun FormatSdDialog(viewModel: CameraConfigViewModel) {
    // remember, not rememberSaveable: the text starts empty each time the dialog enters
    // composition, and it does not survive configuration changes.
    var confirmation by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = viewModel::dismissFormatSdCardConfirmation,
        title = Singletons.`lambda$_170273464`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Todas as gravações do cartão de memória serão apagadas.")
                OutlinedTextField(
                    value = confirmation,
                    onValueChange = { confirmation = it },
                    label = Singletons.`lambda$_80423465`,
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = viewModel::formatSdCard,
                enabled = confirmation == "FORMATAR",
                content = Singletons.`lambda$395791855`
            )
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissFormatSdCardConfirmation, content = Singletons.`lambda$_1107306451`)
        }
    )
}

/**
 * Creates a fresh file in cacheDir, records it as pending before launching, and hands its
 * FileProvider URI to the camera app; the authority is the one declared in the manifest.
 */
private fun launchFieldPhotoCapture(
    context: Context,
    launcher: androidx.activity.result.ActivityResultLauncher<Uri>,
    setPendingFile: (File) -> Unit
) {
    // createTempFile makes a new, empty file with a unique name. That empty file is why a
    // cancelled capture has to be deleted in the TakePicture callback.
    val photoFile = File.createTempFile("fratar_photo_", ".jpg", context.cacheDir)
    // getUriForFile throws when the file lies outside the paths declared for this provider, so
    // cacheDir has to stay covered by the provider's configuration.
    val photoUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
    // The pending file is recorded before the launch, so the result callback always finds the file
    // that this launch wrote to.
    setPendingFile(photoFile)
    launcher.launch(photoUri)
}
