package com.example.configuradorcameras

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import androidx.test.core.app.ApplicationProvider
import com.example.configuradorcameras.stubs.CameraStandIn
import com.example.configuradorcameras.stubs.PushoverStubServer
import com.example.configuradorcameras.stubs.SmtpStubServer
import com.example.configuradorcameras.stubs.TelegramStubServer
import com.example.configuradorcameras.stubs.UpdateStubServer
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor

/**
 * Plays the host's part before MainActivity starts: it starts the stand-ins of stubs/ (the camera
 * on 127.0.0.2, Pushover, Telegram, the mail server and the update server), points app_prefs at
 * them, and gives the device a network, a location fix and a rotation sensor. It creates nothing
 * the app creates itself; Firestore and Storage are in-process stand-ins that the app starts.
 */
class AppHost : ExternalResource() {
    /**
     * All five servers are set in before() and stopped in after().
     */
    lateinit var camera: CameraStandIn
    lateinit var pushover: PushoverStubServer
    lateinit var telegram: TelegramStubServer
    lateinit var smtp: SmtpStubServer
    lateinit var update: UpdateStubServer

    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        camera = CameraStandIn().start()
        // The servers expect the same credentials that app_prefs hands to the app below, so both
        // sides agree.
        pushover = PushoverStubServer(appToken = "app-token-1", userKey = "user-key-1").start()
        telegram = TelegramStubServer(botToken = "123:bot-token").start()
        smtp = SmtpStubServer().start()
        // The update server offers the installed version, so no update prompt covers the home.
        val installed = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        update = UpdateStubServer(installed, "atual", ByteArray(16)).start()

        // commit = true writes synchronously, so the values are on disk before MainActivity reads
        // them.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit(commit = true) {
            putString("camera_ip", "127.0.0.2")
            // The camera's fixed addresses: nothing answers in place of the first, the stand-in in place of the second.
            putString("camera_host_192.168.80.1", "127.0.0.3")
            putString("camera_host_192.168.88.1", "127.0.0.2")
            putString("pushover_base_url", pushover.baseUrl)
            putString("pushover_token", "app-token-1")
            putString("pushover_user", "user-key-1")
            putString("telegram_api_base_url", telegram.baseUrl)
            putString("telegram_bot_token", "123:bot-token")
            putString("telegram_chat_id", "-1001")
            // The mail server listens on loopback, at the port it chose when it started.
            putString("smtp_host", "127.0.0.1")
            putInt("smtp_port", smtp.port)
            putString("smtp_from", "app@example.test")
            putString("smtp_to", "equipe@example.test")
            putString("update_manifest_url", update.manifestUrl)
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network the internet capability, so connectivity checks see the device
        // online.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)

        // Permissions are granted first, so the app can read the simulated fix without a prompt.
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix lies near the seeded points, and its time is set to the moment of setup.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.55
            longitude = -46.63
            time = System.currentTimeMillis()
        })
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registers a rotation vector sensor, so the app finds one on the device.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    }

    override fun after() {
        runCatching { camera.stop() }
        // Each close runs under runCatching, so one failure cannot skip the remaining closes or
        // the resets below.
        listOf(pushover, telegram, smtp, update).forEach { runCatching { it.close() } }
        // Empties the in-process Firestore and Storage, so the next test starts with no documents
        // or files.
        FirebaseFirestore.resetStandInForTests()
        FirebaseStorage.resetStandInForTests()
    }

    /**
     * Puts a research project in the Firestore stand-in, as the web team would: two researchers,
     * one project with two points in two groupings, and Ana's access to the first grouping.
     */
    fun seedServerData() {
        val firestore = FirebaseFirestore.getInstance()
        // merge keeps fields already present in a document instead of replacing the whole
        // document.
        val merge = SetOptions.merge()
        // Field names are the Portuguese keys the app reads from these collections.
        firestore.collection("pesquisadores").document("r1").set(mapOf("nome" to "Ana", "ativo" to true), merge).done()
        firestore.collection("pesquisadores").document("r2").set(mapOf("nome" to "Bruno", "ativo" to true), merge).done()
        val project = firestore.collection("pesquisas").document("p1")
        project.set(mapOf("nome" to "Projeto Um", "status" to "coleta"), merge).done()
        project.collection("pontos").document("a").set(
            mapOf("codigo" to "P01", "nome" to "Ponto 1", "latitude" to -23.5, "longitude" to -46.6, "agrupamento_id" to "G1"),
            merge
        ).done()
        project.collection("pontos").document("b").set(
            mapOf("codigo" to "P02", "nome" to "Ponto 2", "latitude" to -23.6, "longitude" to -46.7, "agrupamento_id" to "G2"),
            merge
        ).done()
        // The document id joins the project id and the grouping id with an underscore.
        firestore.collection("acessos_agrupamento").document("p1_G1").set(
            mapOf("pesquisador_id" to "r1", "pesquisa_id" to "p1", "agrupamento_id" to "G1", "pesquisa_nome" to "Projeto Um"),
            merge
        ).done()
    }

    /**
     * Completion is delivered through the main looper, which Robolectric runs only when it is
     * idled. The loop idles it every 5 ms and gives up after 10 s.
     */
    private fun <T> com.google.android.gms.tasks.Task<T>.done() {
        val deadline = System.currentTimeMillis() + 10_000
        while (!isComplete) {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

/**
 * FileProvider keeps the roots it has read in a static map, while Robolectric gives every test a
 * new data folder, so a test that hands out file URIs drops the roots of the tests before it.
 */
fun clearFileProviderRoots() {
    // Reflection reaches a private static field; if the FileProvider in use has no field named
    // sCache, getDeclaredField throws.
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}
