package com.weather.pangea.data

/** A source of data over time: its time sequences, the one in use, and their validity. */
interface Temporal {
    val sequences: List<TimeSequence>
    /**
     * Null when no sequence is in use.
     */
    val currentSequence: TimeSequence?
    val validity: Validity

    /** Keeps the data times that [value] picks of each sequence; a source without a time filter ignores it. */
    fun setFilter(value: (List<DataTime>) -> List<DataTime>) {}
}
