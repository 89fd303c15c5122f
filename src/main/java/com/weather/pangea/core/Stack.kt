package com.weather.pangea.core

/**
 * An ordered collection of [StackEntry] items indexed by a unique id,
 * where the position in [order] defines the items arrangement
 */
class Stack<T : Any> : Disposable {

    override var isDisposed = false
        private set

    private val _order: MutableList<String> = mutableListOf()
    private val _items: MutableMap<String, T> = mutableMapOf()

    private val addedSource: TriggerableEventSource<List<StackEntry<T>>> = createEventSource()
    private val arrangedSource: TriggerableEventSource<StackArrangedEvent> = createEventSource()
    private val removedSource: TriggerableEventSource<List<StackEntry<T>>> = createEventSource()

    val order: List<String> get() = _order
    val items: Map<String, T> get() = _items
    val size get() = order.size

    /** Emitted on adding an entry */
    val added: EventSource<List<StackEntry<T>>> get() = addedSource

    /** Emitted when the entry order is changed */
    val arranged: EventSource<StackArrangedEvent> get() = arrangedSource

    /** Emitted on removing an entry */
    val removed: EventSource<List<StackEntry<T>>> get() = removedSource

    fun add(id: String, item: T): Boolean {
        return insert(id, item, _order.size)
    }

    fun find(id: String) = _items[id]

    operator fun get(id: String) = find(id)

    /**
     * An id stored with a null item would count as absent, but items are non-null Any so presence
     * in the map is the only test.
     */
    operator fun contains(id: String): Boolean = _items[id] != null

    fun indexOf(id: String) = _order.indexOf(id)

    /**
     * Returns false without changing anything when the id is already present; index may equal size
     * to append.
     */
    fun insert(id: String, item: T, index: Int): Boolean {
        if (isDisposed) throw IllegalStateException("Stack has been disposed.")
        // Checked before the range so a duplicate id never throws, even with a bad index.
        if (id in this) return false
        if (index !in 0..size) {
            val previousIndex = _order.indexOf(id)
            throw IndexOutOfBoundsException(
                "New index $index of item with id $id and index $previousIndex is out of range: [0; $size]"
            )
        }

        // The map and order list are updated before the event fires so listeners see the new
        // entry.
        _items[id] = item
        _order.add(index, id)

        addedSource.trigger(listOf(StackEntry(id, item, index)))

        return true
    }

    fun remove(id: String): Boolean {
        if (id !in this) {
            return false
        }

        // Index and item are captured before removal because the event reports where the entry
        // was.
        val item = _items.getValue(id)
        val index = _order.indexOf(id)

        _order.remove(id)
        _items.remove(id)

        removedSource.trigger(listOf(StackEntry(id, item, index)))

        return true
    }

    fun clear() {
        // Every cleared entry is reported with index 0, not its former position; an empty stack
        // still emits an empty list.
        val deleted = _order.map { id -> StackEntry(id, _items.getValue(id), 0) }

        _order.clear()
        _items.clear()

        removedSource.trigger(deleted)
    }

    override fun dispose() {
        // Set first so any insert attempted from a removed listener during the clear throws.
        isDisposed = true
        clear()

        addedSource.complete()
        arrangedSource.complete()
        removedSource.complete()
    }
}

/** An entry of a [Stack] and the index it has, or had. */
data class StackEntry<T>(val id: String, val item: T, val index: Int)

/** Adds [item] on top of the stack under its own id. */
operator fun <T : Identifiable> Stack<T>.plusAssign(item: T) {
    add(item.id, item)
}
