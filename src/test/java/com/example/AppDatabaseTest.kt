/*
 * Runs the Room database under Robolectric and follows its keyword flow through seeding, inserts
 * and deletes. Each test starts from a newly built database because the shared instance is cleared
 * first. The test checks the seeded order, newest first, and the filter types. It then checks that
 * an insert reusing an existing id replaces that row. Last, it checks that deleting by id or by
 * keyword shows up in the next emission.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.MorphologyKeyword
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun freshDatabase() {
        // The process-wide instance may belong to an earlier test's application.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun flowListsSeededKeywordsNewestFirstAndFollowsInsertsAndDeletes() = runBlocking {
        val dao = AppDatabase.getDatabase(context).morphologyKeywordDao()
        // Seeding can land after the database opens, so this waits for the first emission that
        // holds all 7 rows. The timeout makes the test fail rather than hang if seeding never
        // completes.
        val seeded = withTimeout(10_000) { dao.getAllKeywordsFlow().first { it.size == 7 } }
        val seededOrder = listOf("angry", "toxic", "hate", "shill", "propaganda", "Вести_Брзи_Бот", "Пример_Ник77")
        assertEquals(seededOrder, seeded.map { it.keyword })
        assertEquals(listOf("BOT", "BOT", "BOT", "BOT", "HATE", "HATE", "ANGRY"), dao.getAllKeywords().map { it.filterType })

        dao.insertKeyword(MorphologyKeyword(keyword = "fake", filterType = "BOT"))
        val inserted = dao.getAllKeywordsFlow().first()
        assertEquals(listOf("fake", "angry", "toxic"), inserted.take(3).map { it.keyword })
        // The copy keeps the row's id, so this insert replaces the row instead of adding one: the
        // count stays at 8 and the newest row's type changes to HATE.
        dao.insertKeyword(inserted[0].copy(filterType = "HATE"))
        assertEquals(8, dao.getAllKeywords().size)
        assertEquals("HATE", dao.getAllKeywordsFlow().first()[0].filterType)

        dao.deleteKeywordById(inserted[0].id)
        // A second "shill" row is added before deleteByKeyword, so the final list shows that every
        // row with that keyword is removed, not just one.
        dao.insertKeyword(MorphologyKeyword(keyword = "shill", filterType = "BOT"))
        dao.deleteByKeyword("shill")
        assertEquals(seededOrder - "shill", dao.getAllKeywordsFlow().first().map { it.keyword })
    }
}
