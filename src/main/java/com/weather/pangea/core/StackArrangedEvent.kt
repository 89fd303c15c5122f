/*
 * Base type for events that report a change in a stack's order.
 */
package com.weather.pangea.core

abstract class StackArrangedEvent
