package com.weather.pangea.overlay

/** The kinds of shapes, as ordered for drawing. */
enum class ShapeType {
    /**
     * Declaration order is the drawing order, so reordering the constants changes how shapes
     * stack.
     */
    POLYGON,
    LINE,
    CIRCLE,
    IMAGE,
    TEXT
}
