/*
 * Implements NotificationDao on a RoomDatabase by preparing SQL statements directly on a
 * connection. Each suspend method hands a block to performSuspending. The two queries run
 * read-only, while insert and both deletes run in a write transaction. Writes go through one
 * insert adapter that binds a Notification's thirteen fields to numbered placeholders, and getAll
 * does the reverse, reading the same thirteen columns back into Notification objects. Each
 * prepared statement in the query and delete methods is closed in a finally block after use.
 */
package com.example.configuradorcameras

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class NotificationDao_Impl(
  private val __db: RoomDatabase,
) : NotificationDao {
  /**
   * Holds the INSERT OR REPLACE statement and its binding, and insert reuses this one adapter on
   * every call.
   */
  private val __insertAdapterOfNotification: EntityInsertAdapter<Notification> =
      object : EntityInsertAdapter<Notification>() {
        // nullif(?, 0) sends NULL for the id when the entity's id is 0, so a Notification with id
        // 0 never overwrites a stored row keyed 0. A nonzero id that matches an existing row makes
        // OR REPLACE swap that row for this one.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `notifications` (`id`,`token`,`user`,`title`,`message`,`priority`,`imageFileName`,`timestamp`,`cameraIp`,`rawSettingsJson`,`latitude`,`longitude`,`azimuth`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

        // Placeholder numbers follow the column list in createQuery, so adding or reordering a
        // column means changing both. The first eight fields are bound without a null check, while
        // the last five are nullable and are bound as NULL when absent.
        protected override fun bind(statement: SQLiteStatement, entity: Notification) {
          statement.bindLong(1, entity.id.toLong())
          statement.bindText(2, entity.token)
          statement.bindText(3, entity.user)
          statement.bindText(4, entity.title)
          statement.bindText(5, entity.message)
          statement.bindLong(6, entity.priority.toLong())
          statement.bindText(7, entity.imageFileName)
          statement.bindText(8, entity.timestamp)
          val _tmpCameraIp: String? = entity.cameraIp
          if (_tmpCameraIp == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpCameraIp)
          }
          val _tmpRawSettingsJson: String? = entity.rawSettingsJson
          if (_tmpRawSettingsJson == null) {
            statement.bindNull(10)
          } else {
            statement.bindText(10, _tmpRawSettingsJson)
          }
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
            // Azimuth is a Float but is stored through bindDouble, so 12.5f becomes 12.5 and
            // getAll narrows it back. A Float widened to Double and back is unchanged.
            statement.bindDouble(13, _tmpAzimuth.toDouble())
          }
        }
      }

  /**
   * The flags false, true give a writable connection inside a transaction, so the insert is
   * applied as one unit.
   */
  public override suspend fun insert(notification: Notification): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfNotification.insert(_connection, notification)
  }

  /**
   * Maps every row of the table to a Notification in the order SQLite returns them, and an empty
   * table gives an empty list.
   */
  public override suspend fun getAll(): List<Notification> {
    val _sql: String = "SELECT * FROM notifications"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once before the loop, so the table's column order
        // does not matter. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfImageFileName: Int = getColumnIndexOrThrow(_stmt, "imageFileName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
        val _columnIndexOfRawSettingsJson: Int = getColumnIndexOrThrow(_stmt, "rawSettingsJson")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
        val _result: MutableList<Notification> = mutableListOf()
        while (_stmt.step()) {
          val _item: Notification
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpUser: String
          _tmpUser = _stmt.getText(_columnIndexOfUser)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpImageFileName: String
          _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          // Nullable columns are checked with isNull first, so a NULL cell becomes a Kotlin null
          // rather than being read as text or a number.
          val _tmpCameraIp: String?
          if (_stmt.isNull(_columnIndexOfCameraIp)) {
            _tmpCameraIp = null
          } else {
            _tmpCameraIp = _stmt.getText(_columnIndexOfCameraIp)
          }
          val _tmpRawSettingsJson: String?
          if (_stmt.isNull(_columnIndexOfRawSettingsJson)) {
            _tmpRawSettingsJson = null
          } else {
            _tmpRawSettingsJson = _stmt.getText(_columnIndexOfRawSettingsJson)
          }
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
          _item =
              Notification(
                  id = _tmpId,
                  token = _tmpToken,
                  user = _tmpUser,
                  title = _tmpTitle,
                  message = _tmpMessage,
                  priority = _tmpPriority,
                  imageFileName = _tmpImageFileName,
                  timestamp = _tmpTimestamp,
                  cameraIp = _tmpCameraIp,
                  rawSettingsJson = _tmpRawSettingsJson,
                  latitude = _tmpLatitude,
                  longitude = _tmpLongitude,
                  azimuth = _tmpAzimuth,
              )
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a row read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) yields one row, so the else branch returning 0 is only a fallback for the case where
   * step finds no row.
   */
  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM notifications"
    return performSuspending(__db, true, false) { _connection ->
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
   * Deletes the row whose id matches, and an id with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteById(id: Int): Unit {
    val _sql: String = "DELETE FROM notifications WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are numbered from 1, so the single id goes to index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every notification with one statement in a write transaction, and the table itself is
   * kept.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM notifications"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps straight to an Int, String, Double or Float, so no type converters are
     * listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
