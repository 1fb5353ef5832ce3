/*
 * Stores and reads InstallationPoint rows in the installation_points SQLite table through a Room
 * database, implementing InstallationPointDao. Two statement adapters are built once in init. They
 * bind every entity field to 20 placeholders in a fixed column order and turn the movements list
 * into text through a shared Converters instance. Each read maps result rows back by column name
 * and rebuilds the movements list from that text. Writes run inside a transaction on a writable
 * connection, reads run on a read-only connection without one, and getByProjectFlow re-runs its
 * query whenever the table changes.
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
import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.PointMovement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Unchecked-cast and deprecation warnings are silenced for the whole class.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class InstallationPointDao_Impl(
  __db: RoomDatabase,
) : InstallationPointDao {
  /**
   * The database passed to the constructor; every method opens its connections through it, so all
   * reads, writes and the Flow's change tracking go through the same database.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE statement and its binding; it is created once in init and reused
   * by both insert and insertAll.
   */
  private val __insertAdapterOfInstallationPoint: EntityInsertAdapter<InstallationPoint>

  /**
   * One Converters instance shared by both adapters and every read method, so the text written to
   * the movements column and the list read back always pass through the same pair of functions.
   */
  private val __converters: Converters = Converters()

  /**
   * Holds the UPDATE statement that is keyed by id; only update uses it.
   */
  private val __updateAdapterOfInstallationPoint: EntityDeleteOrUpdateAdapter<InstallationPoint>
  /**
   * Properties and init blocks run in declaration order, so __converters is already set when this
   * block builds the adapters whose bind bodies use it.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfInstallationPoint = object : EntityInsertAdapter<InstallationPoint>() {
      // With OR REPLACE, a new row that clashes on the primary key or another unique constraint
      // deletes the old row and takes its place. Insert therefore acts as an upsert, and inserting
      // an existing point never fails on the clash.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `installation_points` (`id`,`projectId`,`code`,`name`,`description`,`latitude`,`longitude`,`address`,`groupingId`,`type`,`status`,`cameraCode`,`batteryCode`,`installationDate`,`installedBy`,`notes`,`movements`,`createdAt`,`updatedAt`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 in the same order as the column list in the query, so
      // adding or moving a column means changing the query and these indices together. Non-null
      // fields are bound directly, and each nullable field goes through a null check so that a
      // missing value is stored as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: InstallationPoint) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.code)
        statement.bindText(4, entity.name)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDescription)
        }
        // Latitude and longitude are bound as doubles, so they are stored as floating-point values
        // rather than text.
        statement.bindDouble(6, entity.latitude)
        statement.bindDouble(7, entity.longitude)
        val _tmpAddress: String? = entity.address
        if (_tmpAddress == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAddress)
        }
        val _tmpGroupingId: String? = entity.groupingId
        if (_tmpGroupingId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpGroupingId)
        }
        statement.bindText(10, entity.type)
        statement.bindText(11, entity.status)
        val _tmpCameraCode: String? = entity.cameraCode
        if (_tmpCameraCode == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpCameraCode)
        }
        val _tmpBatteryCode: String? = entity.batteryCode
        if (_tmpBatteryCode == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpBatteryCode)
        }
        // installationDate is the only nullable number: null becomes NULL, otherwise it is bound
        // as a 64-bit integer.
        val _tmpInstallationDate: Long? = entity.installationDate
        if (_tmpInstallationDate == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpInstallationDate)
        }
        val _tmpInstalledBy: String? = entity.installedBy
        if (_tmpInstalledBy == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpInstalledBy)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpNotes)
        }
        // The converter flattens the movements list into a single text value before binding; this
        // column has no null branch, so an empty list is stored as whatever text the converter
        // returns for it.
        val _tmp: String = __converters.fromPointMovements(entity.movements)
        statement.bindText(17, _tmp)
        // createdAt, updatedAt and syncedAt are required longs with no null branch, so every
        // entity written must carry a value for all three.
        statement.bindLong(18, entity.createdAt)
        statement.bindLong(19, entity.updatedAt)
        statement.bindLong(20, entity.syncedAt)
      }
    }
    this.__updateAdapterOfInstallationPoint = object :
        EntityDeleteOrUpdateAdapter<InstallationPoint>() {
      // The query has twenty SET placeholders plus one in WHERE, 21 in all. OR ABORT makes a
      // constraint violation undo only this statement and raise an error. An id that matches no
      // row changes nothing and raises nothing.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `installation_points` SET `id` = ?,`projectId` = ?,`code` = ?,`name` = ?,`description` = ?,`latitude` = ?,`longitude` = ?,`address` = ?,`groupingId` = ?,`type` = ?,`status` = ?,`cameraCode` = ?,`batteryCode` = ?,`installationDate` = ?,`installedBy` = ?,`notes` = ?,`movements` = ?,`createdAt` = ?,`updatedAt` = ?,`syncedAt` = ? WHERE `id` = ?"

      // Indices 1 to 20 mirror the insert binding one for one, so the two bind bodies have to be
      // kept in step when the entity changes.
      protected override fun bind(statement: SQLiteStatement, entity: InstallationPoint) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.code)
        statement.bindText(4, entity.name)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDescription)
        }
        statement.bindDouble(6, entity.latitude)
        statement.bindDouble(7, entity.longitude)
        val _tmpAddress: String? = entity.address
        if (_tmpAddress == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAddress)
        }
        val _tmpGroupingId: String? = entity.groupingId
        if (_tmpGroupingId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpGroupingId)
        }
        statement.bindText(10, entity.type)
        statement.bindText(11, entity.status)
        val _tmpCameraCode: String? = entity.cameraCode
        if (_tmpCameraCode == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpCameraCode)
        }
        val _tmpBatteryCode: String? = entity.batteryCode
        if (_tmpBatteryCode == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpBatteryCode)
        }
        val _tmpInstallationDate: Long? = entity.installationDate
        if (_tmpInstallationDate == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpInstallationDate)
        }
        val _tmpInstalledBy: String? = entity.installedBy
        if (_tmpInstalledBy == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpInstalledBy)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpNotes)
        }
        val _tmp: String = __converters.fromPointMovements(entity.movements)
        statement.bindText(17, _tmp)
        statement.bindLong(18, entity.createdAt)
        statement.bindLong(19, entity.updatedAt)
        statement.bindLong(20, entity.syncedAt)
        // The WHERE placeholder takes the same id bound at index 1, so SET id = ? writes back the
        // id the row already has. An update therefore cannot move a row to a new id: an entity
        // with id "P1" binds "P1" at both 1 and 21.
        statement.bindText(21, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (the false and true flags); a clashing row
   * is replaced as the insert query describes.
   */
  public override suspend fun insert(point: InstallationPoint): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInstallationPoint.insert(_connection, point)
  }

  /**
   * The whole list goes through one transaction, so a failure on any element rolls back every row
   * of the batch; an empty list writes no row.
   */
  public override suspend fun insertAll(points: List<InstallationPoint>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInstallationPoint.insert(_connection, points)
  }

  /**
   * Rows are matched by the entity's id. The row count the adapter returns is dropped, so a caller
   * cannot tell whether any row was found and changed.
   */
  public override suspend fun update(point: InstallationPoint): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfInstallationPoint.handle(_connection, point)
  }

  /**
   * Reads on a read-only connection without a transaction and returns all of one project's points
   * sorted by code; no match gives an empty list, never null. Codes compare as text, so under the
   * default binary collation "P10" sorts before "P2".
   */
  public override suspend fun getByProject(projectId: String): List<InstallationPoint> {
    val _sql: String = "SELECT * FROM installation_points WHERE projectId = ? ORDER BY code ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder takes projectId at index 1.
        _stmt.bindText(_argIndex, projectId)
        // Columns are looked up by name in the SELECT * result, so their physical order in the
        // table does not matter. Each one must exist, though, or the lookup throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfGroupingId: Int = getColumnIndexOrThrow(_stmt, "groupingId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfInstallationDate: Int = getColumnIndexOrThrow(_stmt, "installationDate")
        val _columnIndexOfInstalledBy: Int = getColumnIndexOrThrow(_stmt, "installedBy")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfMovements: Int = getColumnIndexOrThrow(_stmt, "movements")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        // Receives one InstallationPoint per stepped row and becomes the block's return value.
        val _result: MutableList<InstallationPoint> = mutableListOf()
        // step moves to the next row and returns false once the rows run out, which ends the loop.
        while (_stmt.step()) {
          val _item: InstallationPoint
          val _tmpId: String
          // Non-null text columns are read directly with no NULL check.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          // Each nullable column is checked with isNull first, so that SQL NULL comes back as
          // Kotlin null instead of being read as a value.
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpGroupingId: String?
          if (_stmt.isNull(_columnIndexOfGroupingId)) {
            _tmpGroupingId = null
          } else {
            _tmpGroupingId = _stmt.getText(_columnIndexOfGroupingId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCameraCode: String?
          if (_stmt.isNull(_columnIndexOfCameraCode)) {
            _tmpCameraCode = null
          } else {
            _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          }
          val _tmpBatteryCode: String?
          if (_stmt.isNull(_columnIndexOfBatteryCode)) {
            _tmpBatteryCode = null
          } else {
            _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          }
          val _tmpInstallationDate: Long?
          if (_stmt.isNull(_columnIndexOfInstallationDate)) {
            _tmpInstallationDate = null
          } else {
            _tmpInstallationDate = _stmt.getLong(_columnIndexOfInstallationDate)
          }
          val _tmpInstalledBy: String?
          if (_stmt.isNull(_columnIndexOfInstalledBy)) {
            _tmpInstalledBy = null
          } else {
            _tmpInstalledBy = _stmt.getText(_columnIndexOfInstalledBy)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpMovements: List<PointMovement>
          val _tmp: String
          // The stored movements text is read and handed to the converter, which rebuilds the
          // list. The converter's handling of empty or unexpected text applies equally to every
          // read method here.
          _tmp = _stmt.getText(_columnIndexOfMovements)
          _tmpMovements = __converters.toPointMovements(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          // Constructor arguments are positional and follow the column order, so reordering
          // InstallationPoint's properties means reordering this call in every read method.
          _item =
              InstallationPoint(_tmpId,_tmpProjectId,_tmpCode,_tmpName,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpGroupingId,_tmpType,_tmpStatus,_tmpCameraCode,_tmpBatteryCode,_tmpInstallationDate,_tmpInstalledBy,_tmpNotes,_tmpMovements,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        // The list is the block's last expression and so becomes the value returned by
        // performSuspending.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or the movements
        // conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function: it returns a cold Flow that runs the same query as getByProject when
   * collected. It then runs the query again and emits a fresh list each time installation_points
   * is reported changed; the table-name array is what ties those re-runs to writes on this table.
   */
  public override fun getByProjectFlow(projectId: String): Flow<List<InstallationPoint>> {
    val _sql: String = "SELECT * FROM installation_points WHERE projectId = ? ORDER BY code ASC"
    return createFlow(__db, false, arrayOf("installation_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // projectId is captured when the Flow is built, so every re-run filters on that same
        // project.
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfGroupingId: Int = getColumnIndexOrThrow(_stmt, "groupingId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfInstallationDate: Int = getColumnIndexOrThrow(_stmt, "installationDate")
        val _columnIndexOfInstalledBy: Int = getColumnIndexOrThrow(_stmt, "installedBy")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfMovements: Int = getColumnIndexOrThrow(_stmt, "movements")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        // Rows are mapped exactly as in getByProject; the Flow emits the finished list once the
        // loop ends.
        val _result: MutableList<InstallationPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: InstallationPoint
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpGroupingId: String?
          if (_stmt.isNull(_columnIndexOfGroupingId)) {
            _tmpGroupingId = null
          } else {
            _tmpGroupingId = _stmt.getText(_columnIndexOfGroupingId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCameraCode: String?
          if (_stmt.isNull(_columnIndexOfCameraCode)) {
            _tmpCameraCode = null
          } else {
            _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          }
          val _tmpBatteryCode: String?
          if (_stmt.isNull(_columnIndexOfBatteryCode)) {
            _tmpBatteryCode = null
          } else {
            _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          }
          val _tmpInstallationDate: Long?
          if (_stmt.isNull(_columnIndexOfInstallationDate)) {
            _tmpInstallationDate = null
          } else {
            _tmpInstallationDate = _stmt.getLong(_columnIndexOfInstallationDate)
          }
          val _tmpInstalledBy: String?
          if (_stmt.isNull(_columnIndexOfInstalledBy)) {
            _tmpInstalledBy = null
          } else {
            _tmpInstalledBy = _stmt.getText(_columnIndexOfInstalledBy)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpMovements: List<PointMovement>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfMovements)
          _tmpMovements = __converters.toPointMovements(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          _item =
              InstallationPoint(_tmpId,_tmpProjectId,_tmpCode,_tmpName,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpGroupingId,_tmpType,_tmpStatus,_tmpCameraCode,_tmpBatteryCode,_tmpInstallationDate,_tmpInstalledBy,_tmpNotes,_tmpMovements,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed on every run, so each re-query prepares a fresh one.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the point whose id matches, or null when there is none. Without a LIMIT, only the
   * first row stepped is used.
   */
  public override suspend fun getById(id: String): InstallationPoint? {
    val _sql: String = "SELECT * FROM installation_points WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfGroupingId: Int = getColumnIndexOrThrow(_stmt, "groupingId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfInstallationDate: Int = getColumnIndexOrThrow(_stmt, "installationDate")
        val _columnIndexOfInstalledBy: Int = getColumnIndexOrThrow(_stmt, "installedBy")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfMovements: Int = getColumnIndexOrThrow(_stmt, "movements")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        // Declared without a value so that each branch below must assign it exactly once.
        val _result: InstallationPoint?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpGroupingId: String?
          if (_stmt.isNull(_columnIndexOfGroupingId)) {
            _tmpGroupingId = null
          } else {
            _tmpGroupingId = _stmt.getText(_columnIndexOfGroupingId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCameraCode: String?
          if (_stmt.isNull(_columnIndexOfCameraCode)) {
            _tmpCameraCode = null
          } else {
            _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          }
          val _tmpBatteryCode: String?
          if (_stmt.isNull(_columnIndexOfBatteryCode)) {
            _tmpBatteryCode = null
          } else {
            _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          }
          val _tmpInstallationDate: Long?
          if (_stmt.isNull(_columnIndexOfInstallationDate)) {
            _tmpInstallationDate = null
          } else {
            _tmpInstallationDate = _stmt.getLong(_columnIndexOfInstallationDate)
          }
          val _tmpInstalledBy: String?
          if (_stmt.isNull(_columnIndexOfInstalledBy)) {
            _tmpInstalledBy = null
          } else {
            _tmpInstalledBy = _stmt.getText(_columnIndexOfInstalledBy)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpMovements: List<PointMovement>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfMovements)
          _tmpMovements = __converters.toPointMovements(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          _result =
              InstallationPoint(_tmpId,_tmpProjectId,_tmpCode,_tmpName,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpGroupingId,_tmpType,_tmpStatus,_tmpCameraCode,_tmpBatteryCode,_tmpInstallationDate,_tmpInstalledBy,_tmpNotes,_tmpMovements,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
        } else {
          // An unknown id yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters on both status and project. Unlike getByProject there is no ORDER BY, so the order of
   * the rows is whatever SQLite returns.
   */
  public override suspend fun getByStatus(projectId: String, status: String):
      List<InstallationPoint> {
    val _sql: String = "SELECT * FROM installation_points WHERE status = ? AND projectId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders follow the SQL text, so status binds first and projectId second, the
        // reverse of the method's parameter order. Swapping these indices would compare each value
        // against the wrong column.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfGroupingId: Int = getColumnIndexOrThrow(_stmt, "groupingId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCameraCode: Int = getColumnIndexOrThrow(_stmt, "cameraCode")
        val _columnIndexOfBatteryCode: Int = getColumnIndexOrThrow(_stmt, "batteryCode")
        val _columnIndexOfInstallationDate: Int = getColumnIndexOrThrow(_stmt, "installationDate")
        val _columnIndexOfInstalledBy: Int = getColumnIndexOrThrow(_stmt, "installedBy")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfMovements: Int = getColumnIndexOrThrow(_stmt, "movements")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<InstallationPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: InstallationPoint
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpGroupingId: String?
          if (_stmt.isNull(_columnIndexOfGroupingId)) {
            _tmpGroupingId = null
          } else {
            _tmpGroupingId = _stmt.getText(_columnIndexOfGroupingId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCameraCode: String?
          if (_stmt.isNull(_columnIndexOfCameraCode)) {
            _tmpCameraCode = null
          } else {
            _tmpCameraCode = _stmt.getText(_columnIndexOfCameraCode)
          }
          val _tmpBatteryCode: String?
          if (_stmt.isNull(_columnIndexOfBatteryCode)) {
            _tmpBatteryCode = null
          } else {
            _tmpBatteryCode = _stmt.getText(_columnIndexOfBatteryCode)
          }
          val _tmpInstallationDate: Long?
          if (_stmt.isNull(_columnIndexOfInstallationDate)) {
            _tmpInstallationDate = null
          } else {
            _tmpInstallationDate = _stmt.getLong(_columnIndexOfInstallationDate)
          }
          val _tmpInstalledBy: String?
          if (_stmt.isNull(_columnIndexOfInstalledBy)) {
            _tmpInstalledBy = null
          } else {
            _tmpInstalledBy = _stmt.getText(_columnIndexOfInstalledBy)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpMovements: List<PointMovement>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfMovements)
          _tmpMovements = __converters.toPointMovements(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          _item =
              InstallationPoint(_tmpId,_tmpProjectId,_tmpCode,_tmpName,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpGroupingId,_tmpType,_tmpStatus,_tmpCameraCode,_tmpBatteryCode,_tmpInstallationDate,_tmpInstalledBy,_tmpNotes,_tmpMovements,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts matching rows without loading them. COUNT(*) always produces one row, so a project with
   * no points returns 0 from the query itself; the else branch only covers a step that finds no
   * row.
   */
  public override suspend fun getCountByProject(projectId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM installation_points WHERE projectId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0 as a 64-bit integer and narrowed with toInt; 37
          // matching rows gives 37L and then 37.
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

  public override suspend fun getCountByStatus(projectId: String, status: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM installation_points WHERE projectId = ? AND status = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Here projectId binds first and status second, matching this query's placeholder order,
        // which is the opposite of getByStatus.
        _stmt.bindText(_argIndex, projectId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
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
   * Deletes every point of one project in a single transaction. A project with no rows deletes
   * nothing and raises no error.
   */
  public override suspend fun deleteByProject(projectId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM installation_points WHERE projectId = ?"
    // use closes the statement after step runs the DELETE once, including when step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _stmt.step()
    }
  }

  /**
   * Empties the whole table inside a transaction; the query has no placeholders, so nothing is
   * bound.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM installation_points"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Changes only status and updatedAt of one point and leaves every other column, including
   * movements and syncedAt, as stored. The caller supplies the timestamp, so nothing here reads
   * the clock, and an unknown pointId changes no row.
   */
  public override suspend fun updateStatus(
    pointId: String,
    status: String,
    timestamp: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE installation_points SET status = ?, updatedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The three values bind in SET-then-WHERE order: status at 1, timestamp at 2, pointId at 3.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindText(_argIndex, pointId)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list, so no converter instances are expected from outside; this class
     * builds its own Converters in __converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
