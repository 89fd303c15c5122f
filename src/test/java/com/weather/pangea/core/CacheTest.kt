package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CacheTest {

    @Test
    fun leastRecentlyUsedEntriesAreEvictedWithEvents() {
        val cache = Cache<String, Int>(2)
        val events = mutableListOf<String>()
        cache.added.subscribe { added -> added.forEach { events += "+${it.key}=${it.value}/${it.previous}" } }
        cache.removed.subscribe { removed -> removed.forEach { events += "-${it.key}=${it.value}" } }
        cache.add("a", 1)
        cache.add("b", 2)
        // Reading "a" marks it as recently used, so adding "c" evicts "b" instead.
        assertEquals(1, cache["a"])
        cache.add("c", 3)
        // Re-adding an existing key reports its previous value and evicts nothing.
        cache.add("a", 4)
        // Lowering the limit evicts least recently used entries until the cache fits.
        cache.limit = 1
        assertEquals(setOf("a"), cache.keys)
        assertEquals(listOf("+a=1/null", "+b=2/null", "-b=2", "+c=3/null", "+a=4/1", "-c=3"), events)
    }

    @Test
    fun limitsAreEnforced() {
        assertThrows(IllegalArgumentException::class.java) { Cache<String, Int>(0) }
        val cache = Cache<String, Int>(2)
        // A batch larger than the limit is rejected whole, leaving the cache empty.
        assertThrows(IllegalArgumentException::class.java) { cache.add(mapOf("a" to 1, "b" to 2, "c" to 3)) }
        assertEquals(0, cache.size)
        cache.dispose()
        assertThrows(IllegalStateException::class.java) { cache.add("a", 1) }
    }
}
