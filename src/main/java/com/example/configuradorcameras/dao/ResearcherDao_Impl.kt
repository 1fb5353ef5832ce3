/*
 * Implements ResearcherDao on a RoomDatabase. An insert adapter binds each Researcher field to a
 * positional parameter, and reads map rows through __readResearcher. Each call runs inside
 * performSuspending and closes its statement afterwards. Writes run in a transaction and reads use
 * a read-only connection. deleteNotIn is the one query whose SQL text is built at call time,
 * because its placeholder count depends on the list size.
 */
package com.example.configuradorcameras.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.configuradorcameras.models.Researcher

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ResearcherDao_Impl(
  private val __db: RoomDatabase,
) : ResearcherDao {
  /**
   * Used only by insertAll; REPLACE overwrites a researcher with the same key instead of failing.
   */
  private val __insertAdapterOfResearcher: EntityInsertAdapter<Researcher> =
      object : EntityInsertAdapter<Researcher>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `researchers` (`id`,`name`,`email`,`phone`,`active`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: Researcher) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.name)
          val _tmpEmail: String? = entity.email
          if (_tmpEmail == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpEmail)
          }
          // A null phone is stored as SQL NULL and read back as null, the same as email.
          val _tmpPhone: String? = entity.phone
          if (_tmpPhone == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpPhone)
          }
          // Booleans are stored as 1 or 0, which is what the `active = 1` queries compare with.
          val _tmp: Int = if (entity.active) 1 else 0
          statement.bindLong(5, _tmp.toLong())
          statement.bindLong(6, entity.createdAt)
          statement.bindLong(7, entity.updatedAt)
        }
      }

  /**
   * All researchers in the list are written in one transaction, so a failure partway through keeps
   * none of them.
   */
  public override suspend fun insertAll(researchers: List<Researcher>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfResearcher.insert(_connection, researchers)
  }

  public override suspend fun getAllActive(): List<Researcher> {
    val _sql: String = "SELECT * FROM researchers WHERE active = 1 ORDER BY name ASC"
    // Rows whose active column holds 0 are skipped here, though getById still returns them.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Researcher> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readResearcher(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): Researcher? {
    val _sql: String = "SELECT * FROM researchers WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound as a parameter, so the id text is never parsed as SQL.
        _stmt.bindText(_argIndex, id)
        val _result: Researcher?
        if (_stmt.step()) {
          _result = __readResearcher(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only the researchers whose id is in the list, one placeholder per id.
   */
  public override suspend fun deleteNotIn(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM researchers WHERE id NOT IN (")
    val _inputSize: Int = ids.size
    // For three ids this builds "DELETE FROM researchers WHERE id NOT IN (?,?,?)". With an empty
    // list the parentheses stay empty, SQLite treats NOT IN () as true, and every researcher is
    // deleted.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Ids are bound in list order starting at index 1, matching the placeholders appended
        // above one to one.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Clears the table inside a write transaction, and use closes the statement after its single
   * step.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM researchers"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  private fun __readResearcher(_stmt: SQLiteStatement): Researcher {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
    val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    // active becomes a Boolean by comparing the stored integer with 0, so any nonzero value reads
    // as true.
    return Researcher(
        id = _stmt.getText(_columnIndexOfId),
        name = _stmt.getText(_columnIndexOfName),
        email = if (_stmt.isNull(_columnIndexOfEmail)) null else _stmt.getText(_columnIndexOfEmail),
        phone = if (_stmt.isNull(_columnIndexOfPhone)) null else _stmt.getText(_columnIndexOfPhone),
        active = _stmt.getLong(_columnIndexOfActive).toInt() != 0,
        createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
        updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt),
    )
  }

  public companion object {
    /**
     * Empty because each Researcher field, including the Boolean, maps straight to a SQLite text
     * or integer column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
