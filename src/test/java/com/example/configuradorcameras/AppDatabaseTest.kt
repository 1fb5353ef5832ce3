/*
 * Robolectric checks of AppDatabase: one test writes a version 3 file by hand and confirms the
 * migrations keep its notifications row and end at schema version 9, and the others exercise the
 * DAOs for filtering, counting, ordering, the occurrence sync update and a count Flow that
 * re-emits. Each test calls open() once, which builds the database under the same file name and
 * migration list, and close() releases it after the test.
 */
package com.example.configuradorcameras

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.configuradorcameras.models.Installation
import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.PointMovement
import com.example.configuradorcameras.models.Project
import com.example.configuradorcameras.models.Researcher
import com.example.configuradorcameras.models.ResearcherGroupingAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var db: AppDatabase? = null

    /** Opens the database the way MainActivity does. */
    private fun open(): AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "pushover-database")
        .addMigrations(
            AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6,
            AppDatabase.MIGRATION_6_7, AppDatabase.MIGRATION_7_8, AppDatabase.MIGRATION_8_9
        )
        .build().also { db = it }

    @After
    fun close() {
        db?.close()
    }

    /**
     * Arguments follow the InstallationPoint constructor order; every point lands in project p1
     * and grouping g1 with one movement, so reads can check that the movement list survives
     * storage.
     */
    private fun point(id: String, code: String, status: String = "pending") = InstallationPoint(
        id, "p1", code, "Ponto $code", null, -23.5, -46.6, null, "g1", "CCV", status, null, null,
        null, null, null, listOf(PointMovement("A", -23.51, -46.61)), 1L, 2L, 3L
    )

    private fun installation(id: String, status: String, time: Long) = Installation(
        id, "pt1", "p1", "r1", "127.0.0.2", "OSD1", "OSD2", "CAM1", "BAT1", "instalacao",
        null, null, 90f, listOf("a.jpg"), emptyList(), status, 0, time
    )

    /**
     * Builds the old schema before Room touches the file, so opening it must run the migrations
     * rather than create a fresh database.
     */
    @Test
    fun migrationsFromVersion3KeepNotificationsAndReachSchema9() = runBlocking {
        // getDatabasePath gives the file Room opens under the same name; the parent folder may not
        // exist yet in a new Robolectric data folder.
        val file = context.getDatabasePath("pushover-database").apply { parentFile?.mkdirs() }
        // The table has no cameraIp column, and user_version 3 tells Room to apply MIGRATION_3_4
        // through MIGRATION_8_9 in order.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, token TEXT NOT NULL, user TEXT NOT NULL, title TEXT NOT NULL, message TEXT NOT NULL, priority INTEGER NOT NULL, imageFileName TEXT NOT NULL, timestamp TEXT NOT NULL)")
            old.execSQL("INSERT INTO notifications (token, user, title, message, priority, imageFileName, timestamp) VALUES ('t', 'u', 'Camera Config', 'ok', 0, '', '01/01/2026')")
            old.version = 3
        }
        val database = open()
        val kept = database.notificationDao().getAll().single()
        assertEquals("Camera Config", kept.title)
        // The pre-existing row reads back null for cameraIp, so the column added by a migration
        // accepts null for old rows.
        assertNull(kept.cameraIp)
        database.installationPointDao().insert(point("x", "C1"))
        // An insert and read on the migrated schema shows the movements list still converts in
        // both directions.
        assertEquals(listOf(PointMovement("A", -23.51, -46.61)), database.installationPointDao().getById("x")!!.movements)
        database.openHelper.readableDatabase.query("PRAGMA user_version").use { it.moveToFirst(); assertEquals(9, it.getInt(0)) }
    }

    @Test
    fun daoQueriesFilterCountAndOrder() = runBlocking {
        val database = open()
        val installations = database.installationDao()
        // Rows go in out of order: b is pending at 20, a is in error at 10 and c is synced at 30.
        installations.insertAll(listOf(installation("b", "pending", 20), installation("a", "error", 10), installation("c", "synced", 30)))
        // Both the pending row and the error row count as awaiting sync, with a ahead of b; c is
        // excluded.
        assertEquals(listOf("a", "b"), installations.getPendingSync().map { it.id })
        assertEquals(2, installations.getPendingSyncCount())
        // After this call, a must be listed under "synced" with syncedAt 99.
        installations.updateSyncStatus("a", "synced", 99)
        assertEquals(99L, installations.getBySyncStatus("synced").first { it.id == "a" }.syncedAt)
        assertEquals(listOf("a.jpg"), installations.getAll().first().photoUrls)
        // An empty stored string must read back as an empty list, not as a list holding one empty
        // string.
        installations.updatePhotoUrls("b", "")
        assertEquals(emptyList<String>(), installations.getAll().single { it.id == "b" }.photoUrls)

        val points = database.installationPointDao()
        // Inserted as B2 then A1, yet the project listing comes back as A1, B2.
        points.insertAll(listOf(point("2", "B2"), point("1", "A1")))
        points.updateStatus("1", "completed", 5)
        assertEquals(listOf("A1", "B2"), points.getByProject("p1").map { it.code })
        assertEquals(listOf("1"), points.getByStatus("p1", "completed").map { it.id })
        // Once point 1 is completed, only point 2 is still pending.
        assertEquals(1, points.getCountByStatus("p1", "pending"))

        val researchers = database.researcherDao()
        // r3 is inactive and so absent from getAllActive; the others come back sorted by name.
        researchers.insertAll(listOf(Researcher("r2", "Bia"), Researcher("r1", "Ana"), Researcher("r3", "Caio", active = false)))
        assertEquals(listOf("Ana", "Bia"), researchers.getAllActive().map { it.name })
        // Only r1 survives, so looking up r2 returns null.
        researchers.deleteNotIn(listOf("r1"))
        assertNull(researchers.getById("r2"))

        val projects = database.projectDao()
        projects.insertAll(listOf(Project("p2", "Zeta"), Project("p1", "Alfa", client = "Cliente")))
        assertEquals(listOf("Alfa", "Zeta"), projects.getAllActive().map { it.name })
        assertEquals("Cliente", projects.getById("p1")!!.client)

        val accesses = database.researcherGroupingAccessDao()
        // Three rows: r1 may view g1 limited to code A1, r1 has g2 with canView false, and r2 has
        // a row in p2.
        accesses.insertAll(listOf(
            ResearcherGroupingAccess("p1_g1", "r1", "p1", groupingId = "g1", allowedPointCodes = listOf("A1")),
            ResearcherGroupingAccess("p1_g2", "r1", "p1", groupingId = "g2", canView = false),
            ResearcherGroupingAccess("p2_g1", "r2", "p2", groupingId = "g1")
        ))
        // Only p1_g1 passes the researcher, project, active and canView filters, so exactly one
        // list comes back.
        assertEquals(listOf(listOf("A1")), accesses.getActiveViewAccesses("r1", "p1").map { it.allowedPointCodes })
        // Removes r2's only row, leaving nothing for r2 to read.
        accesses.deleteResearchersNotIn(listOf("r1"))
        assertTrue(accesses.getAllActiveViewAccessesByResearcher("r2").isEmpty())
    }

    /**
     * Two rows make sure markAsSynced touches only the given id and stores the given time.
     */
    @Test
    fun occurrenceMarkAsSyncedBindsTimeAndIdInOrder() = runBlocking {
        val occurrences = open().occurrenceDao()
        // insert returns the new row id as a Long, narrowed to the Int that markAsSynced takes.
        val id = occurrences.insert(Occurrence(name = "Queda", description = "d", projectCode = "p1", pointCode = "A1", pointName = "A", cameraIp = "", photosPaths = "[]", photosCount = 0, createdAt = 1)).toInt()
        occurrences.insert(Occurrence(name = "Outra", description = "d", projectCode = "p1", pointCode = "B1", pointName = "B", cameraIp = "", photosPaths = "[]", photosCount = 0, createdAt = 2))
        occurrences.markAsSynced(id, 1234L)
        // The second occurrence stays unsynced, so the count is 1.
        assertEquals(1, occurrences.getUnsyncedCount())
        val synced = occurrences.getAllOccurrences().first { it.id == id }
        assertTrue(synced.syncedToFirebase)
        assertEquals(1234L, synced.syncedAt)
    }

    @Test
    fun pendingCountFlowEmitsAgainAfterInsert() = runBlocking {
        val installations = open().installationDao()
        // An unbounded channel means the collector never suspends on send while the test waits.
        val counts = Channel<Int>(Channel.UNLIMITED)
        // Collecting on Dispatchers.IO keeps the Flow's work off the runBlocking thread.
        val collector = launch(Dispatchers.IO) { installations.getPendingSyncCountFlow().collect { counts.send(it) } }
        // Fails after 10 seconds if an expected emission never comes, instead of hanging.
        withTimeout(10_000) {
            // The first emission reflects the empty table.
            assertEquals(0, counts.receive())
            installations.insert(installation("n", "pending", 1))
            assertEquals(1, counts.receive())
        }
        // runBlocking waits for its children, so without cancelling the collector the test would
        // never finish.
        collector.cancel()
    }
}
