/*
 * Room entity for one morphology_keywords row: a keyword with its filter category.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "morphology_keywords")
data class MorphologyKeyword(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val keyword: String,
    val filterType: String // "BOT", "HATE", or "ANGRY"
)
