/*
 * Base for an ornament drawn over the map that turns enable, anchor and offset changes into calls
 * to the subclass hooks. At construction it subscribes enabled and disabled to show and hide. It
 * also subscribes each anchor or offset change to move, pairing the new value with the current
 * value of the other property. Anchors outside MapboxViewport.SUPPORTED_ORNAMENT_ANCHORS are
 * rejected.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DisposableGroup
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.SimpleEnableable
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.visual.Anchor

public abstract class MapboxOrnament internal constructor(
    initiallyEnabled: Boolean,
    anchor: Anchor,
    offset: Point,
    private val enableable: SimpleEnableable = SimpleEnableable(initiallyEnabled)
) : Disposable {
    private val anchorSource = createEventSource<Anchor>()
    private val anchorChanged: EventSource<Anchor> = anchorSource

    /**
     * require throws IllegalArgumentException when an unsupported anchor is assigned.
     */
    public var anchor: Anchor by event(anchorSource, anchor) {
        require(it in MapboxViewport.SUPPORTED_ORNAMENT_ANCHORS)
    }

    private val offsetSource = createEventSource<Point>()
    private val offsetChanged: EventSource<Point> = offsetSource

    public var offset: Point by event(offsetSource, offset)

    private val disposables: Disposable

    init {
        disposables = DisposableGroup(
            buildList(4) {
                add(enabled.subscribe { show() })
                add(disabled.subscribe { hide() })
                // The qualified this reads the current property; a plain offset here would resolve
                // to the constructor parameter and pass the initial offset instead.
                add(anchorChanged.subscribe { move(it, this@MapboxOrnament.offset) })
                add(offsetChanged.subscribe { move(this@MapboxOrnament.anchor, it) })
            }
        )
    }

    override val isDisposed: Boolean get() = disposables.isDisposed

    public open val enabled: EventSource<Unit>
        get() = enableable.enabled

    public open val disabled: EventSource<Unit>
        get() = enableable.disabled

    /**
     * Subscriptions are disposed before the enable, anchor and offset sources are completed.
     */
    override fun dispose() {
        disposables.dispose()
        enableable.complete()
        anchorSource.complete()
        offsetSource.complete()
    }

    internal abstract fun show()
    internal abstract fun hide()
    internal abstract fun move(anchor: Anchor, offset: Point)
}
