/*
 * Stores Installation records in the SQLite table installations through Room and reads them back
 * as Kotlin objects. Two statement adapters, built once in init blocks, map all nineteen entity
 * fields to positional parameters for INSERT OR REPLACE and UPDATE OR ABORT. The query methods
 * prepare a SELECT, resolve each column by name, then walk the rows and rebuild Installation
 * instances. One Converters instance is shared by every path, so the list fields are flattened to
 * text on write and split back on read the same way. Writes run through performSuspending inside a
 * transaction, reads run read-only, and the pending-count flow re-runs its query whenever the
 * installations table changes.
 */
package com.example.configuradorcameras.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.configuradorcameras.models.Converters
import com.example.configuradorcameras.models.Installation

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements InstallationDao over the single RoomDatabase passed in. Every method hands its work
 * to Room's connection helpers, so callers never open, share or close connections themselves.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class InstallationDao_Impl(
  private val db: RoomDatabase,
) : InstallationDao {
  /**
   * The one converter instance used by both adapters and by every read method. photoUrls and
   * localPhotosPaths only round-trip if toStringList can rebuild whatever text fromStringList
   * produced.
   */
  private val __converters: Converters = Converters()

  /**
   * Assigned once in the init block below and reused by insert and insertAll.
   */
  private val insertAdapter: EntityInsertAdapter<Installation>
  init {
    this.insertAdapter = object : EntityInsertAdapter<Installation>() {
      // INSERT OR REPLACE means a new row that clashes with an existing row on a key or unique
      // column replaces that row instead of failing. The nineteen placeholders are filled in
      // column order by bind.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `installations` (`id`,`pointId`,`projectId`,`researcherId`,`cameraIp`,`osd1`,`osd2`,`cameraCode`,`batteryCode`,`serviceType`,`latitude`,`longitude`,`azimuth`,`photoUrls`,`localPhotosPaths`,`syncStatus`,`syncedAt`,`timestamp`,`notes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers are 1-based and must match the column list above position by position: 1
      // is id, 11 to 13 are latitude, longitude and azimuth, 14 and 15 are the converted lists,
      // and 19 is notes. Adding a column means changing both the SQL text and this numbering.
      protected override fun bind(statement: SQLiteStatement, entity: Installation) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.pointId)
        statement.bindText(3, entity.projectId)
        statement.bindText(4, entity.researcherId)
        statement.bindText(5, entity.cameraIp)
        statement.bindText(6, entity.osd1)
        statement.bindText(7, entity.osd2)
        statement.bindText(8, entity.cameraCode)
        statement.bindText(9, entity.batteryCode)
        statement.bindText(10, entity.serviceType)
        // latitude, longitude, azimuth and notes are the only nullable fields. Each is bound as
        // SQL NULL when absent rather than as a default number or text, so the read methods can
        // tell "no value" apart from zero.
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpLongitude)
        }
        // azimuth is a Float, but SQLite stores reals only as doubles, so the value is widened
        // here. For example, 12.5f is bound as 12.5 and read back by toFloat as 12.5f; widening a
        // float to a double is exact, so values written here round-trip unchanged.
        val _tmpAzimuth: Float? = entity.azimuth
        if (_tmpAzimuth == null) {
          statement.bindNull(13)
        } else {
          statement.bindDouble(13, _tmpAzimuth.toDouble())
        }
        // Both list fields are flattened to one text value by the shared converter. Whatever
        // format fromStringList produces is what toStringList must later parse in the read
        // methods.
        statement.bindText(14, __converters.fromStringList(entity.photoUrls))
        statement.bindText(15, __converters.fromStringList(entity.localPhotosPaths))
        statement.bindText(16, entity.syncStatus)
        // syncedAt and timestamp are non-null Long values bound as SQLite integers.
        // deleteOldSynced compares syncedAt against its argument, so that argument must use the
        // same unit as the values stored here.
        statement.bindLong(17, entity.syncedAt)
        statement.bindLong(18, entity.timestamp)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpNotes)
        }
      }
    }
  }

  /**
   * Assigned once in the init block below and used only by update.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<Installation>
  init {
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<Installation>() {
      // UPDATE OR ABORT cancels just this statement if it breaks a constraint, and earlier work in
      // the transaction is kept. A row whose id matches nothing is left alone, and no error is
      // raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `installations` SET `id` = ?,`pointId` = ?,`projectId` = ?,`researcherId` = ?,`cameraIp` = ?,`osd1` = ?,`osd2` = ?,`cameraCode` = ?,`batteryCode` = ?,`serviceType` = ?,`latitude` = ?,`longitude` = ?,`azimuth` = ?,`photoUrls` = ?,`localPhotosPaths` = ?,`syncStatus` = ?,`syncedAt` = ?,`timestamp` = ?,`notes` = ? WHERE `id` = ?"

      // Positions 1 to 19 repeat the insert binding exactly; position 20 feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: Installation) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.pointId)
        statement.bindText(3, entity.projectId)
        statement.bindText(4, entity.researcherId)
        statement.bindText(5, entity.cameraIp)
        statement.bindText(6, entity.osd1)
        statement.bindText(7, entity.osd2)
        statement.bindText(8, entity.cameraCode)
        statement.bindText(9, entity.batteryCode)
        statement.bindText(10, entity.serviceType)
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpLongitude)
        }
        val _tmpAzimuth: Float? = entity.azimuth
        if (_tmpAzimuth == null) {
          statement.bindNull(13)
        } else {
          statement.bindDouble(13, _tmpAzimuth.toDouble())
        }
        statement.bindText(14, __converters.fromStringList(entity.photoUrls))
        statement.bindText(15, __converters.fromStringList(entity.localPhotosPaths))
        statement.bindText(16, entity.syncStatus)
        statement.bindLong(17, entity.syncedAt)
        statement.bindLong(18, entity.timestamp)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpNotes)
        }
        // The WHERE parameter uses the same entity.id as position 1. This adapter can therefore
        // only rewrite the row that already carries that id, and the id itself never changes
        // through update.
        statement.bindText(20, entity.id)
      }
    }
  }

  /**
   * Runs with read-only false and transaction true, and returns the SQLite rowid of the inserted
   * row. With REPLACE, a clashing old row is deleted first, so the rowid returned belongs to the
   * new row.
   */
  public override suspend fun insert(installation: Installation): Long = performSuspending(db,
      false, true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, installation)
  }

  /**
   * Writes the whole list inside one transaction, so an exception on any row rolls back the rows
   * before it. If two entries share a key, the later entry replaces the earlier one, leaving a
   * single row with the second entry's values. An empty list inserts nothing.
   */
  public override suspend fun insertAll(installations: List<Installation>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, installations)
  }

  /**
   * The affected-row count from handle is not passed back. An update of an unknown id therefore
   * completes silently with Unit.
   */
  public override suspend fun update(installation: Installation): Unit = performSuspending(db,
      false, true) { _connection ->
    updateAdapter.handle(_connection, installation)
  }

  /**
   * Returns every stored installation, newest timestamp first. An empty table yields an empty
   * list.
   */
  public override suspend fun getAll(): List<Installation> {
    val _sql: String = "SELECT * FROM installations ORDER BY timestamp DESC"
    // The flags true and false request a read-only connection with no transaction. A single SELECT
    // already reads one consistent state of the table.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in the finally block, so it is released even if a column lookup, a
      // read or a converter throws.
      try {
        // Column positions are resolved by name once, before stepping, so the loop does not depend
        // on the table's physical column order. A column absent from the result makes
        // getColumnIndexOrThrow throw instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfResearcherId: Int = getColumnIndexOrThrow(_stmt, "researcherId")
        val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
        val _columnIndexOfOsd1: Int = getColumnIndexOrThrow(_stmt, "osd1")
        val _columnIndexOfOsd2: Int = getColumnIndexOrThrow(_stmt, "osd2")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfServiceType: Int = getColumnIndexOrThrow(_stmt, "serviceType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
        val _columnIndexOfPhotoUrls: Int = getColumnIndexOrThrow(_stmt, "photoUrls")
        val _columnIndexOfLocalPhotosPaths: Int = getColumnIndexOrThrow(_stmt, "localPhotosPaths")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        // A fresh list is built on each call and keeps the order in which SQLite returned the
        // rows.
        val _result: MutableList<Installation> = mutableListOf()
        // step advances to the next row and returns false after the last one, so each pass builds
        // exactly one Installation.
        while (_stmt.step()) {
          val _item: Installation
          val _tmpId: String
          // Non-null fields are read with getText directly, with no isNull check. The columns
          // behind them are therefore expected never to hold NULL.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPointId: String
          _tmpPointId = _stmt.getText(_columnIndexOfPointId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpResearcherId: String
          _tmpResearcherId = _stmt.getText(_columnIndexOfResearcherId)
          val _tmpCameraIp: String
          _tmpCameraIp = _stmt.getText(_columnIndexOfCameraIp)
          val _tmpOsd1: String
          _tmpOsd1 = _stmt.getText(_columnIndexOfOsd1)
          val _tmpOsd2: String
          _tmpOsd2 = _stmt.getText(_columnIndexOfOsd2)
          val _tmpCameraCode: String
          _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          val _tmpBatteryCode: String
          _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          val _tmpServiceType: String
          _tmpServiceType = _stmt.getText(_columnIndexOfServiceType)
          // Nullable numeric columns are checked with isNull first, because SQLite reports a NULL
          // read as a double as 0.0. Without the check, an absent latitude would come back as 0.0
          // instead of null.
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAzimuth: Float?
          if (_stmt.isNull(_columnIndexOfAzimuth)) {
            _tmpAzimuth = null
          } else {
            // Narrows back to Float, reversing the widening done in bind.
            _tmpAzimuth = _stmt.getDouble(_columnIndexOfAzimuth).toFloat()
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPhotoUrls)
          val _tmpPhotoUrls: List<String>
          // The shared converter rebuilds the list from its stored text; the result is whatever
          // toStringList returns for that text.
          _tmpPhotoUrls = __converters.toStringList(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfLocalPhotosPaths)
          val _tmpLocalPhotosPaths: List<String>
          _tmpLocalPhotosPaths = __converters.toStringList(_tmp_1)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          // Arguments are passed by position, so their order must follow the Installation
          // constructor. Swapping two String fields here would still compile but would mix their
          // values.
          _item = Installation(_tmpId,_tmpPointId,_tmpProjectId,_tmpResearcherId,_tmpCameraIp,_tmpOsd1,_tmpOsd2,_tmpCameraCode,_tmpBatteryCode,_tmpServiceType,_tmpLatitude,_tmpLongitude,_tmpAzimuth,_tmpPhotoUrls,_tmpLocalPhotosPaths,_tmpSyncStatus,_tmpSyncedAt,_tmpTimestamp,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as getAll, limited to rows whose projectId equals the argument. No
   * match gives an empty list.
   */
  public override suspend fun getByProject(projectId: String): List<Installation> {
    val _sql: String = "SELECT * FROM installations WHERE projectId = ? ORDER BY timestamp DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parameter must be bound before the first step. An unbound placeholder is treated as
        // NULL, and "projectId = NULL" is never true, so the query would return no rows.
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfResearcherId: Int = getColumnIndexOrThrow(_stmt, "researcherId")
        val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
        val _columnIndexOfOsd1: Int = getColumnIndexOrThrow(_stmt, "osd1")
        val _columnIndexOfOsd2: Int = getColumnIndexOrThrow(_stmt, "osd2")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfServiceType: Int = getColumnIndexOrThrow(_stmt, "serviceType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
        val _columnIndexOfPhotoUrls: Int = getColumnIndexOrThrow(_stmt, "photoUrls")
        val _columnIndexOfLocalPhotosPaths: Int = getColumnIndexOrThrow(_stmt, "localPhotosPaths")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<Installation> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPointId: String
          _tmpPointId = _stmt.getText(_columnIndexOfPointId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpResearcherId: String
          _tmpResearcherId = _stmt.getText(_columnIndexOfResearcherId)
          val _tmpCameraIp: String
          _tmpCameraIp = _stmt.getText(_columnIndexOfCameraIp)
          val _tmpOsd1: String
          _tmpOsd1 = _stmt.getText(_columnIndexOfOsd1)
          val _tmpOsd2: String
          _tmpOsd2 = _stmt.getText(_columnIndexOfOsd2)
          val _tmpCameraCode: String
          _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          val _tmpBatteryCode: String
          _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          val _tmpServiceType: String
          _tmpServiceType = _stmt.getText(_columnIndexOfServiceType)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAzimuth: Float?
          if (_stmt.isNull(_columnIndexOfAzimuth)) {
            _tmpAzimuth = null
          } else {
            _tmpAzimuth = _stmt.getDouble(_columnIndexOfAzimuth).toFloat()
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPhotoUrls)
          val _tmpPhotoUrls: List<String>
          _tmpPhotoUrls = __converters.toStringList(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfLocalPhotosPaths)
          val _tmpLocalPhotosPaths: List<String>
          _tmpLocalPhotosPaths = __converters.toStringList(_tmp_1)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          // Same field order as in getAll. Any change to the Installation constructor must be
          // mirrored in all six mapping loops in this class.
          _item =
              Installation(_tmpId,_tmpPointId,_tmpProjectId,_tmpResearcherId,_tmpCameraIp,_tmpOsd1,_tmpOsd2,_tmpCameraCode,_tmpBatteryCode,_tmpServiceType,_tmpLatitude,_tmpLongitude,_tmpAzimuth,_tmpPhotoUrls,_tmpLocalPhotosPaths,_tmpSyncStatus,_tmpSyncedAt,_tmpTimestamp,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every installation recorded for one pointId, newest first, with the same mapping as
   * getAll.
   */
  public override suspend fun getByPoint(pointId: String): List<Installation> {
    val _sql: String = "SELECT * FROM installations WHERE pointId = ? ORDER BY timestamp DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is position 1; pointId is compared as text.
        _stmt.bindText(_argIndex, pointId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfResearcherId: Int = getColumnIndexOrThrow(_stmt, "researcherId")
        val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
        val _columnIndexOfOsd1: Int = getColumnIndexOrThrow(_stmt, "osd1")
        val _columnIndexOfOsd2: Int = getColumnIndexOrThrow(_stmt, "osd2")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfServiceType: Int = getColumnIndexOrThrow(_stmt, "serviceType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
        val _columnIndexOfPhotoUrls: Int = getColumnIndexOrThrow(_stmt, "photoUrls")
        val _columnIndexOfLocalPhotosPaths: Int = getColumnIndexOrThrow(_stmt, "localPhotosPaths")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<Installation> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPointId: String
          _tmpPointId = _stmt.getText(_columnIndexOfPointId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpResearcherId: String
          _tmpResearcherId = _stmt.getText(_columnIndexOfResearcherId)
          val _tmpCameraIp: String
          _tmpCameraIp = _stmt.getText(_columnIndexOfCameraIp)
          val _tmpOsd1: String
          _tmpOsd1 = _stmt.getText(_columnIndexOfOsd1)
          val _tmpOsd2: String
          _tmpOsd2 = _stmt.getText(_columnIndexOfOsd2)
          val _tmpCameraCode: String
          _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          val _tmpBatteryCode: String
          _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          val _tmpServiceType: String
          _tmpServiceType = _stmt.getText(_columnIndexOfServiceType)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAzimuth: Float?
          if (_stmt.isNull(_columnIndexOfAzimuth)) {
            _tmpAzimuth = null
          } else {
            _tmpAzimuth = _stmt.getDouble(_columnIndexOfAzimuth).toFloat()
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPhotoUrls)
          val _tmpPhotoUrls: List<String>
          _tmpPhotoUrls = __converters.toStringList(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfLocalPhotosPaths)
          val _tmpLocalPhotosPaths: List<String>
          _tmpLocalPhotosPaths = __converters.toStringList(_tmp_1)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item =
              Installation(_tmpId,_tmpPointId,_tmpProjectId,_tmpResearcherId,_tmpCameraIp,_tmpOsd1,_tmpOsd2,_tmpCameraCode,_tmpBatteryCode,_tmpServiceType,_tmpLatitude,_tmpLongitude,_tmpAzimuth,_tmpPhotoUrls,_tmpLocalPhotosPaths,_tmpSyncStatus,_tmpSyncedAt,_tmpTimestamp,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters by researcherId with the same newest-first order and row mapping as the other lookups.
   */
  public override suspend fun getByResearcher(researcherId: String): List<Installation> {
    val _sql: String =
        "SELECT * FROM installations WHERE researcherId = ? ORDER BY timestamp DESC"
    // Runs read-only, outside a transaction, like every other SELECT in this class.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, researcherId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfResearcherId: Int = getColumnIndexOrThrow(_stmt, "researcherId")
        val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
        val _columnIndexOfOsd1: Int = getColumnIndexOrThrow(_stmt, "osd1")
        val _columnIndexOfOsd2: Int = getColumnIndexOrThrow(_stmt, "osd2")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfServiceType: Int = getColumnIndexOrThrow(_stmt, "serviceType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
        val _columnIndexOfPhotoUrls: Int = getColumnIndexOrThrow(_stmt, "photoUrls")
        val _columnIndexOfLocalPhotosPaths: Int = getColumnIndexOrThrow(_stmt, "localPhotosPaths")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<Installation> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPointId: String
          _tmpPointId = _stmt.getText(_columnIndexOfPointId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpResearcherId: String
          _tmpResearcherId = _stmt.getText(_columnIndexOfResearcherId)
          val _tmpCameraIp: String
          _tmpCameraIp = _stmt.getText(_columnIndexOfCameraIp)
          val _tmpOsd1: String
          _tmpOsd1 = _stmt.getText(_columnIndexOfOsd1)
          val _tmpOsd2: String
          _tmpOsd2 = _stmt.getText(_columnIndexOfOsd2)
          val _tmpCameraCode: String
          _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          val _tmpBatteryCode: String
          _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          val _tmpServiceType: String
          _tmpServiceType = _stmt.getText(_columnIndexOfServiceType)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAzimuth: Float?
          if (_stmt.isNull(_columnIndexOfAzimuth)) {
            _tmpAzimuth = null
          } else {
            _tmpAzimuth = _stmt.getDouble(_columnIndexOfAzimuth).toFloat()
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPhotoUrls)
          val _tmpPhotoUrls: List<String>
          _tmpPhotoUrls = __converters.toStringList(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfLocalPhotosPaths)
          val _tmpLocalPhotosPaths: List<String>
          _tmpLocalPhotosPaths = __converters.toStringList(_tmp_1)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item =
              Installation(_tmpId,_tmpPointId,_tmpProjectId,_tmpResearcherId,_tmpCameraIp,_tmpOsd1,_tmpOsd2,_tmpCameraCode,_tmpBatteryCode,_tmpServiceType,_tmpLatitude,_tmpLongitude,_tmpAzimuth,_tmpPhotoUrls,_tmpLocalPhotosPaths,_tmpSyncStatus,_tmpSyncedAt,_tmpTimestamp,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the other filtered lookups, this one sorts ascending, so the oldest row with the given
   * status comes first. The status must match the stored text exactly, for example the literals
   * 'pending', 'error' or 'synced' used by the fixed queries below.
   */
  public override suspend fun getBySyncStatus(status: String): List<Installation> {
    val _sql: String =
        "SELECT * FROM installations WHERE syncStatus = ? ORDER BY timestamp ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The caller's status text is bound as a parameter rather than pasted into the SQL, so any
        // characters in it are compared literally.
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfResearcherId: Int = getColumnIndexOrThrow(_stmt, "researcherId")
        val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
        val _columnIndexOfOsd1: Int = getColumnIndexOrThrow(_stmt, "osd1")
        val _columnIndexOfOsd2: Int = getColumnIndexOrThrow(_stmt, "osd2")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfServiceType: Int = getColumnIndexOrThrow(_stmt, "serviceType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
        val _columnIndexOfPhotoUrls: Int = getColumnIndexOrThrow(_stmt, "photoUrls")
        val _columnIndexOfLocalPhotosPaths: Int = getColumnIndexOrThrow(_stmt, "localPhotosPaths")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<Installation> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPointId: String
          _tmpPointId = _stmt.getText(_columnIndexOfPointId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpResearcherId: String
          _tmpResearcherId = _stmt.getText(_columnIndexOfResearcherId)
          val _tmpCameraIp: String
          _tmpCameraIp = _stmt.getText(_columnIndexOfCameraIp)
          val _tmpOsd1: String
          _tmpOsd1 = _stmt.getText(_columnIndexOfOsd1)
          val _tmpOsd2: String
          _tmpOsd2 = _stmt.getText(_columnIndexOfOsd2)
          val _tmpCameraCode: String
          _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          val _tmpBatteryCode: String
          _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          val _tmpServiceType: String
          _tmpServiceType = _stmt.getText(_columnIndexOfServiceType)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAzimuth: Float?
          if (_stmt.isNull(_columnIndexOfAzimuth)) {
            _tmpAzimuth = null
          } else {
            _tmpAzimuth = _stmt.getDouble(_columnIndexOfAzimuth).toFloat()
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPhotoUrls)
          val _tmpPhotoUrls: List<String>
          _tmpPhotoUrls = __converters.toStringList(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfLocalPhotosPaths)
          val _tmpLocalPhotosPaths: List<String>
          _tmpLocalPhotosPaths = __converters.toStringList(_tmp_1)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item =
              Installation(_tmpId,_tmpPointId,_tmpProjectId,_tmpResearcherId,_tmpCameraIp,_tmpOsd1,_tmpOsd2,_tmpCameraCode,_tmpBatteryCode,_tmpServiceType,_tmpLatitude,_tmpLongitude,_tmpAzimuth,_tmpPhotoUrls,_tmpLocalPhotosPaths,_tmpSyncStatus,_tmpSyncedAt,_tmpTimestamp,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects rows whose status is either 'pending' or 'error', oldest timestamp first, so a caller
   * walking the list handles them in the order they were recorded. Any other status, including
   * 'synced', is excluded.
   */
  public override suspend fun getPendingSync(): List<Installation> {
    val _sql: String =
        "SELECT * FROM installations WHERE syncStatus = 'pending' OR syncStatus = 'error' ORDER BY timestamp ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPointId: Int = getColumnIndexOrThrow(_stmt, "pointId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfResearcherId: Int = getColumnIndexOrThrow(_stmt, "researcherId")
        val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
        val _columnIndexOfOsd1: Int = getColumnIndexOrThrow(_stmt, "osd1")
        val _columnIndexOfOsd2: Int = getColumnIndexOrThrow(_stmt, "osd2")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfServiceType: Int = getColumnIndexOrThrow(_stmt, "serviceType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
        val _columnIndexOfPhotoUrls: Int = getColumnIndexOrThrow(_stmt, "photoUrls")
        val _columnIndexOfLocalPhotosPaths: Int = getColumnIndexOrThrow(_stmt, "localPhotosPaths")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<Installation> = mutableListOf()
        while (_stmt.step()) {
          val _item: Installation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPointId: String
          _tmpPointId = _stmt.getText(_columnIndexOfPointId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpResearcherId: String
          _tmpResearcherId = _stmt.getText(_columnIndexOfResearcherId)
          val _tmpCameraIp: String
          _tmpCameraIp = _stmt.getText(_columnIndexOfCameraIp)
          val _tmpOsd1: String
          _tmpOsd1 = _stmt.getText(_columnIndexOfOsd1)
          val _tmpOsd2: String
          _tmpOsd2 = _stmt.getText(_columnIndexOfOsd2)
          val _tmpCameraCode: String
          _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          val _tmpBatteryCode: String
          _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          val _tmpServiceType: String
          _tmpServiceType = _stmt.getText(_columnIndexOfServiceType)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAzimuth: Float?
          if (_stmt.isNull(_columnIndexOfAzimuth)) {
            _tmpAzimuth = null
          } else {
            _tmpAzimuth = _stmt.getDouble(_columnIndexOfAzimuth).toFloat()
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPhotoUrls)
          val _tmpPhotoUrls: List<String>
          _tmpPhotoUrls = __converters.toStringList(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfLocalPhotosPaths)
          val _tmpLocalPhotosPaths: List<String>
          _tmpLocalPhotosPaths = __converters.toStringList(_tmp_1)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item =
              Installation(_tmpId,_tmpPointId,_tmpProjectId,_tmpResearcherId,_tmpCameraIp,_tmpOsd1,_tmpOsd2,_tmpCameraCode,_tmpBatteryCode,_tmpServiceType,_tmpLatitude,_tmpLongitude,_tmpAzimuth,_tmpPhotoUrls,_tmpLocalPhotosPaths,_tmpSyncStatus,_tmpSyncedAt,_tmpTimestamp,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same filter as getPendingSync, so at a given moment the count equals the size of that
   * list. Keep the two WHERE clauses identical when changing either one.
   */
  public override suspend fun getPendingSyncCount(): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM installations WHERE syncStatus = 'pending' OR syncStatus = 'error'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always produces exactly one row, even on an empty table, where that row holds
        // 0. The else branch returning 0 is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit integer. Long.toInt keeps only the low 32 bits,
          // which matters only beyond Int.MAX_VALUE rows.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * Not suspending: returns a cold Flow that runs the count when collected. Room runs it again
   * after writes that touch the installations table, and every write method in this class targets
   * that table.
   */
  public override fun getPendingSyncCountFlow(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM installations WHERE syncStatus = 'pending' OR syncStatus = 'error'"
    // false means the query is not wrapped in a transaction. The array names the tables whose
    // changes cause a new count to be produced.
    return createFlow(db, false, arrayOf("installations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * Sets syncStatus and syncedAt on one row and leaves every other column untouched, unlike
   * update, which rewrites the whole row. An unknown id changes nothing.
   */
  public override suspend fun updateSyncStatus(
    installationId: String,
    status: String,
    timestamp: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE installations SET syncStatus = ?, syncedAt = ? WHERE id = ?"
    // use closes the statement after step, even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      // Indices follow the placeholder order in the SQL: 1 is status, 2 is the timestamp stored
      // into syncedAt, 3 is the id in the WHERE clause. For example, updateSyncStatus("a",
      // "synced", 1000) makes row a eligible for deleteOldSynced(1001) but not for
      // deleteOldSynced(1000).
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindText(_argIndex, installationId)
      // A single step executes the UPDATE. It produces no result rows, so its return value is not
      // needed.
      _stmt.step()
    }
  }

  /**
   * Takes the photo list already as text and stores it without passing through the converter. The
   * caller must supply text in the format fromStringList produces, or toStringList will misread it
   * on the next query. localPhotosPaths is not changed.
   */
  public override suspend fun updatePhotoUrls(installationId: String, photoUrls: String): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE installations SET photoUrls = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, photoUrls)
      _argIndex = 2
      _stmt.bindText(_argIndex, installationId)
      _stmt.step()
    }
  }

  /**
   * Removes the row with this id, if there is one; deleting an unknown id completes without error.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM installations WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The id is bound at position 1, the only placeholder in the statement.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Clears the whole table in one statement inside a write transaction. A collector of
   * getPendingSyncCountFlow then receives 0.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM installations"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes only rows marked 'synced' whose syncedAt is strictly below the cutoff; rows in
   * 'pending' or 'error' survive regardless of age. With a cutoff of 1000, a synced row at 999 is
   * deleted and one at 1000 is kept.
   */
  public override suspend fun deleteOldSynced(timestamp: Long): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String =
        "DELETE FROM installations WHERE syncStatus = 'synced' AND syncedAt < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The cutoff is bound as an integer, so it is compared numerically with the stored syncedAt
      // values.
      _stmt.bindLong(_argIndex, timestamp)
      _stmt.step()
    }
  }

  /**
   * Reports no converter classes, so the database needs no converter instances supplied for this
   * DAO. The Converters it uses is created in its own field.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
