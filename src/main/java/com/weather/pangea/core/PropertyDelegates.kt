package com.weather.pangea.core

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PropertyDelegates {

    /** Runs [check] on each assigned value before storing it; a check that throws keeps the old value. */
    fun <T> precondition(initial: T, check: (T) -> Unit): ReadWriteProperty<Any?, T> =
        Delegate(initial, before = check)

    /** Stores each assigned value, then calls [onChange] when it differs from the previous one. */
    fun <T> onChanged(initial: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
        Delegate(initial, after = onChange)

    /**
     * Either hook defaults to a no-op, so each factory sets only one of them.
     */
    private class Delegate<T>(
        private var value: T,
        private val before: (T) -> Unit = {},
        private val after: (T) -> Unit = {}
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            before(value)
            // Compares with equals, so an equal but distinct value is stored without calling
            // after.
            val changed = value != this.value
            this.value = value
            if (changed) after(value)
        }
    }
}
