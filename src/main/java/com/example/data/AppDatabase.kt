/*
 * Keeps one process-wide Room database for the morphology keyword table and seeds it with default
 * keywords. getDatabase builds the database from the application context and stores it in the
 * volatile INSTANCE. It then starts a background coroutine on the IO dispatcher that inserts seven
 * BOT, HATE and ANGRY keywords when no rows exist. The database is returned without waiting for
 * that coroutine.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Database(entities = [MorphologyKeyword::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun morphologyKeywordDao(): MorphologyKeywordDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Returns the stored instance when one exists; otherwise it builds the database while
         * holding a lock on the companion object.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // Because of the destructive fallback, a version change with no migration drops
                // and recreates the table, so stored keywords are lost.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "icesafe_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                // The instance is stored before seeding starts, so calls made while seeding runs
                // get this same database.
                INSTANCE = instance

                // Pre-populate default keywords if the table is empty
                CoroutineScope(Dispatchers.IO).launch {
                    val dao = instance.morphologyKeywordDao()
                    val all = dao.getAllKeywords()
                    // The check runs only when a new instance is built, so a table emptied by the
                    // user is seeded again the next time the database is built.
                    if (all.isEmpty()) {
                        dao.insertKeyword(MorphologyKeyword(keyword = "Пример_Ник77", filterType = "BOT"))
                        dao.insertKeyword(MorphologyKeyword(keyword = "Вести_Брзи_Бот", filterType = "BOT"))
                        dao.insertKeyword(MorphologyKeyword(keyword = "propaganda", filterType = "BOT"))
                        dao.insertKeyword(MorphologyKeyword(keyword = "shill", filterType = "BOT"))
                        dao.insertKeyword(MorphologyKeyword(keyword = "hate", filterType = "HATE"))
                        dao.insertKeyword(MorphologyKeyword(keyword = "toxic", filterType = "HATE"))
                        dao.insertKeyword(MorphologyKeyword(keyword = "angry", filterType = "ANGRY"))
                    }
                }
                instance
            }
        }
    }
}
