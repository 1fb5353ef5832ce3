/*
 * Checks CameraRepository against a CameraStandIn camera that connect starts for each test.
 * connect builds the repository with a base URL that updateBaseUrlFromIp then replaces with the
 * camera's address. Each test calls repository methods and checks both the Result they return and
 * what the camera shows afterwards: files, config, counters or HTTP responses. Commands and
 * uploads go over SSH while images and recordings come over HTTP, so both channels are exercised.
 * tearDown stops the camera only when a test got far enough to start it.
 */
package com.example.configuradorcameras

import com.example.configuradorcameras.stubs.CameraStandIn
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate

// Drives CameraRepository against the camera stand-in on 127.0.0.2, reached through the IP setting.
@RunWith(RobolectricTestRunner::class)
class CameraRepositoryTest {
    private lateinit var camera: CameraStandIn
    private lateinit var repository: CameraRepository

    /**
     * Starts the camera before the repository exists. When wlandev is given, detectCameraHardware
     * reads it back and reports the 2.0 profile.
     */
    private fun connect(wlandev: String? = null) {
        camera = CameraStandIn(wlandev = wlandev).start()
        repository = CameraRepository(baseUrl = "http://127.0.0.1/", gson = Gson())
        repository.updateBaseUrlFromIp("127.0.0.2")
    }

    /**
     * Decodes a camera file as UTF-8, or returns null when the camera has no file at that path.
     */
    private fun fileText(path: String) = camera.state.files[path]?.toString(Charsets.UTF_8)

    @After
    fun tearDown() {
        if (::camera.isInitialized) camera.stop()
    }

    @Test
    fun pingAndHardwareDetection() = runBlocking {
        connect(wlandev = CAMERA_2_0_WLANDEV)
        assertTrue(repository.pingCamera().isSuccess)
        // getOrThrow turns a failed detection into a test error that carries its cause.
        val camera20 = repository.detectCameraHardware().getOrThrow()
        assertEquals(CameraHardwareProfile.CAMERA_2_0, camera20.profile)
        assertEquals(CAMERA_2_0_WLANDEV, camera20.wlandev)

        // Without the variable the camera is taken for a 1.7 and wlandev stays unknown.
        assertTrue(repository.applyCommands(listOf("fw_setenv wlandev")).getOrThrow().isSuccess)
        val camera17 = repository.detectCameraHardware().getOrThrow()
        assertEquals(CameraHardwareProfile.CAMERA_1_7, camera17.profile)
        assertNull(camera17.wlandev)

        // Nothing listens on 127.0.0.3: both the ping and the SSH detection fail.
        repository.updateBaseUrlFromIp("127.0.0.3")
        assertTrue(repository.pingCamera().isFailure)
        // Both calls fail inside their Result rather than throwing.
        assertTrue(repository.detectCameraHardware().isFailure)
    }

    @Test
    fun appliedSettingsComeBackInTheSnapshot() = runBlocking {
        connect()
        // The single quotes keep the tildes and percent signs literal for the shell. The snapshot
        // returns the template without them.
        val commands = listOf(
            "cli -s .video0.bitrate 512",
            "cli -s .image.mirror true",
            "cli -s .osd.template '~FTR-%d.%m.%y~P1 C2'",
        )
        assertTrue(repository.applyCommands(commands).getOrThrow().isSuccess)
        assertTrue(repository.reloadMajestic().getOrThrow().isSuccess)
        // Quotes, a dollar sign and backticks in the OSD texts must come back unchanged, as the
        // equality with the read-back persistentConfig shows.
        val persisted = CameraPersistentConfig(osd1 = "P1 \"sul\"", osd2 = "C\$2 `x`", mirrorEnabled = true)
        repository.writePersistentConfig(persisted).getOrThrow()
        repository.setWatchdogSpecialEnabled(false).getOrThrow()

        val snapshot = repository.collectSnapshot().getOrThrow()
        assertEquals(512, snapshot.videoBitrate)
        assertEquals(true, snapshot.mirror)
        assertEquals(false, snapshot.flip)
        assertEquals("~FTR-%d.%m.%y~P1 C2", snapshot.osdTemplate)
        // config is the raw JSON, in which the bitrate is still a string.
        assertEquals("512", snapshot.config.getAsJsonObject("video0").get("bitrate").asString)
        assertEquals(persisted, snapshot.persistentConfig)
        assertEquals(false, repository.isWatchdogSpecialEnabled().getOrThrow())
        // reloadMajestic ran once, and the camera counted exactly one reload.
        assertEquals(1, camera.state.majesticReloads)
    }

