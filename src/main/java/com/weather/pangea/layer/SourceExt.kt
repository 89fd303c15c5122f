package com.weather.pangea.layer

import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.source.Source

/** Returns the current Map Time Sequence from a source if it implements the Temporal interface */
val Source.currentSequence: TimeSequence? get() = (this as? Temporal)?.currentSequence
