package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PropertyDelegatesTest {

    private class Holder {
        val countSource = createEventSource<Int>()
        /**
         * The check runs before the value is stored, so -1 is neither kept nor triggered. Each
         * valid assignment triggers, even when the value repeats.
         */
        var count by event(countSource, 0) { require(it >= 0) }
        val nameSource = createEventSource<Maybe<String>>()
        /**
         * Values travel as Maybe so that null can be triggered; nullableSubscribe turns them back
         * into null.
         */
        var name by optionalEvent(nameSource, "x")
        val sizeSource = createEventSource<Int>()
        var size by sizeSource.event(1)
        var checked by PropertyDelegates.precondition(1) { require(it > 0) }
        val changes = mutableListOf<Int>()
        /**
         * The callback runs only when the value differs, so assigning the initial 0 or repeating 3
         * is ignored.
         */
        var watched by PropertyDelegates.onChanged(0) { changes += it }
    }

    @Test
    fun eventPropertiesTriggerTheirSourceOnEachValidAssignment() {
        val holder = Holder()
        val seen = mutableListOf<Any?>()
        holder.countSource.subscribe { seen += it }
        holder.nameSource.nullableSubscribe { seen += it }
        holder.sizeSource.subscribe { seen += it }
        holder.count = 2
        holder.count = 2
        assertThrows(IllegalArgumentException::class.java) { holder.count = -1 }
        holder.name = null
        holder.name = "y"
        holder.size = 5
        assertEquals(listOf(2, 2, null, "y", 5), seen)
        assertEquals(2, holder.count)
        assertEquals("y", holder.name)
    }

    @Test
    fun plainDelegatesCheckBeforeAndReactToChangesOnly() {
        val holder = Holder()
        assertThrows(IllegalArgumentException::class.java) { holder.checked = 0 }
        assertEquals(1, holder.checked)
        holder.watched = 0
        holder.watched = 3
        holder.watched = 3
        assertEquals(listOf(3), holder.changes)
    }
}