    @Test
    fun ssidAndWifiTimeoutAreWrittenToTheirFiles() = runBlocking {
        connect()
        // Only the ssid line is rewritten. The other lines and their order stay the same.
        camera.state.putFile("/etc/hostapd.conf", "interface=wlan0\nssid=OpenIPC\nchannel=6\n".toByteArray())
        repository.writeSsid("FTR-P1-C2").getOrThrow()
        assertEquals("interface=wlan0\nssid=FTR-P1-C2\nchannel=6\n", fileText("/etc/hostapd.conf"))

        // The timeout file is created once; later ensures keep the value written by the user.
        repository.ensureWifiTimeoutFileExists(1800).getOrThrow()
        // The file holds the seconds followed by a newline.
        assertEquals("1800\n", fileText("/etc/tempo_wifi.conf"))
        repository.writeWifiTimeout(900).getOrThrow()
        repository.ensureWifiTimeoutFileExists(1800).getOrThrow()
        assertEquals("900\n", fileText("/etc/tempo_wifi.conf"))

        val snapshot = repository.collectSnapshot().getOrThrow()
        assertEquals("FTR-P1-C2", snapshot.ssid)
        // The snapshot reads the SSID back from hostapd.conf and the timeout back from its file.
        assertEquals(900, snapshot.wifiTimeoutSeconds)
    }

    @Test
    fun recordingsAreListedCheckedAndFormatted() = runBlocking {
        connect()
        camera.state.putFile("/mnt/mmcblk0p1/2026-12-13/00.mp4", ByteArray(10))
        camera.state.putFile("/mnt/mmcblk0p1/2026-12-13/01.mp4", ByteArray(10))
        // Two recordings in one day folder plus an empty day folder cover the listing, the
        // recording checks and the format.
        camera.state.mkdirs("/mnt/mmcblk0p1/2026-12-12")

        assertEquals(
            listOf(
                CameraRecordingEntry("/mnt/mmcblk0p1/2026-12-12", true),
                CameraRecordingEntry("/mnt/mmcblk0p1/2026-12-13", true),
            ),
            repository.listRecordings("/mnt/mmcblk0p1").getOrThrow(),
        )
        assertEquals(
            listOf("/mnt/mmcblk0p1/2026-12-13/00.mp4", "/mnt/mmcblk0p1/2026-12-13/01.mp4"),
            repository.listRecordings("/mnt/mmcblk0p1/2026-12-13").getOrThrow().map { it.path },
        )
        // A folder that does not exist gives a failed Result, not an empty list.
        assertTrue(repository.listRecordings("/mnt/mmcblk0p1/2026-01-01").isFailure)

        // Recording means the day's folder exists and is not empty.
        assertTrue(repository.checkRecordingStatus(LocalDate.of(2026, 12, 13)).getOrThrow())
        assertFalse(repository.checkRecordingStatus(LocalDate.of(2026, 12, 12)).getOrThrow())
        // A missing folder gives false just as an empty folder does.
        assertFalse(repository.checkRecordingStatus(LocalDate.of(2026, 12, 11)).getOrThrow())

        assertTrue(repository.formatRecordingStorage().getOrThrow().isSuccess)
        // After formatting, the root lists nothing, including the empty folder.
        assertTrue(repository.listRecordings("/mnt/mmcblk0p1").getOrThrow().isEmpty())
    }

