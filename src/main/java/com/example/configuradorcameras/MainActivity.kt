/*
 * Hosts the app's single screen. It lazily builds the data layer (Room database, Pushover Retrofit
 * client, camera, update, Firebase and sync repositories) and hands it to two view models through
 * their factories, then sets the Compose content. In onCreate it restores the saved camera IP into
 * the view model, and a collector saves later IP changes and repoints the camera repository. It
 * asks for location permission and feeds a last-known or freshly requested position into the view
 * model. Between onResume and onPause it streams the compass azimuth from the rotation sensor.
 */
package com.example.configuradorcameras

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.room.Room
import com.example.configuradorcameras.ui.theme.ConfiguradorCamerasTheme
import com.google.gson.Gson
import com.jakewharton.threetenabp.AndroidThreeTen
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Two minutes, i.e. 120,000 ms. A last-known fix older than this is still shown, but a
         * fresh fix is requested to replace it.
         */
        private const val MAX_LAST_KNOWN_LOCATION_AGE_MS = 2 * 60 * 1000L
    }

    // --- 1. Instâncias de Dependências ---
    private lateinit var viewModel: CameraConfigViewModel
    private lateinit var syncViewModel: SyncViewModel
    /**
     * Built on first access, so the repositories that use it share one instance. Registered
     * migrations chain one step at a time: for example, an upgrade from version 5 to 9 runs 5_6,
     * 6_7, 7_8 and 8_9 in order.
     */
    private val database: AppDatabase by lazy {
        Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "pushover-database"
        )
            .addMigrations(
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5,
                AppDatabase.MIGRATION_5_6,
                AppDatabase.MIGRATION_6_7,
                AppDatabase.MIGRATION_7_8,
                AppDatabase.MIGRATION_8_9
            )
            .build()
    }

    /**
     * Assigned in onCreate before any location helper can run, since those are reached only
     * through the permission result or later calls.
     */
    private lateinit var locationManager: LocationManager

    /**
     * Being lazy, the preference is read only once, on first access, so a later edit takes effect
     * only in a new activity instance. Retrofit rejects a base URL that does not end in '/', so a
     * replacement value must keep the trailing slash.
     */
    private val pushoverService: PushoverService by lazy {
        // The base URL can be replaced in app_prefs (pushover_base_url); blank keeps Pushover's.
        val pushoverBaseUrl = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getString("pushover_base_url", null)
            ?.takeIf { it.isNotBlank() }
            ?: "https://api.pushover.net/"
        Retrofit.Builder()
            .baseUrl(pushoverBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PushoverService::class.java)
    }

    private val emailSender: EmailSender by lazy {
        EmailSender()
    }

    /**
     * The lambda captures the prefs object rather than a value, which is why each call sees the
     * current mapping. The fixed base URL is only the starting point: onCreate replaces it when an
     * IP has been saved.
     */
    private val cameraRepository by lazy {
        // A camera address can be pointed at another host in app_prefs (camera_host_<address>, e.g.
        // camera_host_192.168.88.1); it is read on each use, and blank keeps the address.
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        CameraRepository(baseUrl = "http://192.168.80.1/", gson = Gson()) { host ->
            prefs.getString("camera_host_$host", null)?.takeIf { it.isNotBlank() } ?: host
        }
    }

    private val apkUpdateRepository by lazy {
        ApkUpdateRepository(context = applicationContext)
    }

    /**
     * Forcing this also forces the database, the Pushover client, the camera repository and the
     * email sender. It shares the notification and occurrence DAOs with syncRepository through the
     * same database instance.
     */
    private val pushoverRepository: PushoverRepository by lazy {
        PushoverRepository(
            context = applicationContext,
            api = pushoverService,
            notificationDao = database.notificationDao(),
            occurrenceDao = database.occurrenceDao(),
            cameraRepository = cameraRepository,
            emailSender = emailSender
        )
    }

    private val firebaseRepository: FirebaseRepository by lazy {
        FirebaseRepository()
    }

    private val firebaseDownload: FirebaseDownloadRepository by lazy {
        FirebaseDownloadRepository()
    }

    /**
     * Uses the same lazily built database as pushoverRepository, so both repositories read and
     * write the same tables.
     */
    private val syncRepository: SyncRepository by lazy {
        SyncRepository(
            context = applicationContext,
            notificationDao = database.notificationDao(),
            occurrenceDao = database.occurrenceDao(),
            researcherDao = database.researcherDao(),
            researcherGroupingAccessDao = database.researcherGroupingAccessDao(),
            projectDao = database.projectDao(),
            installationPointDao = database.installationPointDao(),
            installationDao = database.installationDao(),
            firebaseDownload = firebaseDownload,
            firebaseRepository = firebaseRepository
        )
    }
    private lateinit var sensorManager: SensorManager
    /**
     * Stays null when the device has neither rotation-vector sensor. onResume then registers
     * nothing and the compass is never updated.
     */
    private var rotationSensor: Sensor? = null

    /**
     * Holds the signal of the one in-flight current-location request, so that a new request or
     * onPause can cancel it.
     */
    private var locationRequestCancellationSignal: CancellationSignal? = null

    /**
     * Turns rotation-vector events into a compass heading in degrees. The two arrays are reused on
     * every event instead of being allocated per sample.
     */
    private val rotationListener = object : SensorEventListener {
        private val rotationMatrix = FloatArray(9)
        private val orientation = FloatArray(3)

        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR ||
                event.sensor.type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
            ) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // orientation[0] is the azimuth in radians, in -π..π, so this gives -180..180
                // degrees.
                val azimuthDeg = (Math.toDegrees(orientation[0].toDouble())).toFloat()
                // Maps the heading into 0..360: -90 becomes (270 % 360) = 270, and 45 becomes (405
                // % 360) = 45.
                val normalized = (azimuthDeg + 360f) % 360f
                // Guards against an event arriving before onCreate has assigned the lateinit view
                // model, which would otherwise throw.
                if (this@MainActivity::viewModel.isInitialized) {
                    viewModel.updateCompass(normalized)
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    /**
     * Registered at field initialisation because an activity-result launcher must be registered
     * before the activity reaches STARTED.
     */
    private val locationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            when {
                // Either grant is enough to proceed. With coarse only, the later provider checks
                // skip GPS and fall back to network or passive.
                permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false) ||
                        permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false) -> {
                    Log.d("MainActivity", "Permissão de localização concedida.")
                    fetchLastLocation()
                }
                else -> {
                    Log.d("MainActivity", "Permissão de localização NEGADA.")
                    // Safe to reach because the launcher is only launched from onCreate after
                    // viewModel is assigned.
                    viewModel.updateLocation(null, null)
                }
            }
        }

    // --- 3. Ciclo de Vida ---
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidThreeTen.init(this) // ANTES de qualquer uso de DateTimeFormatter (Entities ThreeTenABP)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Falls back to the geomagnetic variant, which the listener also accepts, when no plain
        // rotation-vector sensor exists.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)

        FirebaseConfig.initialize(application)
        val firmwareVersionCatalog = loadFirmwareVersionCatalog()

        val factory = CameraConfigViewModelFactory(
            cameraRepository = cameraRepository,
            pushoverRepository = pushoverRepository,
            apkUpdateRepository = apkUpdateRepository,
            firebaseRepository = firebaseRepository,
            firmwareVersionCatalog = firmwareVersionCatalog
        )
        // ViewModelProvider returns the existing instance across configuration changes, so the
        // factory and its repositories are used only when the model is first created.
        viewModel = ViewModelProvider(this, factory)[CameraConfigViewModel::class.java]

        val syncFactory = SyncViewModelFactory(syncRepository)
        syncViewModel = ViewModelProvider(this, syncFactory)[SyncViewModel::class.java]

        // A saved IP overrides the default base URL in the view model's repository, which outlives
        // a recreated activity, before the UI starts. A null or blank saved value keeps the default.
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val savedIp = prefs.getString("camera_ip", null)
        if (!savedIp.isNullOrBlank()) {
            viewModel.cameraRepository.updateBaseUrlFromIp(savedIp)
            // Seeds the ipAddress state, which becomes the value the collector below sees first
            // and skips.
            viewModel.updateIp(savedIp)
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                var isFirstEmission = true
                viewModel.ipAddress
                    .distinctUntilChanged()
                    .collect { ip ->
                        if (isFirstEmission) {
                            isFirstEmission = false
                            return@collect
                        }
                        prefs.edit { putString("camera_ip", ip) }
                        if (ip.isNotBlank()) {
                            viewModel.cameraRepository.updateBaseUrlFromIp(ip)
                        }
                    }
            }
        }

        // Runs on every onCreate, including after recreation; an already granted permission goes
        // straight to the result callback.
        requestLocationPermissions()

        setContent {
            ConfiguradorCamerasTheme {
                UnifiedFratarApp(viewModel, syncViewModel)
            }
        }
    }

    /**
     * A missing or unreadable asset yields null for that entry. Only a failure for the first asset
     * is logged.
     */
    private fun loadFirmwareVersionCatalog(): FirmwareVersionCatalog {
        return FirmwareVersionCatalog(
            camera1_7 = loadOptionalSingleLineAsset(
                assetName = "firmware_version.txt",
                shouldLogFailure = true
            ),
            camera2_0 = loadOptionalSingleLineAsset(
                assetName = "firmware_version_camera_2_0.txt",
                shouldLogFailure = false
            )
        )
    }

    private fun loadOptionalSingleLineAsset(
        assetName: String,
        shouldLogFailure: Boolean
    ): String? {
        return try {
            // use closes the reader whether or not normalisation succeeds.
            assets.open(assetName).bufferedReader().use { normalizeSingleLineValue(it.readText()) }
        } catch (e: Exception) {
            if (shouldLogFailure) {
                Log.w("MainActivity", "Falha ao ler $assetName", e)
            }
            null
        }
    }

    /**
     * Treats literal two-character escape sequences in the text as real line breaks, then returns
     * the first trimmed non-empty line. For example, "  \n v1.2.3 \n" gives "v1.2.3", and text
     * containing a literal backslash-n between abc and def gives "abc". Empty or whitespace-only
     * input returns null. The pair is replaced first so it becomes a single break rather than two.
     */
    private fun normalizeSingleLineValue(raw: String?): String? {
        if (raw == null) {
            return null
        }

        return raw
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\r", "\n")
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
    }

    private fun requestLocationPermissions() {
        Log.d("MainActivity", "Solicitando permissões de localização...")
        locationPermissionRequest.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    /**
     * Publishes the best last-known fix at once. If there is none, it requests a current fix with
     * clearOnFailure true, so a failure clears the location. If the fix is stale, for example
     * 300,000 ms old against the 120,000 ms limit, it requests a refresh with clearOnFailure
     * false, so the stale position stays if the refresh fails. Any exception clears the location.
     */
    @SuppressLint("MissingPermission")
    private fun fetchLastLocation() {
        if (!hasLocationPermission()) {
            Log.d(
                "MainActivity",
                "Permissão não concedida para buscar localização (fetchLastLocation). Isso não deveria acontecer se requestLocationPermissions foi chamado antes."
            )
            viewModel.updateLocation(null, null)
            return
        }

        Log.d("MainActivity", "Buscando localização do dispositivo via LocationManager...")
        try {
            val bestLocation = getBestLastKnownLocation()
            if (bestLocation == null) {
                Log.d("MainActivity", "Nenhuma última localização conhecida disponível; solicitando localização atual.")
                requestCurrentLocation(clearOnFailure = true)
                return
            }

            Log.d(
                "MainActivity",
                "Última localização conhecida: Lat ${bestLocation.latitude}, Lon ${bestLocation.longitude}"
            )
            viewModel.updateLocation(bestLocation.latitude, bestLocation.longitude)

            val locationAgeMs = System.currentTimeMillis() - bestLocation.time
            if (locationAgeMs > MAX_LAST_KNOWN_LOCATION_AGE_MS) {
                Log.d(
                    "MainActivity",
                    "Última localização está antiga (${locationAgeMs}ms); solicitando atualização."
                )
                requestCurrentLocation(clearOnFailure = false)
            }
        } catch (e: SecurityException) {
            Log.e("MainActivity", "Permissão insuficiente ao buscar localização.", e)
            viewModel.updateLocation(null, null)
        } catch (e: Exception) {
            Log.e("MainActivity", "Erro ao buscar localização", e)
            viewModel.updateLocation(null, null)
        }
    }

    /**
     * Only active providers are used. Any pending request is cancelled before a new one starts, so
     * at most one callback is outstanding. The callback runs on the main executor, which keeps the
     * field and view model updates on the UI thread.
     */
    @SuppressLint("MissingPermission")
    private fun requestCurrentLocation(clearOnFailure: Boolean) {
        val provider = selectCurrentLocationProvider()
        if (provider == null) {
            Log.d("MainActivity", "Nenhum provider de localização disponível para atualização atual.")
            if (clearOnFailure) {
                viewModel.updateLocation(null, null)
            }
            return
        }

        cancelPendingLocationRequest()
        val cancellationSignal = CancellationSignal()
        locationRequestCancellationSignal = cancellationSignal

        try {
            LocationManagerCompat.getCurrentLocation(
                locationManager,
                provider,
                cancellationSignal,
                ContextCompat.getMainExecutor(this)
            ) { location ->
                if (locationRequestCancellationSignal === cancellationSignal) {
                    locationRequestCancellationSignal = null
                }

                if (location != null) {
                    Log.d(
                        "MainActivity",
                        "Localização atual obtida: Lat ${location.latitude}, Lon ${location.longitude}"
                    )
                    viewModel.updateLocation(location.latitude, location.longitude)
                } else {
                    Log.d("MainActivity", "Localização atual retornou nula.")
                    if (clearOnFailure) {
                        viewModel.updateLocation(null, null)
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e("MainActivity", "Permissão insuficiente ao solicitar localização atual.", e)
            if (clearOnFailure) {
                viewModel.updateLocation(null, null)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Erro ao solicitar localização atual.", e)
            if (clearOnFailure) {
                viewModel.updateLocation(null, null)
            }
        }
    }

    /**
     * Collects the last-known fix from each enabled provider the granted permissions allow, plus
     * passive, which is checked without a permission test. A provider that throws is logged and
     * skipped. The newest fix wins, and ties go to the smaller accuracy radius: for example, GPS
     * at time 1000 with accuracy 5 beats network at time 1000 with accuracy 20. The result is null
     * if no provider returns a fix.
     */
    private fun getBestLastKnownLocation(): Location? {
        return buildList {
            if (hasFineLocationPermission() && isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                add(LocationManager.GPS_PROVIDER)
            }
            if (hasLocationPermission() && isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                add(LocationManager.NETWORK_PROVIDER)
            }
            if (isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                add(LocationManager.PASSIVE_PROVIDER)
            }
        }
            .distinct()
            .mapNotNull { provider ->
                runCatching { locationManager.getLastKnownLocation(provider) }
                    .onFailure { error ->
                        Log.w("MainActivity", "Falha ao consultar lastKnownLocation do provider $provider", error)
                    }
                    .getOrNull()
            }
            // Mais recente primeiro; em empate, a de melhor precisão
            .minWithOrNull(compareByDescending<Location> { it.time }.thenBy { it.accuracy })
    }

    /**
     * GPS requires the fine permission; network accepts fine or coarse. Passive is never chosen
     * for an active request, so null here means no current fix can be requested.
     */
    private fun selectCurrentLocationProvider(): String? {
        return when {
            hasFineLocationPermission() && isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER
            hasLocationPermission() && isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            else -> null
        }
    }

    private fun hasFineLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasLocationPermission(): Boolean {
        return hasFineLocationPermission() ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Any exception from the query is treated as the provider being disabled.
     */
    private fun isProviderEnabled(provider: String): Boolean {
        return runCatching { locationManager.isProviderEnabled(provider) }
            .getOrDefault(false)
    }

    /**
     * Can be called repeatedly; with no pending request it does nothing.
     */
    private fun cancelPendingLocationRequest() {
        locationRequestCancellationSignal?.cancel()
        locationRequestCancellationSignal = null
    }

    /**
     * Registration is paired with the unregister in onPause, so headings are only delivered while
     * the screen is in the foreground, at the UI sampling rate.
     */
    override fun onResume() {
        super.onResume()
        rotationSensor?.also { sensor ->
            sensorManager.registerListener(
                rotationListener,
                sensor,
                SensorManager.SENSOR_DELAY_UI
            )
        }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(rotationListener)
        // Cancels any pending current-location request. Location is only fetched again through the
        // permission flow, not on resume.
        cancelPendingLocationRequest()
    }
}
