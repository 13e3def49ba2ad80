/*
 * Room queries over morphology_keywords: a newest-first list that updates on change, a one-time
 * unordered read, an insert that replaces on conflict, and deletes by id or by exact keyword text.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MorphologyKeywordDao {
    @Query("SELECT * FROM morphology_keywords ORDER BY id DESC")
    fun getAllKeywordsFlow(): Flow<List<MorphologyKeyword>>

    @Query("SELECT * FROM morphology_keywords")
    suspend fun getAllKeywords(): List<MorphologyKeyword>

    /**
     * An id that already exists overwrites that row, while the default id 0 gets a newly generated
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertKeyword(keyword: MorphologyKeyword)

    @Query("DELETE FROM morphology_keywords WHERE id = :id")
    suspend fun deleteKeywordById(id: Int)

    /**
     * Removes every row whose text matches exactly, so duplicate keywords are deleted together.
     */
    @Query("DELETE FROM morphology_keywords WHERE keyword = :keyword")
    suspend fun deleteByKeyword(keyword: String)
}
