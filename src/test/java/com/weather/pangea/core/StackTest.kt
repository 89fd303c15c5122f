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
        stack.arranged.subscribe { events += "arranged ${stack.order}" }
        stack += Item("a")
        stack += Item("b")
        stack.insert("c", Item("c"), 0)
        assertFalse(stack.add("a", Item("a")))
        stack.move("b", 0)
        stack.remove("c")
        assertEquals(listOf("b", "a"), stack.order)
        assertEquals(listOf("+a@0", "+b@1", "+c@0", "arranged [b, c, a]", "-c@1"), events)
    }
}
