/*
 * Checks FirebaseSeeder, FirebaseDownloadRepository and FirebaseRepository against the Firestore
 * and Storage instances that the app gets from FirebaseConfig. setUp initializes the config, keeps
 * its Firestore and resets both instances, so every test starts empty. put writes a document by
 * slash path, merging its fields into any document already there. The download test builds
 * Portuguese-named collections and checks how the repositories map, trim, default and order their
 * fields into researchers, grouping accesses, projects and points, and how installation and
 * removal events change a point.
 */
package com.example.configuradorcameras

import android.net.Uri
import com.example.configuradorcameras.utils.FirebaseSeeder
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Firebase repositories as the app creates them: FirebaseConfig.initialize finds the app that
 * res/values/firebase.xml configures, and the repositories talk to the Firestore and Storage
 * stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class FirebaseRepositoriesTest {

    private lateinit var firestore: FirebaseFirestore

    @Before
    fun setUp() {
        // Must run before getFirestore, which returns the instance configured here.
        FirebaseConfig.initialize(RuntimeEnvironment.getApplication())
        firestore = FirebaseConfig.getFirestore()
        // Clears data from earlier tests, so counts such as the 12 points or the single photo
        // document see only this test's writes.
        FirebaseFirestore.resetStandInForTests()
        FirebaseStorage.resetStandInForTests()
    }

    /**
     * Splits at the last slash, so pesquisas/P1/pontos/x1 goes to collection pesquisas/P1/pontos
     * as document x1.
     */
    private fun put(path: String, vararg fields: Pair<String, Any?>) = runBlocking {
        val slash = path.lastIndexOf('/')
        // With merge, a later put adds fields to an existing document instead of replacing it.
        firestore.collection(path.substring(0, slash)).document(path.substring(slash + 1))
            .set(mapOf(*fields), SetOptions.merge()).await()
    }

    @Test
    fun seedFirebaseWritesResearchersProjectsAndPoints() = runBlocking {
        val result = FirebaseSeeder.seedFirebase()

        assertEquals(
            "Firebase populado com sucesso!\n3 pesquisadores criados\n3 projetos criados\n12 pontos de instalação criados",
            result.getOrThrow()
        )
        // orderBy fixes the order, so the names can be compared as a list.
        val researchers = firestore.collection("researchers").orderBy("name").get().await().documents
        assertEquals(listOf("Carlos Mendes", "Lucia Ferreira", "Rafael Souza"), researchers.map { it.getString("name") })
        val projects = firestore.collection("projects").get().await().documents
        val paulista = projects.single { it.getString("name") == "Projeto Avenida Paulista" }
        assertEquals(3, projects.size)
        val points = firestore.collection("installation_points").whereEqualTo("projectId", paulista.id).get().await()
        // Sorted so the check does not depend on the order the query returns.
        assertEquals(listOf("CCV001", "CCV002", "CCV003", "CCV004", "CCV005"), points.documents.map { it.getString("code") }.sortedBy { it })
        assertEquals(-23.5613, points.documents.single { it.getString("code") == "CCV001" }.getDouble("latitude")!!, 0.0)
        // Twelve points in all across the three projects, five of them in this one.
        assertEquals(12, firestore.collection("installation_points").get().await().size())
    }

    @Test
    fun downloadsMapResearchersAccessesProjectsAndPoints() = runBlocking {
        // createdAt is compared with this Timestamp's milliseconds. The text updated_at below is
        // parsed with yyyy-MM-dd HH:mm:ss in the default locale.
        val created = Timestamp(Date(1_767_000_000_000L))
        // id_local 7 is the number that the numeric pesquisador_id below refers to.
        put("pesquisadores/r1", "nome" to " Zeca ", "telefone" to "11 5555", "ativo" to true,
            "created_at" to created, "updated_at" to "2026-01-02 10:00:00", "id_local" to 7)
        put("pesquisadores/r2", "nome" to "ana", "email" to "ana@local", "ativo" to false)
        // Stored as a number: the text alias "7" misses it, the numeric query finds it.
        put("acessos_agrupamento/P1_G1", "pesquisador_id" to 7, "pode_editar" to true,
            "pontos_permitidos_codigos" to "A1; B2", "agrupamento_nome" to "Norte")
        // Belongs to researcher 8, so it must not appear among r1's accesses.
        put("acessos_agrupamento/P9_G9", "pesquisador_id" to 8)
        // An access inside the researcher's own subcollection counts too, with its own active flag
        // and point total.
        put("pesquisadores/r1/acessos_agrupamento/P2_G5", "ativo" to false, "total_pontos_permitidos" to 4)
        // The blank status tests the fallback checked later.
        put("pesquisas/P1", "nome" to "Rodovia", "status" to " ", "coordenador" to "Joana", "data_inicio" to "2026-01-05")
        put("pesquisas/P2", "nome" to "Alfa")
        // movimentos mixes a GeoPoint with a lat/lng map, and movimentos_codigos names each entry
        // in order.
        put("pesquisas/P1/pontos/x1", "codigo" to "B2", "nome" to "Ponte", "latitude" to -23.5, "longitude" to -46.6,
            "id" to 42, "agrupamento_id" to 3, "movimentos" to listOf(GeoPoint(-23.4, -46.5), mapOf("lat" to -23.3, "lng" to -46.4)),
            "movimentos_codigos" to "N,S")
        put("pesquisas/P1/pontos/x2", "codigo" to "A1", "latitude" to -22.0, "longitude" to -45.0, "endereco" to "Rua 1")
        val download = FirebaseDownloadRepository()

        val researchers = download.fetchResearchers().getOrThrow()
        // r2 comes before r1 because "ana" sorts before the trimmed "Zeca". A case-sensitive or
        // untrimmed comparison would reverse that order.
        assertEquals(listOf("r2", "r1"), researchers.map { it.id })
        val zeca = researchers[1]
        assertEquals(listOf("Zeca", "11 5555", true), listOf(zeca.name, zeca.phone, zeca.active))
        // Both time formats end up as epoch milliseconds.
        assertEquals(created.toDate().time, zeca.createdAt)
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2026-01-02 10:00:00")!!.time, zeca.updatedAt)
        assertEquals(listOf("ana", "ana@local", false), listOf(researchers[0].name, researchers[0].email, researchers[0].active))

        val accesses = download.fetchResearcherGroupingAccesses("r1").getOrThrow().sortedBy { it.id }
        // P1_G1 matches through the numeric pesquisador_id 7 and P2_G5 through r1's subcollection.
        // P9_G9 belongs to id 8.
        assertEquals(listOf("P1_G1", "P2_G5"), accesses.map { it.id })
        val north = accesses[0]
        // The project and grouping ids are split from the document id P1_G1 at the underscore.
        assertEquals(listOf("r1", "P1", "G1", "Norte"), listOf(north.researcherId, north.projectId, north.groupingId, north.groupingName))
        // canView is true with no field present. With no stored total, the total is 2, one for
        // each code in "A1; B2".
        assertEquals(listOf(true, true, true, 2), listOf(north.active, north.canView, north.canEdit, north.totalAllowedPoints))
        // The semicolon-separated text becomes a list with its spaces trimmed.
        assertEquals(listOf("A1", "B2"), north.allowedPointCodes)
        // The subcollection document keeps its own total of 4 and its false active flag.
        assertEquals(listOf(false, 4), listOf(accesses[1].active, accesses[1].totalAllowedPoints))
        // With no targeted match the whole collection is filtered: an id with the same digits
        // matches, digits in someone else's email do not.
        put("pesquisadores/r3", "nome" to "Bia", "id_local" to 12)
        // Its id 99 does not match, and digits in the email are not used, so this access is left
        // out.
        put("acessos_agrupamento/P3_G3", "pesquisador_id" to 99, "pesquisador_email" to "joao12@x")
        // The digits of id-0012 make 12, so this access matches Bia.
        put("acessos_agrupamento/P4_G4", "pesquisador_id" to "id-0012")
        assertEquals(listOf("P4_G4"), download.fetchResearcherGroupingAccesses("r3").getOrThrow().map { it.id })

        val projects = download.fetchProjects().getOrThrow()
        // Projects are sorted by name. pointsCount counts the points subcollection, so Alfa has
        // zero.
        assertEquals(listOf("Alfa" to 0, "Rodovia" to 2), projects.map { it.name to it.pointsCount })
        val rodovia = projects[1]
        // client comes from coordenador, and the blank status falls back to coleta.
        assertEquals(listOf("P1", "Joana", "coleta"), listOf(rodovia.id, rodovia.client, rodovia.status))
        // data_inicio feeds createdAt, parsed as yyyy-MM-dd in the default locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2026-01-05")!!.time, rodovia.createdAt)

        // An installation, then the removal of the same camera, recorded under the point's eventos.
        val repository = FirebaseRepository()
        // pointCode x1 is the point's document id, not its codigo B2. cameraCode becomes the event
        // document's id.
        val event = mapOf("projectCode" to "P1", "pointCode" to "x1", "cameraCode" to "CAM9", "researcherName" to "Zeca",
            "serviceType" to "installation", "timestamp" to 1_767_000_000_000L, "notes" to "ok")
        // Returns the camera code that names the event document.
        assertEquals("CAM9", repository.saveCameraInstallation(event).getOrThrow())
        val installed = download.fetchProjectWithPoints("P1").getOrThrow()
        assertEquals("Rodovia", installed.project.name)
        // Points come back sorted by code, so A1 precedes B2.
        assertEquals(listOf("A1", "B2"), installed.points.map { it.code })
        val (a1, b2) = installed.points
        // A point without an id field gets projectCode_code, a missing name becomes Ponto plus the
        // code, and with no event the point stays pending.
        assertEquals(listOf("P1_A1", "Ponto A1", "Rua 1", "pending"), listOf(a1.id, a1.name, a1.address, a1.status))
        // The numeric id and agrupamento_id come back as strings. The installation event marks the
        // point completed with its camera, installer and notes.
        assertEquals(listOf("42", "3", "completed", "CAM9", "Zeca", "ok"),
            listOf(b2.id, b2.groupingId, b2.status, b2.cameraCode, b2.installedBy, b2.notes))
        // The codes in "N,S" pair in order with the movements, whichever shape each entry has.
        assertEquals(listOf("N" to -23.4, "S" to -23.3), b2.movements.map { it.code to it.latitude })

        // Adding pairs to the map overrides serviceType and notes. The camera code is the same, so
        // the same event document is written.
        repository.saveCameraInstallation(event + ("serviceType" to "retirada") + ("notes" to "fim")).getOrThrow()
        val eventDoc = firestore.collection("pesquisas/P1/pontos/x1/eventos").document("CAM9").get().await()
        // For a removal, the researcher's name goes into responsavel_retirada.
        assertEquals(listOf("retirada", "Zeca"), listOf(eventDoc.getString("tipo_evento"), eventDoc.getString("responsavel_retirada")))
        // updated_at is written as a Timestamp.
        assertTrue(eventDoc.get("updated_at") is Timestamp)
        val removed = download.fetchProjectWithPoints("P1").getOrThrow().points[1]
        // After the removal the point is pending again, with no camera and the new notes.
        assertEquals(listOf("pending", null, "fim"), listOf(removed.status, removed.cameraCode, removed.notes))
    }

    @Test
    fun uploadCameraPhotoStoresTheFileAndWritesThePhotoDocument() = runBlocking {
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val metadata = PhotoMetadata(-23.5, -46.6, 90f, 1_767_000_000_000L)

        // The point code contains a space to exercise the storage path check below.
        val url = FirebaseRepository().uploadCameraPhoto(photo, "127.0.0.2", "PONTO 7", "CAM9", metadata,
            projectCode = "P1", pointCode = "x 1", captureType = "validation_visada").getOrThrow()

        // The returned URL's path is a local file that holds the uploaded bytes.
        assertTrue(File(Uri.parse(url).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        val doc = firestore.collection("photos").whereEqualTo("pointCode", "x 1").get().await().documents.single()
        assertEquals(url, doc.getString("photoUrl"))
        // The path is camera_photos, then project, point, capture type and ip_uploadedAt.jpg, with
        // the space in the point code turned into an underscore.
        assertEquals("camera_photos/P1/x_1/validation_visada/127.0.0.2_${doc.getLong("uploadedAt")}.jpg", doc.getString("storagePath"))
        assertEquals(listOf("PONTO 7", "CAM9", "PONTO 7", "P1"),
            listOf(doc.getString("osd1"), doc.getString("osd2"), doc.getString("pointName"), doc.getString("projectCode")))
        // The Float azimuth reads back as a Double.
        assertEquals(listOf(1_767_000_000_000L, 90.0), listOf(doc.getLong("capturedAt"), doc.getDouble("azimuth")))

        // A file that is gone fails the upload, and no photo document is written.
        assertTrue(FirebaseRepository().uploadCameraPhoto(File(photo.parent, "gone.jpg"), "127.0.0.2", "", "", metadata).isFailure)
        // Still one document, because the failed upload wrote none.
        assertEquals(1, firestore.collection("photos").get().await().size())
    }

    @Test
    fun pointsWithTextCoordinatesAreSkippedInsteadOfFailingTheDownload() = runBlocking {
        put("pesquisas/P1", "nome" to "Rodovia")
        put("pesquisas/P1/pontos/ok", "codigo" to "A1", "latitude" to -22.0, "longitude" to -45.0)
        // Coordinates stored as text are not parsed, so this point is dropped.
        put("pesquisas/P1/pontos/text", "codigo" to "A2", "latitude" to "-22.1", "longitude" to "-45.1")
        // A point without coordinates is dropped as well.
        put("pesquisas/P1/pontos/none", "codigo" to "A3")

        val result = FirebaseDownloadRepository().fetchProjectWithPoints("P1").getOrThrow()

        assertEquals(listOf("A1"), result.points.map { it.code })
        // pointsCount counts only the points that were kept.
        assertEquals(1, result.project.pointsCount)
        // An unknown project gives a failed Result whose message names the id.
        assertEquals("Pesquisa não encontrada: P404",
            FirebaseDownloadRepository().fetchProjectWithPoints("P404").exceptionOrNull()?.message)
    }
}
