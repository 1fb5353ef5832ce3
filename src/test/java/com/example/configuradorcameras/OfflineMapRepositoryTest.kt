/*
 * Tests OfflineMapRepository under Robolectric on four fronts: how it groups installation points
 * into clusters, the MapLibre offline regions it creates for each cluster and layer, the cache
 * states it reports for each project and layer, and the local HTTP server that hands out raster
 * styles. The assertions read back what the repository stored. They list regions through
 * OfflineManager and parse each region's metadata bytes with Gson, so the checks cover persisted
 * state as well as returned values. The selected layer is checked through the shared preferences
 * the repository reads.
 */
package com.example.configuradorcameras

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.configuradorcameras.models.InstallationPoint
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineMapRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    // Two points about 50 m apart in one place, two more about 5 km away.
    private val clusterA = listOf(point("P01", -23.55050, -46.63330), point("P02", -23.55090, -46.63310))
    private val clusterB = listOf(point("P10", -23.59000, -46.65000), point("P11", -23.59030, -46.65020))

    @Test
    fun ensureProjectOfflineCaches_makesOneRegionPerClusterAndLayer_andReportsThem() = runBlocking {
        val repository = OfflineMapRepository(context)

        val result = repository.ensureProjectOfflineCaches(
            projectId = "proj-1",
            projectName = "Projeto Um",
            points = clusterB + clusterA
        )

        assertTrue(result.isSuccess)
        val metadata = storedMetadata()
        assertEquals(4, metadata.size)
        assertEquals(
            setOf("google_hybrid|P01|P02", "google_hybrid|P10|P11", "osm|P01|P02", "osm|P10|P11"),
            metadata.map { "${it.layerId}|${it.regionKey}" }.toSet()
        )
        metadata.forEach {
            assertEquals("proj-1", it.projectId)
            assertEquals("Projeto Um", it.projectName)
            assertEquals(7, it.version)
            assertEquals(14.0, it.minZoom, 0.0)
            assertEquals(16.0, it.maxZoom, 0.0)
        }
        // The bounds hold every point of the cluster with 120 m to spare on each side.
        val boundsA = metadata.first { it.layerId == "osm" && it.regionKey == "P01|P02" }
        // With 111,320 m to a degree of latitude, 120 m is about 0.001078°, so north is -23.55050
        // + 0.001078 ≈ -23.549422, above the northernmost point, P01.
        assertEquals(-23.55050 + 120.0 / 111_320.0, boundsA.north, 1e-9)
        assertEquals(-23.55090 - 120.0 / 111_320.0, boundsA.south, 1e-9)
        // Longitude is checked only for containment, because the number of degrees that 120 m
        // spans in longitude shrinks with the cosine of the latitude.
        assertTrue(boundsA.west < -46.63330 && boundsA.east > -46.63310)
        // This keeps cluster A's box well clear of cluster B, whose points sit near -23.590, so
        // the two clusters stay separate regions.
        assertTrue(boundsA.south > -23.559)

        // proj-2 never had regions stored, yet it still gets an entry, so the result holds every
        // requested id.
        val statuses = repository.getProjectCacheStatuses(setOf("proj-1", "proj-2"))
        assertEquals(OfflineMapCacheState.READY, statuses.getValue("proj-1").statusFor(OfflineMapLayer.GOOGLE_HYBRID).state)
        assertEquals(OfflineMapCacheState.READY, statuses.getValue("proj-1").statusFor(OfflineMapLayer.OSM).state)
        // The summary lists the hybrid layer first and OSM second, joined by " | ".
        assertEquals("Google Híbrido: pronto | OSM: pronto", statuses.getValue("proj-1").summaryText())
        assertEquals("Google Híbrido: não iniciado | OSM: não iniciado", statuses.getValue("proj-2").summaryText())
        assertTrue(repository.isProjectLayerReady("proj-1", OfflineMapLayer.OSM))
        assertTrue(!repository.isProjectLayerReady("proj-2", OfflineMapLayer.OSM))

        // The count covers every region deleted, which here is all four made above.
        assertEquals(4, repository.clearAllRegions().getOrThrow())
        assertEquals(0, storedMetadata().size)
        assertEquals(
            OfflineMapCacheState.NOT_STARTED,
            repository.getProjectCacheStatuses(setOf("proj-1")).getValue("proj-1").statusFor(OfflineMapLayer.OSM).state
        )
    }

    @Test
    fun ensureProjectOfflineCaches_reusesRegions_andDropsOnlyThisProjectsStaleOnes() = runBlocking {
        val repository = OfflineMapRepository(context)
        // proj-1 gets the default layers for both clusters, while proj-2 gets only OSM for cluster
        // B. So only proj-1 has regions keyed "P01|P02", and firstIds holds its two ids.
        repository.ensureProjectOfflineCaches("proj-1", "Projeto Um", clusterA + clusterB).getOrThrow()
        repository.ensureProjectOfflineCaches("proj-2", "Projeto Dois", clusterB, setOf(OfflineMapLayer.OSM)).getOrThrow()
        val firstIds = regions().filter { metadataOf(it).regionKey == "P01|P02" }.map { it.id }.toSet()

        // The same cluster again keeps its regions; the cluster that left the project loses
        // its regions, while the other project's region in the same place stays.
        repository.ensureProjectOfflineCaches("proj-1", "Projeto Um", clusterA).getOrThrow()

        val after = regions()
        // The same ids mean the regions for the unchanged cluster were kept, not deleted and made
        // again.
        assertEquals(firstIds, after.filter { metadataOf(it).regionKey == "P01|P02" }.map { it.id }.toSet())
        // proj-1's cluster B regions are gone, while proj-2's OSM region over the same points
        // survives, so removal is limited to the project being refreshed.
        assertEquals(
            setOf("proj-1|google_hybrid|P01|P02", "proj-1|osm|P01|P02", "proj-2|osm|P10|P11"),
            after.map { metadataOf(it) }.map { "${it.projectId}|${it.layerId}|${it.regionKey}" }.toSet()
        )

        // A blank project id and an empty point list change nothing.
        assertTrue(repository.ensureProjectOfflineCaches(" ", "X", clusterB).isSuccess)
        assertTrue(repository.ensureProjectOfflineCaches("proj-1", "Projeto Um", emptyList()).isSuccess)
        // Three regions remain, so even an empty point list for proj-1 drops none of its existing
        // regions.
        assertEquals(3, regions().size)
    }

    @Test
    fun selectedLayer_isRememberedAcrossRepositories() {
        // Robolectric gives each test a fresh application, so no layer has been stored yet.
        assertNull(OfflineMapRepository(context).getSelectedLayer())

        OfflineMapRepository(context).setSelectedLayer(OfflineMapLayer.OSM)
        // A new instance reads the value back, so the selection lives in preferences and not in
        // the object.
        assertEquals(OfflineMapLayer.OSM, OfflineMapRepository(context).getSelectedLayer())

        // A stored id that matches no layer reads as no selection.
        context.getSharedPreferences("offline_map_preferences", Context.MODE_PRIVATE)
            .edit().putString("selected_layer", "satellite").commit()
        assertNull(OfflineMapRepository(context).getSelectedLayer())
    }

    @Test
    fun styleServer_servesBothStyles_andRejectsOtherRequests() {
        val repository = OfflineMapRepository(context)

        for (layer in OfflineMapLayer.entries) {
            val url = repository.styleUriFor(layer)
            // Each layer's style sits at a fixed loopback port under /styles/, with the layer id
            // as the file name.
            assertEquals("http://127.0.0.1:39471/styles/${layer.id}.json", url)
            // The style is fetched right after the URL is built, which shows the server is already
            // answering on that port.
            val (code, body) = request(url, "GET")
            assertEquals(200, code)
            val style = JsonParser.parseString(body).asJsonObject
            assertEquals(8, style.get("version").asInt)
            // single() also asserts that the style declares exactly one source.
            val source = style.getAsJsonObject("sources").entrySet().single().value.asJsonObject
            assertEquals("raster", source.get("type").asString)
            assertEquals("raster", style.getAsJsonArray("layers").single().asJsonObject.get("type").asString)
        }

        // An unknown layer id, a wrong path prefix and a method other than GET are each refused
        // with their own status.
        assertEquals(404, request("http://127.0.0.1:39471/styles/satellite.json", "GET").first)
        assertEquals(404, request("http://127.0.0.1:39471/offline_map_styles/osm.json", "GET").first)
        assertEquals(405, request("http://127.0.0.1:39471/styles/osm.json", "DELETE").first)
    }

    /**
     * Returns the status code and body as UTF-8 text. For 4xx and 5xx, HttpURLConnection throws
     * from inputStream, so the body is read from errorStream, and a null stream gives an empty
     * body.
     */
    private fun request(url: String, method: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        return try {
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            code to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            // The connection is disconnected in finally, so a failed read still releases it.
            connection.disconnect()
        }
    }

    /**
     * The list is read as soon as listOfflineRegions returns, so this works only when onList runs
     * during that call. Otherwise an empty list comes back.
     */
    private fun regions(): List<OfflineRegion> {
        var listed: List<OfflineRegion> = emptyList()
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                listed = offlineRegions.orEmpty().toList()
            }

            // Any listing error fails the test at once.
            override fun onError(error: String) = throw AssertionError(error)
        })
        return listed
    }

    /**
     * Region metadata is UTF-8 JSON of OfflineMapRegionMetadata, which is the shape the repository
     * stores.
     */
    private fun metadataOf(region: OfflineRegion): OfflineMapRegionMetadata =
        com.google.gson.Gson().fromJson(region.metadata.toString(Charsets.UTF_8), OfflineMapRegionMetadata::class.java)

    private fun storedMetadata(): List<OfflineMapRegionMetadata> = regions().map { metadataOf(it) }

    /**
     * Only the code and coordinates vary between points. The id is "id-" plus the code, and every
     * other field stays fixed.
     */
    private fun point(code: String, latitude: Double, longitude: Double) = InstallationPoint(
        "id-$code", "proj", code, "Ponto $code", null, latitude, longitude, null, null,
        "camera", "pending", null, null, null, null, null, emptyList(), 0L, 0L, 0L
    )
}
