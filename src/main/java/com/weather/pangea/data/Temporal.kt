package com.weather.pangea.data

/** A source of data over time: its time sequences, the one in use, and their validity. */
interface Temporal {
    val sequences: List<TimeSequence>
    val currentSequence: TimeSequence?
    val validity: Validity

    /** Keeps only the data times that [value] accepts; a source without a time filter ignores it. */
    fun setFilter(value: (DataTime) -> Boolean) {}
}
