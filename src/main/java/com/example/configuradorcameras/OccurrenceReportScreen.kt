/*
 * Compose screen that records an occurrence at a project point: the user types a name and details,
 * adds photos taken with the camera app, and submits everything through the view model. A photo
 * starts in launchOccurrenceCameraCapture, which creates a temp file in the cache directory and
 * records it as pending. The TakePicture callback then either adds that file to the photo list or
 * deletes it. The view model's submit state drives a LaunchedEffect that shows a toast, resets the
 * state and, on success, deletes the photos and calls onSaved. A DisposableEffect deletes leftover
 * photos and resets the state when the screen goes away for any reason other than a configuration
 * change.
 */
package com.example.configuradorcameras

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

@Composable
fun OccurrenceReportScreen(
    viewModel: CameraConfigViewModel,
    projectCode: String?,
    pointCode: String?,
    pointName: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    // Collecting as state recomposes the screen on each uiState emission; only
    // occurrenceSubmitState is read from it here.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // rememberSaveable keeps the typed name and details across a recreated activity, matching the
    // photo list below.
    val occurrenceName = rememberSaveable { mutableStateOf("") }
    val occurrenceDetails = rememberSaveable { mutableStateOf("") }
    // Saveable like the text fields, so the photos taken survive a recreated activity.
    val occurrencePhotoFiles = rememberSaveable(
        saver = listSaver<MutableList<File>, File>(save = { it.toList() }, restore = { it.toMutableStateList() })
    ) { mutableStateListOf() }
    // Null or whitespace-only inputs fall back to fixed placeholders, so "  " becomes
    // "SEM_PROJETO". These normalized values are both displayed and submitted, so submitOccurrence
    // never receives a null or blank code.
    val safeProjectCode = projectCode?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_PROJETO"
    val safePointCode = pointCode?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_PONTO"
    val safePointName = pointName?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_NOME_PONTO"
    // Set only by the photo button just before asking for the camera permission. The permission
    // callback opens the camera only while this flag is true.
    val pendingPermission = remember { mutableStateOf(false) }
    // Saveable too, as the activity may be recreated while the camera app is open.
    val pendingPhotoFile = rememberSaveable { mutableStateOf<File?>(null) }

    // The callback's flag tells whether the camera app saved the image. If it did, the pending
    // file joins the list. If it did not, the empty temp file is deleted. With no pending file
    // nothing happens, and the pending slot is cleared in every case.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val captured = pendingPhotoFile.value
        when {
            saved && captured != null && captured.exists() -> occurrencePhotoFiles.add(captured)
            !saved && captured != null && captured.exists() -> captured.delete()
        }
        pendingPhotoFile.value = null
    }

    // A grant continues straight into the capture the user asked for. A denial only clears the
    // flag and shows no message.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingPermission.value) {
            launchOccurrenceCameraCapture(context, takePictureLauncher) { file ->
                pendingPhotoFile.value = file
            }
        }
        pendingPermission.value = false
    }

    val currentSubmitState = uiState.occurrenceSubmitState
    // While saving, every input, the photo buttons and the back button are disabled, so the list
    // cannot change mid-submit.
    val isSaving = currentSubmitState is OccurrenceSubmitState.Saving

    // Keyed on the submit state, so the block runs once per new state. Resetting moves the state
    // away from Success or Failure, so the rerun falls into the else branch and the toast is not
    // repeated.
    LaunchedEffect(currentSubmitState) {
        when (currentSubmitState) {
            is OccurrenceSubmitState.Success -> {
                // The files are deleted before the list is cleared, because the list holds the
                // only references to them. onSaved runs last, after the state has been reset.
                occurrencePhotoFiles.forEach { file -> if (file.exists()) file.delete() }
                occurrencePhotoFiles.clear()
                Toast.makeText(context, currentSubmitState.message, Toast.LENGTH_LONG).show()
                viewModel.resetOccurrenceSubmitState()
                onSaved()
            }

            is OccurrenceSubmitState.Failure -> {
                Toast.makeText(context, currentSubmitState.message, Toast.LENGTH_LONG).show()
                viewModel.resetOccurrenceSubmitState()
            }

            else -> Unit
        }
    }

    // Leaving the screen by any route deletes the remaining temp photos and clears the submit
    // state, so the next visit starts fresh. A recreated activity does not count as leaving: the
    // recreated screen keeps both.
    DisposableEffect(Unit) {
        onDispose {
            // During a configuration change the saveable list survives and must still point at
            // existing files, so cleanup is skipped. Any other disposal deletes them.
            if ((context as? Activity)?.isChangingConfigurations == true) return@onDispose
            occurrencePhotoFiles.forEach { file -> if (file.exists()) file.delete() }
            viewModel.resetOccurrenceSubmitState()
        }
    }

    Scaffold(
        topBar = {
            Surface(tonalElevation = 2.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Back is blocked while a submission is running, so the screen is not left
                    // mid-upload.
                    IconButton(onClick = onBack, enabled = !isSaving) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                    }
                    Text("Registro de Ocorrência", style = MaterialTheme.typography.titleMedium)
                    // Balances the back button on the left, so SpaceBetween keeps the title near
                    // the middle of the bar.
                    Spacer(modifier = Modifier.width(48.dp))
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The time is read at each recomposition and is display only. It is not passed to
            // submitOccurrence.
            Text(
                "Data/Hora: ${formatOccurrenceDateTime(System.currentTimeMillis())}",
                style = MaterialTheme.typography.bodyMedium
            )

            // These fields are disabled and read-only, so the user sees the normalized codes
            // without being able to edit them.
            OutlinedTextField(
                value = safeProjectCode,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                enabled = false,
                label = { Text("Projeto") }
            )

            OutlinedTextField(
                value = safePointCode,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                enabled = false,
                label = { Text("Ponto") }
            )

            OutlinedTextField(
                value = safePointName,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                enabled = false,
                label = { Text("Nome do ponto") }
            )

            // This is the only required field: the save button stays disabled while the name is
            // blank.
            OutlinedTextField(
                value = occurrenceName.value,
                onValueChange = { occurrenceName.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                label = { Text("Ocorrência") },
                singleLine = true
            )

            OutlinedTextField(
                value = occurrenceDetails.value,
                onValueChange = { occurrenceDetails.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                enabled = !isSaving,
                label = { Text("Detalhes") }
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Fotos: ${occurrencePhotoFiles.size}", style = MaterialTheme.typography.titleSmall)
                Button(
                    onClick = {
                        val hasCameraPermission = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED

                        if (hasCameraPermission) {
                            launchOccurrenceCameraCapture(context, takePictureLauncher) { file ->
                                pendingPhotoFile.value = file
                            }
                        } else {
                            pendingPermission.value = true
                            permissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    },
                    enabled = !isSaving
                ) {
                    Text("Adicionar foto")
                }
            }

            if (occurrencePhotoFiles.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are keyed by absolute path. createTempFile gives each capture a
                    // distinct name, so the keys stay unique. Removing an item drops it from the
                    // list by index and then deletes its file, so no entry points at a deleted
                    // file.
                    itemsIndexed(
                        occurrencePhotoFiles,
                        key = { _: Int, file: File -> file.absolutePath }
                    ) { index: Int, file: File ->
                        OccurrencePhotoPreview(
                            file = file,
                            onRemove = {
                                occurrencePhotoFiles.removeAt(index)
                                if (file.exists()) {
                                    file.delete()
                                }
                            },
                            enabled = !isSaving
                        )
                    }
                }
            }

            // The progress row appears only in the Saving state. Success or Failure hides it again
            // through the LaunchedEffect reset.
            if (isSaving) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Enviando ocorrência para Firebase...")
                }
            }

            // toList hands the view model a separate copy of the file list. The photos themselves
            // are deleted only after a Success state arrives.
            Button(
                onClick = {
                    viewModel.submitOccurrence(
                        occurrenceName = occurrenceName.value,
                        description = occurrenceDetails.value,
                        projectCode = safeProjectCode,
                        pointCode = safePointCode,
                        pointName = safePointName,
                        photoFiles = occurrencePhotoFiles.toList()
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = occurrenceName.value.isNotBlank() && !isSaving
            ) {
                Text("Salvar ocorrência")
            }
        }
    }
}

@Composable
private fun OccurrencePhotoPreview(
    file: File,
    onRemove: () -> Unit,
    enabled: Boolean
) {
    // Decoding is remembered per path, so it is not repeated on every recomposition. BitmapFactory
    // returns null for an unreadable file, which shows the placeholder text instead.
    val bitmap = remember(file.absolutePath) {
        BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
    }

    // Fixed 130 by 100 dp tile. Crop scaling fills it regardless of the photo's aspect ratio.
    Box(modifier = Modifier.size(width = 130.dp, height = 100.dp)) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = MaterialTheme.shapes.medium
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "Foto da ocorrência",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Sem preview", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The remove button overlays the tile's top-right corner and is disabled while saving.
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(28.dp),
            enabled = enabled
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Remover foto")
        }
    }
}

private fun launchOccurrenceCameraCapture(
    context: Context,
    launcher: androidx.activity.result.ActivityResultLauncher<Uri>,
    setPendingFile: (File) -> Unit
) {
    // The file is created empty in the app cache with a unique name; the camera app writes the
    // image into it through the content URI.
    val photoFile = File.createTempFile("fratar_occurrence_", ".jpg", context.cacheDir)
    // FileProvider only issues a URI for an authority and path declared for the app's provider. An
    // undeclared authority makes this call throw.
    val photoUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
    // The file is recorded as pending before launching, so the TakePicture callback can find it
    // when the camera app returns.
    setPendingFile(photoFile)
    launcher.launch(photoUri)
}

private fun formatOccurrenceDateTime(timestampMillis: Long): String {
    // A new formatter is built on each call, using the default locale and time zone. The output is
    // day/month/year with a 24-hour clock and seconds.
    val format = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss", java.util.Locale.getDefault())
    return format.format(java.util.Date(timestampMillis))
}
