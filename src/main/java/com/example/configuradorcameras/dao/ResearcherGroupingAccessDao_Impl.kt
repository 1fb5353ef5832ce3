/*
 * Maps ResearcherGroupingAccess objects to and from rows of the researcher_grouping_access table
 * through a Room database. Writes go through one insert adapter that binds all seventeen columns
 * in a fixed order. The two read queries resolve columns by name and rebuild each row into a
 * ResearcherGroupingAccess. The shared Converters instance turns the two string-list fields into
 * single text columns on write and back into lists on read. Every operation runs inside
 * performSuspending, so callers must be in a coroutine; writes are wrapped in a transaction and
 * reads are marked read-only.
 */
package com.example.configuradorcameras.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.configuradorcameras.models.Converters
import com.example.configuradorcameras.models.ResearcherGroupingAccess

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ResearcherGroupingAccessDao_Impl(
    __db: RoomDatabase,
) : ResearcherGroupingAccessDao {
  /**
   * Database handle passed to every performSuspending call; assigned once in init and never
   * replaced.
   */
  private val __db: RoomDatabase

  /**
   * One Converters instance shared by the insert binding and both readers, so list columns are
   * encoded and decoded the same way in both directions.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init and reused for every insertAll call; it holds the SQL text and the binding
   * logic for one entity.
   */
  private val __insertAdapterOfResearcherGroupingAccess:
      EntityInsertAdapter<ResearcherGroupingAccess>

  init {
    this.__db = __db
    // The adapter has to be created in init, after __db is assigned, because it is an anonymous
    // subclass that calls back into this class's __converters when binding.
    this.__insertAdapterOfResearcherGroupingAccess = object :
        EntityInsertAdapter<ResearcherGroupingAccess>() {
      // OR REPLACE means a new row that conflicts with an existing row on a key deletes that row
      // first and then writes the new one, so inserting an access whose key is already stored
      // overwrites it instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `researcher_grouping_access` (`id`,`researcherId`,`projectId`,`projectName`,`groupingId`,`groupingName`,`groupingType`,`canView`,`canTabulate`,`canEdit`,`role`,`allowedPointIds`,`allowedPointCodes`,`totalAllowedPoints`,`active`,`updatedAt`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions are 1-based and must match the column list in createQuery one for one;
      // adding or reordering a column means changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: ResearcherGroupingAccess) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.researcherId)
        statement.bindText(3, entity.projectId)
        // Nullable text fields bind SQL NULL explicitly when absent, and the readers check isNull
        // for the same columns before calling getText.
        val _tmpProjectName: String? = entity.projectName
        if (_tmpProjectName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpProjectName)
        }
        statement.bindText(5, entity.groupingId)
        val _tmpGroupingName: String? = entity.groupingName
        if (_tmpGroupingName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupingName)
        }
        val _tmpGroupingType: String? = entity.groupingType
        if (_tmpGroupingType == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpGroupingType)
        }
        // SQLite has no boolean type, so flags are stored as 1 or 0; the readers treat any nonzero
        // value as true.
        val _tmp: Int = if (entity.canView) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmp_1: Int = if (entity.canTabulate) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.canEdit) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmpRole: String? = entity.role
        if (_tmpRole == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRole)
        }
        // Each list is stored as one text value produced by Converters.fromStringList and rebuilt
        // by toStringList on read, so the two methods must stay inverse to each other.
        statement.bindText(12, __converters.fromStringList(entity.allowedPointIds))
        statement.bindText(13, __converters.fromStringList(entity.allowedPointCodes))
        // Written exactly as held on the entity; nothing here derives it from the length of
        // allowedPointIds or allowedPointCodes.
        statement.bindLong(14, entity.totalAllowedPoints.toLong())
        val _tmp_3: Int = if (entity.active) 1 else 0
        statement.bindLong(15, _tmp_3.toLong())
        statement.bindLong(16, entity.updatedAt)
        statement.bindLong(17, entity.syncedAt)
      }
    }
  }

  /**
   * The whole list is inserted inside one write transaction, so it is committed or rolled back as
   * a unit; an empty list runs the transaction with no inserts.
   */
  public override suspend fun insertAll(accesses: List<ResearcherGroupingAccess>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfResearcherGroupingAccess.insert(_connection, accesses)
  }

  public override suspend fun getAllActiveViewAccessesByResearcher(researcherId: String):
      List<ResearcherGroupingAccess> {
    // Returns only rows that are both active and viewable, in every project for this researcher;
    // for example, a row with active = 1 and canView = 0 is left out.
    val _sql: String =
        "SELECT * FROM researcher_grouping_access WHERE researcherId = ? AND active = 1 AND canView = 1"
    // The first flag marks the call as read-only and the second leaves it outside a transaction,
    // which is the reverse of the write methods below.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, researcherId)
        // SELECT * does not fix the column order, so each index is looked up by name; the lookup
        // throws if the table no longer has a column with that name.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfResearcherId: Int = getColumnIndexOrThrow(_stmt, "researcherId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfProjectName: Int = getColumnIndexOrThrow(_stmt, "projectName")
        val _columnIndexOfGroupingId: Int = getColumnIndexOrThrow(_stmt, "groupingId")
        val _columnIndexOfGroupingName: Int = getColumnIndexOrThrow(_stmt, "groupingName")
        val _columnIndexOfGroupingType: Int = getColumnIndexOrThrow(_stmt, "groupingType")
        val _columnIndexOfCanView: Int = getColumnIndexOrThrow(_stmt, "canView")
        val _columnIndexOfCanTabulate: Int = getColumnIndexOrThrow(_stmt, "canTabulate")
        val _columnIndexOfCanEdit: Int = getColumnIndexOrThrow(_stmt, "canEdit")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAllowedPointIds: Int = getColumnIndexOrThrow(_stmt, "allowedPointIds")
        val _columnIndexOfAllowedPointCodes: Int = getColumnIndexOrThrow(_stmt, "allowedPointCodes")
        val _columnIndexOfTotalAllowedPoints: Int = getColumnIndexOrThrow(_stmt, "totalAllowedPoints")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        // The list is filled one row per step() call, and step() returns false after the last row,
        // so zero matches give an empty list instead of null.
        val _result: MutableList<ResearcherGroupingAccess> = mutableListOf()
        while (_stmt.step()) {
          val _item: ResearcherGroupingAccess
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpResearcherId: String
          _tmpResearcherId = _stmt.getText(_columnIndexOfResearcherId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpProjectName: String?
          if (_stmt.isNull(_columnIndexOfProjectName)) {
            _tmpProjectName = null
          } else {
            _tmpProjectName = _stmt.getText(_columnIndexOfProjectName)
          }
          val _tmpGroupingId: String
          _tmpGroupingId = _stmt.getText(_columnIndexOfGroupingId)
          val _tmpGroupingName: String?
          if (_stmt.isNull(_columnIndexOfGroupingName)) {
            _tmpGroupingName = null
          } else {
            _tmpGroupingName = _stmt.getText(_columnIndexOfGroupingName)
          }
          val _tmpGroupingType: String?
          if (_stmt.isNull(_columnIndexOfGroupingType)) {
            _tmpGroupingType = null
          } else {
            _tmpGroupingType = _stmt.getText(_columnIndexOfGroupingType)
          }
          // Booleans come back as longs and are narrowed to Int before the nonzero test that
          // mirrors the 1 or 0 written by bind.
          val _tmpCanView: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanView).toInt()
          _tmpCanView = _tmp != 0
          val _tmpCanTabulate: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCanTabulate).toInt()
          _tmpCanTabulate = _tmp_1 != 0
          val _tmpCanEdit: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCanEdit).toInt()
          _tmpCanEdit = _tmp_2 != 0
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpAllowedPointIds: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfAllowedPointIds)
          // The stored text is decoded with the same Converters instance that encoded it in bind.
          _tmpAllowedPointIds = __converters.toStringList(_tmp_3)
          val _tmpAllowedPointCodes: List<String>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfAllowedPointCodes)
          _tmpAllowedPointCodes = __converters.toStringList(_tmp_4)
          val _tmpTotalAllowedPoints: Int
          _tmpTotalAllowedPoints = _stmt.getLong(_columnIndexOfTotalAllowedPoints).toInt()
          val _tmpActive: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_5 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          // Constructor arguments are positional and follow the same column order as the insert
          // statement.
          _item = ResearcherGroupingAccess(_tmpId,_tmpResearcherId,_tmpProjectId,_tmpProjectName,_tmpGroupingId,_tmpGroupingName,_tmpGroupingType,_tmpCanView,_tmpCanTabulate,_tmpCanEdit,_tmpRole,_tmpAllowedPointIds,_tmpAllowedPointCodes,_tmpTotalAllowedPoints,_tmpActive,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        // The list is returned from the block before the finally clause closes the statement.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a decode
        // throws partway through the rows.
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveViewAccesses(researcherId: String, projectId: String):
      List<ResearcherGroupingAccess> {
    // Same filter as getAllActiveViewAccessesByResearcher, further narrowed to one project;
    // researcher r1 and project p1 match only rows holding both ids with active and canView equal
    // to 1.
    val _sql: String =
        "SELECT * FROM researcher_grouping_access WHERE researcherId = ? AND projectId = ? AND active = 1 AND canView = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The parameters are bound in the order the placeholders appear: researcherId is 1 and
        // projectId is 2.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, researcherId)
        _argIndex = 2
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfResearcherId: Int = getColumnIndexOrThrow(_stmt, "researcherId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfProjectName: Int = getColumnIndexOrThrow(_stmt, "projectName")
        val _columnIndexOfGroupingId: Int = getColumnIndexOrThrow(_stmt, "groupingId")
        val _columnIndexOfGroupingName: Int = getColumnIndexOrThrow(_stmt, "groupingName")
        val _columnIndexOfGroupingType: Int = getColumnIndexOrThrow(_stmt, "groupingType")
        val _columnIndexOfCanView: Int = getColumnIndexOrThrow(_stmt, "canView")
        val _columnIndexOfCanTabulate: Int = getColumnIndexOrThrow(_stmt, "canTabulate")
        val _columnIndexOfCanEdit: Int = getColumnIndexOrThrow(_stmt, "canEdit")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAllowedPointIds: Int = getColumnIndexOrThrow(_stmt, "allowedPointIds")
        val _columnIndexOfAllowedPointCodes: Int = getColumnIndexOrThrow(_stmt, "allowedPointCodes")
        val _columnIndexOfTotalAllowedPoints: Int = getColumnIndexOrThrow(_stmt, "totalAllowedPoints")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<ResearcherGroupingAccess> = mutableListOf()
        while (_stmt.step()) {
          val _item: ResearcherGroupingAccess
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpResearcherId: String
          _tmpResearcherId = _stmt.getText(_columnIndexOfResearcherId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpProjectName: String?
          if (_stmt.isNull(_columnIndexOfProjectName)) {
            _tmpProjectName = null
          } else {
            _tmpProjectName = _stmt.getText(_columnIndexOfProjectName)
          }
          val _tmpGroupingId: String
          _tmpGroupingId = _stmt.getText(_columnIndexOfGroupingId)
          val _tmpGroupingName: String?
          if (_stmt.isNull(_columnIndexOfGroupingName)) {
            _tmpGroupingName = null
          } else {
            _tmpGroupingName = _stmt.getText(_columnIndexOfGroupingName)
          }
          val _tmpGroupingType: String?
          if (_stmt.isNull(_columnIndexOfGroupingType)) {
            _tmpGroupingType = null
          } else {
            _tmpGroupingType = _stmt.getText(_columnIndexOfGroupingType)
          }
          val _tmpCanView: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanView).toInt()
          _tmpCanView = _tmp != 0
          val _tmpCanTabulate: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCanTabulate).toInt()
          _tmpCanTabulate = _tmp_1 != 0
          val _tmpCanEdit: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCanEdit).toInt()
          _tmpCanEdit = _tmp_2 != 0
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpAllowedPointIds: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfAllowedPointIds)
          _tmpAllowedPointIds = __converters.toStringList(_tmp_3)
          val _tmpAllowedPointCodes: List<String>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfAllowedPointCodes)
          _tmpAllowedPointCodes = __converters.toStringList(_tmp_4)
          val _tmpTotalAllowedPoints: Int
          _tmpTotalAllowedPoints = _stmt.getLong(_columnIndexOfTotalAllowedPoints).toInt()
          val _tmpActive: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_5 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          _item = ResearcherGroupingAccess(_tmpId,_tmpResearcherId,_tmpProjectId,_tmpProjectName,_tmpGroupingId,_tmpGroupingName,_tmpGroupingType,_tmpCanView,_tmpCanTabulate,_tmpCanEdit,_tmpRole,_tmpAllowedPointIds,_tmpAllowedPointCodes,_tmpTotalAllowedPoints,_tmpActive,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row for one researcher, whatever its project or flags, inside a write
   * transaction.
   */
  public override suspend fun deleteByResearcher(researcherId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM researcher_grouping_access WHERE researcherId = ?"
    // use closes the statement after the single step, including when step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, researcherId)
      // A DELETE produces no rows, so one step() call runs it completely.
      _stmt.step()
    }
  }

  /**
   * Keeps only rows whose researcherId is in the given list and deletes all the others. With an
   * empty list the clause becomes NOT IN (), which SQLite accepts and treats as true for every
   * row, so the whole table is cleared.
   */
  public override suspend fun deleteResearchersNotIn(researcherIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM researcher_grouping_access WHERE researcherId NOT IN (")
    val _inputSize: Int = researcherIds.size
    // Adds one comma-separated placeholder per list element; for three ids the SQL ends with NOT
    // IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL is built outside the transaction because its text depends only on the list size, not
    // on the database.
    val _sql: String = _stringBuilder.toString()
    // The list size must stay within SQLite's limit on bound parameters, or preparing the
    // statement fails.
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Ids are bound in list order starting at 1, so the nth id fills the nth placeholder
        // appended above.
        for (_item: String in researcherIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Clears the whole table in a write transaction without looking at researcher, project or flags.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM researcher_grouping_access"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list because Converters is created directly in this class rather than
     * supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
