/*
 * Implements ProjectDao on a RoomDatabase with explicit SQL. An insert adapter binds each Project
 * field to a positional parameter, and reads step a prepared statement through __readProject to
 * rebuild Project objects. Every call goes through performSuspending, which suspends the caller
 * and supplies a connection. Writes ask for a writable connection inside a transaction, and reads
 * ask for a read-only one without a transaction. Each statement is closed in a finally block or a
 * use call, so a failing step or mapping still releases it.
 */
package com.example.configuradorcameras.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.configuradorcameras.models.Project

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ProjectDao_Impl(
  private val __db: RoomDatabase,
) : ProjectDao {
  /**
   * Shared by insert and insertAll, so both get the same INSERT OR REPLACE conflict handling.
   */
  private val __insertAdapterOfProject: EntityInsertAdapter<Project> =
      object : EntityInsertAdapter<Project>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `projects` (`id`,`name`,`description`,`client`,`startDate`,`endDate`,`status`,`pointsCount`,`createdAt`,`updatedAt`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        // Parameter indices are 1-based and follow the column list in createQuery, so reordering
        // either side without the other would store values in the wrong columns.
        protected override fun bind(statement: SQLiteStatement, entity: Project) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.name)
          // Nullable text fields bind SQL NULL explicitly, and __readProject turns NULL back into
          // null, so an absent description survives a round trip.
          val _tmpDescription: String? = entity.description
          if (_tmpDescription == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpDescription)
          }
          val _tmpClient: String? = entity.client
          if (_tmpClient == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpClient)
          }
          val _tmpStartDate: String? = entity.startDate
          if (_tmpStartDate == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpStartDate)
          }
          val _tmpEndDate: String? = entity.endDate
          if (_tmpEndDate == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpEndDate)
          }
          statement.bindText(7, entity.status)
          // pointsCount is widened to Long for storage and narrowed again with toInt when read
          // back.
          statement.bindLong(8, entity.pointsCount.toLong())
          statement.bindLong(9, entity.createdAt)
          statement.bindLong(10, entity.updatedAt)
          statement.bindLong(11, entity.syncedAt)
        }
      }

  /**
   * The flags mean read-write and inside a transaction, so a failing insert leaves the table
   * unchanged.
   */
  public override suspend fun insert(project: Project): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfProject.insert(_connection, project)
  }

  /**
   * The whole list is inserted in one transaction, so if any row fails, none of them are kept.
   */
  public override suspend fun insertAll(projects: List<Project>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfProject.insert(_connection, projects)
  }

  public override suspend fun getAllActive(): List<Project> {
    val _sql: String = "SELECT * FROM projects ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Project> = mutableListOf()
        // step returns true while a row is available, so an empty table gives an empty list rather
        // than null.
        while (_stmt.step()) {
          _result.add(__readProject(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): Project? {
    val _sql: String = "SELECT * FROM projects WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter rather than joined into the SQL text, so quotes in it
        // cannot change the query.
        _stmt.bindText(_argIndex, id)
        val _result: Project?
        if (_stmt.step()) {
          _result = __readProject(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM projects"
    // step runs the delete once, and use closes the statement even if it throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Maps the current row by column name; both queries select every column of `projects`.
   */
  private fun __readProject(_stmt: SQLiteStatement): Project {
    // Indices are looked up by name for every row, so the mapping does not depend on the table's
    // column order. A missing column throws instead of reading the wrong value.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
    val _columnIndexOfClient: Int = getColumnIndexOrThrow(_stmt, "client")
    val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
    val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
    return Project(
        id = _stmt.getText(_columnIndexOfId),
        name = _stmt.getText(_columnIndexOfName),
        description = if (_stmt.isNull(_columnIndexOfDescription)) null else _stmt.getText(_columnIndexOfDescription),
        client = if (_stmt.isNull(_columnIndexOfClient)) null else _stmt.getText(_columnIndexOfClient),
        startDate = if (_stmt.isNull(_columnIndexOfStartDate)) null else _stmt.getText(_columnIndexOfStartDate),
        endDate = if (_stmt.isNull(_columnIndexOfEndDate)) null else _stmt.getText(_columnIndexOfEndDate),
        status = _stmt.getText(_columnIndexOfStatus),
        pointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt(),
        createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
        updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt),
        syncedAt = _stmt.getLong(_columnIndexOfSyncedAt),
    )
  }

  public companion object {
    /**
     * Empty because every Project field maps to a plain SQLite text or integer column, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
