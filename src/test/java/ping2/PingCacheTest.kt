package ping2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PingCache's rules: at most MAX_ENTRIES records, oldest evicted first, links only to kept records. */
@RunWith(RobolectricTestRunner::class)
class PingCacheTest {
    private fun key(n: Int) = "%064x".format(n)

    @Test
    fun putEvictsTheOldestRecordsAndTheirLinks() {
        val cache = PingCache(0)
        for (i in 0..PingCache.MAX_ENTRIES) {
            cache.put(key(i), key(100_000 + i), PingRecord(10, "tcp", 1_000L + i, null))
        }
        assertEquals(PingCache.MAX_ENTRIES, cache.records.size)
        assertTrue(key(0) !in cache.records)
        assertTrue(key(100_000) !in cache.last)
        assertTrue(cache.last.values.all { it in cache.records })
    }

    @Test
    fun loadKeepsValidEntriesAndRejectsABrokenBlob() {
        val cache = PingCache(0)
        val blob = """{"records":{"${key(1)}":{"rawMs":42,"method":"tcp","measuredAtMs":5},"bad":{"rawMs":1,"method":"tcp","measuredAtMs":5},"${key(2)}":{"rawMs":1,"method":"nope","measuredAtMs":5}},"last":{"${key(9)}":"${key(1)}","${key(8)}":"${key(2)}"}}"""
        cache.load(blob)
        assertEquals(mapOf(key(1) to PingRecord(42, "tcp", 5, null)), cache.records.toMap())
        assertEquals(mapOf(key(9) to key(1)), cache.last.toMap())
        cache.load("$blob trailing")
        assertTrue(cache.records.isEmpty() && cache.last.isEmpty())
    }
}
