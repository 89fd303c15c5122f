/*
 * Keeps key-value pairs in recency order and evicts the least recently used entries past the
 * limit, where -1 means unbounded. The backing map keeps insertion order, so add and find move a
 * key to the end by removing and reinserting it, and prune drops keys from the front. Changes are
 * reported in batches through the added and removed event sources, which complete on dispose.
 */
package com.weather.pangea.core

class Cache<K : Any, V : Any>(limit: Int) : Disposable {

    constructor() : this(-1)

    init {
        validateLimit(limit)
    }

    /**
     * A lower limit evicts the least recently used entries at once.
     */
    var limit: Int = limit
        set(limit) {
            validateLimit(limit)
            field = limit
            prune(limit)
        }

    private val storage = mutableMapOf<K, V>()
    private val addedSource = createEventSource<List<CacheAddedEvent<K, V>>>()
    private val removedSource = createEventSource<List<CacheRemovedEvent<K, V>>>()

    val keys: Set<K> get() = storage.keys
    val entries: Set<Map.Entry<K, V>> get() = storage.entries

    val added: EventSource<List<CacheAddedEvent<K, V>>> get() = addedSource
    val removed: EventSource<List<CacheRemovedEvent<K, V>>> get() = removedSource

    private var disposed = false
    override val isDisposed: Boolean get() = disposed

    val size get() = storage.size

    private fun validateLimit(limit: Int) {
        require(limit > 0 || limit == -1) { "limit, $limit, limit must be positive or -1" }
    }

    fun add(id: K, item: V) {
        add(mapOf(id to item))
    }

    fun add(items: Map<K, V>) {
        this.disposed.doIfTrue { throw IllegalStateException("Cache was disposed") }
        // A batch with more keys than the limit is rejected before anything is stored.
        items.keys.toSet().takeIf { it.size <= limit || limit == -1 }
            ?: throw IllegalArgumentException("The map is bigger then the cache limit")

        if (items.isEmpty()) return
        val events = items.map { (key, item) ->
            val replacedItem = storage.remove(key)
            storage[key] = item
            CacheAddedEvent(key, item, replacedItem)
        }
        // Pruning fires its removed event before the added event for this batch.
        prune(limit)
        addedSource.trigger(events)
    }

    fun clear() {
        val events = storage.map { (key, value) -> CacheRemovedEvent(key, value) }
        storage.clear()
        removedSource.trigger(events)
    }

    fun remove(id: K) = remove(listOf(id))

    fun remove(ids: List<K>) = removeAll(ids)

    private fun removeAll(ids: Iterable<K>) {
        ids.mapNotNull { id -> if (contains(id)) CacheRemovedEvent(id, storage.remove(id)!!) else null }
            .takeIf { it.isNotEmpty() }
            ?.let { removedSource.trigger(it) }
    }

    fun contains(id: K): Boolean = storage.containsKey(id)

    /**
     * A hit is reinserted so that it becomes most recently used.
     */
    fun find(id: K): V? = if (storage.containsKey(id)) storage.remove(id)!!.also { storage[id] = it } else null

    operator fun get(id: K) = find(id)

    fun prune(limit: Int) {
        if (limit == -1 || limit >= storage.size) return

        // E.g. five entries with limit 3 removes the first two inserted or used.
        val oldest = storage.keys.take(storage.size - limit)
        remove(oldest)
    }

    override fun dispose() {
        disposed = true
        clear()
        addedSource.complete()
        removedSource.complete()
    }

    companion object
}

data class CacheAddedEvent<K, V>(val key: K, val value: V, val previous: V?)

data class CacheRemovedEvent<K, V>(val key: K, val value: V)
