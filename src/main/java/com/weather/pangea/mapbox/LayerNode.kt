package com.weather.pangea.mapbox

import com.mapbox.maps.Style
import com.weather.pangea.mapbox.internal.MapboxLayer

/**
 * A part of the layer tree that puts style layers into a Mapbox style. Every placement is given
 * as the id of the style layer to stay directly below (null for the top of the slot) and returns
 * the id of the node's lowest layer in the style, which the node below it is placed under.
 */
internal abstract class LayerNode {
    /**
     * Set by the group holding this node. beforeIdFor climbs through it when no sibling above has
     * a layer in the style.
     */
    internal var parent: LayerGroup? = null

    abstract val layers: Sequence<MapboxLayer>

    /** Adds the node's layers to [style] directly below [beforeLayerId]. */
    abstract fun addToStyle(style: Style, beforeLayerId: String?): String?

    /** Moves the node's layers, already in the style, directly below [beforeLayerId]. */
    abstract fun move(beforeLayerId: String?): String?

    abstract fun removeFromStyle()

    /** Forgets the style without touching it. */
    abstract fun clearStyle()

    abstract fun updateStyle()

    /** The id of the node's lowest layer in the style, if it has one there. */
    abstract fun findFirstLayerId(): String?
}

/**
 * An ordered group of nodes, bottom first. While the group is in a style, each child added or
 * moved goes straight into place in it.
 */
internal class LayerGroup : LayerNode() {
    /**
     * Index 0 is the lowest in the style. Placement walks the children top first.
     */
    private val children = mutableListOf<LayerNode>()
    /**
     * Non-null while the group is in a style. addToStyle sets it; removeFromStyle and clearStyle
     * clear it.
     */
    private var style: Style? = null

    /** The style layer that the top of the group stays below; null when none is set. */
    var topId: String? = null

    override val layers: Sequence<MapboxLayer>
        get() = children.toList().asSequence().flatMap { it.layers }

    fun addChild(node: LayerNode) = addChild(node, children.size)

    /** Adds [node] at [index], counted from the bottom. */
    fun addChild(node: LayerNode, index: Int) {
        children.add(index, node)
        node.parent = this
        // Placed after the insertion, so beforeIdFor(index) looks only at the siblings above the
        // new node, not at the node itself.
        style?.let { node.addToStyle(it, beforeIdFor(index)) }
    }

    fun addLayer(layer: MapboxLayer) = addChild(LayerItem(layer))

    fun removeChildAt(index: Int) {
        val child = children.removeAt(index)
        child.removeFromStyle()
        child.parent = null
    }

    /** Moves the child at [fromIndex] to [toIndex] of [target], keeping its layers in the style. */
    fun transferChild(fromIndex: Int, target: LayerGroup, toIndex: Int) {
        val child = children.removeAt(fromIndex)
        // Inserted into the target before placing, so target.beforeIdFor(toIndex) looks only above
        // the child.
        target.children.add(toIndex, child)
        child.parent = target
        val targetStyle = target.style
        when {
            // The target is in no style, so the child only forgets its style.
            targetStyle == null -> child.clearStyle()
            // In the same style the layers already exist, so they are moved. In a different style
            // they are added.
            style === targetStyle -> child.move(target.beforeIdFor(toIndex))
            else -> child.addToStyle(targetStyle, target.beforeIdFor(toIndex))
        }
    }

    /** Moves the child at [fromIndex] to [toIndex], placing it again even when both are equal. */
    fun arrangeChild(fromIndex: Int, toIndex: Int) {
        // toIndex counts positions after the removal: moving 0 to 2 in [a, b, c] gives [b, c, a].
        val child = children.removeAt(fromIndex)
        children.add(toIndex, child)
        if (style != null) {
            child.move(beforeIdFor(toIndex))
        }
    }

    /** Removes every child from the style and the group; the children may be added again. */
    fun clear() {
        // The list is copied and emptied first, so no removed child is still listed while it
        // leaves the style.
        val removed = children.toList()
        children.clear()
        removed.forEach {
            it.removeFromStyle()
            it.parent = null
        }
    }

    override fun addToStyle(style: Style, beforeLayerId: String?): String? {
        this.style = style
        // A set topId takes the place of the position the caller gives.
        var before = topId ?: beforeLayerId
        // Top child first: each goes below the lowest layer of the child placed before it. A child
        // with no layer returns null and leaves the anchor unchanged. The copy guards the loop
        // against changes to the list.
        children.asReversed().toList().forEach { child ->
            child.addToStyle(style, before)?.let { before = it }
        }
        // Read after every child is in, so the node below is placed under this group's lowest
        // layer.
        return findFirstLayerId()
    }

    override fun move(beforeLayerId: String?): String? {
        // Nothing of this group is in a style, so nothing moves and there is no lowest layer to
        // report.
        if (style == null) return null
        var before = topId ?: beforeLayerId
        children.asReversed().toList().forEach { child ->
            child.move(before)?.let { before = it }
        }
        return findFirstLayerId()
    }

    override fun removeFromStyle() {
        children.forEach { it.removeFromStyle() }
        style = null
    }

    override fun clearStyle() {
        children.forEach { it.clearStyle() }
        style = null
    }

    override fun updateStyle() {
        children.forEach { it.updateStyle() }
    }

    override fun findFirstLayerId(): String? =
        if (style == null) null else children.firstNotNullOfOrNull { it.findFirstLayerId() }

    /**
     * The layer a child at [index] goes below: the lowest layer of the nearest sibling above it
     * that has one, else the group's own top.
     */
    private fun beforeIdFor(index: Int): String? {
        // The siblings from index + 1 to the top. This is empty for the top child.
        for (sibling in children.subList(index + 1, children.size)) {
            sibling.findFirstLayerId()?.let { return it }
        }
        // With no sibling layer, the group's topId is used, else the place of the group within its
        // parent, found by recursion. Null at the root means the top of the slot.
        return topId ?: parent?.let { it.beforeIdFor(it.children.indexOf(this)) }
    }
}
