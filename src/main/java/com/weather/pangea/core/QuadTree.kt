package com.weather.pangea.core

/**
 * A hierarchical, spatial partitioning system that subdivides a rectangular area into four quadrants
 * ([Bounds]).
 *
 * This implementation only supports storing items at [Point]s. The item type is [Any] and is
 * irrelevant to the tree structure.
 *
 * @param depth The current depth of the tree.
 * @param quadrant The area represented by the tree.
 */
class QuadTree private constructor(
    private val depth: Int,
    private val quadrant: Bounds
) {

  private companion object {

    /** The number of items a [QuadTree] leaf holds before it subdivides */
    private const val MIN_LEAF_SIZE = 30

    /** The maximum depth of the tree */
    private const val MAX_DEPTH = 25
  }

  /** The items that belong to the current [quadrant] */
  private val items: MutableList<PositionedItem> = arrayListOf()
  /** Lazy list of 4 children quadrants */
  private val quadrants: List<Bounds> by lazy(LazyThreadSafetyMode.NONE) {
    quadrant.splitIntoQuads()
  }
  /** List of 4 sub-trees */
  private val children: Array<QuadTree?> = arrayOfNulls(4)

  /**
   * Constructs a new [QuadTree].
   * @param bounds The area represented by this [QuadTree].
   */
  constructor(bounds: Bounds) : this(depth = 0, quadrant = bounds)

  /**
   * Inserts a new [item] at the [position].
   * Items that don't fall into the trees boundary are discarded.
   */
  fun add(position: Point, item: Any) {
    if (quadrant.contains(position)) {
      addItem(PositionedItem(item = item, position = position))
    }
  }

  private fun addItem(item: PositionedItem) {
    val child = findChild(item.position)

    (child?.addItem(item)) ?: if (items.size == MIN_LEAF_SIZE && depth < MAX_DEPTH) {
      split(item)
    } else {
      items.add(item)
    }
  }

  /**
   * Splits by the quadrant the [item] falls into. Re-structures the tree in the following way:
   *  - Creates a sub-tree ([QuadTree]) for the current quadrant
   *  - Assign any points which fall into the child quadrant to their new [QuadTree]
   */
  private fun split(item: PositionedItem) {
    // Find the quadrant that contains the item and store the child at that index.
    val childIndex = quadrants.indexOfFirst { it.contains(item.position) }
    // Only the child for the incoming item's quadrant is created; other quadrants get children on
    // later splits.
    val child = QuadTree(depth = depth + 1, quadrant = quadrants[childIndex])
    children[childIndex] = child

    // Move any items from their current list into their respective quadrant child tree
   items.removeAll { currentItem ->
      return@removeAll if (child.quadrant.contains(currentItem.position)) { 
        // Recursive addItem may split the child again if all moved items crowd into one quadrant.
        child.addItem(currentItem) // Move these to the children 
        true // Remove item from current items
      } else {
        false // Keep item in current items
      }
    }

    // Added last so the child counts the moved items first and can split on this item if that
    // fills it.
    child.addItem(item)
  }

  /**
   * Returns a [List] that contains all the items that are contained in the [searchQuadrant].
   */
  fun retrieve(searchQuadrant: Bounds): List<Any> {
    if (!quadrant.intersects(searchQuadrant)) {
      return emptyList()
    }
    
    // Results are gathered in one shared list rather than a list per subtree.
    return arrayListOf<Any>().apply { retrieve(searchQuadrant, result = this) }
  }

  /**
   * The recursive implementation of [retrieve].
   *
   * Adds the items of this tree that are contained in the [searchQuadrant], then visits every
   * child whose quadrant intersects the [searchQuadrant].
   */
  private fun retrieve(searchQuadrant: Bounds, result: MutableList<Any>) {
    items.forEach { item ->
      if (searchQuadrant.contains(item.position)) {
        result.add(item.item)
      }
    }

    children.filterNotNull()
        .filter { it.quadrant.intersects(searchQuadrant) }
        .forEach { it.retrieve(searchQuadrant, result) }
  }

  /** Returns the child tree whose quadrant contains the point  */
  private fun findChild(point: Point): QuadTree? {
    // Items whose quadrant has no child yet fall back to this tree's own list.
    return children.firstOrNull { it?.quadrant?.contains(point) ?: false }
  }
}

/** An item stored at a position of a [QuadTree]. */
private data class PositionedItem(val item: Any, val position: Point)