    @Test
    fun firmwareIsUploadedWithProgressMarkedAndFlashed() = runBlocking {
        connect()
        // A byte pattern that repeats every 251 values makes a chunk that is misplaced or dropped
        // visible in the comparison.
        val firmware = ByteArray(40_000) { (it % 251).toByte() }
        val progress = mutableListOf<Pair<Long, Long>>()
        repository.uploadFile("/tmp/rootfs.squashfs.gk7205v200", firmware) { sent, total -> progress += sent to total }
            .getOrThrow()
        assertArrayEquals(firmware, camera.state.files["/tmp/rootfs.squashfs.gk7205v200"])
        assertEquals(0L to 40_000L, progress.first())
        assertEquals(40_000L to 40_000L, progress.last())
        // Progress starts at zero sent, ends at the full size and never goes backwards.
        assertEquals(progress.map { it.first }.sorted(), progress.map { it.first })

        repository.writeFirmwareVersionMarker("2.4.1").getOrThrow()
        // The marker reads back exactly as written.
        assertEquals("2.4.1", repository.readFirmwareVersionMarker().getOrThrow())

        val streamed = StringBuilder()
        // Both callbacks append to one builder. Equality with stdout shows that all standard
        // output was streamed and that the second callback received nothing.
        val result = repository.runSysupgradeStreaming(
            arrayOf("--rootfs=/tmp/rootfs.squashfs.gk7205v200", "-z", "-f"),
            { streamed.append(it) },
            { streamed.append(it) },
        ).getOrThrow()
        assertEquals(0, result.exitStatus)
        assertEquals(result.stdout, streamed.toString())
        assertTrue(streamed.contains("Writing rootfs: 100%"))
    }

    @Test
    fun imageAndRecordingStreamComeOverHttp() = runBlocking {
        connect()
        // The bytes are decoded with ImageIO, so they must form a valid image, here 64 by 48
        // pixels.
        val image = ImageIO.read(ByteArrayInputStream(repository.getImage().getOrThrow()))
        assertEquals(64, image.width)
        assertEquals(48, image.height)

        val recording = ByteArray(300) { it.toByte() }
        camera.state.putFile("/mnt/mmcblk0p1/2026-12-13/00 a.mp4", recording)
        // The space in the file name is percent-encoded in the URL.
        val url = repository.buildRecordingStreamUrl("/mnt/mmcblk0p1/2026-12-13/00 a.mp4", true)
        assertEquals("http://127.0.0.2/mnt/mmcblk0p1/2026-12-13/00%20a.mp4", url)
        // The camera serves the file at its own path over plain HTTP, and the bytes come back
        // intact.
        assertArrayEquals(recording, URL(url).readBytes())

        // The image comes from Majestic, so stopping it makes the request fail.
        assertTrue(repository.killMajesticProcess().getOrThrow().isSuccess)
        assertTrue(repository.getImage().isFailure)
    }

    @Test
    fun failingCommandsGiveNonSuccessResults() = runBlocking {
        connect()
        // An unknown key makes cli fail. The Result still succeeds and carries a command result
        // that is not a success.
        val unknownKey = repository.applyCommands(listOf("cli -g .nope")).getOrThrow()
        assertFalse(unknownKey.isSuccess)

        assertTrue(repository.killMajesticProcess().getOrThrow().isSuccess)
        // The second kill finds no process, so isSuccess is false and stderr says so.
        val secondKill = repository.killMajesticProcess().getOrThrow()
        assertFalse(secondKill.isSuccess)
        assertTrue(secondKill.stderr.contains("no process"))
        // A restart succeeds even though nothing is running.
        assertTrue(repository.restartMajesticService().getOrThrow().isSuccess)

        // sysupgrade pointed at a missing file exits without success.
        assertFalse(repository.runSysupgrade("--rootfs=/tmp/missing").getOrThrow().isSuccess)
        assertFalse(repository.fileExists(CAMERA_2_0_FIRMWARE_MARKER_PATH).getOrThrow())
        // Reading an absent marker gives a failed Result, unlike fileExists, which succeeds with
        // false.
        assertTrue(repository.readFirmwareVersionMarker().isFailure)
    }
}
