package com.weather.pangea.core

/**
 * Tells that the order of a [Stack] changed; carries no state of its own: the new order is read
 * from the stack.
 */
class StackArrangedEvent
