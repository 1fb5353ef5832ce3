/*
 * Stores Occurrence rows in the occurrences table through SQLite statements on connections taken
 * from the RoomDatabase. Writes run through performSuspending with a read-write connection inside
 * a transaction. Reads use a read-only connection with no transaction. Insert and update both bind
 * through __bindOccurrence, and the two list queries share __query, so column order and the null
 * and boolean encodings are each kept in one place. Unsynced rows are those whose syncedToFirebase
 * is 0, and markAsSynced takes a row out of that set.
 */
package com.example.configuradorcameras

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

/**
 * Implements OccurrenceDao over the RoomDatabase passed in; apart from the two statement adapters
 * it keeps no state of its own.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class OccurrenceDao_Impl(
  private val __db: RoomDatabase,
) : OccurrenceDao {
  private val __insertAdapterOfOccurrence: EntityInsertAdapter<Occurrence> =
      object : EntityInsertAdapter<Occurrence>() {
        // nullif turns an id of 0 into NULL, which lets SQLite pick the key, while OR REPLACE
        // makes an occurrence whose id already exists replace that row instead of failing.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `occurrences` (`id`,`name`,`description`,`projectCode`,`pointCode`,`pointName`,`cameraIp`,`latitude`,`longitude`,`azimuth`,`photosPaths`,`photosCount`,`createdAt`,`syncedToFirebase`,`syncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: Occurrence) {
          __bindOccurrence(statement, entity)
        }
      }

  private val __updateAdapterOfOccurrence: EntityDeleteOrUpdateAdapter<Occurrence> =
      object : EntityDeleteOrUpdateAdapter<Occurrence>() {
        // OR ABORT makes a constraint violation fail and undo just this statement; the id is
        // written back to itself, and an id with no row changes nothing without raising an error.
        protected override fun createQuery(): String =
            "UPDATE OR ABORT `occurrences` SET `id` = ?,`name` = ?,`description` = ?,`projectCode` = ?,`pointCode` = ?,`pointName` = ?,`cameraIp` = ?,`latitude` = ?,`longitude` = ?,`azimuth` = ?,`photosPaths` = ?,`photosCount` = ?,`createdAt` = ?,`syncedToFirebase` = ?,`syncedAt` = ? WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: Occurrence) {
          __bindOccurrence(statement, entity)
          // Parameter 16 is the WHERE key.
          statement.bindLong(16, entity.id.toLong())
        }
      }

  /**
   * Binds the 15 columns in table order; insert and update share it, so both stay in step.
   */
  private fun __bindOccurrence(statement: SQLiteStatement, entity: Occurrence) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.description)
    statement.bindText(4, entity.projectCode)
    statement.bindText(5, entity.pointCode)
    statement.bindText(6, entity.pointName)
    statement.bindText(7, entity.cameraIp)
    // Nullable coordinates are bound as SQL NULL rather than as a number, and __query checks
    // isNull before reading them back.
    val _tmpLatitude: Double? = entity.latitude
    if (_tmpLatitude == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, _tmpLatitude)
    }
    val _tmpLongitude: Double? = entity.longitude
    if (_tmpLongitude == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpLongitude)
    }
    val _tmpAzimuth: Float? = entity.azimuth
    if (_tmpAzimuth == null) {
      statement.bindNull(10)
    } else {
      // Azimuth is stored as a double and __query narrows it back with toFloat, so a Float value
      // comes back unchanged.
      statement.bindDouble(10, _tmpAzimuth.toDouble())
    }
    statement.bindText(11, entity.photosPaths)
    statement.bindLong(12, entity.photosCount.toLong())
    statement.bindLong(13, entity.createdAt)
    // SQLite has no boolean type, so true is stored as 1 and false as 0; __query reads any nonzero
    // value as true.
    val _tmp: Int = if (entity.syncedToFirebase) 1 else 0
    statement.bindLong(14, _tmp.toLong())
    val _tmpSyncedAt: Long? = entity.syncedAt
    if (_tmpSyncedAt == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpSyncedAt)
    }
  }

  /**
   * Returns the new row id; with an id of 0 SQLite assigns the next one.
   */
  public override suspend fun insert(occurrence: Occurrence): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfOccurrence.insertAndReturnId(_connection, occurrence)
  }

  public override suspend fun update(occurrence: Occurrence): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfOccurrence.handle(_connection, occurrence)
  }

  public override suspend fun getAllOccurrences(): List<Occurrence> =
      __query("SELECT * FROM occurrences ORDER BY createdAt DESC")

  /**
   * Oldest first, unlike getAllOccurrences, so pending rows come out in the order they were
   * created.
   */
  public override suspend fun getUnsyncedOccurrences(): List<Occurrence> =
      __query("SELECT * FROM occurrences WHERE syncedToFirebase = 0 ORDER BY createdAt ASC")

  public override suspend fun getUnsyncedCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM occurrences WHERE syncedToFirebase = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 fallback only covers a step that
        // returns no row; the count is narrowed from Long to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the flag and the time in one statement, so a row marked here also gets its syncedAt; an
   * unknown id updates no row.
   */
  public override suspend fun markAsSynced(id: Int, syncedAt: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE occurrences SET syncedToFirebase = 1, syncedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      // Positions follow the SQL, not the parameter list: syncedAt is 1 and the id is 2.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, syncedAt)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    }
  }

  /**
   * Deleting an id that has no row is not an error; the statement just removes nothing.
   */
  public override suspend fun deleteById(id: Int): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM occurrences WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    }
  }

  /**
   * Removes every row in one statement inside the write transaction, leaving the table itself in
   * place.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM occurrences"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Shared reader for both list queries. It looks up each column by name in the result, so the
   * SELECT must return all 15 columns, or getColumnIndexOrThrow fails. An empty result gives an
   * empty list, and the statement is closed in finally even when reading throws.
   */
  private suspend fun __query(_sql: String): List<Occurrence> = performSuspending(__db, true,
      false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfProjectCode: Int = getColumnIndexOrThrow(_stmt, "projectCode")
      val _columnIndexOfPointCode: Int = getColumnIndexOrThrow(_stmt, "pointCode")
      val _columnIndexOfPointName: Int = getColumnIndexOrThrow(_stmt, "pointName")
      val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
      val _columnIndexOfPhotosPaths: Int = getColumnIndexOrThrow(_stmt, "photosPaths")
      val _columnIndexOfPhotosCount: Int = getColumnIndexOrThrow(_stmt, "photosCount")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfSyncedToFirebase: Int = getColumnIndexOrThrow(_stmt, "syncedToFirebase")
      val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
      val _result: MutableList<Occurrence> = mutableListOf()
      // Each step moves to the next row. Text columns are read without a null check, while
      // latitude, longitude, azimuth and syncedAt turn a SQL NULL back into null.
      while (_stmt.step()) {
        _result.add(
            Occurrence(
                id = _stmt.getLong(_columnIndexOfId).toInt(),
                name = _stmt.getText(_columnIndexOfName),
                description = _stmt.getText(_columnIndexOfDescription),
                projectCode = _stmt.getText(_columnIndexOfProjectCode),
                pointCode = _stmt.getText(_columnIndexOfPointCode),
                pointName = _stmt.getText(_columnIndexOfPointName),
                cameraIp = _stmt.getText(_columnIndexOfCameraIp),
                latitude = if (_stmt.isNull(_columnIndexOfLatitude)) null else _stmt.getDouble(_columnIndexOfLatitude),
                longitude = if (_stmt.isNull(_columnIndexOfLongitude)) null else _stmt.getDouble(_columnIndexOfLongitude),
                azimuth = if (_stmt.isNull(_columnIndexOfAzimuth)) null else _stmt.getDouble(_columnIndexOfAzimuth).toFloat(),
                photosPaths = _stmt.getText(_columnIndexOfPhotosPaths),
                photosCount = _stmt.getLong(_columnIndexOfPhotosCount).toInt(),
                createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
                syncedToFirebase = _stmt.getLong(_columnIndexOfSyncedToFirebase).toInt() != 0,
                syncedAt = if (_stmt.isNull(_columnIndexOfSyncedAt)) null else _stmt.getLong(_columnIndexOfSyncedAt),
            )
        )
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty, matching OccurrenceConverters, which converts nothing: every column here is bound and
     * read as a plain SQLite type.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
