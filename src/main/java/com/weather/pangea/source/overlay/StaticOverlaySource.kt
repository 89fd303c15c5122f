package com.weather.pangea.source.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.nextId
import com.weather.pangea.overlay.Overlay

/**
 * The [StaticOverlaySource] is an [OverlaySource] implementation which provides a set of Overlays.
 *
 * If it's required to change the set of [Overlay]s use the `add` or `change` functions.
 *
 * @property overlays The [Overlay]s currently provided, tracked internally in a mutable set.
 */
class StaticOverlaySource(
           id: String,
           overlays: List<Overlay>
) : OverlaySource(id) {

    // region Constructors
    /**
     * Constructor for [StaticOverlaySource] which creates a new instance with a unique id and
     * no [Overlay]s.
     */
    constructor() : this(nextId("static-overlay-source"), emptyList())

    /**
     * Constructor for [StaticOverlaySource] which creates a new instance with no [Overlay]s.
     *
     * @param id The id of the new instance.
     */
    constructor(id: String) : this(id, emptyList())
    // endregion

    // region Members
    private val _overlays = HashSet(overlays)
    /**
     * Both sources are completed in dispose, after which no further added or removed events are
     * delivered.
     */
    private val addedSource = createEventSource<Set<Overlay>>()
    private val removedSource = createEventSource<Set<Overlay>>()

    /**
     * This exposes the live mutable set under a read-only type, so callers see later changes
     * through it.
     */
    override val overlays: Set<Overlay>
        get() = _overlays
    override val added: EventSource<Set<Overlay>>
        get() = addedSource
    override val removed: EventSource<Set<Overlay>>
        get() = removedSource
    // endregion

    init { markReady() }

    /** Adds the [overlay], triggering the  [added] if it wasn't already present. */
    fun add(overlay: Overlay) {
        // HashSet.add returns false for a duplicate, so re-adding an overlay fires no events.
        if (_overlays.add(overlay)) {
            addedSource.trigger(setOf(overlay))
            changedSource.trigger(Unit)
        }
    }

    /**
     * Updates the Overlays by triggering the [added] / [removed] with the added / removed Overlays,
     * updates the overlays property.
     */
    fun change(overlays: Set<Overlay>) {
        // Both differences are computed before the set is cleared, because afterwards the old
        // contents are gone.
        val removedOverlays = _overlays - overlays
        val addedOverlays = overlays - _overlays
        _overlays.clear()
        _overlays.addAll(overlays)
        // Removed fires before added, and changed fires once at the end, only if something
        // actually differed.
        if (removedOverlays.isNotEmpty()) removedSource.trigger(removedOverlays)
        if (addedOverlays.isNotEmpty()) addedSource.trigger(addedOverlays)
        if (removedOverlays.isNotEmpty() || addedOverlays.isNotEmpty()) changedSource.trigger(Unit)
    }

    override fun dispose() {
        addedSource.complete()
        removedSource.complete()
        super.dispose()
    }
}
