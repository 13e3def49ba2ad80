/*
 * Implements AppDatabase for Room with a single table, morphology_keywords, and hands out one
 * lazily built DAO. When Room opens the file it uses the delegate from createOpenDelegate.
 * createAllTables builds the table and records the identity hash in room_master_table, onOpen
 * starts change tracking, and onValidateSchema compares the live table with the expected columns
 * before use. No type converters, auto-migrations, foreign keys or indices are declared, so those
 * hooks return empty collections.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to morphologyKeywordDao and reused after that, so every caller of this
   * database shares one DAO object.
   */
  private val _morphologyKeywordDao: Lazy<MorphologyKeywordDao> = lazy {
    MorphologyKeywordDao_Impl(this)
  }


  override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database version, and the first string is the same value that
    // createAllTables writes into room_master_table.
    val _openDelegate = object : RoomOpenDelegate(1,
        "0ee1f8f60b7dc6993b649613543bab15", "e2a1098ee20dd45e58c3c1737d7ce5c7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // With AUTOINCREMENT, ids of deleted rows are not handed out again, so new keywords always
        // get a higher id than any earlier row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `morphology_keywords` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `keyword` TEXT NOT NULL, `filterType` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A fixed row id keeps a single row, and INSERT OR REPLACE overwrites any earlier hash
        // instead of failing.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0ee1f8f60b7dc6993b649613543bab15')")
      }

      // Only the keyword table is dropped, and the hash row is rewritten when createAllTables
      // runs.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `morphology_keywords`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // The tracker must be started so that writes to morphology_keywords can refresh the Flow
        // returned by getAllKeywordsFlow.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // The third argument marks each column NOT NULL, and the fourth gives its primary-key
        // position: id is 1, and keyword and filterType are 0.
        val _columnsMorphologyKeywords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMorphologyKeywords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMorphologyKeywords.put("keyword", TableInfo.Column("keyword", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMorphologyKeywords.put("filterType", TableInfo.Column("filterType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMorphologyKeywords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMorphologyKeywords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMorphologyKeywords: TableInfo = TableInfo("morphology_keywords",
            _columnsMorphologyKeywords, _foreignKeysMorphologyKeywords, _indicesMorphologyKeywords)
        val _existingMorphologyKeywords: TableInfo =
            read(connection, "morphology_keywords")
        // Any difference, such as an extra column, a changed type or nullability, fails
        // validation, and the message shows the expected and found table info.
        if (!_infoMorphologyKeywords.equals(_existingMorphologyKeywords)) {
          return RoomOpenDelegate.ValidationResult(false,
              "morphology_keywords(com.example.data.MorphologyKeyword).\n Expected:\n" +
              _infoMorphologyKeywords + "\n Found:\n" + _existingMorphologyKeywords)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only morphology_keywords is observed, and there are no shadow or view tables to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "morphology_keywords")
  }

  public override fun clearAllTables() {
    // The false argument says the schema has no foreign keys, and only morphology_keywords is
    // emptied.
    super.performClear(false, "morphology_keywords")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The map is keyed by the DAO interface, so Room can look up the converters that the DAO
    // implementation reports it needs.
    _typeConvertersMap.put(MorphologyKeywordDao::class, MorphologyKeywordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created DAO on every call.
   */
  public override fun morphologyKeywordDao(): MorphologyKeywordDao = _morphologyKeywordDao.value
}
