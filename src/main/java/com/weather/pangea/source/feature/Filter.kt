package com.weather.pangea.source.feature

import com.weather.pangea.data.DataTime

/** Picks the times a source offers from the times of one sequence, newest first. */
typealias Filter = (List<DataTime>) -> List<DataTime>
