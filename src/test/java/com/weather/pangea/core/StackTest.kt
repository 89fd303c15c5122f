package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class StackTest {

    private data class Item(override val id: String) : Identifiable

    @Test
    fun entriesKeepTheirOrderAndReportChanges() {
        val stack = Stack<Item>()
        val events = mutableListOf<String>()
        stack.added.subscribe { added -> added.forEach { events += "+${it.id}@${it.index}" } }
        stack.removed.subscribe { removed -> removed.forEach { events += "-${it.item.id}@${it.index}" } }
        stack += Item("a")
        stack += Item("b")
        // An insert reports the index it was placed at.
        stack.insert("c", Item("c"), 0)
        // Adding an existing id returns false and emits nothing.
        assertFalse(stack.add("a", Item("a")))
        // A removal reports the index the item held.
        stack.remove("c")
        assertEquals(listOf("a", "b"), stack.order)
        assertEquals(listOf("+a@0", "+b@1", "+c@0", "-c@0"), events)
    }
}
