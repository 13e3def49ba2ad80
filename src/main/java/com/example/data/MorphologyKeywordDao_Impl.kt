package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MorphologyKeywordDao_Impl(
  __db: RoomDatabase,
) : MorphologyKeywordDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMorphologyKeyword: EntityInsertAdapter<MorphologyKeyword>
  init {
    this.__db = __db
    this.__insertAdapterOfMorphologyKeyword = object : EntityInsertAdapter<MorphologyKeyword>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `morphology_keywords` (`id`,`keyword`,`filterType`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MorphologyKeyword) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.keyword)
        statement.bindText(3, entity.filterType)
      }
    }
  }

  public override suspend fun insertKeyword(keyword: MorphologyKeyword): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMorphologyKeyword.insert(_connection, keyword)
  }

  public override fun getAllKeywordsFlow(): Flow<List<MorphologyKeyword>> {
    val _sql: String = "SELECT * FROM morphology_keywords ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("morphology_keywords")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKeyword: Int = getColumnIndexOrThrow(_stmt, "keyword")
        val _columnIndexOfFilterType: Int = getColumnIndexOrThrow(_stmt, "filterType")
        val _result: MutableList<MorphologyKeyword> = mutableListOf()
        while (_stmt.step()) {
          val _item: MorphologyKeyword
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpKeyword: String
          _tmpKeyword = _stmt.getText(_columnIndexOfKeyword)
          val _tmpFilterType: String
          _tmpFilterType = _stmt.getText(_columnIndexOfFilterType)
          _item = MorphologyKeyword(_tmpId,_tmpKeyword,_tmpFilterType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllKeywords(): List<MorphologyKeyword> {
    val _sql: String = "SELECT * FROM morphology_keywords"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKeyword: Int = getColumnIndexOrThrow(_stmt, "keyword")
        val _columnIndexOfFilterType: Int = getColumnIndexOrThrow(_stmt, "filterType")
        val _result: MutableList<MorphologyKeyword> = mutableListOf()
        while (_stmt.step()) {
          val _item: MorphologyKeyword
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpKeyword: String
          _tmpKeyword = _stmt.getText(_columnIndexOfKeyword)
          val _tmpFilterType: String
          _tmpFilterType = _stmt.getText(_columnIndexOfFilterType)
          _item = MorphologyKeyword(_tmpId,_tmpKeyword,_tmpFilterType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteKeywordById(id: Int): Unit {
    val _sql: String = "DELETE FROM morphology_keywords WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByKeyword(keyword: String): Unit {
    val _sql: String = "DELETE FROM morphology_keywords WHERE keyword = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, keyword)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
